/*
 * Holds the ids, timestamps and comment of one attendance entry, together with a time string and
 * an isOut flag, and serializes them with toJSON. It is built either from an AttendanceRecord,
 * copying its values as they are, or from a JSON object, where a null value becomes 0 rather than
 * the -1 that AttendanceRecord uses. Neither constructor sets time or isOut, so they stay null and
 * false unless setTime and setOut are called. On output, each id and timestamp follows its own
 * rule for turning a placeholder into an empty string.
 */
package com.elvivik.Meckano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceSnapshot {

    public static final String PARAM_IS_OUT = "isOut";
    public static final String PARAM_TIME = "time";
    public static final String PARAM_BTS = "bts";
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
    public static final String PARAM_COMMENT = "comment";

    private boolean isOut;
    private String time;
    private long bts;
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
    private String comment;

    /**
     * Copies values one to one, so -1 null markers from the record carry over. time stays null,
     * isOut stays false, and the record's day, times, task name and locations are not kept.
     */
    public AttendanceSnapshot(final AttendanceRecord record) {
        setBts(record.getBts());
        setCin(record.getCin());
        setCinId(record.getCinId());
        setCinMin(record.getCinMin());
        setCinMax(record.getCinMax());
        setCout(record.getCout());
        setCoutId(record.getCoutId());
        setCoutMin(record.getCoutMin());
        setCoutMax(record.getCoutMax());
        setTid(record.getTid());
        setUid(record.getUid());
        setComment(record.getComment());
    }

    /**
     * Reads only the keys shared with AttendanceRecord and ignores isOut and time even if they are
     * present. A null value becomes 0L, or "" for comment, and a missing key also leaves 0, so
     * after this constructor the two cases look the same.
     */
    public AttendanceSnapshot(final JSONObject json) throws JSONException {
        if (json.has(PARAM_BTS)) {
            bts = "null".equals(json.getString(PARAM_BTS)) ? 0L : json.getLong(PARAM_BTS);
        }
        if (json.has(PARAM_CIN_ID)) {
            cinId = "null".equals(json.getString(PARAM_CIN_ID)) ? 0L : json.getLong(PARAM_CIN_ID);
        }
        if (json.has(PARAM_CIN)) {
            cin = "null".equals(json.getString(PARAM_CIN)) ? 0L : json.getLong(PARAM_CIN);
        }
        if (json.has(PARAM_CIN_MIN)) {
            cinMin = "null".equals(json.getString(PARAM_CIN_MIN)) ? 0L : json.getLong(PARAM_CIN_MIN);
        }
        if (json.has(PARAM_CIN_MAX)) {
            cinMax = "null".equals(json.getString(PARAM_CIN_MAX)) ? 0L : json.getLong(PARAM_CIN_MAX);
        }
        if (json.has(PARAM_COUT_ID)) {
            coutId = "null".equals(json.getString(PARAM_COUT_ID)) ? 0L : json.getLong(PARAM_COUT_ID);
        }
        if (json.has(PARAM_COUT)) {
            cout = "null".equals(json.getString(PARAM_COUT)) ? 0L : json.getLong(PARAM_COUT);
        }
        if (json.has(PARAM_COUT_MIN)) {
            coutMin = "null".equals(json.getString(PARAM_COUT_MIN)) ? 0L : json.getLong(PARAM_COUT_MIN);
        }
        if (json.has(PARAM_COUT_MAX)) {
            coutMax = "null".equals(json.getString(PARAM_COUT_MAX)) ? 0L : json.getLong(PARAM_COUT_MAX);
        }
        if (json.has(PARAM_TID)) {
            tid = "null".equals(json.getString(PARAM_TID)) ? 0L : json.getLong(PARAM_TID);
        }
        if (json.has(PARAM_UID)) {
            uid = "null".equals(json.getString(PARAM_UID)) ? 0L : json.getLong(PARAM_UID);
        }
        if (json.has(PARAM_COMMENT)) {
            comment = "null".equals(json.getString(PARAM_COMMENT)) ? "" : json.getString(PARAM_COMMENT);
        }
    }

    public long getBts() {
        return bts;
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

    public long getTid() {
        return tid;
    }

    public String getTime() {
        return time;
    }

    public long getUid() {
        return uid;
    }

    public boolean isOut() {
        return isOut;
    }

    public void setBts(long bts) {
        this.bts = bts;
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

    public void setOut(boolean out) {
        isOut = out;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * uid, bts and isOut are written as held, including a -1 copied from a record.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PARAM_UID, uid);
        // A null time or comment drops the key. cinMin through coutMax and tid are written
        // unchanged, -1 included.
        json.put(PARAM_TIME, time);
        json.put(PARAM_IS_OUT, isOut);
        json.put(PARAM_BTS, bts);
        // A negative cinId, such as -1 copied from a record whose cinId was null, is sent as ""; 0
        // is sent as the number 0.
        json.put(PARAM_CIN_ID, cinId < 0 ? "" : cinId);
        // cin uses a different test: both -1 and 0 become "", which also covers a null cin that
        // the JSON constructor stored as 0L. A cin of 37 is sent as 37, and a cin of -5 is sent as
        // -5.
        json.put(PARAM_CIN, cin == -1 || cin == 0 ? "" : cin);
        json.put(PARAM_CIN_MIN, cinMin);
        json.put(PARAM_CIN_MAX, cinMax);
        // Same rule as cinId: only negative values become "".
        json.put(PARAM_COUT_ID, coutId < 0 ? "" : coutId);
        // cout keeps 0 and any positive value and blanks only negatives, so a cout of 0 is sent as
        // 0 while a cin of 0 is sent as "".
        json.put(PARAM_COUT, cout >= 0 ? cout : "");
        json.put(PARAM_COUT_MIN, coutMin);
        json.put(PARAM_COUT_MAX, coutMax);
        json.put(PARAM_TID, tid);
        json.put(PARAM_COMMENT, comment);
        return json;
    }
}
