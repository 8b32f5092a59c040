/*
 * Stand-in for the maker's picture picker (com.up72.library.picture), which is not served: asks
 * the system for an image, cuts the largest centred square out of it when cropping as a square,
 * saves it as a JPEG in the cache folder and returns its path as IMAGE_PATH.
 */
package com.up72.library.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureActivity extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                path = save(data);
            } catch (IOException e) {
                android.util.Log.e("PictureActivity", "cannot read the image", e);
            }
        }
        if (path == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(Picture.IMAGE_PATH, path));
        }
        finish();
    }

    private String save(Intent data) throws IOException {
        Bitmap bitmap;
        InputStream in = getContentResolver().openInputStream(data.getData());
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        if (bitmap == null) {
            return null;
        }
        if (getIntent().getBooleanExtra(Picture.CROP, false) && getIntent().getBooleanExtra(Picture.SQUARE, false)) {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        }
        File file = new File(getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
