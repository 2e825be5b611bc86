/*
 * Stand-in for Android-SpinKit's com.github.ybq.android.spinkit.SpinKitView, which can't be had
 * here: no registry reachable from this build serves it. A plain indeterminate ProgressBar (the
 * framework spinner) instead of SpinKit's animated sprites.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A spinning progress view. */
public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
