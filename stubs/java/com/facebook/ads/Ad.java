/*
 * Stand-in for the ad service's SDK, which no registry serves: a plain placeholder that makes
 * no network call, with only the members that the app calls.
 */
package com.facebook.ads;

/** An ad. */
public interface Ad {
}
