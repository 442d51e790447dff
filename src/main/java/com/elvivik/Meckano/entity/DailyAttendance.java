/*
 * Carries one day's attendance record: check-in and check-out values with their ids, times,
 * location texts and min/max bounds, plus totals, absence data, a comment and an attached file.
 * The JSON constructor reads the keys named by the PARAM constants and turns empty or "null"
 * values into sentinels. toJSON writes every field back under the same keys. Apart from these, the
 * type offers plain getters and setters and a public selected flag that neither JSON path touches.
 */
package com.elvivik.Meckano.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each parsed field ends in one of three states. It holds 0 or null when its key was missing, a
 * sentinel (-1, "X" or "") when the key held an empty string or null, and otherwise the parsed
 * value.
 */
public class DailyAttendance {
    /**
     * These key strings are shared by the constructor and toJSON, so changing one changes both the
     * field that is read and the field that is written.
     */
    public static final String PARAM_COMMENT = "comment"; //$NON-NLS-1$
    public static final String PARAM_FILE_ID = "fileId"; //$NON-NLS-1$
    public static final String PARAM_FILE_DATA = "fileData"; //$NON-NLS-1$
    public static final String PARAM_CHECKOUT_MAX = "checkoutMax"; //$NON-NLS-1$
    public static final String PARAM_BASE_TIMESTAMP = "baseTimestamp"; //$NON-NLS-1$
    public static final String PARAM_TOTAL_SECONDS = "totalSeconds"; //$NON-NLS-1$
    public static final String PARAM_CHECKIN_TIME = "checkinTime"; //$NON-NLS-1$
    public static final String PARAM_ABSENCE_ID = "absenceId"; //$NON-NLS-1$
    public static final String PARAM_CHECKIN_MIN = "checkinMin"; //$NON-NLS-1$
    public static final String PARAM_ABSENCE_TEXT = "absenceText"; //$NON-NLS-1$
    public static final String PARAM_CHECKIN_ID = "checkinId"; //$NON-NLS-1$
    public static final String PARAM_CHECKIN_MAX = "checkinMax"; //$NON-NLS-1$
    public static final String PARAM_CHECKOUT = "checkout"; //$NON-NLS-1$
    public static final String PARAM_CHECKIN_LOCATION_TEXT = "checkinLocationText"; //$NON-NLS-1$
    public static final String PARAM_TOTAL_TIME = "totalTime"; //$NON-NLS-1$
    public static final String PARAM_CHECKIN = "checkin"; //$NON-NLS-1$
    public static final String PARAM_CHECKOUT_ID = "checkoutId"; //$NON-NLS-1$
    public static final String PARAM_CHECKOUT_TIME = "checkoutTime"; //$NON-NLS-1$
    public static final String PARAM_CHECKOUT_LOCATION_TEXT = "checkoutLocationText"; //$NON-NLS-1$
    public static final String PARAM_CHECKOUT_MIN = "checkoutMin"; //$NON-NLS-1$
    public static final String PARAM_DAY = "day"; //$NON-NLS-1$

    private String comment;
    /**
     * Holds the value of the "fileId" key and is read through getFileId. Neither this nor fileData
     * has a setter, so both come only from JSON.
     */
    private String field;
    private String fileData;
    private long checkoutMax;
    private long baseTimestamp;
    private int totalSeconds;
    private String checkinTime;
    private long absenceId;
    private long checkinMin;
    private String absenceText;
    private String checkinId;
    private long checkinMax;
    private long checkout;
    private String checkinLocationText;
    private String totalTime;
    private long checkin;
    private String checkoutId;
    private String checkoutTime;
    private String checkoutLocationText;
    private long checkoutMin;
    private String day;

    // helper variables
    public boolean selected = false;

    public DailyAttendance() {

    }

