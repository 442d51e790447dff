/*
 * Holds one absence type as an id and a description, built either directly or from a JSON object
 * whose "id" and "description" keys fill those fields.
 */
package com.elvivik.Meckano.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Absence {
    public static final String PARAM_ID = "id"; //$NON-NLS-1$
    public static final String PARAM_DESCRIPTION = "description"; //$NON-NLS-1$

    public final static int DELETE_ABSENCE_CODE = -1;

    private long id;
    private String description;

    public Absence(int id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * A key missing from the JSON leaves its field at 0 or null. A present "id" that is null or
     * not numeric makes getLong throw JSONException and aborts the parse.
     */
    public Absence(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(PARAM_ID))
            id = jsonObject.getLong(PARAM_ID);
        if (jsonObject.has(PARAM_DESCRIPTION))
            description = jsonObject.getString(PARAM_DESCRIPTION);

    }

    public static String getParamDescription() {
        return PARAM_DESCRIPTION;
    }

    public static String getParamId() {
        return PARAM_ID;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }
}
