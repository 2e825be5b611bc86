/*
 * Shows one image, given by its URL, in a centred dialog as wide as the window. Picasso loads it
 * over a black placeholder while a progress view is shown. Each call to open builds a fresh dialog
 * from the stored context.
 */
package com.peldetor.olshop.chat.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peldetor.olshop.R;

import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.widget.ProgressView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatImageShowForm {

    Context mContext;


    public ChatImageShowForm(Context context) {
        mContext = context;
    }

    public void open(String src) {

        final Dialog dialog = new Dialog(mContext, R.style.DialogCenterAnim);
        dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.chat_image_show_form);
        final ProgressView progressView = dialog.findViewById(R.id.progressView);
        ImageView image = dialog.findViewById(R.id.image);


        // With a null or empty source no load starts, so the dialog opens with only what the
        // layout shows and the progress view is never hidden.
        if (!TextUtils.isEmpty(src)) {


            Picasso.with(mContext)
                    .load(src)
                    .error(R.drawable.black_bg)
                    .placeholder(R.drawable.black_bg)
                    .into(image, new Callback() {
                        // Success and error both hide the progress view; on error Picasso leaves
                        // the black drawable where the image would be.
                        @Override
                        public void onSuccess() {
                            progressView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressView.setVisibility(View.GONE);
                        }
                    });

        }


        dialog.show();

    }

}
