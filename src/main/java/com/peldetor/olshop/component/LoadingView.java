/*
 * Wraps a plain Android Dialog, with no title, a transparent background and the loading_view
 * layout, so callers can show and hide a loading overlay. The dismiss and cancel listeners are
 * installed once in the constructor. They forward to whatever OnLoading callback was last passed
 * to show(OnLoading).
 */
package com.peldetor.olshop.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.peldetor.olshop.R;

public class LoadingView {
    Context mContext;
    Dialog dialog;
    /**
     * Stays null until show(OnLoading) is called and is never reset, so a later plain show() still
     * reports to the last callback given.
     */
    OnLoading mOnLoading = null;
    public LoadingView(Context context) {
        mContext = context;
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.loading_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(mOnLoading != null) {
                    mOnLoading.onDismiss();
                }
            }
        });
        // Android dismisses a dialog after cancelling it, so a cancel reaches onCancel and then
        // onDismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mOnLoading != null) {
                    mOnLoading.onCancel();
                }
            }
        });
    }
    public void show() {
        dialog.show();
    }
    public void show(OnLoading onLoading) {
        mOnLoading = onLoading;
        dialog.show();
    }
    public void hide() {
        dialog.dismiss();
    }
    public interface OnLoading{
        void onDismiss();
        void onCancel();
    }
}
