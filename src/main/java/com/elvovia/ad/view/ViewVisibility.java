/*
 * Measures how much of a view is actually on screen, and whether it is visible at all.
 * getVisibleAreaRatio starts from the view's global visible rectangle and walks up through each
 * ancestor, trimming the rectangle by overlapping siblings that are drawn in front at that level.
 * After each overlap it keeps only the largest uncovered strip, and the result is the remaining
 * area divided by the view's full size. isViewVisible is a yes/no check of shown state, screen
 * power, lock screen, window visibility and the alpha of the view and its ancestors.
 */
package com.elvovia.ad.view;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Set;

/**
 * View の表示可視判定を扱うクラス
 */
public final class ViewVisibility {
    //    GlobalVisibleRect から自分よりも前面にある view の画面範囲を除いた範囲
    private static Rect computeVisibleRect(final Rect currentVisibleRect, final View view,
                                           final Set<View> excludeViewSet) {
        final ViewParent parent = view.getParent();
        // 指定した excludeViewSet に view の parent が入っている場合はそのまま返す
        if (parent == null || !(parent instanceof ViewGroup) || excludeViewSet.contains(parent)) {
            // ルートviewは常に表示状態という想定
            return currentVisibleRect;
        }
        // Stays true while walking siblings that come before the view in child order; those are
        // drawn beneath it at equal elevation. It turns false once the view itself is passed,
        // because later siblings at the same elevation are drawn above it.
        boolean isViewInFront = true;
        final ViewGroup viewGroup = (ViewGroup) parent;
        Rect visibleRect = currentVisibleRect;
        // 自身よりも前面にない兄弟ノードを除外 (display: hidden や Dialog で隠されている view等を除去)
        for (int idx = 0; idx < viewGroup.getChildCount(); ++idx) {
            final View siblingView = viewGroup.getChildAt(idx);
            if (siblingView == view) {
                isViewInFront = false;
                continue;
            }
            if (!siblingView.isShown() ||
                    siblingView.getAlpha() <= 0.0 ||
                    // Z は API 21 以上、つまり Lollipop 以上がサポート対象なので、この分岐が効くのは Lollipop 以上で Z に何らかの違いがある場合だけ
                    // view の Z が sibling の Z より低い時 (view から見て sibling が奥にある時)
                    getElevation(view) > getElevation(siblingView) ||
                    // view と sibling でZが同じ場合　かつ、 view から見て sibling が奥にある場合
                    (getElevation(view) == getElevation(siblingView) && isViewInFront) ||
                    // 判定除外の view
                    excludeViewSet.contains(siblingView)) {
                // sibling を無視
                continue;
            }
            // Siblings with no on-screen rectangle, or none that touches the current visible
            // rectangle, leave it unchanged.
            final Rect siblingRect = new Rect();
            if (!siblingView.getGlobalVisibleRect(siblingRect) ||
                    visibleRect.right <= siblingRect.left ||
                    visibleRect.bottom <= siblingRect.top ||
                    siblingRect.right <= visibleRect.left ||
                    siblingRect.bottom <= visibleRect.top) {
                // 重なりがない
                continue;
            }
            // 前面の兄弟viewの四方からできる四角形のうち、ペアが足りないため面積0の四角形にならない四方位を探して
            // さらにその中での最大の四角形を採用すればよい (最大で四つ出てくる)
            final Rect largestStrip = new Rect(0, 0, 0, 0);
            // 兄弟viewの左側に自分のviewの面平面が出ている場合
            if (visibleRect.left < siblingRect.left) {
                // 自viewの可視範囲を更新(兄弟viewを除く領域)
                largestStrip.left = visibleRect.left;
                largestStrip.top = visibleRect.top;
                largestStrip.right = siblingRect.left;
                largestStrip.bottom = visibleRect.bottom;
            }
            // 兄弟viewの右側に自分のviewの面平面が出ている場合
            if (siblingRect.right < visibleRect.right) {
                // 自viewの可視範囲を更新(兄弟viewを除く領域)
                final Rect strip = new Rect();
                strip.left = siblingRect.right;
                strip.top = visibleRect.top;
                strip.right = visibleRect.right;
                strip.bottom = visibleRect.bottom;
                if (getArea(largestStrip) < getArea(strip)) {
                    largestStrip.set(strip);
                }
            }
            // 兄弟viewの下側に自分のviewの面平面が出ている場合
            if (siblingRect.bottom < visibleRect.bottom) {
                // 自viewの可視範囲を更新(兄弟viewを除く領域)
                final Rect strip = new Rect();
                strip.left = visibleRect.left;
                strip.top = siblingRect.bottom;
                strip.right = visibleRect.right;
                strip.bottom = visibleRect.bottom;
                if (getArea(largestStrip) < getArea(strip)) {
                    largestStrip.set(strip);
                }
            }
            // 兄弟viewの上側に自分のviewの面平面が出ている場合
            if (visibleRect.top < siblingRect.top) {
                // 自viewの可視範囲を更新(兄弟viewを除く領域)
                final Rect strip = new Rect();
                strip.left = visibleRect.left;
                strip.top = visibleRect.top;
                strip.right = visibleRect.right;
                strip.bottom = siblingRect.top;
                if (getArea(largestStrip) < getArea(strip)) {
                    largestStrip.set(strip);
                }
            }
            // Only one rectangle survives. If the sibling covers the whole visible area, no strip
            // qualifies and the area becomes 0. For example, visible (0,0,100,100) with sibling
            // (60,0,100,40) gives a left strip (0,0,60,100) and a bottom strip (0,40,100,100),
            // both 6000; the left one is kept because a later strip must be strictly larger. The
            // ratio is then 0.6, although 84% of the view is uncovered.
            visibleRect = largestStrip;
        }
        return visibleRect;
    }

