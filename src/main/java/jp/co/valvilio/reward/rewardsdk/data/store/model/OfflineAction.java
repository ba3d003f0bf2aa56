package jp.co.valvilio.reward.rewardsdk.data.store.model;

import java.util.Date;

/**
 * An action kept while it could not be sent: its id, label and when it was tracked.
 */
public class OfflineAction {
    /**
     * Immutable. The id is the key ActionStore stores the action under.
     */
    private final String id;
    private final String label;
    private final Date date;

    public OfflineAction(String id, String label, Date date) {
        this.id = id;
        this.label = label;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Date getDate() {
        return date;
    }
}
