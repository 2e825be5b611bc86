package com.norritec.myexplorer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Lets the user take a photo with the camera app and hands back a centred square crop of it.
 * The camera's small preview picture is used, which is enough for an avatar.
 */
public class TakeCamera {

    Context mContext;

    public TakeCamera(Context context) {
        mContext = context;
    }

    /**
     * The crop is written to the app's cache as name + ".jpg". Nothing is called back if the
     * user backs out.
     */
    public void crop(String name, final OnCameraUri onCameraUri) {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ExplorerActivity.start(mContext, capture, name, new ExplorerActivity.OnImage() {
            @Override
            public void onComplete(Uri uri) {
                onCameraUri.onComplete(uri);
            }
        });
    }
}
