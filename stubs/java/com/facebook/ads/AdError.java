/*
 * Stand-in for the ad service's SDK, which no registry serves: a plain placeholder that makes
 * no network call, with only the members that the app calls.
 */
package com.facebook.ads;

/** Why an ad failed to load; the stand-in never fails. */
public class AdError {
}
