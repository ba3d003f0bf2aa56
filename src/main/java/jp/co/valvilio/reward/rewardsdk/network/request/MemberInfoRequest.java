/*
 * Parses the member-info answer into the base class's batch result, and on the way raises the
 * controller's session flag when the answer marks a first session. The flag is set before parsing,
 * so it is raised even if parseBatch later fails.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback2;
import jp.co.valvilio.reward.rewardsdk.g.e.SuccessCallback;
import jp.co.valvilio.reward.rewardsdk.network.listener.ApiResponseListener;

/**
 * Asks for the member's state: the answer is the member's batch, and marks a first-session user.
 */
public class MemberInfoRequest extends ApiRequest {

    /**
     * Unlike the present-UI and sign-in requests, this one hands the base class real success and
     * failure callbacks as well as the two listeners.
     */
    public MemberInfoRequest(String id, ApiResponseListener responseListener, ErrorCallback2 errorListener,
                             SuccessCallback onSuccess, ErrorCallback onFailed) {
        super(id, responseListener, errorListener, onSuccess, onFailed);
    }

    @Override
    public Object parse(JSONObject result) {
        // optBoolean falls back to false for a missing or non-boolean key, so this branch can only
        // set the flag; it never clears a flag set by an earlier answer.
        if (result.optBoolean("firstSession")) {
            RewardController.getInstance().setSessionFlag(true);
        }
        return parseBatch(result);
    }
}