    /**
     * View の可視面積の割合を取得する
     */
    //  skipParents が true の場合は指定した view のみで可視面積を算出する
    //  excludeViewSet は可視判定計算から除外する View Set
    public static double getVisibleAreaRatio(final View view, final boolean skipParents, final Set<View> excludeViewSet) {
        final int area = view.getWidth() * view.getHeight();
        Rect visibleRect = new Rect();
        // False means no part of the view falls within its window, so the ratio is 0.
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return 0;
        }
        // With skipParents set, only the window clipping from getGlobalVisibleRect counts, and no
        // sibling trimming is done.
        if (!skipParents) {
            View currentView = view;
            // Each pass trims against the siblings at one level. The walk stops at the first
            // parent that is not a View, which is the top of the hierarchy.
            while (currentView != null) {
                visibleRect = computeVisibleRect(visibleRect, currentView, excludeViewSet);
                final ViewParent parent = currentView.getParent();
                // ここの currentview.getParent() の見る先は ViewParent
                if (!(parent instanceof View)) {
                    break;
                }
                // instanceof チェックを先にしておいてそれ以外は break してるのでここに来るのは安全
                currentView = (View) parent;
            }
        }
        // The full width × height is the denominator, so a view clipped to half its height with
        // nothing in front gives 0.5.
        return (double) getArea(visibleRect) / area;
    }

    /**
     * Below Lollipop every view reports 0, so front-to-back order falls back to child order alone.
     */
    private static float getElevation(final View view) {
        // Lollipop 未満は考慮しない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }
        return view.getZ();
    }

    /**
     * A zero rectangle, such as an empty strip, has area 0.
     */
    private static int getArea(final Rect rect) {
        return (rect.bottom - rect.top) * (rect.right - rect.left);
    }

    /**
     * Viewの表示状態を見て画面に表示されているか否かを返す
     *
     * @param context 呼び出しもとの Activity のインスタンス
     * @param view    対象の View
     * @return 可視の場合は true
     */
    @SuppressLint("NewApi")
    public static boolean isViewVisible(final Context context, final View view) {
        // Viewが非表示か否かのチェック
        if (!view.isShown()) {
            return false;
        }

        // 画面OFFチェック
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            return false;
        }

        // スクリーンロックチェック
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        // ウィンドウの非表示状態チェック
        if (view.getWindowVisibility() != View.VISIBLE) {
            return false;
        }

        // Viewの完全な透過状態チェック
        View targetView = view;
        // Checks the view and then each ancestor; any one with alpha at or below 0 makes the whole
        // view invisible. The walk ends at the first parent that is not a View.
        while (targetView != null) {
            if (targetView.getAlpha() <= 0.0f) {
                return false;
            }
            if (targetView.getParent() instanceof View) {
                // 親Viewも透過していないか確認
                targetView = (View) targetView.getParent();
                continue;
            }
            return true;
        }
        return true;
    }
}
