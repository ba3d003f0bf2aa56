/*
 * Connects native game code to ad views, each kept under a caller-chosen long id. Each put method
 * creates one kind of ad bound to the Cocos2d-x activity and attaches a listener that forwards its
 * events tagged with that id. It then stores the ad in a shared concurrent map. Later calls look
 * up the id, check the ad's kind and act on it; when the id is absent or the kind does not match
 * they log and return a fallback value (false, -1 or the error state's value). Loading, showing,
 * adding and removing run on the UI thread while the caller waits for them to finish.
 */
package com.elvovia.ad.cocos2dx;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.elvovia.ad.AdState;
import com.elvovia.ad.AdView;
import com.elvovia.ad.CustomLayoutAd;
import com.elvovia.ad.InFeedAd;
import com.elvovia.ad.InterstitialAd;
import com.elvovia.ad.W320H180Ad;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressWarnings({"WeakerAccess"})
public class FiveAdCocos2dxInterface {
    private static final String TAG = FiveAdCocos2dxInterface.class.toString();

    // ConcurrentHashMap lets put, get and remove run from different threads without extra locking.
    // A second put with the same id replaces the stored ad but does not detach the old ad's view.
    private static final ConcurrentHashMap<Long, AdView> objIdMap = new ConcurrentHashMap<>();

    // Drops only the map entry. A view that is still attached stays in the layout, so detach it
    // first with the matching removeInFeed, removeW320H180 or removeCustomLayout while the id can
    // still be found.
    public static void remove(long objId) {
        objIdMap.remove(objId);
    }

