/*
 * Uploads a photo to the addDocument endpoint on a background thread while a non-cancelable
 * progress dialog covers the screen. onPreExecute shows the dialog. doInBackground decodes the
 * image, rotates it and shrinks it if it is wide, writes it as a PNG, sends it with the session
 * key and data field, and then deletes the temporary file. onPostExecute reports the outcome and
 * dismisses the dialog. AsyncTask runs both UI callbacks on the main thread around the background
 * step, which is why pDialog can be created in one and dismissed in the other.
 */
package com.elvivik.Meckano.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.net.MeckanoApi;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.elvivik.Meckano.util.Listeners.JobListener;

/**
 * Params are, in order: image path, the "data" form field, and the session key. The task returns
 * "Executed" once the upload went through, and null when it threw; onJobDone runs only on the
 * former, and a failure shows an error dialog.
 */
public class ImageUploadTask extends AsyncTask<String, Void, String> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute; it is null before execute() is
     * called.
     */
    ProgressDialog pDialog;

    /**
     * Evaluated once, when the task object is constructed.
     */
    final String uploadUrl = MeckanoApi.getAddress()+"addDocument";
    private Activity activity;
    private JobListener listener;
    protected AppPreferences helper;

    public ImageUploadTask(Activity activity, JobListener listener) {
        this.listener = listener;
        this.activity = activity;
    }


    @Override
    protected void onProgressUpdate(Void... unused) {

    }


    @Override
    protected String doInBackground(String... params) {
        // Becomes true only after all writes and multipart.finish() have returned without
        // throwing; any earlier exception leaves it false, and the task then yields null.
        boolean uploaded = false;

        try {
            String imagePath = params[0];

            String sessionKey = params[2];
            String data = params[1];
            // decodeFile returns null for a missing or undecodable file. The resize then throws,
            // and the outer catch ends the task without uploading, as a failure.
            Bitmap bm = BitmapFactory.decodeFile(imagePath);
            // The resized copy goes to a fixed file name, so each run overwrites the previous
            // image.png in the public Pictures directory.
            File file = getResizedBitmap(bm);
            String fileName = file.getAbsolutePath();


            // If no file exists at that path, the task ends with neither an upload attempt nor a
            // deletion.
            if(file.isFile()){
                try{

                    MultipartUtility multipart = new MultipartUtility(uploadUrl, "UTF-8");

                    FileInputStream fileInputStream = new FileInputStream(file);

                    URL url = new URL(uploadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    // The hand-written body below must use this same boundary as the Content-Type
                    // header, or the server cannot split the parts.
                    String boundary = "*****";

                    String bill = "bill";
                    conn.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + boundary);
                    conn.setRequestProperty(bill, fileName);

                    multipart.addFilePart("fieldName", new File(fileName));
                    multipart.addFormField("sessionkey", sessionKey);
                    multipart.addFormField("data", data);
                    DataOutputStream dos = new DataOutputStream(
                            conn.getOutputStream());
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\""
                            + bill + "\";filename=" + "\"" + fileName
                            + "\"" + "\r\n");
                    dos.writeBytes("\r\n");

                    // create a buffer of maximum size

                    int bytesAvailable = fileInputStream.available();

                    // The file is copied in chunks of at most 1 MiB, each sized by what
                    // available() reports. A 2.5 MiB file goes out as 1, 1 and 0.5 MiB, and the
                    // loop ends when read returns 0 or -1.
                    int maxBufferSize = 1024 * 1024;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];

                    // read file and write it into form...
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bytesRead);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    // send multipart form data necesssary after file
                    // data...
                    dos.writeBytes("\r\n");
                    // Two dashes after the boundary mark the end of the multipart body.
                    dos.writeBytes("--" + boundary + "--" + "\r\n");
                    multipart.finish();
                    uploaded = true;
                    fileInputStream.close();
                    dos.close();
                    conn.disconnect();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Deletion runs whether or not the inner upload threw, so the temporary PNG does
                // not stay behind after a failed send.
                file.delete();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uploaded ? "Executed" : null;
    }
    /**
     * Rotates the image 90 degrees and, when it is wider than 2000 pixels, scales both sides to a
     * quarter: 4000 by 3000 becomes 750 wide by 1000 high. Narrower images keep scale 1. The
     * result is saved as PNG, where the quality argument 90 has no effect because PNG is lossless.
     * A null bm throws at the first line.
     */
    public File getResizedBitmap( Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth,newHeight;
        if(width > 2000){
             newWidth = width/4;
             newHeight = height/4;
        }
        else {
            newWidth = width;
            newHeight = height;
        }
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // ROTATE AND RESIZE THE BIT MAP
        matrix.postRotate(90);
        matrix.postScale(scaleWidth, scaleHeight);


        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(downloadDir,"image.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return file;
    }
    @Override
    protected void onPostExecute(String result) {

        // A null result means the background step threw before the upload finished, so an error
        // dialog is shown and the listener is not called.
        if (result == null) {
            App.getInstance().showOkDialog(activity, R.string.error, activity.getString(R.string.tryAgainLater), R.string.ok);
        } else if (listener != null) {
            listener.onJobDone();
        }
        // The progress dialog is dismissed last, after the error dialog or listener callback has
        // run.
        pDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        pDialog = new ProgressDialog(activity);
        pDialog.setTitle(activity.getResources().getString(R.string.uploadingFile));
        pDialog.setMessage(activity.getResources().getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
    }
}
