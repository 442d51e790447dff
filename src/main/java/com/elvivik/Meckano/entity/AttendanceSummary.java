/*
 * Holds a per-day attendance summary and serializes it with toJSON: numeric bounds and a base
 * timestamp, plus check-in and check-out values kept as strings. It can be filled from a
 * DailyAttendance, from a JSON object or through setters, and each source sets a different subset
 * of fields. toJSON turns the exact text "-1" in any of the four string fields into an empty
 * string and sends the integer isOut as a boolean.
 */
package com.elvivik.Meckano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceSummary {

    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_IS_OUT = "isOut";
    public static final String PARAM_TIME = "time";
    public static final String PARAM_BASE_TIMESTAMP = "baseTimestamp";
    public static final String PARAM_CHECKIN_MIN = "checkinMin";
    public static final String PARAM_CHECKIN_MAX = "checkinMax";
    public static final String PARAM_CHECKOUT_MIN = "checkoutMin";
    public static final String PARAM_CHECKOUT_MAX = "checkoutMax";
    public static final String PARAM_CHECKIN = "checkin";
    public static final String PARAM_CHECKOUT = "checkout";
    public static final String PARAM_CHECKIN_ID = "checkinId";
    public static final String PARAM_CHECKOUT_ID = "checkoutId";

    private long userId;
    private int isOut;
    private String time;
    private long baseTimestamp;
    private long checkinMin;
    private long checkinMax;
    private long checkoutMin;
    private long checkoutMax;
    /**
     * The four string fields start as "", so a summary never given them writes "" rather than
     * omitting the key, unless a setter passes null.
     */
    private String checkin = "";
    private String checkout = "";
    private String checkinId = "";
    private String checkoutId = "";

    public AttendanceSummary() {
    }

    /**
     * Converts the four check-in and check-out values to text with String.valueOf, so a value of
     * -1 becomes "-1", which toJSON later writes as "". userId, isOut and time are left at 0, 0
     * and null.
     */
    public AttendanceSummary(final DailyAttendance attendance) {
        setBaseTimestamp(attendance.getBaseTimestamp());
        setCheckin(String.valueOf(attendance.getCheckin()));
        setCheckinId(String.valueOf(attendance.getCheckinId()));
        setCheckinMax(attendance.getCheckinMax());
        setCheckinMin(attendance.getCheckinMin());
        setCheckout(String.valueOf(attendance.getCheckout()));
        setCheckoutId(String.valueOf(attendance.getCheckoutId()));
        setCheckoutMax(attendance.getCheckoutMax());
        setCheckoutMin(attendance.getCheckoutMin());
    }

    /**
     * Reads only the numeric keys and time; checkin, checkout and their ids are never read here,
     * so they keep their "" defaults. There is no null check, so a present numeric key holding
     * null or non-numeric text makes getLong or getInt throw JSONException.
     */
    public AttendanceSummary(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(PARAM_USER_ID)) {
            userId = jsonObject.getLong(PARAM_USER_ID);
        }
        if (jsonObject.has(PARAM_IS_OUT)) {
            isOut = jsonObject.getInt(PARAM_IS_OUT);
        }
        if (jsonObject.has(PARAM_TIME)) {
            time = jsonObject.getString(PARAM_TIME);
        }
        if (jsonObject.has(PARAM_BASE_TIMESTAMP)) {
            baseTimestamp = jsonObject.getLong(PARAM_BASE_TIMESTAMP);
        }
        if (jsonObject.has(PARAM_CHECKIN_MIN)) {
            checkinMin = jsonObject.getLong(PARAM_CHECKIN_MIN);
        }
        if (jsonObject.has(PARAM_CHECKIN_MAX)) {
            checkinMax = jsonObject.getLong(PARAM_CHECKIN_MAX);
        }
        if (jsonObject.has(PARAM_CHECKOUT_MIN)) {
            checkoutMin = jsonObject.getLong(PARAM_CHECKOUT_MIN);
        }
        if (jsonObject.has(PARAM_CHECKOUT_MAX)) {
            checkoutMax = jsonObject.getLong(PARAM_CHECKOUT_MAX);
        }
    }

    public long getBaseTimestamp() {
        return baseTimestamp;
    }

    public String getCheckin() {
        return checkin;
    }

    public String getCheckinId() {
        return checkinId;
    }

    public long getCheckinMax() {
        return checkinMax;
    }

    public long getCheckinMin() {
        return checkinMin;
    }

    public String getCheckout() {
        return checkout;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    public long getCheckoutMax() {
        return checkoutMax;
    }

    public long getCheckoutMin() {
        return checkoutMin;
    }

    public String getTime() {
        return time;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Returns the raw int; unlike toJSON it does not reduce it to a boolean, so 2 comes back as 2.
     */
    public int isOut() {
        return isOut;
    }

    public void setBaseTimestamp(long baseTimestamp) {
        this.baseTimestamp = baseTimestamp;
    }

    public void setCheckin(String checkin) {
        this.checkin = checkin;
    }

    public void setCheckinId(String checkinId) {
        this.checkinId = checkinId;
    }

    public void setCheckinMax(long checkinMax) {
        this.checkinMax = checkinMax;
    }

    public void setCheckinMin(long checkinMin) {
        this.checkinMin = checkinMin;
    }

    public void setCheckout(String checkout) {
        this.checkout = checkout;
    }

    public void setCheckoutId(String checkoutId) {
        this.checkoutId = checkoutId;
    }

    public void setCheckoutMax(long checkoutMax) {
        this.checkoutMax = checkoutMax;
    }

    public void setCheckoutMin(long checkoutMin) {
        this.checkoutMin = checkoutMin;
    }

    public void setOut(int out) {
        isOut = out;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * isOut > 0 gives true for 1 or 2 and false for 0 or -1. The "-1" test matches exact text, so
     * "-1" becomes "" while "-10" or " -1" pass through unchanged; a null time drops its key.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PARAM_USER_ID, userId);
        json.put(PARAM_IS_OUT, isOut > 0);
        json.put(PARAM_TIME, time);
        json.put(PARAM_BASE_TIMESTAMP, baseTimestamp);
        json.put(PARAM_CHECKIN_MIN, checkinMin);
        json.put(PARAM_CHECKIN_MAX, checkinMax);
        json.put(PARAM_CHECKOUT_MIN, checkoutMin);
        json.put(PARAM_CHECKOUT_MAX, checkoutMax);
        json.put(PARAM_CHECKIN, "-1".equals(checkin) ? "" : checkin);
        json.put(PARAM_CHECKOUT, "-1".equals(checkout) ? "" : checkout);
        json.put(PARAM_CHECKIN_ID, "-1".equals(checkinId) ? "" : checkinId);
        json.put(PARAM_CHECKOUT_ID, "-1".equals(checkoutId) ? "" : checkoutId);
        return json;
    }
}
