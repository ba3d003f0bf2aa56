/*
 * Turns the present-UI answer into a BatchResponse that holds only the parsed records, with null
 * in its first part.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.data.response.BatchResponse;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback2;
import jp.co.valvilio.reward.rewardsdk.network.listener.ApiResponseListener;

/**
 * Posts a present-UI request; the answer is the records to present.
 */
public class PresentUiRequest extends ApiRequest {

    /**
     * Both trailing callbacks are null; only the response and error listeners are given.
     */
    public PresentUiRequest(String id, ApiResponseListener responseListener, ErrorCallback2 errorListener) {
        super(id, responseListener, errorListener, null, null);
    }

    @Override
    public Object parse(JSONObject result) {
        // optJSONArray gives null when "records" is missing or is not an array, so parseRecords
        // then receives null.
        return new BatchResponse(null, parseRecords(result.optJSONArray("records")));
    }
}
