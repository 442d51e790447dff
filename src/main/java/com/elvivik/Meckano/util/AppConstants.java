/*
 * Shared constants: the external storage root path (read once when the class loads), the pieces
 * used to build document links, request codes for picking or taking a photo, and the log file and
 * folder names.
 */
package com.elvivik.Meckano.util;

import android.os.Environment;

public class AppConstants {
    public static final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String MECKANO_DOCUMENTS_SESSION_LINK = "&type=mobile&sessionkey=";
    public static final String MECKANO_DOCUMENTS_BASE_URL = "https://app.timeclock.example/f.php?fid=";

    public static final int SELECT_PICTURE = 1001;
    public static final int TAKE_PHOTO_CODE = 2002;

    public static final String LOGS_FILE_NAME = "timeclockLogs.txt";
    public static final String LOGS_FOLDER = "TIMECLOCK_LOGS";
}
