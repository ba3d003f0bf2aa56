package jp.co.valvilio.reward.rewardsdk.g.c;

import android.graphics.Bitmap;

/**
 * A downloaded image with the key it was asked for under.
 */
public class ImageResult {
    /**
     * Both fields are null until set; the key ties the bitmap to its request.
     */
    private String imageKey;
    private Bitmap bitmap;

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
