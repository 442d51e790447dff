/*
 * Holds a task entry with an id, a task id and a description, readable from a JSON object by the
 * keys in its PARAM constants.
 */
package com.elvivik.Meckano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Task {
    public static final String PARAM_ID = "id"; //$NON-NLS-1$
    public static final String PARAM_TASK_ID = "taskId"; //$NON-NLS-1$
    public static final String PARAM_DESCRIPTION = "description"; //$NON-NLS-1$

    /**
     * Starts at -1, so a Task made with the empty constructor, or from JSON without "id", reports
     * -1. taskId has no such default and stays 0.
     */
    private long id = -1;
    private long taskId;
    private String description;

    public Task() {

    }

    /**
     * getLong throws JSONException for a present key whose value is null or not numeric; missing
     * keys keep their defaults.
     */
    public Task(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(PARAM_ID))
            id = jsonObject.getLong(PARAM_ID);
        if (jsonObject.has(PARAM_TASK_ID))
            taskId = jsonObject.getLong(PARAM_TASK_ID);
        if (jsonObject.has(PARAM_DESCRIPTION))
            description = jsonObject.getString(PARAM_DESCRIPTION);
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
