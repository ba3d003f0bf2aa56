/*
 * Holds SDK-wide state in one lazily created instance: the API status, initialized and paused
 * flags, an optional StatusListener, the current ActionBatch and a portal URL. Other code reads
 * and writes these through plain accessors, so the instance is shared mutable state. trackEvent
 * checks the stored status before handing an event to RewardActionManager. persistFlag writes the
 * UI-enabled preference and sets paused to its inverse.
 */
package jp.co.valvilio.reward.rewardsdk.api;

import android.content.Context;
import android.util.Log;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.listener.StatusListener;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.prefs.FlagPrefs;

public class SdkState {
    private static SdkState instance;
    private String portalUrl;
    /**
     * Starts OFFLINE until setStatus is called, so trackEvent still posts events before any status
     * arrives.
     */
    private ApiStatus status = ApiStatus.OFFLINE;
    private boolean initialized;
    private boolean paused;
    private StatusListener statusListener;

    /**
     * Starts as an empty batch; setBatch replaces the whole object rather than merging into it.
     */
    private ActionBatch batch = new ActionBatch();

    private SdkState() {

    }

    /**
     * Synchronized, so threads racing on the first call still get a single shared instance.
     */
    public static synchronized SdkState getInstance() {
        if (instance == null) {
            instance = new SdkState();
        }
        return instance;
    }

    public String getVersion() {
        return "2.2.1";
    }

    public void setStatus(final ApiStatus _status) {
        status = _status;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The value is written to the UI-enabled preference; the UI is paused while it is not enabled.
     */
    public void persistFlag(final Context _context, final boolean _value) {
        FlagPrefs.setUiEnabled(_context, _value);
        setPaused(!_value);
    }

    public ApiStatus getStatus() {
        return status;
    }

    public void setInitialized(final boolean _initialized) {
        initialized = _initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setPaused(final boolean _paused) {
        paused = _paused;
    }

    public void setStatusListener(final StatusListener _statusListener) {
        statusListener = _statusListener;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }

    public void trackEvent(final String identifier) {
        // Only APPCODEINVALID drops the event, and only with a debug log; OFFLINE and every other
        // status still post it.
        if (status != ApiStatus.APPCODEINVALID) {
            // The action is posted as its first attempt (0 tries so far).
            RewardActionManager.getInstance().postAction(identifier, 0);
        } else {
            Log.d("AcmePoints", "Invalid AppCode Please check");
        }
    }


    public ActionBatch getBatch() {
        return batch;
    }

    public void setBatch(final ActionBatch _batch) {
        this.batch = _batch;
    }

    public String getPortalUrl() {
        return portalUrl;
    }
}
