// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (Maps API); only the
// members the app calls. A default marker is a disc of its hue, one shared descriptor per hue.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

public final class BitmapDescriptorFactory {

    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_AZURE = 210.0f;

    private static final Map<Float, BitmapDescriptor> defaultMarkers = new HashMap<>();

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }

    /**
     * The real default marker is the Maps pin tinted to the hue. Here it is a filled disc 24 dp
     * across at the system density, drawn once per hue and then reused.
     */
    public static synchronized BitmapDescriptor defaultMarker(float hue) {
        BitmapDescriptor descriptor = defaultMarkers.get(hue);
        if (descriptor == null) {
            int size = (int) (24 * Resources.getSystem().getDisplayMetrics().density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
            new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            descriptor = fromBitmap(bitmap);
            defaultMarkers.put(hue, descriptor);
        }
        return descriptor;
    }
}
