package jp.co.valvilio.reward.rewardsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.LinearLayout.LayoutParams;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardSDKActivity;
import jp.co.valvilio.reward.rewardsdk.api.broadcast.StatusBroadcaster;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.data.store.ActionStore;
import jp.co.valvilio.reward.rewardsdk.data.store.model.OfflineAction;
import jp.co.valvilio.reward.rewardsdk.display.event.DisplayEvent;
import jp.co.valvilio.reward.rewardsdk.exception.MalformedUrlException;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.g.e.SuccessCallback;
import jp.co.valvilio.reward.rewardsdk.g.b.CookieHelper;
import jp.co.valvilio.reward.rewardsdk.g.d.UrlBuilder;
import jp.co.valvilio.reward.rewardsdk.prefs.FlagPrefs;
import jp.co.valvilio.reward.rewardsdk.prefs.SessionPrefs;
import jp.co.valvilio.reward.rewardsdk.ui.DisplayUtil;
import jp.co.valvilio.reward.rewardsdk.badge.BannerView;
import jp.co.valvilio.reward.rewardsdk.badge.ModalView;
import jp.co.valvilio.reward.rewardsdk.badge.ResultCallback;
import jp.co.valvilio.reward.rewardsdk.ui.indicator.ActionListener;
import jp.co.valvilio.reward.rewardsdk.ui.indicator.OverlayView;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;

/**
 * The Controller singleton manages the SDK lifecycle
 */
public class RewardController implements ResultCallback, ActionListener {
    /**
     * Holds the one shared controller; every caller sees the same attached activity and the same
     * view fields.
     */
    private static RewardController instance;
    private BannerView bannerView;
    private ModalView modalView;
    /**
     * The last non-null activity passed to attachActivity; every view, preference lookup and
     * intent in this class goes through it.
     */
    private Activity activity;
    private OverlayView overlayView;

    private RewardController() {
    }

    /**
     * Synchronized so two threads calling this first cannot each build a separate controller.
     */
    public static synchronized RewardController getInstance() {
        if (instance == null) {
            instance = new RewardController();
        }
        return instance;
    }

    /**
     * Checking staleness also restarts the window: when a new session is needed, the current time
     * is stored first, so a second call within 10 minutes returns false.
     */
    private boolean needsNewSession(final Context context) {
        boolean stale = isSessionStale(context);
        if (stale) {
            SessionPrefs.setLastSessionTime(context, DateFormatter.formatSessionTime(new Date()));
        }
        return stale;
    }

    /**
     * Play back actions that were stored when connection was unavailable
     */
    private void sendOfflineActions(final Activity _activity) {
        // An empty store skips the lookup of the whole list.
        if (ActionStore.count(_activity.getApplicationContext()) != 0) {

            List<OfflineAction> actions = ActionStore.getAll(_activity.getApplicationContext());

            for (OfflineAction action : actions) {

                // Only sendable actions are passed to trackEvent, but every action is removed
                // below, so an unsendable one is dropped rather than kept for a later retry.
                if (ActionStore.isSendable(_activity.getApplicationContext(), action)) {
                    SdkState.getInstance().trackEvent(action.getLabel());
                }

                ActionStore.remove(_activity.getApplicationContext(), action.getId());
            }
        }
    }

