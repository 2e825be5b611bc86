package com.norritec.myexplorer;

import android.net.Uri;

public interface OnCropUri {
    /**
     * Uri of the square image file written.
     */
    void onComplete(Uri uri);
}
