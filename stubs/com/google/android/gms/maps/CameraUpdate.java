// Stand-in for Google Play services' CameraUpdate: keeps what it was made from, either a
// target with a zoom level or bounds with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The target of a newLatLngZoom update, else null. */
    public LatLng getTarget() {
        return target;
    }

    /** The zoom of a newLatLngZoom update, else 0. */
    public float getZoom() {
        return zoom;
    }

    /** The bounds of a newLatLngBounds update, else null. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** The padding in pixels of a newLatLngBounds update, else 0. */
    public int getPadding() {
        return padding;
    }
}
