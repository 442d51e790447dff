/*
 * Lets a subclass get an image from the camera or gallery and receive it as a file through
 * onImageSelected. A getPicture call stores the crop size, asks for storage permission and starts
 * the external app, and onActivityResult routes the result by request code. Gallery images are
 * copied on a worker thread into a new file in the external cache directory, while the camera
 * writes straight into a temp file made before launch. When cropping is asked for, the file is
 * scaled into the internal photo file before delivery. mPhotoFile carries the current image across
 * these steps.
 */
package com.elvivik.Meckano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppHelper;
import com.elvivik.Meckano.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract activity to select a picture from either gallery or camera.
 */
public abstract class ImagePickerActivity extends AppCompatActivity {
    /**
     * All three are requested together, but only the write permission is checked before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_MEDIA_IMAGES
    };
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * The crop variants differ from the plain ones only in passing shouldCrop as true to
     * onImageReceived.
     */
    private static final int REQ_GALLERY = 100;
    private static final int REQ_GALLERY_CROP = 101;
    private static final int REQ_CAMERA = 102;
    private static final int REQ_CAMERA_CROP = 103;

    public static final int DEFAULT_CROP_SIZE = 350;

    /**
     * Set before camera launch, after a gallery copy and after scaling; cleared when a camera
     * request does not return RESULT_OK.
     */
    private File mPhotoFile;
    /**
     * Used when scaling; each getPicture call replaces it, turning any value of 0 or below into
     * 350.
     */
    private int mCropSize = 300;

    /**
     * Copies in 1 KB chunks until read returns -1, then closes both streams, also when the copy
     * fails.
     */
    private static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        // Try-with-resources on the existing in variable needs Java 9 or later.
        try (in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }


    protected abstract void onImageSelected(File imageFile);

    private void cropImage(Uri uri) {
        // No crop is performed here; the stored facebookId is cleared and the image is scaled in onCropDone
        SharedPreferences sp = getSharedPreferences("MECKANO",  MODE_PRIVATE);
        sp.edit().remove("facebookId").apply();
        // uri.getPath yields a file path here because the Uri comes from Uri.fromFile.
        onCropDone(new File(uri.getPath()), mCropSize);
    }

    /**
     * Copying runs on a new thread to keep content reads off the UI thread, and the result returns
     * through runOnUiThread; on any exception the trace is printed and onImageSelected is not
     * called.
     */
    private void getLocalImage(final Uri selectedImageUri, final boolean shouldCrop) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = getContentResolver().openInputStream(selectedImageUri);
                    mPhotoFile = getNewTempFile();
                    copyInputStreamToFile(in, mPhotoFile);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onImageReceived(mPhotoFile, shouldCrop);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }

    /**
     * Scales into profile2.png in internal storage and keeps the original when that file is missing.
     */
    private void onCropDone(File imageFile, int cropSize) {
        File permFile = new File(getFilesDir(), AppHelper.PHOTO_FILE);
        BitmapUtils.scaleBitmap(imageFile, permFile, cropSize);
        if(permFile.exists()) {
            mPhotoFile = permFile;
        } // else keep the original image file
        onImageSelected(mPhotoFile);
    }

    private void onImageReceived(File imageFile, boolean shouldCrop) {
        if (shouldCrop) {
            cropImage(Uri.fromFile(imageFile));
        } else {
            onImageSelected(imageFile);
        }
    }

    /**
     * The request is asynchronous, so callers launch the picker right after without waiting for
     * the user's answer.
     */
    private void requestPermissions() {
        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.getInstance().refreshLocale(newBase));
    }

    /**
     * Names come from the current millisecond, so two calls in the same millisecond return the
     * same file; createNewFile then returns false, and a failure is only printed.
     */
    protected File getNewPermanentFile() {
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(getFilesDir(), fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    protected File getNewTempFile() {
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(getExternalCacheDir(), fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    protected File getPicFile() {
        return mPhotoFile;
    }

    protected void getPictureFromCamera() {
        getPictureFromCamera(false, DEFAULT_CROP_SIZE);
    }

    protected void getPictureFromCamera(boolean crop, int cropSize) {

        // For example, getPictureFromCamera(true, 0) stores 350 and launches with REQ_CAMERA_CROP.
        if (cropSize <= 0) {
            cropSize = DEFAULT_CROP_SIZE;
        }
        this.mCropSize = cropSize;

        requestPermissions();
        // The file is created before launch because the camera writes into it through EXTRA_OUTPUT
        // rather than returning image data. The camera app gets it as a content URI of the app's
        // FileProvider (res/xml/file_paths.xml).
        mPhotoFile = getNewTempFile();
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile));
        startActivityForResult(takePicture, crop ? REQ_CAMERA_CROP : REQ_CAMERA);
    }

    protected void getPictureFromGallery() {
        getPictureFromGallery(false, DEFAULT_CROP_SIZE);
    }

    protected void getPictureFromGallery(boolean crop, int cropSize) {

        if (cropSize <= 0) {
            cropSize = DEFAULT_CROP_SIZE;
        }
        this.mCropSize = cropSize;

        requestPermissions();
        Intent pickPhotoFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoFromGallery.setType("image/*");
        startActivityForResult(pickPhotoFromGallery, crop ? REQ_GALLERY_CROP : REQ_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A camera cancel drops the temp file reference so getPicFile returns null; a gallery
        // cancel keeps the previous file.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQ_CAMERA || requestCode == REQ_CAMERA_CROP) {
                mPhotoFile = null;
            }
            return;
        }

        switch (requestCode) {
            case REQ_GALLERY_CROP:
                // intent.getData is the chosen image's content Uri.
                getLocalImage(intent.getData(), true);
                break;
            case REQ_GALLERY:
                getLocalImage(intent.getData(), false);
                break;
            case REQ_CAMERA:
                onImageReceived(mPhotoFile, false);
                break;
            case REQ_CAMERA_CROP:
                onImageReceived(mPhotoFile, true);
                break;


        }
    }

    protected void setPicFile(File pic) {
        mPhotoFile = pic;
    }
}
