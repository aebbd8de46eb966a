/*
 * Stand-in for the ad service's SDK, which no registry serves: a plain placeholder that makes
 * no network call, with only the members that the app calls.
 */
package com.facebook.ads;

public class AdSettings {

    /** Marks a device as a test device; the stand-in only shows placeholders anyway. */
    public static void addTestDevice(String deviceHash) {
    }
}
