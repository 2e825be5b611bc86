package com.norritec.myexplorer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Lets the user pick an image from the gallery and hands back a centred square crop of it.
 */
public class ExplorerCrop {

    Context mContext;

    public ExplorerCrop(Context context) {
        mContext = context;
    }

    /**
     * The crop is written to the app's cache as name + ".jpg". Nothing is called back if the
     * user backs out or the image cannot be read.
     */
    public void open(String name, final OnCropUri onCropUri) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        ExplorerActivity.start(mContext, pick, name, new ExplorerActivity.OnImage() {
            @Override
            public void onComplete(Uri uri) {
                onCropUri.onComplete(uri);
            }
        });
    }
}
