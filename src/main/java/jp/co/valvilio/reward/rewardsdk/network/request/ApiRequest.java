/*
 * The class both sends a call and receives its result, as the ApiCallback of the ApiRequestTask it
 * starts. execute adds the appCode header only when RewardController has a context and the app
 * info has a code, then starts the task. A URL that cannot be built is reported through onError
 * and nothing is sent. The static parse helpers read JSON leniently with opt getters, so absent
 * keys become defaults instead of exceptions.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.action.RewardAppInfo;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.rewardsdk.exception.ApiException;
import jp.co.valvilio.reward.rewardsdk.g.b.CookieHelper;
import jp.co.valvilio.reward.rewardsdk.g.c.ApiResponse;
import jp.co.valvilio.reward.rewardsdk.g.e.ApiCallback;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback2;
import jp.co.valvilio.reward.rewardsdk.g.e.SuccessCallback;
import jp.co.valvilio.reward.rewardsdk.g.f.ApiRequestTask;
import jp.co.valvilio.reward.rewardsdk.network.listener.ApiResponseListener;

/**
 * One call to the reward server under an id: it runs through ApiRequestTask with the app code
 * added to its headers, keeps the cookies the server sets, and hands the JSON answer to the
 * response listener (then the success callback), or the failure to the error listener (then the
 * error callback). Subclasses parse the answer into what the listener handles.
 */
public abstract class ApiRequest implements ApiCallback {
    private final String requestId;
    private final ApiResponseListener responseListener;
    /**
     * Called on every failure without a null check, so it must be set, as must responseListener;
     * onSuccess and onFailed may be null.
     */
    private final ErrorCallback2 errorListener;
    private final SuccessCallback onSuccess;
    private final ErrorCallback onFailed;

    protected ApiRequest(String id, ApiResponseListener responseListener, ErrorCallback2 errorListener,
                         SuccessCallback onSuccess, ErrorCallback onFailed) {
        this.requestId = id;
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.onSuccess = onSuccess;
        this.onFailed = onFailed;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Subclasses map the JSON answer to their response object, as ActionRequest does with
     * ActionResponse.
     */
    public abstract Object parse(JSONObject result);

    public void execute(String url, HttpMethod method, Map<String, String> headers) {
        // Sends no body.
        execute(url, method, headers, null);
    }

    public void execute(String url, HttpMethod method, Map<String, String> headers, String body) {
        Context context = RewardController.getInstance().getContext();
        String appCode = context == null ? null : RewardAppInfo.getInstance(context).getAppCode();
        if (appCode != null) {
            // headers must be mutable and is changed in place; an unmodifiable map throws
            // UnsupportedOperationException here.
            headers.put("appCode", appCode);
        }
        try {
            // The task's own execute starts the call, and its result comes back through onSuccess
            // or onError.
            new ApiRequestTask(new URL(url), method, headers, body, this).execute();
        } catch (MalformedURLException e) {
            // The error listener then sees an ApiException whose message is "200 Connection
            // failed".
            onError(200, "Connection failed");
        }
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // Cookies are stored against the response origin before the body is checked, so they are
        // kept even when the body fails to parse.
        if (response.getCookies() != null) {
            for (String cookie : response.getCookies()) {
                CookieHelper.setCookie(response.getOrigin(), cookie);
            }
        }
        try {
            // Only the JSONObject constructor can throw JSONException here, since onResponse
            // declares none. A body that is not a JSON object goes to onError, and the listener
            // never sees it.
            responseListener.onResponse(requestId, new JSONObject(response.getBody()));
        } catch (JSONException e) {
            onError(200, "Response is not JSON");
            // Returning skips the success callback, so one response never reports both success and
            // failure.
            return;
        }
        if (onSuccess != null) {
            onSuccess.onSuccess();
        }
    }

    @Override
    public void onError(int code, String message) {
        // The exception message is the code, a space and the message: 404 with "Not Found" gives
        // "404 Not Found".
        errorListener.onError(requestId, new ApiException(code, message));
        if (onFailed != null) {
            onFailed.onError(code);
        }
    }

    protected static ActionBatch parseBatch(JSONObject json) {
        ActionBatch batch = new ActionBatch();
        // Absent keys read as 0 or false, so an empty object gives a batch with pendingCount 0,
        // limit 0 and flushed false.
        batch.setPendingCount(json.optInt("pendingCount"));
        batch.setLimit(json.optInt("limit"));
        batch.setFlushed(json.optBoolean("flushed"));
        return batch;
    }

    protected static ActionRecord parseRecord(JSONObject json) {
        if (json == null) {
            return null;
        }
        ActionRecord record = new ActionRecord();
        // With a null fallback, an absent key stays null instead of becoming an empty string.
        record.setActionCode(json.optString("actionCode", null));
        record.setUrl(json.optString("url", null));
        record.setCount(json.optInt("count"));
        // The value is epoch milliseconds, as Date takes it. An absent timestamp gives null, while
        // an absent count reads as 0.
        record.setTimestamp(json.has("timestamp") ? new Date(json.optLong("timestamp")) : null);
        record.setLabel(json.optString("label", null));
        record.setOffline(json.optBoolean("offline"));
        record.setPageName(json.optString("pageName", null));
        record.setCategory(json.optString("category", null));
        return record;
    }

    protected static List<ActionRecord> parseRecords(JSONArray array) {
        List<ActionRecord> records = new ArrayList<>();
        // A null array gives an empty list. An element that is not an object becomes a null entry,
        // since optJSONObject returns null and parseRecord passes it through.
        for (int i = 0; array != null && i < array.length(); i++) {
            records.add(parseRecord(array.optJSONObject(i)));
        }
        return records;
    }
}