    private void showModal(final ActionRecord _record) {
        // At most one of modal, banner or overlay is on screen; a request made while another is
        // showing is ignored, not queued.
        if (activity != null && !hasActiveView()) {
            modalView = new ModalView(activity, _record, this);
            activity.addContentView(modalView, new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
                    )
            );
        }
    }

    /**
     * forceNewBatch is passed straight to requestStatus; attachActivity sets it from whether the
     * session is stale.
     */
    private void fetchStatus(final boolean forceNewBatch) {
        if (isReadyToShow()) {
            RewardActionManager.getInstance().requestMemberInfo(forceNewBatch,
                    new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            updateStatus(ApiStatus.ONLINE);

                            // Stored offline actions are replayed only after a successful status
                            // request, so they are sent only when the service has answered.
                            if (activity != null) {
                                sendOfflineActions(activity);
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(final int _statusCode) {
                            // A 400 response is taken to mean the appCode is invalid. That status
                            // then stops further fetches in attachActivity and isReadyToShow. Any
                            // other error code only marks the SDK offline.
                            if (_statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                updateStatus(ApiStatus.APPCODEINVALID);
                            } else {
                                updateStatus(ApiStatus.OFFLINE);
                            }
                        }
                    }
            );
        } else {
            // Without an activity, a connection, or a usable appCode, the status becomes OFFLINE
            // at once and no request is made.
            updateStatus(ApiStatus.OFFLINE);
        }
    }

    /**
     * Compare the most recent reward session time to the current time to determine if we need to
     * start a new session. First the string is converted to a java Date object, then 10 minutes
     * are added to it before comparing.
     */
    private boolean isSessionStale(final Context context) {
        String lastSession = SessionPrefs.getLastSessionTime(context);

        Calendar currentTime = Calendar.getInstance();

        // No stored time, or one that cannot be parsed, counts as stale and starts a new session.
        boolean sessionStale = true;

        if (lastSession != null) {
            try {
                Calendar sessionTime = Calendar.getInstance();
                sessionTime.setTime(DateFormatter.parseSessionTime(lastSession));
                sessionTime.add(Calendar.MINUTE, 10);

                // The session is stale only when now is strictly later than the last time plus 10
                // minutes. For example, a last time of 12:00 is stale at 12:10:01 but not at
                // 12:10:00.
                sessionStale = currentTime.compareTo(sessionTime) > 0;
            } catch (ParseException p) {
                // a stored time that can't be parsed starts a new session
                Log.w("AcmePointsKit", "Last Session Request Format is wrong");
            }
        }

        return sessionStale;
    }


    private void showBanner(final ActionRecord _record) {
        if (activity != null && !hasActiveView()) {
            bannerView = new BannerView(activity, _record, this);
            activity.addContentView(bannerView, new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
                    )
            );
        }
    }

    /**
     * Set the session cookie before a web page is opened
     */
    private void setSessionCookie() {
        // Uses the attached activity without a null check; callers reach this only after checking
        // activity.
        CookieHelper.init(activity.getApplicationContext());

        String domain = RewardConfig.getInstance().getValue("rewardhost");
        // The session value is the current request time, formatted by DateFormatter.
        String sessionValue = DateFormatter.formatRequestTime(new Date());
        String advId = CookieHelper.getAdvertisingId();

        CookieHelper.setSessionCookie(domain, sessionValue, advId);
    }

    /**
     * Tear down the modal and banner views.
     */
    private void dismissViews() {
        if (modalView != null) {
            modalView.dismiss();
            modalView = null;
        }

        if (bannerView != null) {
            bannerView.dismiss();
            bannerView = null;
        }
    }

    /*
     * Public Interface
     */


    /**
     * Attaches the activity and, unless the appCode is known to be invalid, refreshes the status.
     */
    public void attachActivity(final Activity _activity) {

        // A null argument keeps the previously attached activity.
        if (_activity != null) {
            activity = _activity;
        }

        // avoid network requests if we know the appCode is invalid
        if (SdkState.getInstance().getStatus() != ApiStatus.APPCODEINVALID) {
            // tell the manager whether the current session is stale
            fetchStatus(needsNewSession(activity.getApplicationContext()));
        }
    }

    /**
     * SDK trigger method for tracking events
     * Stores the action for later sending while the number of stored actions is below the
     * configured offline limit.
     */
    public void trackAction(final String _actionLabel) {
        // actions past the offline limit are thrown away
        if (activity != null) {
            // The limit comes from configuration as a string; a missing or non-numeric value makes
            // parseInt throw NumberFormatException.
            int actionLimit = Integer.parseInt(
                    RewardConfig.getInstance().getValue("rewardactionofflinecount")
            );

            // check to see if we're past the offline action limit
            if (ActionStore.count(activity.getApplicationContext()) < actionLimit) {
                OfflineAction action = ActionStore.create(
                        activity.getApplicationContext(), _actionLabel, new Date()
                );

                ActionStore.save(activity.getApplicationContext(), action);
            }
        }
    }

    /**
     * ResultCallback method: closes the views and reports the record.
     */
    @Override
    public void onResult(final ActionRecord _record) {

        // Views are removed before reporting, so the screen clears even if reporting does nothing.
        dismissViews();

        // report the action
        _record.report();
    }

    /**
     * Stores the status, passes it on when a StatusListener is set and broadcasts it
     */
    public void updateStatus(final ApiStatus _status) {
        SdkState.getInstance().setStatus(_status);

        // The broadcast goes out whether or not a listener is set, like the batch and record ones.
        if (SdkState.getInstance().getStatusListener() != null) {
            SdkState.getInstance().getStatusListener().onStatusChanged(_status);
        }
        StatusBroadcaster.getInstance().broadcast(_status);

        if (_status == ApiStatus.APPCODEINVALID) {
            Log.d("AcmePointsKit", "AppCode is invalid! Please check");
        }
    }

    /**
     * Shows the modal or the banner that the display event asks for.
     */
    public void handleDisplayEvent(final DisplayEvent _event) {
        // Display events are ignored while the UI flag in FlagPrefs is off or no activity is
        // attached.
        if (activity != null && FlagPrefs.isUiEnabled(activity.getApplicationContext())) {

            if (_event.getType() != null) {
                switch (_event.getType()) {
                    case MODAL:
                        showModal(_event.getRecord());
                        break;
                    case BANNER:
                        showBanner(_event.getRecord());
                    default:
                        break;
                }
            }

        }
    }


    public void setSessionFlag(final boolean _isFirst) {
        if (activity != null) {
            SessionPrefs.setFirstUser(activity.getApplicationContext(), _isFirst);
        }
    }

    public void openWebUrl(final String _url) {
        if (activity != null) {
            // The session cookie is set before the web activity starts, so the page loads with it.
            setSessionCookie();
            Intent intent = new Intent(activity, RakutenRewardSDKActivity.class);
            // The "weburl" extra is the key under which RakutenRewardSDKActivity receives the
            // address.
            intent.putExtra("weburl", _url);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns false when no activity is attached, whatever is stored.
     */
    public boolean isSessionFlagSet() {
        boolean isFirstUser = false;

        if (activity != null) {
            isFirstUser = SessionPrefs.isFirstUser(activity.getApplicationContext());
        }

        return isFirstUser;
    }

    /**
     * The attached activity's application context, or null before an activity is attached.
     */
    public Context getContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    public boolean isActivityReady() {
        if (activity != null) {
            return DisplayUtil.isDisplayable(activity);
        }
        return false;
    }

    public boolean isReadyToShow() {
        // needs an activity, an appCode not known to be invalid and the connection check to pass
        if (activity == null) {
            return false;
        }

        // Both an appCode not known to be invalid and a connected flag are required.
        return (SdkState.getInstance().getStatus() != ApiStatus.APPCODEINVALID)
                && FlagPrefs.isConnected(activity.getApplicationContext());
    }

    /**
     * If the configured host, port or path gives a malformed URL, only a warning is logged and
     * nothing opens.
     */
    public void openPortal() {
        try {
            String portalUrl = new UrlBuilder()
                    .setBaseUrl(RewardConfig.getInstance().getValue("rewardhost"))
                    .setPort(RewardConfig.getInstance().getValue("rewardapiport"))
                    .addPath(RewardConfig.getInstance().getValue("rewardhome"))
                    .build();
            openWebUrl(portalUrl);
        } catch (MalformedUrlException m) {
            Log.w("AcmePointsKit", "Portal URL is wrong");
        }
    }

    public void showOverlay() {
        if (activity != null && !hasActiveView()) {
            overlayView = new OverlayView(activity, this);
            activity.addContentView(overlayView, new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
                    )
            );

        }
    }

    /**
     * Any of the three views counts; modal, banner and overlay block each other.
     */
    public boolean hasActiveView() {
        return modalView != null || bannerView != null || overlayView != null;
    }

    @Override
    public void onOpenPortal() {
        // The overlay is removed before the portal opens, so it no longer counts as an active
        // view.
        hideOverlay();
        openPortal();
    }

    @Override
    public void hideOverlay() {
        if (overlayView != null) {
            overlayView.dismiss();
            overlayView = null;
        }
    }

    @Override
    public void onCancel() {
        // Cancelling closes the modal and banner without reporting the record, unlike onResult.
        dismissViews();
    }
}
