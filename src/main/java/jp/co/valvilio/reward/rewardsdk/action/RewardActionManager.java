/*
 * Sends reward-server requests for user actions, present-UI logs and member information, and
 * routes their answers back into shared SDK state. Each public entry point builds a URL from
 * RewardConfig keys, registers a request in pendingRequests under a random UUID, and executes it
 * with cookie and JSON headers. The request then answers through onResponse or onError on this
 * same object, using that id. Posting an action or opening the portal first fetches member
 * information when CookieHelper.hasRpgaCookie finds none for the reward host. While a member-info
 * request is in flight, later callers wait in waitingRequests, and parsed batches are stored in
 * SdkState and pushed to the status listener and the broadcaster.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.api.broadcast.StatusBroadcaster;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.data.response.ActionResponse;
import jp.co.valvilio.reward.rewardsdk.data.response.BatchResponse;
import jp.co.valvilio.reward.rewardsdk.display.event.DisplayEvent;
import jp.co.valvilio.reward.rewardsdk.exception.ApiException;
import jp.co.valvilio.reward.rewardsdk.exception.MalformedUrlException;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;
import jp.co.valvilio.reward.rewardsdk.network.request.ActionRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.ApiRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.network.request.MemberInfoRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.PresentUiRequest;
import jp.co.valvilio.reward.rewardsdk.g.b.CookieHelper;
import jp.co.valvilio.reward.rewardsdk.g.d.UrlBuilder;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback2;
import jp.co.valvilio.reward.rewardsdk.network.listener.ApiResponseListener;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.g.e.SuccessCallback;

/**
 * RewardActionManager provides some basic functions for SDK user to use.
 */
public class RewardActionManager implements ApiResponseListener, ErrorCallback2 {
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still yield
     * one instance.
     */
    private static RewardActionManager instance = null;

    /**
     * True from the moment requestMemberInfo sends a member-info request until onResponse or
     * onError answers it; while true, further member-info requests are not sent.
     */
    private boolean memberInfoInProgress = false;
    /**
     * Member-info calls deferred while one is in flight; askWaiting replays and empties this list
     * when the request answers.
     */
    private final List<Runnable> waitingRequests = new ArrayList<>();
    /**
     * Requests still awaiting an answer, keyed by request id; an answer whose id is absent is
     * ignored, and each entry is removed once answered, so a late duplicate answer does nothing.
     */
    private Map<String, ApiRequest> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Get instance of RewardActionManager.
     *
     * @return an instance of RewardActionManager.
     */
    public static synchronized RewardActionManager getInstance() {
        if (instance == null) {
            instance = new RewardActionManager();
        }
        return instance;
    }

    private void sendMemberInfoRequest(String url, SuccessCallback onSuccess, ErrorCallback onFailed) {
        // This object is both response listener and error callback, so the answer comes back
        // through onResponse or onError by request id; onSuccess and onFailed are handed to the
        // request itself.
        MemberInfoRequest request = new MemberInfoRequest(UUID.randomUUID().toString(), this, this, onSuccess, onFailed);
        // Registered before execute, so even an immediate answer finds its request in the map.
        pendingRequests.put(request.getRequestId(), request);
        request.execute(url, HttpMethod.GET, buildHeaders());
    }

    /**
     * Tells the status listener, if one is set, and then always broadcasts the same record.
     */
    private void notifyRecord(ActionRecord record) {
        if (SdkState.getInstance().getStatusListener() != null) {
            SdkState.getInstance().getStatusListener().onResult(record);
        }
        StatusBroadcaster.getInstance().broadcast(record);
    }

    /**
     * Stores the batch in SdkState before notifying, so a listener that reads SdkState during the
     * notification sees the new batch.
     */
    private void dispatchResult(ActionBatch batch) {
        SdkState.getInstance().setBatch(batch);
        notifyResult(batch);
    }

