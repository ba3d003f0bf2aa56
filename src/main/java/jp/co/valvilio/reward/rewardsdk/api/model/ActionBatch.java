/*
 * Holds a batch of action records with a pending count, a flushed flag and a limit. Every value is
 * set from outside through setters. The counts start at zero and the list starts empty.
 */
package jp.co.valvilio.reward.rewardsdk.api.model;

import java.util.ArrayList;
import java.util.List;

public class ActionBatch {

    private List<ActionRecord> records = new ArrayList<>();
    private int pendingCount = 0;
    private boolean flushed = false;

    public int getPendingCount() {
        return pendingCount;
    }

    private int limit = 0;


    @Deprecated
    public List<ActionRecord> getRecords() {
        return records;
    }


    /**
     * Stores the caller's list reference, so later changes to that list show up through
     * getRecords.
     */
    public void setRecords(final List<ActionRecord> _records) {
        this.records = _records;
    }


    public void setFlushed(final boolean _flushed) {
        this.flushed = _flushed;
    }

    public boolean isFlushed() {
        return flushed;
    }

    public void setPendingCount(final int _pendingCount) {
        this.pendingCount = _pendingCount;
    }

    public void setLimit(final int _limit) {
        this.limit = _limit;
    }

}
