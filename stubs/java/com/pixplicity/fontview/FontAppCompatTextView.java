/*
 * Stand-in for pixplicity FontView's com.pixplicity.fontview.FontAppCompatTextView, which can't be
 * had here: no registry reachable from this build serves it. The app sets its typefaces in code
 * (setTypeface), so this is a plain AppCompatTextView without FontView's font attribute.
 */
package com.pixplicity.fontview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view whose font the app sets with setTypeface. */
public class FontAppCompatTextView extends AppCompatTextView {

    public FontAppCompatTextView(Context context) {
        super(context);
    }

    public FontAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
