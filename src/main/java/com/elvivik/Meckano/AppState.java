/*
 * Holds static app-wide state: the current sync entry, the selected tab, the current activity, a
 * pending task-permission error and a list of questions. It also writes and deletes a text log
 * file in a MECKANO_LOGS folder. The tab starts as TIME when the class loads. handleErrorIfNeed
 * shows the stored permission error in a dialog and then clears it. The log helpers build the
 * folder path in two ways: deleteLogFile uses AppConstants.sdcard, while writeLog uses the
 * external storage directory.
 */
package com.elvivik.Meckano;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AppState {
	public static SyncStatus curTimeEntry;
	public static Tab TAB;

    static {
        AppState.TAB = Tab.TIME;
    }

    public static Activity currentActivity;

    public static String taskPermissionError;

    public static List<Question> questions;

    /**
     * Removes meckanoLogs.txt only when both the folder and the file exist; the folder itself is
     * kept. The result of delete is ignored.
     */
    public static void deleteLogFile() {
        final File logDir = new File(AppConstants.sdcard + File.separator + "MECKANO_LOGS");
        if (logDir.exists()) {
            final File logFile = new File(logDir, "meckanoLogs.txt");
            if (logFile.exists()) logFile.delete();
        }
    }

    public static void setCurrentActivity(final Activity activity) {
        currentActivity = activity;
    }

    public static void handleErrorIfNeed(final Context context) {
        // The dialog opens only for a non-null, non-empty message. The field is then set to null
        // in every case, so each stored error is shown at most once.
        if (taskPermissionError != null && !taskPermissionError.isEmpty()) App.getInstance().showOkDialog(context, R.string.error, taskPermissionError, R.string.ok);
        taskPermissionError = null;
    }

    /**
     * Appends " - " + message and a blank line to MECKANO_LOGS/meckanoLogs.txt. I/O errors are
     * printed and swallowed, so callers never see an exception.
     */
    public static void writeLog(final String message) {
        final String entry = " - " + message + "\n\n";
        try {
            final File logDir = new File(Environment.getExternalStorageDirectory() + File.separator + "MECKANO_LOGS");
            // mkdirs ignores its return value; an existing folder is left as it is.
            logDir.mkdirs();
            final File logFile = new File(logDir, "meckanoLogs.txt");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The second argument, true, opens the file in append mode, so earlier entries are
            // kept. Try-with-resources closes the stream even when the write fails.
            try (final FileOutputStream fileOutputStream = new FileOutputStream(logFile, true)) {
                // getBytes() encodes with the platform default charset.
                fileOutputStream.write(entry.getBytes());
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public enum Tab {
        TIME,
        TASKS
    }
}
