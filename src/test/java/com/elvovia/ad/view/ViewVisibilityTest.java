/*
 * Checks in Robolectric how ViewVisibility judges a 100×100 view whose bottom 40 rows are drawn
 * over by a later 100×40 sibling at top margin 60. The area is measured with the boolean flag
 * false and true, and with that sibling passed in the set, before the parent is made fully
 * transparent.
 */
package com.elvovia.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewVisibilityTest {

    @Test
    public void aSiblingDrawnInFrontOverTheBottomFortyPercentLeavesSixTenthsVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        View sibling = new View(activity);
        parent.addView(view, new FrameLayout.LayoutParams(100, 100));
        FrameLayout.LayoutParams front = new FrameLayout.LayoutParams(100, 40);
        front.topMargin = 60;
        parent.addView(sibling, front);
        activity.setContentView(parent);
        // The window manager's part: it shows the app's window.
        parent.getViewRootImpl().dispatchAppVisibility(true);
        // Runs the queued layout and attach work so the views have their sizes before they are
        // measured.
        ShadowLooper.idleMainLooper();

        assertTrue(ViewVisibility.isViewVisible(activity, view));
        // 100×100 gives 10000 px, and rows 60 to 99 (100×40 = 4000 px) lie under the sibling, so
        // 6000/10000 = 0.6.
        assertEquals(0.6, ViewVisibility.getVisibleAreaRatio(view, false, Collections.emptySet()), 1e-9);
        assertEquals(1.0, ViewVisibility.getVisibleAreaRatio(view, true, Collections.emptySet()), 1e-9);
        // With the sibling named in the set, it is not counted as covering, so nothing is taken
        // off the area.
        assertEquals(1.0, ViewVisibility.getVisibleAreaRatio(view, false, Collections.singleton(sibling)), 1e-9);

        // The view's area is unchanged here, yet it must now count as not visible because an
        // ancestor has alpha 0.
        parent.setAlpha(0f);
        assertFalse(ViewVisibility.isViewVisible(activity, view));
    }
}
