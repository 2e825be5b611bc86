/*
 * An ImageButton that forwards all three constructors to AppCompatImageButton unchanged and adds
 * no behaviour. The AttributeSet constructors let layouts inflate it by name.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ImageButton extends AppCompatImageButton {

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
