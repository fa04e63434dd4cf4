/*
 * Stand-in for the Mapbox Maps SDK's Icon (com.mapbox.mapboxsdk.annotations): a marker's bitmap.
 */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
