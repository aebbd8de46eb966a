/*
 * Stand-in for the IndicatorSeekBar library, which no registry serves: a plain seek bar with only
 * the members that the app calls.
 */
package com.warkiz.widget;

/** Where the user's drag is. */
public class SeekParams {
    public final int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
