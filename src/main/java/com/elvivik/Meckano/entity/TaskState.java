/*
 * Holds the state of a task, including whether it is stopped, its ids and a description, on top of
 * the fields SyncStatus manages. It can be filled from JSON keys with short names, or from
 * SharedPreferences, and written back to SharedPreferences. Each of these paths calls the
 * SyncStatus version first, so the superclass fields travel with the task fields.
 */
package com.elvivik.Meckano.entity;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskState extends SyncStatus {

    public static final String PARAM_TASK_STOP = "taskStop"; //$NON-NLS-1$
    public static final String PARAM_DESCRIPTION = "description"; //$NON-NLS-1$
    public static final String PARAM_BTS = "bts"; //$NON-NLS-1$
    public static final String PARAM_CHECKOUT_ID = "coutId"; //$NON-NLS-1$
    public static final String PARAM_CHECKIN_ID = "cinId"; //$NON-NLS-1$
    public static final String PARAM_TASK_ID = "tid"; //$NON-NLS-1$

    private boolean taskStop;
    private String description;
    private long bts;
    private long coutId;
    private long cinId;
    private long tid;

    public TaskState() {

    }

    /**
     * Only coutId is guarded against a JSON null. A null in bts, cinId or tid makes getLong throw
     * JSONException. Missing keys leave 0 and false.
     */
    public TaskState(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if(jsonObject.has(PARAM_TASK_STOP))
            taskStop = jsonObject.getBoolean(PARAM_TASK_STOP);
        if(jsonObject.has(PARAM_DESCRIPTION))
            description = jsonObject.getString(PARAM_DESCRIPTION);
        if(jsonObject.has(PARAM_BTS))
            bts = jsonObject.getLong(PARAM_BTS);
        if(jsonObject.has(PARAM_CHECKOUT_ID) && ! jsonObject.isNull(PARAM_CHECKOUT_ID))
            coutId = jsonObject.getLong(PARAM_CHECKOUT_ID);
        if(jsonObject.has(PARAM_CHECKIN_ID))
            cinId = jsonObject.getLong(PARAM_CHECKIN_ID);
        if(jsonObject.has(PARAM_TASK_ID))
            tid = jsonObject.getLong(PARAM_TASK_ID);
    }

    public long getBts() {
        return bts;
    }

    public long getCinId() {
        return cinId;
    }

    public long getCoutId() {
        return coutId;
    }

    public String getDescription() {
        return description;
    }

    public long getTid() {
        return tid;
    }

    public boolean isTaskStop() {
        return taskStop;
    }

    @Override
    public void retrieve(SharedPreferences preferences) {
        super.retrieve(preferences);

        // With defaults of -1 and taskStop true, a state that was never saved reads as stopped
        // with no ids. This differs from the 0 and false the constructors leave.
        bts = preferences.getLong("bts", -1); //$NON-NLS-1$
        taskStop = preferences.getBoolean("taskStop", true); //$NON-NLS-1$
        description = preferences.getString("description", null); //$NON-NLS-1$
        coutId = preferences.getLong("coutId", -1); //$NON-NLS-1$
        cinId = preferences.getLong("cinId", -1); //$NON-NLS-1$
        tid = preferences.getLong("tid", -1); //$NON-NLS-1$
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        super.save(editor);

        // These keys must stay identical to those read in retrieve. The editor is only filled
        // here, so the caller must commit or apply it for the values to persist.
        editor.putLong("bts", bts); //$NON-NLS-1$
        editor.putBoolean("taskStop", taskStop); //$NON-NLS-1$
        editor.putString("description", description); //$NON-NLS-1$
        editor.putLong("coutId", coutId); //$NON-NLS-1$
        editor.putLong("cinId", cinId); //$NON-NLS-1$
        editor.putLong("tid", tid); //$NON-NLS-1$
    }

    public void setBts(long bts) {
        this.bts = bts;
    }

    public void setCinId(long cinId) {
        this.cinId = cinId;
    }

    public void setCoutId(long coutId) {
        this.coutId = coutId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTaskStop(boolean taskStop) {
        this.taskStop = taskStop;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

}
