/*
 * Keeps the app's persisted state in five private SharedPreferences files, all opened once in the
 * constructor. The general file holds the session key, login, email, last location,
 * JSON-serialized reports and the out flags. Employee, SyncStatus and TaskState objects read and
 * write their own fields in their own files through the preferences and editors handed to them.
 * Every report getter rebuilds its object from stored JSON and returns null when the text is
 * absent or fails to parse. Writes use apply(), so a read right after a save already sees the new
 * value in memory.
 */
package com.elvivik.Meckano.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;

import com.elvivik.Meckano.entity.AttendanceRecord;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.entity.TaskState;

import session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    private static final String SHARED_PREFERENCES_GENERAL = "general";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    private static final String PREF_SESSION_KEY = "sessionKey";
    private static final String PREF_LOGIN = "login";
    private static final String PREF_EMAIL = "email";
    private static final String SHARED_PREFERENCES_USER = "user";

    private static final String SHARED_PREFERENCES_TIME_ENTRY = "time_entry";

    private static final String PREF_REPORT = "report";
    private static final String PREF_CURRENT_TIME = "prefCurrentTime";
    private static final String PREF_IS_OUT = "isOut";
    private static final String SHARED_PREFERENCES_TIME_TASK_ENTRY = "time_task_entry";
    private static final String SHARED_PREFERENCES_UPDATE_ENTRY = "update_entry";
    private static final String PREF_IS_TASK_OUT = "isTaskOut";
    private static final String PREF_TASK_REPORT = "taskReport";
    private static final String PREF_PHOTO_PATH = "photo_path";
    private static final String PREF_SELECTED_REPORT = "selected_report";

    private SharedPreferences userPreferences = null;
    private SharedPreferences generalPreferences = null;
    private SharedPreferences timeEntryPreferences = null;
    private SharedPreferences timeTaskEntryPreferences = null;
    private SharedPreferences updateEntryPreferences = null;

    public AppPreferences(Context context) {
        userPreferences = context.getSharedPreferences(SHARED_PREFERENCES_USER,
                Context.MODE_PRIVATE);
        generalPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_GENERAL, Context.MODE_PRIVATE);
        timeEntryPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_TIME_ENTRY, Context.MODE_PRIVATE);
        timeTaskEntryPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_TIME_TASK_ENTRY, Context.MODE_PRIVATE);
        updateEntryPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_UPDATE_ENTRY, Context.MODE_PRIVATE);
    }

    public boolean hasSessionKey() {
        return generalPreferences.contains(PREF_SESSION_KEY);
    }
    public String getSessionKey(){
        return generalPreferences.getString(PREF_SESSION_KEY, null);
    }

    /**
     * Saving null removes the key, since SharedPreferences treats a null string as a removal, so
     * hasSessionKey then returns false.
     */
    public void saveSessionKey(String sessionKey) {
        generalPreferences.edit().putString(PREF_SESSION_KEY, sessionKey)
                .apply();
    }

    /**
     * Clears the session in three places: the key in the general file, every entry of the separate
     * MECKANO preferences file, and the key held in memory by the SessionManager singleton.
     * Leaving out a step would keep the session readable from that place.
     */
    public void removeSessionKey(Context context) {
        generalPreferences.edit().remove(PREF_SESSION_KEY).apply();
        context.getSharedPreferences("MECKANO",Context.MODE_PRIVATE).edit().clear().apply();
        SessionManager.getInstance().clearSessionKey();
    }

    public String getLogin() {
        return generalPreferences.getString(PREF_LOGIN, null);
    }

    public void saveLogin(String login) {
        generalPreferences.edit().putString(PREF_LOGIN, login).apply();
    }
    public boolean hasLogin(){
        return generalPreferences.contains(PREF_LOGIN);
    }

    /**
     * Removes login and session key in two separate edits; afterwards hasCredentials returns
     * false, since it needs both keys present.
     */
    public void removeCredentials() {
        generalPreferences.edit().remove(PREF_LOGIN).apply();
        generalPreferences.edit().remove(PREF_SESSION_KEY).apply();
    }
    public boolean hasCredentials(){
        return hasLogin() && hasSessionKey();
    }
    /**
     * The key maps to a stored file path. If nothing was saved under it, a null path is passed on
     * to AppHelper.
     */
    public Bitmap getUserBitmap(String key, boolean highQuality, int reqWidth, int reqHeight) {
        String path = generalPreferences.getString(key, null);
        return AppHelper.getBitmapFromPath(path, highQuality, reqWidth, reqHeight);
    }

    public void saveUserImage(String key, String path) {
        generalPreferences.edit().putString(key, path).apply();
    }

    /**
     * Stores the string "0" for both coordinates rather than removing them, so the getters then
     * return 0.0 and isLocationValid returns false.
     */
    public void resetLastLocation() {
        generalPreferences.edit().putString(KEY_LATITUDE, String.valueOf(0)).apply();
        generalPreferences.edit().putString(KEY_LONGITUDE, String.valueOf(0)).apply();
    }

    /**
     * Coordinates are kept as decimal strings, not floats, and parsed back by the getters;
     * location must be non-null.
     */
    public void saveLocation(Location location) {
        generalPreferences.edit().putString(KEY_LATITUDE, String.valueOf(location.getLatitude())).apply();
        generalPreferences.edit().putString(KEY_LONGITUDE, String.valueOf(location.getLongitude())).apply();
    }

    public Double getLongitude(){
       // Falls back to "0" when nothing is saved, giving 0.0; a stored non-numeric string makes
       // parseDouble throw, as nothing here catches it.
       return Double.parseDouble(generalPreferences.getString(KEY_LONGITUDE,"0"));
    }
    public Double getLatitude(){
        return Double.parseDouble(generalPreferences.getString(KEY_LATITUDE,"0"));
    }
    /**
     * Valid only when both stored coordinates are strictly positive: 32.08 and 34.78 pass, while
     * the reset value 0 or any negative coordinate, such as latitude -33.9, fails. A parse or type
     * error also yields false.
     */
    public boolean isLocationValid(){
        try{
            if(Double.valueOf(generalPreferences.getString(KEY_LATITUDE,"0")) > 0
                    &&
                    Double.valueOf(generalPreferences.getString(KEY_LONGITUDE,"0")) > 0
                    ){
                return true;
            }

        }catch (Exception e){
            return false;
        }
        return false;
    }
    public String getEmail() {
        return generalPreferences.getString(PREF_EMAIL, null);
    }

    public void saveEmail(String email) {
        generalPreferences.edit().putString(PREF_EMAIL, email)
                .apply();
    }

    /**
     * Always returns a fresh Employee filled by its own retrieve from the user file, so a caller
     * gets an object even when no user was ever saved.
     */
    public Employee getUser() {
        Employee user = new Employee();
        user.retrieve(userPreferences);
        return user;
    }

    /**
     * One editor collects every field the Employee writes, and a single apply() then stores them
     * together.
     */
    public void saveUser(Employee user, boolean firstTimeAppLaunched) {
        SharedPreferences.Editor editor = userPreferences.edit();
        user.save(editor, firstTimeAppLaunched);
        editor.apply();
    }

    /**
     * Returns null both when nothing is saved and when the stored text fails to parse as JSON.
     */
    public DailyAttendance getReport() {
        try {
            String jsonAttendance = generalPreferences.getString(PREF_REPORT, null);
            if (jsonAttendance == null) {
                return null;
            }
            return new DailyAttendance(new JSONObject(jsonAttendance));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If toJSON throws, nothing is written and the previously saved report stays in place; report
     * must be non-null.
     */
    public void saveReport(DailyAttendance report) {
        try {
            generalPreferences.edit().putString(PREF_REPORT, report.toJSON().toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setIsOut(int isOut) {
        generalPreferences.edit().putInt(PREF_IS_OUT, isOut).apply();
    }

    /**
     * Reads the out state as an int, defaulting to -1 when the key is absent. If the key holds a
     * boolean instead, getInt throws and the fallback maps true to 1 and false to -1.
     */
    public int isOut() {
        try {
            return generalPreferences.getInt(PREF_IS_OUT, -1);
        } catch (Exception e) {
            if (generalPreferences.getBoolean(
                    PREF_IS_OUT, false))
                return 1;
            else
                return -1;
        }
    }

    public void setIsTaskOut(boolean isOut) {
        generalPreferences.edit().putBoolean(PREF_IS_TASK_OUT,
                isOut).apply();
    }

    /**
     * Defaults to true when the flag was never set.
     */
    public boolean isTaskOut() {
        return generalPreferences.getBoolean(PREF_IS_TASK_OUT, true);
    }

    /**
     * Always returns a new SyncStatus populated by its own retrieve from the time_entry file;
     * saveTimeEntry below writes through one editor and one apply() in the same way.
     */
    public SyncStatus getTimeEntry() {
        SyncStatus timeEntry = new SyncStatus();
        timeEntry.retrieve(timeEntryPreferences);
        return timeEntry;
    }

    public void saveTimeEntry(SyncStatus timeEntry) {
        SharedPreferences.Editor editor = timeEntryPreferences.edit();
        timeEntry.save(editor);
        editor.apply();
    }

    /**
     * Same JSON round trip as getReport, but stored under the taskReport key and rebuilt as an
     * AttendanceRecord.
     */
    public AttendanceRecord getTaskReport() {
        try {
            String jsonAttendance = generalPreferences.getString(PREF_TASK_REPORT, null);
            if (jsonAttendance == null) {
                return null;
            }
            return new AttendanceRecord(new JSONObject(jsonAttendance));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveTaskReport(AttendanceRecord report) {
        try {
            generalPreferences.edit().putString(PREF_TASK_REPORT, report.toJSON().toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Task state lives in its own time_task_entry file, and the TaskState reads and writes its
     * fields there itself.
     */
    public TaskState getTaskEntry() {
        TaskState timeEntry = new TaskState();
        timeEntry.retrieve(timeTaskEntryPreferences);
        return timeEntry;
    }

    public void saveTaskEntry(TaskState timeTaskEntry) {
        SharedPreferences.Editor editor = timeTaskEntryPreferences.edit();
        timeTaskEntry.save(editor);
        editor.apply();
    }

    public String getPhotoPath(){
        return generalPreferences.getString(PREF_PHOTO_PATH,null);
    }
    public void savePhotoPath(String path){
        generalPreferences.edit().putString(PREF_PHOTO_PATH,path).apply();
    }
    /**
     * Holds the report chosen for a manual entry as JSON, alongside the path from savePhotoPath;
     * removeTempManuallyReportData drops both together.
     */
    public void saveSelectedReportForManual(DailyAttendance dailyAttendance){
        try {
            generalPreferences.edit().putString(PREF_SELECTED_REPORT, dailyAttendance.toJSON().toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public DailyAttendance getSelectedReport(){
        try {
            String jsonAttendance = generalPreferences.getString(PREF_SELECTED_REPORT, null);
            if (jsonAttendance == null) {
                return null;
            }
            return new DailyAttendance(new JSONObject(jsonAttendance));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Clears only the two temporary keys for a manual report, leaving session, location and the
     * main reports untouched.
     */
    public void removeTempManuallyReportData(){
        generalPreferences.edit().remove(PREF_PHOTO_PATH).apply();
        generalPreferences.edit().remove(PREF_SELECTED_REPORT).apply();
    }

}
