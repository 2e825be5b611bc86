package com.norritec.mymaterial.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetor.olshop.R;

/**
 * A dialog window. Made by a {@link Builder} it has a title, a content layout and a bar of up to
 * three buttons; made with the constructor it is a plain window for setContentView.
 * A button only calls its click listener: closing the dialog is up to that listener.
 */
public class Dialog extends android.app.Dialog {

    private int mWidth;
    private int mHeight;
    private boolean mHasLayoutParams = false;

    public Dialog(Context context, int styleResId) {
        super(context, styleResId);
    }

    /**
     * Window size, e.g. ViewGroup.LayoutParams.MATCH_PARENT or WRAP_CONTENT. It is set again when
     * the dialog starts, because setting the content resets a floating window to wrap size.
     */
    public Dialog layoutParams(int width, int height) {
        mWidth = width;
        mHeight = height;
        mHasLayoutParams = true;
        getWindow().setLayout(width, height);
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mHasLayoutParams) {
            getWindow().setLayout(mWidth, mHeight);
        }
    }

    public Dialog positiveActionClickListener(View.OnClickListener listener) {
        return actionClickListener(R.id.mm_dialog_positive, listener);
    }

    public Dialog negativeActionClickListener(View.OnClickListener listener) {
        return actionClickListener(R.id.mm_dialog_negative, listener);
    }

    public Dialog neutralActionClickListener(View.OnClickListener listener) {
        return actionClickListener(R.id.mm_dialog_neutral, listener);
    }

    /**
     * Only a dialog made by a Builder has the buttons; on a plain one this does nothing.
     */
    private Dialog actionClickListener(int buttonId, View.OnClickListener listener) {
        View button = findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Lays out a built dialog. The title and each button show only when they have text, and the
     * button bar only when one of the buttons does.
     */
    void setFrame(CharSequence title, CharSequence positive, CharSequence negative, CharSequence neutral,
                  int contentViewId) {
        setContentView(R.layout.mm_dialog);
        showText(R.id.mm_dialog_title, title);
        showText(R.id.mm_dialog_positive, positive);
        showText(R.id.mm_dialog_negative, negative);
        showText(R.id.mm_dialog_neutral, neutral);
        boolean hasAction = !TextUtils.isEmpty(positive) || !TextUtils.isEmpty(negative) || !TextUtils.isEmpty(neutral);
        findViewById(R.id.mm_dialog_actions).setVisibility(hasAction ? View.VISIBLE : View.GONE);
        if (contentViewId != 0) {
            ViewGroup content = findViewById(R.id.mm_dialog_content);
            getLayoutInflater().inflate(contentViewId, content, true);
        }
    }

    private void showText(int viewId, CharSequence text) {
        TextView view = findViewById(viewId);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Collects the title, button texts and content layout; build makes the dialog and then calls
     * onBuildDone, where a subclass finds the content views and sets the button listeners.
     */
    public static class Builder {

        private int mStyleResId;
        private CharSequence mTitle;
        private CharSequence mPositiveAction;
        private CharSequence mNegativeAction;
        private CharSequence mNeutralAction;
        private int mContentViewId = 0;

        public Builder(int styleResId) {
            mStyleResId = styleResId;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder positiveAction(CharSequence text) {
            mPositiveAction = text;
            return this;
        }

        public Builder negativeAction(CharSequence text) {
            mNegativeAction = text;
            return this;
        }

        public Builder neutralAction(CharSequence text) {
            mNeutralAction = text;
            return this;
        }

        public Builder contentView(int layoutResId) {
            mContentViewId = layoutResId;
            return this;
        }

        /**
         * The dialog is not shown here.
         */
        public Dialog build(Context context) {
            Dialog dialog = onBuild(context, mStyleResId);
            dialog.setFrame(mTitle, mPositiveAction, mNegativeAction, mNeutralAction, mContentViewId);
            onBuildDone(dialog);
            return dialog;
        }

        protected Dialog onBuild(Context context, int styleResId) {
            return new Dialog(context, styleResId);
        }

        /**
         * Called once the content views exist, before build returns.
         */
        protected void onBuildDone(Dialog dialog) {
        }
    }
}
