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

/**
 * Process-wide mutable state kept in static fields; values last only as long as the process and
 * are shared by every screen.
 */
public class AppState {
	public static SyncStatus curTimeEntry;
	public static Tab TAB;

    static {
        // The time tab is the selection until something assigns TAB.
        AppState.TAB = Tab.TIME;
    }

    public static Activity currentActivity;

    public static String isTaskPermitionError;

    public static List<Question> questions;

    /**
     * Removes only the log file; the MECKANO_LOGS directory itself is left in place.
     */
    public static void deleteLogFile() {
        final File file = new File(AppConstants.sdcard + File.separator + "MECKANO_LOGS");
        if (file.exists()) {
            final File file2 = new File(file, "meckanoLogs.txt");
            if (file2.exists()) file2.delete();
        }
    }

    /**
     * Only records the activity; it does not start or navigate to anything.
     */
    public static void getToMainActivity(final Activity activity) {
        currentActivity = activity;
    }

    /**
     * Shows a pending permission error at most once: the field is cleared afterwards either way,
     * so a null or empty value just resets it.
     */
    public static void handleErrorIfNeed(final Context context) {
        if (isTaskPermitionError != null && !isTaskPermitionError.isEmpty()) App.getInstance().showOkDialog(context, R.string.error, isTaskPermitionError, R.string.ok);
        isTaskPermitionError = null;
    }

    /**
     * Appends " - " + s and a blank line to MECKANO_LOGS/meckanoLogs.txt. I/O errors are printed
     * and swallowed, so callers never see an exception.
     */
    public static void writeLog(final String s) {
        final String string = " - " + s + "\n\n";
        try {
            final File file = new File(Environment.getExternalStorageDirectory() + File.separator + "MECKANO_LOGS");
            file.mkdirs();
            final File file2 = new File(file, "meckanoLogs.txt");
            if (!file2.exists()) {
                try {
                    file2.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (final FileOutputStream fileOutputStream = new FileOutputStream(file2, true)) {
                fileOutputStream.write(string.getBytes());
                fileOutputStream.flush();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    public enum Tab {
        TIME,
        TASKS
    }
}
