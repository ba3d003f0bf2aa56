package jp.co.valvilio.reward.rewardsdk.network.listener;

import org.json.JSONObject;

/**
 * Receives the JSON answer of the request with the given id.
 */
public interface ApiResponseListener {
    /**
     * result is the whole response body parsed as one JSON object.
     */
    void onResponse(String id, JSONObject result);
}
