package com.norritec.mymaterial.app;

import android.content.Context;
import android.content.DialogInterface;

import com.peldetor.olshop.R;

/**
 * A spinner dialog that the user may close with Back. OnLoading.onDismiss is called when the
 * user closes it, not when hide() does.
 */
public class Loading {

    Context mContext;
    Dialog mDialog;

    public Loading(Context context) {
        mContext = context;
    }

    public void show() {
        show(null);
    }

    /**
     * Shows the dialog if it is not showing yet; the listener replaces any earlier one.
     */
    public void show(final OnLoading onLoading) {
        if (mDialog == null) {
            mDialog = new Dialog(mContext, R.style.Material_App_Dialog_Light);
            mDialog.setContentView(R.layout.mm_loading);
        }
        if (onLoading == null) {
            mDialog.setOnDismissListener(null);
        } else {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onLoading.onDismiss();
                }
            });
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void hide() {
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
    }

    public interface OnLoading {
        void onDismiss();
    }
}
