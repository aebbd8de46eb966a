package com.nk.hdmusic;

import android.app.Application;

/**
 * The application. Holds the ad service's ids and the music site's address.
 */
public class MyApps extends Application {

    // Placeholders: the ad service is a stand-in here (stubs/java/com/facebook/ads).
    public static final String HASH_ID = "test-device-hash";
    public static final String ADS_FACEBOOK_BANNER_ID = "banner-placement-id";
    public static final String ADS_FACEBOOK_NATIVE_BANNER_ID = "native-banner-placement-id";

    /**
     * The music site's address, without a trailing slash: the JVM system property hdmusic.site
     * when it is set, otherwise the site itself. Every request to the site starts here.
     */
    public static String site() {
        return System.getProperty("hdmusic.site", "https://invidio.us");
    }
}
