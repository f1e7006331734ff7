// Stand-in for com.mapbox.mapboxsdk.annotations.IconFactory of the Mapbox Maps SDK for Android (not served here).
// fromBitmap wraps the bitmap; fromResource takes a bitmap drawable's bitmap and, unlike the real SDK
// (which accepts bitmaps only), draws any other drawable at its intrinsic size (at least 1 px).
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class IconFactory {

    private static final String ICON_ID_PREFIX = "com.mapbox.icons.icon_";
    private static int nextId;

    private final Context context;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static IconFactory getInstance(Context context) {
        // Each call makes a new factory, whereas the real SDK hands out one shared instance. Ids
        // stay unique through the static counter.
        return new IconFactory(context);
    }

    public Icon fromBitmap(Bitmap bitmap) {
        synchronized (IconFactory.class) {
            return new Icon(ICON_ID_PREFIX + ++nextId, bitmap);
        }
    }

    public Icon fromResource(int resourceId) {
        Drawable drawable = context.getDrawable(resourceId);
        if (drawable instanceof BitmapDrawable) {
            return fromBitmap(((BitmapDrawable) drawable).getBitmap());
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return fromBitmap(bitmap);
    }
}