    /**
     * Posts one action; the attempt count and action code ride on the request so that onError can
     * decide whether to retry.
     */
    private void sendAction(String actionCode, int attempts) {
        // Default message covers a JSONException while filling the body; a URL failure overwrites
        // it below.
        String logContent = "Claim post data is invalid";
        try {
            String url = new UrlBuilder().setBaseUrl(RewardConfig.getInstance().getValue("rewardhost"))
                    .setPort(RewardConfig.getInstance().getValue("rewardapiport"))
                    .addPath(RewardConfig.getInstance().getValue("rewardaction")).build();

            ActionRequest request = new ActionRequest(UUID.randomUUID().toString(), this,
                    this, null);
            // Carried so onError can compare it with the configured retry limit.
            request.setAttempts(attempts);
            request.setActionCode(actionCode);
            pendingRequests.put(request.getRequestId(), request);
            JSONObject postData = new JSONObject();
            postData.put("actionCode", actionCode);
            request.execute(url, HttpMethod.POST, buildHeaders(), postData.toString());
            // A successful send returns here, so the warning below is logged only after a caught
            // exception.
            return;
        } catch (MalformedUrlException e) {
            logContent = "Action URL is invalid";
        } catch (JSONException e) {
        }
        Log.w("RewardAction", logContent);
    }

    private void notifyResult(ActionBatch batch) {
        if (SdkState.getInstance().getStatusListener() != null) {
            SdkState.getInstance().getStatusListener().onResult(batch);
        }
        StatusBroadcaster.getInstance().broadcast(batch);
    }

    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The cookie is read on every call, so a cookie set by a member-info answer is used by all
        // later requests.
        String cookie = CookieHelper.getCookie(RewardConfig.getInstance().getValue("rewardhost"));
        headers.put("Cookie", cookie);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Posts a present-UI request for the given action code.
     *
     * @param actionCode for specific reward feature.
     */
    public void presentUi(String actionCode) {
        // Default message covers a JSONException; a URL failure replaces it below.
        String logContent = "Present UI post data is invalid";
        try {
            String url = new UrlBuilder().setBaseUrl(RewardConfig.getInstance().getValue("rewardhost"))
                    .setPort(RewardConfig.getInstance().getValue("rewardapiport"))
                    .addPath(RewardConfig.getInstance().getValue("rewardpresentui")).build();

            PresentUiRequest request = new PresentUiRequest(UUID.randomUUID().toString(), this, this);
            pendingRequests.put(request.getRequestId(), request);
            JSONObject postData = new JSONObject();
            // The JSON field name comes from the rewardactioncode config value, while sendAction
            // uses the literal key actionCode.
            postData.put(RewardConfig.getInstance().getValue("rewardactioncode"), actionCode);
            request.execute(url, HttpMethod.POST, buildHeaders(), postData.toString());
            return;
        } catch (MalformedUrlException e) {
            logContent = "Present UI log URL is invalid";
        } catch (JSONException e) {
        }
        Log.w("RewardAction", logContent);
    }