    /**
     * Every key is optional. A missing key leaves the field at its Java default (0 or null), which
     * differs from the -1 used when the key is present but empty. A numeric key holding other
     * text, such as "abc", makes getLong or getInt throw JSONException and aborts the whole parse.
     */
    public DailyAttendance(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(PARAM_COMMENT))
            comment = jsonObject.getString(PARAM_COMMENT);
        if (jsonObject.has(PARAM_FILE_ID))
            field = jsonObject.getString(PARAM_FILE_ID);
        if (jsonObject.has(PARAM_FILE_DATA))
            fileData = jsonObject.getString(PARAM_FILE_DATA);
        // getString returns the text of a number and "null" for a JSON null, so both an empty
        // string and a null value become -1 here instead of failing in getLong. For example,
        // {"checkoutMax": null} gives -1, and {"checkoutMax": 1700} gives 1700.
        if (jsonObject.has(PARAM_CHECKOUT_MAX))
            checkoutMax = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKOUT_MAX)) ||
                    "null".equals(jsonObject.getString(PARAM_CHECKOUT_MAX)) ? -1 :
                    jsonObject.getLong(PARAM_CHECKOUT_MAX);
        if (jsonObject.has(PARAM_BASE_TIMESTAMP))
            baseTimestamp = TextUtils.isEmpty(jsonObject.getString(PARAM_BASE_TIMESTAMP)) ||
                    "null".equals(jsonObject.getString(PARAM_BASE_TIMESTAMP)) ? -1 :
                    jsonObject.getLong(PARAM_BASE_TIMESTAMP);
        // Same rule for an int field: an empty or null total becomes -1.
        if (jsonObject.has(PARAM_TOTAL_SECONDS))
            totalSeconds = TextUtils.isEmpty(jsonObject.getString(PARAM_TOTAL_SECONDS))||
                    "null".equals(jsonObject.getString(PARAM_TOTAL_SECONDS)) ? -1 :
                    jsonObject.getInt(PARAM_TOTAL_SECONDS);
        // Time strings use "X" as the empty marker instead of -1, so getCheckinTime returns "X"
        // rather than "" or "null" for an empty or null value.
        if (jsonObject.has(PARAM_CHECKIN_TIME))
            checkinTime = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKIN_TIME))||
                    "null".equals(jsonObject.getString(PARAM_CHECKIN_TIME)) ? "X" :
                    jsonObject.getString(PARAM_CHECKIN_TIME);
        if (jsonObject.has(PARAM_CHECKOUT_MAX))
            checkoutMax = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKOUT_MAX))||
                    "null".equals(jsonObject.getString(PARAM_CHECKOUT_MAX)) ? -1 :
                    jsonObject.getLong(PARAM_CHECKOUT_MAX);
        // An empty or null absence id becomes -1, while a missing key leaves 0.
        if (jsonObject.has(PARAM_ABSENCE_ID))
            absenceId = TextUtils.isEmpty(jsonObject.getString(PARAM_ABSENCE_ID))||
                    "null".equals(jsonObject.getString(PARAM_ABSENCE_ID)) ? -1 :
                    jsonObject.getLong(PARAM_ABSENCE_ID);
        if (jsonObject.has(PARAM_CHECKIN_MIN))
            checkinMin = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKIN_MIN))||
                    "null".equals(jsonObject.getString(PARAM_CHECKIN_MIN)) ? -1 :
                    jsonObject.getLong(PARAM_CHECKIN_MIN);
        // Text fields like this one are copied without the empty/"null" check, so a JSON null
        // arrives as the string "null".
        if (jsonObject.has(PARAM_ABSENCE_TEXT))
            absenceText = jsonObject.getString(PARAM_ABSENCE_TEXT);
        // Id strings fall back to "" rather than "X" or -1.
        if (jsonObject.has(PARAM_CHECKIN_ID))
            checkinId = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKIN_ID))||
                    "null".equals(jsonObject.getString(PARAM_CHECKIN_ID)) ? "" :
                    jsonObject.getString(PARAM_CHECKIN_ID);
        if (jsonObject.has(PARAM_CHECKIN_MAX))
            checkinMax = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKIN_MAX))||
                    "null".equals(jsonObject.getString(PARAM_CHECKIN_MAX)) ? -1 :
                    jsonObject.getLong(PARAM_CHECKIN_MAX);
        if (jsonObject.has(PARAM_CHECKOUT))
            checkout = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKOUT))||
                    "null".equals(jsonObject.getString(PARAM_CHECKOUT)) ? -1 :
                    jsonObject.getLong(PARAM_CHECKOUT);
        if (jsonObject.has(PARAM_CHECKIN_LOCATION_TEXT))
            checkinLocationText = jsonObject.getString(PARAM_CHECKIN_LOCATION_TEXT);
        if (jsonObject.has(PARAM_TOTAL_TIME))
            totalTime = jsonObject.getString(PARAM_TOTAL_TIME);
        // An empty or null check-in value becomes -1, as for the other numeric keys.
        if (jsonObject.has(PARAM_CHECKIN))
            checkin = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKIN))||
                    "null".equals(jsonObject.getString(PARAM_CHECKIN)) ? -1 :
                    jsonObject.getLong(PARAM_CHECKIN);
        if (jsonObject.has(PARAM_CHECKOUT_ID))
            checkoutId = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKOUT_ID))||
                    "null".equals(jsonObject.getString(PARAM_CHECKOUT_ID)) ? "" :
                    jsonObject.getString(PARAM_CHECKOUT_ID);
        // Same "X" fallback as checkinTime.
        if (jsonObject.has(PARAM_CHECKOUT_TIME))
            checkoutTime = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKOUT_TIME))||
                    "null".equals(jsonObject.getString(PARAM_CHECKOUT_TIME)) ? "X" :
                    jsonObject.getString(PARAM_CHECKOUT_TIME);
        if (jsonObject.has(PARAM_CHECKOUT_LOCATION_TEXT))
            checkoutLocationText = jsonObject.getString(PARAM_CHECKOUT_LOCATION_TEXT);
        if (jsonObject.has(PARAM_CHECKOUT_MIN))
            checkoutMin = TextUtils.isEmpty(jsonObject.getString(PARAM_CHECKOUT_MIN))||
                    "null".equals(jsonObject.getString(PARAM_CHECKOUT_MIN)) ? -1 :
                    jsonObject.getLong(PARAM_CHECKOUT_MIN);
        // Copied as given, with no fallback.
        if (jsonObject.has(PARAM_DAY))
            day = jsonObject.getString(PARAM_DAY);
    }


    public long getAbsenceId() {
        return absenceId;
    }

    public String getAbsenceText() {
        return absenceText;
    }

    public long getBaseTimestamp() {
        return baseTimestamp;
    }

    public long getCheckin() {
        return checkin;
    }

    public String getCheckinId() {
        return checkinId;
    }

    public String getCheckinLocationText() {
        return checkinLocationText;
    }

    public long getCheckinMax() {
        return checkinMax;
    }

    public long getCheckinMin() {
        return checkinMin;
    }

    public String getCheckinTime() {
        return checkinTime;
    }

    public long getCheckout() {
        return checkout;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    public String getCheckoutLocationText() {
        return checkoutLocationText;
    }

    public long getCheckoutMax() {
        return checkoutMax;
    }

    public long getCheckoutMin() {
        return checkoutMin;
    }

    public String getCheckoutTime() {
        return checkoutTime;
    }

    public String getComment() {
        return comment;
    }

    public String getDay() {
        return day;
    }

    /**
     * Returns the value stored from the "fileId" key.
     */
    public String getFileId() {
        return field;
    }

    public String getFileData() {
        return fileData;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setAbsenceId(long absenceId) {
        this.absenceId = absenceId;
    }

    public void setAbsenceText(String absenceText) {
        this.absenceText = absenceText;
    }

    public void setBaseTimestamp(long baseTimestamp) {
        this.baseTimestamp = baseTimestamp;
    }

    public void setCheckin(long checkin) {
        this.checkin = checkin;
    }

    public void setCheckinId(String checkinId) {
        this.checkinId = checkinId;
    }

    public void setCheckinLocationText(String checkinLocationText) {
        this.checkinLocationText = checkinLocationText;
    }

    public void setCheckinMax(long checkinMax) {
        this.checkinMax = checkinMax;
    }

    public void setCheckinMin(long checkinMin) {
        this.checkinMin = checkinMin;
    }

    public void setCheckinTime(String checkinTime) {
        this.checkinTime = checkinTime;
    }

    public void setCheckout(long checkout) {
        this.checkout = checkout;
    }

    public void setCheckoutId(String checkoutId) {
        this.checkoutId = checkoutId;
    }

    public void setCheckoutLocationText(String checkoutLocationText) {
        this.checkoutLocationText = checkoutLocationText;
    }

    public void setCheckoutMax(long checkoutMax) {
        this.checkoutMax = checkoutMax;
    }

    public void setCheckoutMin(long checkoutMin) {
        this.checkoutMin = checkoutMin;
    }

    public void setCheckoutTime(String checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setTotalSeconds(int totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Writes every field under its PARAM key, sentinels included, so -1, "X" and "" values parse
     * back to themselves. org.json's put drops a key whose value is null, so null fields are left
     * out and read back as null. The selected flag is never written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();

        data.put(DailyAttendance.PARAM_COMMENT, comment);
        data.put(DailyAttendance.PARAM_FILE_ID, field);
        data.put(DailyAttendance.PARAM_FILE_DATA, fileData);
        data.put(DailyAttendance.PARAM_CHECKOUT_MAX, checkoutMax);
        data.put(DailyAttendance.PARAM_BASE_TIMESTAMP, baseTimestamp);
        data.put(DailyAttendance.PARAM_TOTAL_SECONDS, totalSeconds);
        data.put(DailyAttendance.PARAM_CHECKIN_TIME, checkinTime);
        data.put(DailyAttendance.PARAM_ABSENCE_ID, absenceId);
        data.put(DailyAttendance.PARAM_CHECKIN_MIN, checkinMin);
        data.put(DailyAttendance.PARAM_ABSENCE_TEXT, absenceText);
        data.put(DailyAttendance.PARAM_CHECKIN_ID, checkinId);
        data.put(DailyAttendance.PARAM_CHECKIN_MAX, checkinMax);
        data.put(DailyAttendance.PARAM_CHECKOUT, checkout);
        data.put(DailyAttendance.PARAM_CHECKIN_LOCATION_TEXT, checkinLocationText);
        data.put(DailyAttendance.PARAM_TOTAL_TIME, totalTime);
        data.put(DailyAttendance.PARAM_CHECKIN, checkin);
        data.put(DailyAttendance.PARAM_CHECKOUT_ID, checkoutId);
        data.put(DailyAttendance.PARAM_CHECKOUT_TIME, checkoutTime);
        data.put(DailyAttendance.PARAM_CHECKOUT_LOCATION_TEXT, checkoutLocationText);
        data.put(DailyAttendance.PARAM_CHECKOUT_MIN, checkoutMin);
        data.put(DailyAttendance.PARAM_DAY, day);

        return data;
    }


}
