// Stand-in for android.support.v7.widget.aj, an obfuscated class of the appcompat library that no
// registry serves under this name. ErrorView uses only its layout params, aj.a_2(width, height),
// for views it adds to a LinearLayout.
package android.support.v7.widget;

import android.widget.LinearLayout;

public class aj {
    public static class a_2 extends LinearLayout.LayoutParams {
        public a_2(int width, int height) {
            super(width, height);
        }
    }
}
