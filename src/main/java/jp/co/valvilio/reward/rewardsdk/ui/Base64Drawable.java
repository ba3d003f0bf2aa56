/*
 * Holds an image as base64 text and decodes it into a Drawable, sized for the given context's
 * resources, each time one is asked for.
 */
package jp.co.valvilio.reward.rewardsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * An image shipped in the code as a base64 PNG.
 */
public class Base64Drawable {
    /**
     * Nothing is cached, so every toDrawable call decodes this text again.
     */
    private final String base64;

    public Base64Drawable(String base64) {
        this.base64 = base64;
    }

    public Drawable toDrawable(Context context) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image it can read.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
