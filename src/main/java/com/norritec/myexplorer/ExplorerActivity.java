package com.norritec.myexplorer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An invisible activity that runs one image request (gallery pick or camera) for ExplorerCrop
 * and TakeCamera, so their callers need no onActivityResult. It crops the result to a centred
 * square, writes it to the cache folder, calls back and finishes.
 */
public class ExplorerActivity extends Activity {

    static final String EXTRA_REQUEST = "request";
    static final String EXTRA_NAME = "name";
    private static final int REQUEST_IMAGE = 1;

    /**
     * The caller waiting for the running request; a newer request replaces it.
     */
    static OnImage sOnImage;

    interface OnImage {
        void onComplete(Uri uri);
    }

    static void start(Context context, Intent request, String name, OnImage onImage) {
        sOnImage = onImage;
        Intent intent = new Intent(context, ExplorerActivity.class);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_NAME, name);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // after a re-creation the request is already running
        if (savedInstanceState == null) {
            Intent request = getIntent().getParcelableExtra(EXTRA_REQUEST);
            try {
                startActivityForResult(request, REQUEST_IMAGE);
            } catch (ActivityNotFoundException e) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
            Bitmap image = readImage(data);
            if (image != null) {
                File file = new File(getCacheDir(), getIntent().getStringExtra(EXTRA_NAME) + ".jpg");
                if (writeSquare(image, file) && sOnImage != null) {
                    sOnImage.onComplete(Uri.fromFile(file));
                }
            }
        }
        sOnImage = null;
        finish();
    }

    /**
     * The camera puts a small Bitmap in the "data" extra; a gallery pick gives the image's Uri.
     */
    private Bitmap readImage(Intent data) {
        if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            return (Bitmap) data.getExtras().get("data");
        }
        if (data.getData() == null) {
            return null;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean writeSquare(Bitmap image, File file) {
        int size = Math.min(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, size);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                return square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
