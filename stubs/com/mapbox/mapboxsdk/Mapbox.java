// Stand-in for com.mapbox.mapboxsdk.Mapbox of the Mapbox Maps SDK for Android (a map renderer that no registry serves
// here). Only what the app calls: getInstance(Context, String). It keeps the access token and fetches nothing.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Initialises the SDK once; a later call only replaces the token, as the real SDK does. */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        // The context argument is ignored here, while the real SDK keeps the application context.
        if (instance == null) {
            instance = new Mapbox(accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }

    /** The token given to getInstance, or null before it was called. */
    public static synchronized String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }
}
