/*
 * Holds one synchronization status and moves it between a JSON object, read by the constructor,
 * and SharedPreferences, written by save and read back by retrieve. save and retrieve use the same
 * PARAM keys for every field except email, which only its getter and setter touch. The JSON
 * constructor falls back to 0 for an unusable mts or flag, while retrieve falls back to -1, false
 * or null for keys never saved. getTsMillis and getMtsMillis scale ts and mts by 1000.
 */
package com.elvivik.Meckano.entity;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncStatus {

    public static final String PARAM_ID = "id";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_UTS = "uts";
    public static final String PARAM_TS = "ts";
    public static final String PARAM_MTS = "mts";
    public static final String PARAM_IS_OUT = "isOut";
    public static final String PARAM_FLAG = "flag";
    public static final String PARAM_DISABLED = "disabled";
    public static final String PARAM_DATE_STR = "dateStr";
    public static final String PARAM_TIME_STR = "timeStr";
    public static final String PARAM_BASE_TIME_STAMP = "baseTimeStamp";

    private long id;
    private long userId;
    private long uts;
    private long ts;
    private long mts;
    private boolean isOut;
    private int flag;
    private boolean disabled;
    private String dateStr;
    private String timeStr;
    private long baseTimeStamp;

    //Local user data
    private String email;

    /**
     * Leaves every field at its Java default (0, false, null) until setters or retrieve fill it;
     * retrieve overwrites every field except email.
     */
    public SyncStatus() {
    }

    public SyncStatus(final JSONObject json) throws JSONException {
        if (json.has(PARAM_ID)) {
            id = json.getLong(PARAM_ID);
        }
        if (json.has(PARAM_USER_ID)) {
            userId = json.getLong(PARAM_USER_ID);
        }
        if (json.has(PARAM_UTS)) {
            uts = json.getLong(PARAM_UTS);
        }
        if (json.has(PARAM_TS)) {
            ts = json.getLong(PARAM_TS);
        }
        if (json.has(PARAM_MTS)) {
            String mtsStr = json.getString(PARAM_MTS);
            // An empty mts, or any text containing "null" (not only an exact match), becomes 0
            // instead of reaching getLong, which would throw on it.
            mts = TextUtils.isEmpty(mtsStr) || mtsStr.contains("null") ? 0L : json.getLong(PARAM_MTS);
        }
        if (json.has(PARAM_IS_OUT)) {
            isOut = json.getBoolean(PARAM_IS_OUT);
        }
        if (json.has(PARAM_FLAG)) {
            // Any failure reading flag, such as a non-numeric string, sets it to 0 instead of
            // aborting the whole parse. The other numeric and boolean keys have no such guard and
            // throw JSONException on a bad value.
            try {
                flag = json.getInt(PARAM_FLAG);
            } catch (Exception e) {
                flag = 0;
            }
        }
        if (json.has(PARAM_DISABLED)) {
            disabled = json.getBoolean(PARAM_DISABLED);
        }
        if (json.has(PARAM_DATE_STR)) {
            dateStr = json.getString(PARAM_DATE_STR);
        }
        if (json.has(PARAM_TIME_STR)) {
            timeStr = json.getString(PARAM_TIME_STR);
        }
        if (json.has(PARAM_BASE_TIME_STAMP)) {
            baseTimeStamp = json.getLong(PARAM_BASE_TIME_STAMP);
        }
    }

    public long getBaseTimeStamp() {
        return baseTimeStamp;
    }

    public String getDateStr() {
        return dateStr;
    }

    public String getEmail() {
        return email;
    }

    public int getFlag() {
        return flag;
    }

    public long getId() {
        return id;
    }

    public long getMts() {
        return mts;
    }

    /**
     * Returns mts in millisecond
     */
    public long getMtsMillis() {
        // 90 becomes 90000; the -1 default from retrieve becomes -1000, and the 0 set for an empty
        // mts stays 0.
        return getMts() * 1000;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public long getTs() {
        return ts;
    }

    /**
     * Returns ts in millisecond
     */
    public long getTsMillis() {
        return getTs() * 1000;
    }

    public long getUserId() {
        return userId;
    }

    public long getUts() {
        return uts;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isOut() {
        return isOut;
    }

    /**
     * Retrieve the status object from SharedPreferences
     * @param sp the SharedPreferences to load from
     */
    public void retrieve(SharedPreferences sp) {
        // Each key falls back when absent: -1 for the longs and flag, false for the booleans and
        // null for the strings, so a store that was never saved yields id -1 rather than 0.
        id = sp.getLong(PARAM_ID, -1L);
        userId = sp.getLong(PARAM_USER_ID, -1L);
        uts = sp.getLong(PARAM_UTS, -1L);
        ts = sp.getLong(PARAM_TS, -1L);
        mts = sp.getLong(PARAM_MTS, -1L);
        isOut = sp.getBoolean(PARAM_IS_OUT, false);
        flag = sp.getInt(PARAM_FLAG, -1);
        disabled = sp.getBoolean(PARAM_DISABLED, false);
        dateStr = sp.getString(PARAM_DATE_STR, null);
        timeStr = sp.getString(PARAM_TIME_STR, null);
        baseTimeStamp = sp.getLong(PARAM_BASE_TIME_STAMP, -1L);
    }

    /**
     * Save the status object to SharedPreferences
     * @param editor the editor to store with
     */
    public void save(SharedPreferences.Editor editor) {
        // Only stages values in the editor; nothing is stored until the caller runs apply or
        // commit on it. A null dateStr or timeStr removes that key, which retrieve then reads back
        // as null.
        editor.putLong(PARAM_ID, id);
        editor.putLong(PARAM_USER_ID, userId);
        editor.putLong(PARAM_UTS, uts);
        editor.putLong(PARAM_TS, ts);
        editor.putLong(PARAM_MTS, mts);
        editor.putBoolean(PARAM_IS_OUT, isOut);
        editor.putInt(PARAM_FLAG, flag);
        editor.putBoolean(PARAM_DISABLED, disabled);
        editor.putString(PARAM_DATE_STR, dateStr);
        editor.putString(PARAM_TIME_STR, timeStr);
        editor.putLong(PARAM_BASE_TIME_STAMP, baseTimeStamp);
    }

    public void setBaseTimeStamp(long baseTimeStamp) {
        this.baseTimeStamp = baseTimeStamp;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOut(boolean out) {
        isOut = out;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
