// Stand-in for Google Play services' BitmapDescriptor: a marker icon, either the default pin
// in a hue or a bitmap; nothing is drawn with it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }
}
