/*
 * Stand-in for the IndicatorSeekBar library, which no registry serves: a plain seek bar with only
 * the members that the app calls.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {
    /** The user moves the thumb. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
