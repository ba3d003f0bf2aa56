/*
 * Reads the sign-in settings from a JSON answer into a SigninConfig: an on/off switch, a start and
 * an end address, and a script.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.config.signin.SigninConfig;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback2;
import jp.co.valvilio.reward.rewardsdk.network.listener.ApiResponseListener;

/**
 * Asks the reward server how sign-in works; the answer is a SigninConfig.
 */
public class SigninConfigRequest extends ApiRequest {

    /**
     * Success and failure callbacks are null here, as in the present-UI request.
     */
    public SigninConfigRequest(String id, ApiResponseListener responseListener, ErrorCallback2 errorListener) {
        super(id, responseListener, errorListener, null, null);
    }

    @Override
    public Object parse(JSONObject result) {
        // Missing keys do not fail: optBoolean falls back to false and optString to an empty
        // string, so an answer of {} gives a config with the switch off and three empty texts.
        return new SigninConfig(result.optBoolean("enabled"), result.optString("startUrl"),
                result.optString("endUrl"), result.optString("script"));
    }
}
