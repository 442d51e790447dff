/*
 * Bitmap helpers that scale an image by a target side length and turn it upright using the EXIF
 * orientation of its source file. The file-to-file scaleBitmap chains them in this order: decode,
 * scale, rotate, then write a JPEG at quality 90.
 */
package com.elvivik.Meckano.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapUtils {
    public enum ScaleMode {MAX, MIN}

    /**
     * Returns the same bitmap for normal or unrecognised orientations, or when the EXIF data can't
     * be read. Otherwise it returns a rotated copy made with filtering.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap rotatedBitmap = null;
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotatedBitmap = bitmap;
            }
            if (rotatedBitmap == null) {
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return rotatedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, ScaleMode mode, boolean noZoom) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // MAX measures the shorter side and MIN the longer one. For a 4000x3000 bitmap with
        // maxSize 1024, MIN gives 1024x768, while MAX gives 1365x1024 (1024*4000/3000, truncated).
        float length = (mode == ScaleMode.MAX ? Math.min(width, height) : Math.max(width, height));
        // noZoom forces a resize even when the measured side is already below maxSize, so the
        // bitmap can also be enlarged.
        if (length > maxSize || noZoom) {
            int newWidth, newHeight;

            // A square bitmap has length equal to width, so it takes this branch.
            if (length == width) {
                newWidth = maxSize;
                newHeight = (int) (maxSize * ((float) height / (float) width));
            } else {
                newHeight = maxSize;
                newWidth = (int) (maxSize * ((float) width / (float) height));
            }

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        }

        return bitmap;
    }

    public static void scaleBitmap(File file, File newFile, int maxSize) {
        OutputStream outputStream = null;
        try {
            // The target file is created before decoding. Any later exception, including a failed
            // decode that leaves bitmap null, lands in the catch, which deletes the file.
            newFile.createNewFile();
            outputStream = new FileOutputStream(newFile);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);

            bitmap = BitmapUtils.scaleBitmap(bitmap, maxSize, BitmapUtils.ScaleMode.MIN, false);
            // Rotation reads the EXIF tag from the source path, because the decoded and scaled
            // bitmap carries none.
            bitmap = BitmapUtils.rotateBitmap(bitmap, file.getPath());

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();
        } catch (Exception e) {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception closeException) {
            }
            newFile.delete();
            e.printStackTrace();
        }
    }
}