    /**
     * Post user specific action to the reward server.
     * POST request is automatic retried if the response is unsuccessful.
     *
     * @param actionCode for specific reward feature.
     * @param attempts   attempt count of this action; retries stop at the configured limit.
     */
    public void postAction(final String actionCode, final int attempts) {
        // Nothing is sent, and no retry is scheduled, when the controller is not ready to show.
        if (RewardController.getInstance().isReadyToShow() == false) {
            Log.w("RewardAction", "SDK key is invalid or disable reward feature");
            return;
        }

        // With the cookie present the action goes out at once; otherwise member information is
        // fetched first and the action is sent from its success callback. That anonymous callback
        // is neither PortalCallback nor SigninMemberCallback, so if a member-info request is
        // already in flight the call is queued and replayed later rather than sent immediately.
        if (CookieHelper.hasRpgaCookie(RewardConfig.getInstance().getValue("rewardhost"))) {
            sendAction(actionCode, attempts);
        } else {
            requestMemberInfo(false, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    sendAction(actionCode, attempts);
                }
            }, new ErrorCallback() {
                @Override
                public void onError(int errorCode) {
                    Log.w("RewardAction",
                            "Failed to get memberinformation when posting action");
                }
            });
        }
    }

    /**
     * Opens the claim page for the given cart and purchase date when the batch is flushed,
     * otherwise the portal. Shows the overlay instead when the session flag is set, the batch
     * is not flushed, the activity is ready and force is false.
     *
     * @param cartId       user's cartId.
     * @param purchaseDate date of the purchase.
     * @param force        flag to skip the overlay.
     */
    public void claimReward(String cartId, Date purchaseDate, boolean force) {
        // The overlay path needs all four conditions. Example: with the session flag set, the
        // batch not flushed, the activity ready and force false, the overlay is shown. A second
        // identical call finds the flag cleared and falls to the else branch, which opens the
        // portal because the batch is not flushed.
        if (RewardController.getInstance().isSessionFlagSet()
                && !SdkState.getInstance().getBatch().isFlushed()
                && RewardController.getInstance().isActivityReady() && !force) {
            // Cleared before the overlay is shown, so the overlay appears once per setting of the
            // session flag.
            RewardController.getInstance().setSessionFlag(false);
            RewardController.getInstance().showOverlay();
        } else {
            try {
                // A flushed batch opens the claim page at the claim path followed by the cartId
                // and the purchase date formatted by DateFormatter as two further path segments.
                if (SdkState.getInstance().getBatch().isFlushed()) {
                    String url = new UrlBuilder().setBaseUrl(RewardConfig.getInstance().getValue("rewardhost"))
                            .setPort(RewardConfig.getInstance().getValue("rewardapiport"))
                            .addPath(RewardConfig.getInstance().getValue("rewardclaim"))
                            .addPath(cartId).addPath(DateFormatter.format(purchaseDate)).build();
                    RewardController.getInstance().openWebUrl(url);
                } else {
                    // openPortal may itself fetch member information first when the cookie is
                    // missing.
                    openPortal();
                }
            } catch (MalformedUrlException e) {
                Log.w("RewardAction", "Claim URL is invalid");
            }
        }
    }

    /**
     * Failure callback for any request this object sent; ids not in pendingRequests are ignored.
     */
    @Override
    public void onError(String id, ApiException e) {
        ApiRequest request = pendingRequests.get(id);
        if (request != null) {
            // Removed before any retry, so each retry registers its own fresh request id.
            pendingRequests.remove(id);
            if (request instanceof MemberInfoRequest) {
                // Clears the in-flight flag and replays queued callers; the first replayed caller
                // starts a new member-info request and the others queue again behind it.
                memberInfoInProgress = false;
                askWaiting();
            } else if (request instanceof ActionRequest) {
                /*
                Retry post action when previous action is failed.
                 */
                ActionRequest action = (ActionRequest) request;
                int attempts = action.getAttempts();
                // Retries while attempts is below the integer value of rewardactiontrytimes;
                // Integer.parseInt throws NumberFormatException if that value is not numeric.
                // Example: with a limit of 3, a failed request sent with attempts 2 is retried
                // with attempts 3, and a failure of that request is not retried.
                if (attempts < Integer.parseInt(RewardConfig.getInstance().getValue("rewardactiontrytimes"))) {
                    String actionCode = action.getActionCode();
                    attempts += 1;
                    // The retry goes back through postAction, so the readiness and cookie checks
                    // run again before sending.
                    postAction(actionCode, attempts);
                } else {
                    Log.d("RewardAction", "Action Failed: " + attempts + " times");
                    // Once retries are exhausted, the action code is handed to the controller's
                    // trackAction.
                    RewardController.getInstance().trackAction(action.getActionCode());
                }
            } else if (request instanceof MemberInfoRequest) {
                Log.d("RewardAction", "MemberInfo Request Failed");
            }
        }
    }

    @Override
    public void onResponse(String id, JSONObject result) {
        ApiRequest request = pendingRequests.get(id);
        if (request != null) {
            if (request instanceof MemberInfoRequest) {
                // Waiters are released before this answer is parsed and dispatched, so queued
                // callers run first and may start another request.
                memberInfoInProgress = false;
                askWaiting();
            }

            // The type of the parsed object selects the branch below; an unrecognized type is
            // dropped after removal.
            Object ret = request.parse(result);
            pendingRequests.remove(id);

            // A full batch replaces the stored one and is announced.
            if (ret instanceof ActionBatch) {
                /*
                Update ActionBatch.
                 */
                dispatchResult((ActionBatch) ret);
            } else if (ret instanceof ActionResponse) {
                /*
                Parse response and update ActionBatch, DisplayEvent if any.
                 */
                ActionBatch old = SdkState.getInstance().getBatch();
                ActionResponse response = (ActionResponse) ret;
                ActionBatch updated = null;

                if (response.getBatchInfo() != null) {
                    updated = response.getBatchInfo().getBatch();
                }

                // The event's record is always announced. Only persistent events go to the
                // controller, and only then, when the SDK is paused, the paused record is
                // announced as well.
                if (response.hasDisplayEvent() && response.getDisplayEvent() != null) {
                    DisplayEvent event = response.getDisplayEvent();
                    notifyRecord(event.getRecord());
                    if (event.shouldPersist()) {
                        RewardController.getInstance().handleDisplayEvent(event);
                        if (SdkState.getInstance().isPaused()) {
                            notifyRecord(event.getPausedRecord());
                        }
                    }
                }

                if (updated != null) {
                    /*
                    Assign current batch with records into updated batch.
                     */
                    updated.setRecords(old.getRecords());
                    if (!old.equals(updated)) {
                        dispatchResult(updated);
                    }
                }
            } else if (ret instanceof BatchResponse) {
                // Records in the stored batch object are replaced in place, and that same object
                // is dispatched again.
                ActionBatch old = SdkState.getInstance().getBatch();
                BatchResponse response = (BatchResponse) ret;
                old.setRecords(response.getRecords());
                dispatchResult(old);
            }
        }
    }

    /**
     * Copies the list and clears it before running, because each run may re-enter
     * requestMemberInfo and add to waitingRequests; adding to an ArrayList while iterating over it
     * would throw ConcurrentModificationException.
     */
    private void askWaiting() {
        List<Runnable> waiting = new ArrayList<>(waitingRequests);
        waitingRequests.clear();
        for (Runnable request : waiting) {
            request.run();
        }
    }

    /**
     * Fetches member information, adding init=true to the query when initial is true. If no
     * request is in flight, one is sent; otherwise PortalCallback and SigninMemberCallback succeed
     * at once and any other caller is queued until the current request answers.
     */
    public void requestMemberInfo(boolean initial, SuccessCallback onSuccess,
                                  ErrorCallback onFailed) {

        try {
            UrlBuilder urlBuilder = new UrlBuilder()
                    .setBaseUrl(RewardConfig.getInstance().getValue("rewardhost"))
                    .setPort(RewardConfig.getInstance().getValue("rewardapiport"))
                    .addPath(RewardConfig.getInstance().getValue("rewardmemberinfo"));
            if (initial) {
                urlBuilder.addQuery("init", "true");
            }
            if (!memberInfoInProgress) {
                memberInfoInProgress = true;
                sendMemberInfoRequest(urlBuilder.build(), onSuccess, onFailed);
            } else if (onSuccess != null && (onSuccess instanceof RewardCallbackHolder.PortalCallback
                    || onSuccess instanceof SigninAction.SigninMemberCallback)) {
                // These two callback types are told success immediately without waiting for the
                // request in flight, and their onFailed is not called on this path.
                onSuccess.onSuccess();
            } else {
                // Any other caller asks again once the request in flight has answered and set the
                // cookie, so its callbacks are not lost.
                waitingRequests.add(new Runnable() {
                    @Override
                    public void run() {
                        requestMemberInfo(initial, onSuccess, onFailed);
                    }
                });
            }
        } catch (MalformedUrlException e) {
            Log.w("RewardAction", "MemberInfo URL is invalid");
        }
    }

    /**
     * Open the portal UI, fetching member information first when no cookie is present.
     */
    public void openPortal() {
        // Opens the portal directly when the cookie exists; otherwise the portal opens from the
        // member-info success callback, and a failure is only logged.
        if (CookieHelper.hasRpgaCookie(RewardConfig.getInstance().getValue("rewardhost"))) {
            RewardController.getInstance().openPortal();
        } else {
            requestMemberInfo(false, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    RewardController.getInstance().openPortal();
                }
            }, new ErrorCallback() {
                @Override
                public void onError(int errorCode) {
                    Log.w("RewardAction",
                            "Failed to get memberinformation when opening portal");
                }
            });
        }
    }
}
