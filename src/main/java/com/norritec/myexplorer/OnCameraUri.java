package com.norritec.myexplorer;

import android.net.Uri;

public interface OnCameraUri {
    /**
     * Uri of the square image file written.
     */
    void onComplete(Uri uri);
}
