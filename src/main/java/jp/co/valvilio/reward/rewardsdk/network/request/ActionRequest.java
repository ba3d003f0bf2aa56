/*
 * Subclass of ApiRequest for one action post that passes no failure callback to its parent.
 * attempts and actionCode are plain fields set and read by callers; parse does not touch them.
 * parse reads the batch and the optional display event out of the answer.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.data.response.ActionResponse;
import jp.co.valvilio.reward.rewardsdk.data.response.BatchResponse;
import jp.co.valvilio.reward.rewardsdk.display.event.DisplayEvent;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback2;
import jp.co.valvilio.reward.rewardsdk.g.e.SuccessCallback;
import jp.co.valvilio.reward.rewardsdk.network.listener.ApiResponseListener;

/**
 * Posts one action, counting its attempts; the answer is the batch after it and any display event.
 */
public class ActionRequest extends ApiRequest {
    private int attempts;
    private String actionCode;

    public ActionRequest(String id, ApiResponseListener responseListener, ErrorCallback2 errorListener,
                         SuccessCallback onSuccess) {
        // With a null failure callback, onError reaches only the error listener.
        super(id, responseListener, errorListener, onSuccess, null);
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    @Override
    public Object parse(JSONObject result) {
        JSONObject batch = result.optJSONObject("batch");
        JSONObject event = result.optJSONObject("displayEvent");
        // A missing or unknown type makes valueOf throw IllegalArgumentException. persist reads
        // false when absent, and a missing record or pausedRecord object becomes null.
        DisplayEvent displayEvent = event == null ? null : new DisplayEvent(
                DisplayEvent.Type.valueOf(event.optString("type")), parseRecord(event.optJSONObject("record")),
                event.optBoolean("persist"), parseRecord(event.optJSONObject("pausedRecord")));
        // The batch's records are not read here, so the BatchResponse holds a null list; a missing
        // batch gives a null batchInfo.
        return new ActionResponse(batch == null ? null : new BatchResponse(parseBatch(batch), null), displayEvent);
    }
}
