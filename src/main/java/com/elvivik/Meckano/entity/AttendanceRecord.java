/*
 * Holds one attendance entry parsed from a JSON object and writes it back out with toJSON under
 * the same key names, so the PARAM constants serve both directions. The JSON constructor fills a
 * field only when its key is present, and it turns a null value into a placeholder: -1 for
 * numbers, "X" for the three time strings, and "" for the other text. A missing key leaves the
 * Java default, 0 for numbers and null for text, and toJSON then omits those null text keys.
 * Getters and setters expose every private field, and the public selected flag sits outside the
 * JSON mapping.
 */
package com.elvivik.Meckano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceRecord {

    /**
     * Key names read by the constructor and written by toJSON; renaming one changes both sides of
     * the JSON format.
     */
    public static final String PARAM_BTS = "bts";
    public static final String PARAM_TOTAL_SECONDS = "totalSeconds";
    public static final String PARAM_CIN_ID = "cinId";
    public static final String PARAM_CIN = "cin";
    public static final String PARAM_CIN_MIN = "cinMin";
    public static final String PARAM_CIN_MAX = "cinMax";
    public static final String PARAM_COUT_ID = "coutId";
    public static final String PARAM_COUT = "cout";
    public static final String PARAM_COUT_MIN = "coutMin";
    public static final String PARAM_COUT_MAX = "coutMax";
    public static final String PARAM_TID = "tid";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_DAY = "day";
    public static final String PARAM_CHECKIN_TIME = "checkinTime";
    public static final String PARAM_CHECKOUT_TIME = "checkoutTime";
    public static final String PARAM_TOTAL_TIME = "totalTime";
    public static final String PARAM_TASK_NAME = "taskName";
    public static final String PARAM_CHECKIN_LOCATION = "checkInLocation";
    public static final String PARAM_CHECKOUT_LOCATION = "checkOutLocation";
    public static final String PARAM_COMMENT = "comment";

    /**
     * The numeric fields below hold -1 when their JSON value was null and 0 when their key was
     * missing, so 0 and -1 mean different things.
     */
    private long bts;
    private int totalSeconds;
    private long cinId;
    private long cin;
    private long cinMin;
    private long cinMax;
    private long coutId;
    private long cout;
    private long coutMin;
    private long coutMax;
    private long tid;
    private long uid;
    /**
     * Among the text fields, checkinTime, checkoutTime and totalTime use "X" for a null value and
     * the rest use ""; a missing key leaves null.
     */
    private String day;
    private String checkinTime;
    private String checkoutTime;
    private String totalTime;
    private String taskName;
    private String checkInLocation;
    private String checkOutLocation;
    private String comment;

    /**
     * Public and mutable, and touched by neither the JSON constructor nor toJSON, so it starts
     * false and is lost on a JSON round trip.
     */
    public boolean selected;

    /**
     * Leaves every number 0 and every text field null until setters run; toJSON on such an object
     * writes only the numeric keys.
     */
    public AttendanceRecord() {
    }

    /**
     * Each key is first read as text, so a null value, which Android's org.json getString returns
     * as the text "null", is caught before getLong or getInt would throw on it. For example,
     * {"cin":null,"day":null} gives cin -1 and day "", while {"cin":1200} gives 1200. A present
     * key with a non-numeric value still makes getLong throw JSONException out of the constructor.
     */
    public AttendanceRecord(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(PARAM_BTS)) {
            bts = "null".equals(jsonObject.getString(PARAM_BTS)) ? -1 : jsonObject.getLong(PARAM_BTS);
        }
        if (jsonObject.has(PARAM_TOTAL_SECONDS)) {
            totalSeconds = "null".equals(jsonObject.getString(PARAM_TOTAL_SECONDS)) ? -1 : jsonObject.getInt(PARAM_TOTAL_SECONDS);
        }
        if (jsonObject.has(PARAM_CIN_ID)) {
            cinId = "null".equals(jsonObject.getString(PARAM_CIN_ID)) ? -1 : jsonObject.getLong(PARAM_CIN_ID);
        }
        if (jsonObject.has(PARAM_CIN)) {
            cin = "null".equals(jsonObject.getString(PARAM_CIN)) ? -1 : jsonObject.getLong(PARAM_CIN);
        }
        if (jsonObject.has(PARAM_CIN_MIN)) {
            cinMin = "null".equals(jsonObject.getString(PARAM_CIN_MIN)) ? -1 : jsonObject.getLong(PARAM_CIN_MIN);
        }
        if (jsonObject.has(PARAM_CIN_MAX)) {
            cinMax = "null".equals(jsonObject.getString(PARAM_CIN_MAX)) ? -1 : jsonObject.getLong(PARAM_CIN_MAX);
        }
        // Only coutId and cout also skip an empty string, which getLong cannot parse: {"cout":""}
        // leaves cout at 0, while {"cout":null} gives -1.
        if (jsonObject.has(PARAM_COUT_ID) && !jsonObject.getString(PARAM_COUT_ID).isEmpty()) {
            coutId = "null".equals(jsonObject.getString(PARAM_COUT_ID)) ? -1 : jsonObject.getLong(PARAM_COUT_ID);
        }
        if (jsonObject.has(PARAM_COUT) && !jsonObject.getString(PARAM_COUT).isEmpty()) {
            cout = "null".equals(jsonObject.getString(PARAM_COUT)) ? -1 : jsonObject.getLong(PARAM_COUT);
        }
        if (jsonObject.has(PARAM_COUT_MIN)) {
            coutMin = "null".equals(jsonObject.getString(PARAM_COUT_MIN)) ? -1 : jsonObject.getLong(PARAM_COUT_MIN);
        }
        if (jsonObject.has(PARAM_COUT_MAX)) {
            coutMax = "null".equals(jsonObject.getString(PARAM_COUT_MAX)) ? -1 : jsonObject.getLong(PARAM_COUT_MAX);
        }
        if (jsonObject.has(PARAM_TID)) {
            tid = "null".equals(jsonObject.getString(PARAM_TID)) ? -1 : jsonObject.getLong(PARAM_TID);
        }
        if (jsonObject.has(PARAM_UID)) {
            uid = "null".equals(jsonObject.getString(PARAM_UID)) ? -1 : jsonObject.getLong(PARAM_UID);
        }
        if (jsonObject.has(PARAM_DAY)) {
            day = "null".equals(jsonObject.getString(PARAM_DAY)) ? "" : jsonObject.getString(PARAM_DAY);
        }
        // Time strings use "X" rather than "" for null, and toJSON sends that "X" back unchanged,
        // so the marker survives a round trip.
        if (jsonObject.has(PARAM_CHECKIN_TIME)) {
            checkinTime = "null".equals(jsonObject.getString(PARAM_CHECKIN_TIME)) ? "X" : jsonObject.getString(PARAM_CHECKIN_TIME);
        }
        if (jsonObject.has(PARAM_CHECKOUT_TIME)) {
            checkoutTime = "null".equals(jsonObject.getString(PARAM_CHECKOUT_TIME)) ? "X" : jsonObject.getString(PARAM_CHECKOUT_TIME);
        }
        if (jsonObject.has(PARAM_TOTAL_TIME)) {
            totalTime = "null".equals(jsonObject.getString(PARAM_TOTAL_TIME)) ? "X" : jsonObject.getString(PARAM_TOTAL_TIME);
        }
        if (jsonObject.has(PARAM_TASK_NAME)) {
            taskName = "null".equals(jsonObject.getString(PARAM_TASK_NAME)) ? "" : jsonObject.getString(PARAM_TASK_NAME);
        }
        if (jsonObject.has(PARAM_COMMENT)) {
            comment = "null".equals(jsonObject.getString(PARAM_COMMENT)) ? "" : jsonObject.getString(PARAM_COMMENT);
        }
        if (jsonObject.has(PARAM_CHECKIN_LOCATION)) {
            checkInLocation = "null".equals(jsonObject.getString(PARAM_CHECKIN_LOCATION)) ? "" : jsonObject.getString(PARAM_CHECKIN_LOCATION);
        }
        if (jsonObject.has(PARAM_CHECKOUT_LOCATION)) {
            checkOutLocation = "null".equals(jsonObject.getString(PARAM_CHECKOUT_LOCATION)) ? "" : jsonObject.getString(PARAM_CHECKOUT_LOCATION);
        }
        if (jsonObject.has(PARAM_TOTAL_SECONDS)) {
            totalSeconds = "null".equals(jsonObject.getString(PARAM_TOTAL_SECONDS)) ? -1 : jsonObject.getInt(PARAM_TOTAL_SECONDS);
        }
    }

    public long getBts() {
        return bts;
    }

    public String getCheckInLocation() {
        return checkInLocation;
    }

    public String getCheckOutLocation() {
        return checkOutLocation;
    }

    public String getCheckinTime() {
        return checkinTime;
    }

    public String getCheckoutTime() {
        return checkoutTime;
    }

    public long getCin() {
        return cin;
    }

    public long getCinId() {
        return cinId;
    }

    public long getCinMax() {
        return cinMax;
    }

    public long getCinMin() {
        return cinMin;
    }

    public String getComment() {
        return comment;
    }

    public long getCout() {
        return cout;
    }

    public long getCoutId() {
        return coutId;
    }

    public long getCoutMax() {
        return coutMax;
    }

    public long getCoutMin() {
        return coutMin;
    }

    public String getDay() {
        return day;
    }

    public String getTaskName() {
        return taskName;
    }

    public long getTid() {
        return tid;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public long getUid() {
        return uid;
    }

    public void setBts(long bts) {
        this.bts = bts;
    }

    public void setCheckInLocation(String checkInLocation) {
        this.checkInLocation = checkInLocation;
    }

    public void setCheckOutLocation(String checkOutLocation) {
        this.checkOutLocation = checkOutLocation;
    }

    public void setCheckinTime(String checkinTime) {
        this.checkinTime = checkinTime;
    }

    public void setCheckoutTime(String checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public void setCin(long cin) {
        this.cin = cin;
    }

    public void setCinId(long cinId) {
        this.cinId = cinId;
    }

    public void setCinMax(long cinMax) {
        this.cinMax = cinMax;
    }

    public void setCinMin(long cinMin) {
        this.cinMin = cinMin;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCout(long cout) {
        this.cout = cout;
    }

    public void setCoutId(long coutId) {
        this.coutId = coutId;
    }

    public void setCoutMax(long coutMax) {
        this.coutMax = coutMax;
    }

    public void setCoutMin(long coutMin) {
        this.coutMin = coutMin;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setTotalSeconds(int totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Writes every field under its PARAM key with no reverse mapping: -1 stays -1 and "X" stays
     * "X", so parsing the output again with the JSON constructor gives the same values. A null
     * text field removes its key instead of writing a JSON null, and selected is never written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PARAM_BTS, bts);
        json.put(PARAM_TOTAL_SECONDS, totalSeconds);
        json.put(PARAM_CIN_ID, cinId);
        json.put(PARAM_CIN, cin);
        json.put(PARAM_CIN_MIN, cinMin);
        json.put(PARAM_CIN_MAX, cinMax);
        json.put(PARAM_COUT_ID, coutId);
        json.put(PARAM_COUT, cout);
        json.put(PARAM_COUT_MIN, coutMin);
        json.put(PARAM_COUT_MAX, coutMax);
        json.put(PARAM_TID, tid);
        json.put(PARAM_UID, uid);
        json.put(PARAM_DAY, day);
        json.put(PARAM_CHECKIN_TIME, checkinTime);
        json.put(PARAM_CHECKOUT_TIME, checkoutTime);
        json.put(PARAM_TOTAL_TIME, totalTime);
        json.put(PARAM_TASK_NAME, taskName);
        json.put(PARAM_CHECKIN_LOCATION, checkInLocation);
        json.put(PARAM_CHECKOUT_LOCATION, checkOutLocation);
        json.put(PARAM_COMMENT, comment);
        return json;
    }
}
