/*
 * A Button that passes each constructor's arguments straight to AppCompatButton and adds nothing.
 * The AttributeSet constructors let layouts inflate it.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class Button extends AppCompatButton {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
