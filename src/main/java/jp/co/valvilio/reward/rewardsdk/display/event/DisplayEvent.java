package jp.co.valvilio.reward.rewardsdk.display.event;

import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;

/**
 * What an action answer asks to show: a modal or a banner for a record, whether it is shown on
 * screen (persist) and the record the app gets instead while the UI is paused.
 */
public class DisplayEvent {
    /**
     * ActionRequest reads the type with valueOf, so the server's names must match these exactly.
     */
    public enum Type {MODAL, BANNER}

    private final Type type;
    private final ActionRecord record;
    private final boolean persist;
    /**
     * Null when the answer carried no paused record.
     */
    private final ActionRecord pausedRecord;

    public DisplayEvent(Type type, ActionRecord record, boolean persist, ActionRecord pausedRecord) {
        this.type = type;
        this.record = record;
        this.persist = persist;
        this.pausedRecord = pausedRecord;
    }

    public Type getType() {
        return type;
    }

    public ActionRecord getRecord() {
        return record;
    }

    public boolean shouldPersist() {
        return persist;
    }

    public ActionRecord getPausedRecord() {
        return pausedRecord;
    }
}