    public static boolean isSoundEnabled(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "isSoundEnabled called with no exisiting objId: " + objId);
            return false;
        }
        return adView.isSoundEnabled();
    }

    public static void enableSound(final long objId, final boolean enable) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "enableSound called with no exisiting objId: " + objId);
            return;
        }
        adView.setSoundEnabled(enable);
    }

    // Converts the state to its int value for the native side; an unknown id reports the ERROR
    // state's value.
    public static int getState(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "getState called with no exisiting objId: " + objId);
            return AdState.ERROR.getValue();
        }
        return adView.getState().getValue();
    }

    // load is invoked on the UI thread, and this method returns only after that invocation has
    // finished.
    public static void loadAd(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "loadAd called with no exisiting objId: " + objId);
            return;
        }
        runUiThreadActionBlocking(new Runnable() {
            @Override
            public void run() {
                adView.load();
            }
        });
    }

    // Adapts a Runnable to the Callable overload; the null result and default are ignored.
    private static void runUiThreadActionBlocking(final Runnable runnable) {
        runUiThreadActionBlocking(new Callable<Void>() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        }, null);
    }

    // Wraps the callable in a FutureTask, posts it to the activity's UI thread and blocks in get
    // until it has run. Any failure, including an exception thrown by the callable or an interrupt
    // while waiting, is logged and the default is returned; showInterstitial, for example, then
    // yields false. When called on the UI thread itself, runOnUiThread runs the task at once, so
    // get returns without waiting.
    private static <T> T runUiThreadActionBlocking(final Callable<T> callable, T defaultObject) {
        final FutureTask<T> task = new FutureTask<T>(callable);
        Cocos2dxHelper.getActivity().runOnUiThread(task);

        T value = defaultObject;
        try {
            value = task.get();
        } catch (Throwable t) {
            Log.d(TAG, "failed runUiThreadActionBlocking", t);
        }

        return value;
    }

    // Builds two wrappers: a full-screen RelativeLayout added through addContentView, and inside
    // it a frame of the given size placed by left and top margins. The ad fills the frame and is
    // centred in it. For example, x=100, y=50, 320×180 puts the frame's top-left corner at
    // (100,50) in the full-screen layer. Each call adds a new full-screen layer, which removeView
    // later takes away.
    private static void addView(final View view, final int x, final int y, final int width, final int height) {
        /* Construct a RelativeLayout view for this viewer. */
        runUiThreadActionBlocking(new Runnable() {
            @Override
            public void run() {
                RelativeLayout fullScreen = new RelativeLayout(Cocos2dxHelper.getActivity());
                RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                Cocos2dxHelper.getActivity().addContentView(fullScreen, fullScreenParams);

                /* the top-of-view (i.e. view in the topmost) matches parent;
                   the inner layout is placed at (x, y) with the given size. */
                RelativeLayout frame = new RelativeLayout(Cocos2dxHelper.getActivity());
                RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(width, height);
                frameParams.leftMargin = x;
                frameParams.topMargin = y;
                fullScreen.addView(frame, frameParams);

                RelativeLayout.LayoutParams adLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                adLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
                adLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                frame.addView(view, adLayoutParam);
            }
        });
    }

    // Detaches the ad, then its former parent's parent, then its former parent, undoing the two
    // wrappers built by addView; each parent is read before its child is detached.
    private static void removeView(final View view) {
        /* Remove a view. This involves removing manually the hierarchy
           created earlier. */
        runUiThreadActionBlocking(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = view.getParent();
                removeFromSuperView(view);
                if (view != null) {
                    if (parent != null) {
                        ViewParent nextParent = parent.getParent();
                        if (nextParent instanceof View) {
                            removeFromSuperView((View) nextParent);
                        }
                    }
                    if (parent instanceof View) {
                        removeFromSuperView((View)parent);
                    }
                }
            }
        });
    }

    // The listener tags every event with objId. Registering replaces any ad already stored under
    // the same id.
    public static void putInterstitial(long objId, String adSpotId) {
        final InterstitialAd instance = new InterstitialAd(Cocos2dxHelper.getActivity(), adSpotId);
        instance.setListener(new FiveAdCocos2dxListener(objId));

        objIdMap.put(objId, instance);
    }

    // Returns false for an unknown id or an entry that is not an interstitial. Otherwise it
    // returns show()'s result, obtained on the UI thread, or false if that call fails.
    public static boolean showInterstitial(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "show called with no exisiting objId: " + objId);
            return false;
        }
        if (!(adView instanceof InterstitialAd)) {
            Log.d(TAG, "show called with no FiveAdInterstitial instance. objId: " + objId);
            return false;
        }
        return runUiThreadActionBlocking(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((InterstitialAd) adView).show();
            }
        }, false);
    }

    // The width is handed to the ad; getWidth and getHeight later report the ad's logical size,
    // which addInFeed uses for the frame.
    public static void putInFeed(long objId, String adSpotId, int width) {
        final InFeedAd instance = new InFeedAd(Cocos2dxHelper.getActivity(), adSpotId, width);
        instance.setListener(new FiveAdCocos2dxListener(objId));

        objIdMap.put(objId, instance);
    }

    public static void addInFeed(final long objId, int x, int y) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "addInFeed called with no existing objId: " + objId);
            return;
        }
        if (!(adView instanceof InFeedAd)) {
            Log.d(TAG, "addInFeed called with no FiveAdInFeed instance. objId: " + objId);
            return;
        }
        // The frame size comes from the ad's own logical size, so the caller supplies only the
        // position.
        addView((View) adView, x, y, getWidth(objId), getHeight(objId));
    }

    public static void removeInFeed(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "removeInFeed called with no existing objId: " + objId);
            return;
        }
        if (!(adView instanceof InFeedAd)) {
            Log.d(TAG, "removeInFeed called with no FiveAdInFeed instance. objId: " + objId);
            return;
        }
        // Takes away the ad together with the frame and full-screen layer that addInFeed created.
        removeView((View) adView);
    }

    // Creates and registers the ad the same way as putInFeed, replacing any entry under the same
    // id.
    public static void putW320H180(long objId, String adSpotId, int width) {
        final W320H180Ad instance = new W320H180Ad(Cocos2dxHelper.getActivity(), adSpotId, width);
        instance.setListener(new FiveAdCocos2dxListener(objId));

        objIdMap.put(objId, instance);
    }

    public static void addW320H180(long objId, int x, int y) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "addW320H180 called with no existing objId: " + objId);
            return;
        }
        if (!(adView instanceof W320H180Ad)) {
            Log.d(TAG, "addW320H180 called with no FiveAdW320H180 instance. objId: " + objId);
            return;
        }
        // Uses the same layout as addInFeed; the size again comes from the ad's logical width and
        // height.
        addView((View) adView, x, y, getWidth(objId), getHeight(objId));
    }

    public static void removeW320H180(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "removeW320H180 called with no existing objId: " + objId);
            return;
        }
        if (!(adView instanceof W320H180Ad)) {
            Log.d(TAG, "removeW320H180 called with no FiveAdW320H180 instance. objId: " + objId);
            return;
        }
        removeView((View) adView);
    }

    // Creates and registers the ad the same way as putInFeed, replacing any entry under the same
    // id.
    public static void putCustomLayout(long objId, String adSpotId, int width) {
        final CustomLayoutAd instance = new CustomLayoutAd(Cocos2dxHelper.getActivity(), adSpotId, width);
        instance.setListener(new FiveAdCocos2dxListener(objId));

        objIdMap.put(objId, instance);
    }

    public static void addCustomLayout(long objId, int x, int y) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "addCustomLayout called with no existing objId: " + objId);
            return;
        }
        if (!(adView instanceof CustomLayoutAd)) {
            Log.d(TAG, "addCustomLayout called with no FiveAdCustomLayout instance. objId: " + objId);
            return;
        }
        // Uses the same layout as addInFeed; the size again comes from the ad's logical width and
        // height.
        addView((View) adView, x, y, getWidth(objId), getHeight(objId));
    }

    public static void removeCustomLayout(long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "removeCustomLayout called with no existing objId: " + objId);
            return;
        }
        if (!(adView instanceof CustomLayoutAd)) {
            Log.d(TAG, "removeCustomLayout called with no FiveAdCustomLayout instance. objId: " + objId);
            return;
        }
        removeView((View) adView);
    }

    // Does nothing for null, or when the parent is not a ViewGroup; an unattached view has a null
    // parent.
    private static void removeFromSuperView(View subview) {
        if (subview == null) {
            return;
        }
        ViewParent parent = subview.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(subview);
        }
    }

    // Only the three embeddable kinds report a logical width; an interstitial or an unknown id
    // gives -1.
    public static int getWidth(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "getWidth called with no exisiting objId: " + objId);
            return -1;
        }
        if (adView instanceof InFeedAd) {
            return ((InFeedAd) adView).getLogicalWidth();
        }
        if (adView instanceof W320H180Ad) {
            return ((W320H180Ad) adView).getLogicalWidth();
        }
        if (adView instanceof CustomLayoutAd) {
            return ((CustomLayoutAd) adView).getLogicalWidth();
        }
        Log.d(TAG, "getWidth called with no View instance. objId: " + objId);
        return -1;
    }

    // Mirrors getWidth for the logical height, with the same -1 fallback.
    public static int getHeight(final long objId) {
        final AdView adView = objIdMap.get(objId);
        if (adView == null) {
            Log.d(TAG, "getHeight called with no exisiting objId: " + objId);
            return -1;
        }
        if (adView instanceof InFeedAd) {
            return ((InFeedAd) adView).getLogicalHeight();
        }
        if (adView instanceof W320H180Ad) {
            return ((W320H180Ad) adView).getLogicalHeight();
        }
        if (adView instanceof CustomLayoutAd) {
            return ((CustomLayoutAd) adView).getLogicalHeight();
        }
        Log.d(TAG, "getHeight called with no View instance. objId: " + objId);
        return -1;
    }
}
