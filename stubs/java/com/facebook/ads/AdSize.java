/*
 * Stand-in for the ad service's SDK, which no registry serves: a plain placeholder that makes
 * no network call, with only the members that the app calls.
 */
package com.facebook.ads;

/** A banner's size. */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
