/*
 * Shows a material dialog that lets the user pick a new avatar from the album or the camera,
 * preview it and upload it to the server. open() builds the dialog, and its onBuildDone wires
 * three buttons that share the imgAvatarFile field. KAMERA and ALBUM each take a cropped image,
 * scale it to 150x150 and write it as PNG to that file, and UPLOAD posts the file if it exists.
 * The current avatar URL is read from the usr_info JSON stored in AppPreferences.
 * OnUpload.onSuccess fires only when the server replies with status "success".
 */
package com.peldetor.olshop.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldetor.olshop.PermissionUtils;
import com.peldetor.olshop.R;
import com.squareup.picasso.Picasso;
import com.norritec.myexplorer.ExplorerCrop;
import com.norritec.myexplorer.OnCameraUri;
import com.norritec.myexplorer.OnCropUri;
import com.norritec.myexplorer.TakeCamera;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarForm {
    Context mContext;
    AppPreferences appPreferences;
    /**
     * One overlay per form. It is shown when the POST starts and hidden in both the success and
     * failure handlers.
     */
    Loading loading;
    boolean onProcess = false;
    /**
     * Reassigned on each build to OLSHOP/avatar.png under external storage. The crop callbacks
     * overwrite it and the upload button sends it, so a file left by an earlier session is
     * uploaded even if no new image was picked.
     */
    File imgAvatarFile;
    public AvatarForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
    }
    public void open(final OnUpload onUpload) {
        onProcess = false;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // The folder is created on first use. If creation fails, saveBmpToFile only logs
                // the write error, and the upload button then finds no file and does nothing.
                File mainDir = new File(Environment.getExternalStorageDirectory(), "OLSHOP");
                if (!mainDir.exists()) {
                    mainDir.mkdir();
                }

                imgAvatarFile = new File(mainDir, "avatar.png");
                final ImageView imgAvatar = dialog.findViewById(R.id.imgAvatar);
                // "false" is the default that stands for no stored profile. In that case, or if
                // the JSON lacks usr_avatar, the preview keeps what the layout shows; Picasso
                // otherwise shows no_avatar while loading and when the URL fails.
                String usr_info = appPreferences.getString("usr_info", "false");
                if(!usr_info.equals("false")) {
                    try {
                        JSONObject usr_info_object = new JSONObject(usr_info);
                        final String usr_avatar = usr_info_object.getString("usr_avatar");
                        Picasso.with(mContext).load(usr_avatar).error(R.drawable.no_avatar).placeholder(R.drawable.no_avatar).into(imgAvatar);
                    } catch (JSONException e) {
                    }
                }

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a saved avatar file the click is ignored and no request is made.
                        if (imgAvatarFile.exists()) {
                            AsyncHttpClient client = new AsyncHttpClient();
                            // The persistent cookie store sends the cookies saved by earlier
                            // requests in this context along with the upload.
                            PersistentCookieStore persistentCookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(persistentCookieStore);
                            // Both the connect timeout and the response timeout are 120000 ms,
                            // that is two minutes.
                            client.setTimeout(120000);
                            client.setResponseTimeout(120000);
                            RequestParams params = new RequestParams();
                            try { params.put("upload_avatar", imgAvatarFile); } catch (FileNotFoundException e) {}
                            String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
                            client.post(protocolHost + "shop-server.example/olsapk/acc/" + "app_avatar_upload/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    super.onStart();
                                    loading.show();
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    loading.hide();
                                    // The body is decoded with the platform default charset. A
                                    // body that is not JSON shows the connection-failure toast and
                                    // skips the callback.
                                    String json = new String(responseBody);
                                    JSONObject userObject;
                                    try {
                                        userObject = new JSONObject(json);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The message and status fields are read independently. A
                                    // reply with a message but no status still shows the toast,
                                    // and onUpload.onSuccess runs only when status is exactly
                                    // "success".
                                    try {
                                        String message = userObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {

                                    }
                                    try {
                                        String status = userObject.getString("status");
                                        if(status.equals("success")) {
                                            onUpload.onSuccess();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Loopj routes network errors and non-2xx statuses here. The
                                    // overlay is hidden before the toast so it does not stay on
                                    // screen.
                                    loading.hide();
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without write permission the click only requests it and ends, so the
                        // user must press ALBUM again after granting.
                        if(!PermissionUtils.isPermissionWriteExternal(mContext)) {
                            PermissionUtils.openPermissionWriteExternal(mContext);
                            return;
                        }
                        ExplorerCrop explorerCrop = new ExplorerCrop(mContext);
                        explorerCrop.open("avatar_ex", new OnCropUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                Bitmap bitmap = null;
                                try {
                                    // The full cropped image goes to the preview, while only a
                                    // filtered 150x150 copy is written to imgAvatarFile. Aspect
                                    // ratio is not kept, so a 300x200 crop is stretched to a
                                    // square.
                                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                    imgAvatar.setImageBitmap(bitmap);
                                    Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                                    saveBmpToFile(bitmapResize, imgAvatarFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Camera permission is checked before storage permission, and each missing
                        // one triggers its own request and stops the click. With both missing, the
                        // first press asks for the camera, the second for storage, and only the
                        // third opens the camera.
                        if(!PermissionUtils.isPermissionCamera(mContext)) {
                            PermissionUtils.openPermissionCamera(mContext);
                            return;
                        }
                        if(!PermissionUtils.isPermissionWriteExternal(mContext)) {
                            PermissionUtils.openPermissionWriteExternal(mContext);
                            return;
                        }
                        TakeCamera takeCamera = new TakeCamera(mContext);
                        takeCamera.crop("avatar_cam", new OnCameraUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                Bitmap bitmap = null;
                                try {
                                    // Same handling as the album path: preview the full bitmap,
                                    // then save a 150x150 PNG for upload.
                                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                    imgAvatar.setImageBitmap(bitmap);
                                    Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                                    saveBmpToFile(bitmapResize, imgAvatarFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        };
        // Positive opens the camera, negative the album and neutral uploads, matching the
        // listeners set in onBuildDone.
        builder.positiveAction("KAMERA").negativeAction("ALBUM").neutralAction("UPLOAD");
        Dialog dialog = builder.contentView(R.layout.frm_avatar_form).build(mContext);
        dialog.show();
    }
    /**
     * Writes src as PNG, where the quality argument of 100 is ignored because PNG is lossless. It
     * returns fileTo even when the write failed, so success cannot be read from the return value.
     * The stream is closed in finally whenever it was opened.
     */
    private File saveBmpToFile(Bitmap src, File fileTo) {

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fileTo);
            src.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileTo;
    }
    public interface OnUpload {
        void onSuccess();
    }
}
