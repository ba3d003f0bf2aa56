package jp.co.valvilio.reward.rewardsdk.data.response;

import jp.co.valvilio.reward.rewardsdk.display.event.DisplayEvent;

/**
 * The answer to a posted action: the batch after it, and the display event it brought, if any.
 */
public class ActionResponse {
    private final BatchResponse batchInfo;
    private final DisplayEvent displayEvent;

    public ActionResponse(BatchResponse batchInfo, DisplayEvent displayEvent) {
        this.batchInfo = batchInfo;
        this.displayEvent = displayEvent;
    }

    /**
     * Null when the answer had no batch, as ActionRequest.parse builds it.
     */
    public BatchResponse getBatchInfo() {
        return batchInfo;
    }

    /**
     * A missing display event is stored as null; check this before getDisplayEvent.
     */
    public boolean hasDisplayEvent() {
        return displayEvent != null;
    }

    public DisplayEvent getDisplayEvent() {
        return displayEvent;
    }
}
