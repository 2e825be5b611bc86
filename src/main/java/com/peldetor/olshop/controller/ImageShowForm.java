/*
 * Shows an image from a URL in a dialog, and tapping the image offers a menu to download it to
 * external storage. open() loads the image into the view with Picasso and hides the progress view
 * when loading ends, whether it succeeds or fails. The download item checks write permission
 * first, then downloadImage loads the bitmap again through a Target kept in a field. The Target's
 * callback hands the bitmap to saveBmpToFile, and the toast reports the path only if the file
 * exists afterwards.
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.peldetor.olshop.PermissionUtils;
import com.peldetor.olshop.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.widget.ProgressView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageShowForm {
    Context mContext;
    // Picasso keeps a Target only weakly; this holds it until the download ends.
    Target downloadTarget;
    public ImageShowForm(Context context){
        this.mContext =context;
    }
    /**
     * The url is used both for display and for download, and it also gives the saved file name.
     */
    public void open(final String url){
        final Dialog dialog = new Dialog(mContext, R.style.DialogCenterAnim);
        dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.frm_image_show_form);


        final ProgressView progressView = dialog.findViewById(R.id.progressView);
        final ImageView image = dialog.findViewById(R.id.image);

        // For an empty or null url nothing is loaded, so the progress view stays visible.
        if (!TextUtils.isEmpty(url)){
            Picasso.with(mContext).load(url)
                    .error(R.drawable.black_bg)
                    .placeholder(R.drawable.black_bg)
                    .into(image, new Callback() {
                        // Success and error both hide the progress view. On error the black_bg
                        // drawable is shown instead.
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
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mContext, v);
                popup.getMenuInflater().inflate(R.menu.menu_download, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.download:
                                // Without permission, the code only asks for it and does not
                                // download. The user must pick download again after granting it.
                                if (!PermissionUtils.isPermissionWriteExternal(mContext)) {
                                    PermissionUtils.openPermissionWriteExternal(mContext);
                                } else {
                                    downloadImage(url);
                                }
                                break;
                        }

                        // The click is reported as handled for any item, including ids other than
                        // download.
                        return true;
                    }
                });

                popup.show();//showing popup menu

            }

        });

        dialog.show();
    }

    private void downloadImage(String url){
        File dir =
                new File(Environment.getExternalStorageDirectory(),"OLSHOP");
        // mkdir creates only the last folder, and its result is not checked. If it fails, the file
        // write fails and saveBmpToFile cleans up.
        if (!dir.exists()) {
            dir.mkdir();
        }

        // The file name is everything after the last '/', for example ".../img/a.jpg" gives
        // "a.jpg". A query string stays in the name, and a file with the same name is overwritten.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        final File imgFile = new File(dir,fileName);


        Picasso.with(mContext)
                .load(url)
                .into(downloadTarget = new Target() {
                          @Override
                          public void onPrepareLoad(Drawable placeHolderDrawable) {
                          }

                          // A failed download shows no message.
                          @Override
                          public void onBitmapFailed(Drawable placeHolderDrawable) {

                          }
                          @Override
                          public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from){
                              // saveBmpToFile deletes the file on any error, so exists() here
                              // tells a saved image from a failed one.
                              File file = saveBmpToFile(bitmap, imgFile);
                              if (file.exists()){
                                  Toast.makeText(mContext, "Gambar telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                              }


                          }

                      }
                );
    }

    /**
     * Always encodes as PNG, whatever extension the name has. PNG is lossless, so the quality
     * value 100 has no effect. On an error the file is deleted, and the same File is returned
     * either way.
     */
    private  File saveBmpToFile(Bitmap bitmap, File file){
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            // compress reports a failed write, such as a full storage, by returning false
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("compress failed");
            }

        } catch (Exception e) {

            e.printStackTrace();
            // a partial file is not left to pass for a saved image
            file.delete();

        }finally{

            // A failing close may mean buffered data was not written, so the file is deleted in
            // that case too.
            try {

                if(fos!=null)

                    fos.close();

            } catch (IOException e) {

                e.printStackTrace();
                file.delete();

            }

        }
        return  file;
    }
}
