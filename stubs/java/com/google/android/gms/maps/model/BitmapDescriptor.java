// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (Maps API): a marker image,
// either a drawable resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource, or 0 for a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, or null for a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && resourceId == ((BitmapDescriptor) o).resourceId
                && bitmap == ((BitmapDescriptor) o).bitmap;
    }

    @Override
    public int hashCode() {
        return bitmap != null ? bitmap.hashCode() : resourceId;
    }
}
