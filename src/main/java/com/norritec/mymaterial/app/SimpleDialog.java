/*
 * A Dialog subclass whose Builder overrides onBuild, so build creates a SimpleDialog. The frame,
 * content and onBuildDone steps of Dialog.Builder run unchanged.
 */
package com.norritec.mymaterial.app;

import android.content.Context;

/**
 * The dialog that SimpleDialog.Builder makes; it behaves as Dialog.
 */
public class SimpleDialog extends Dialog {

    public SimpleDialog(Context context, int styleResId) {
        super(context, styleResId);
    }

    public static class Builder extends Dialog.Builder {

        public Builder(int styleResId) {
            super(styleResId);
        }

        @Override
        protected Dialog onBuild(Context context, int styleResId) {
            return new SimpleDialog(context, styleResId);
        }
    }
}
