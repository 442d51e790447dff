/*
 * Runs MeckanoApi.RemoveDocumentTask off the main thread with the application context, the user id
 * and the field. It then calls the listener's onJobDone on the main thread only when the request
 * returns SUCCESS; any other status is dropped without a callback.
 */
package com.elvivik.Meckano.util;

import android.content.Context;
import android.os.AsyncTask;

import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;

public class RemoveDocumentTask extends AsyncTask<Void, Void, RequestStatus> {
    private MeckanoApi.RemoveDocumentTask removeDocument;

    final Context context;

    private String userId;
    private String field;
    private Listeners.JobListener listener;

    public RemoveDocumentTask(String userId, String field, Listeners.JobListener listener){
        removeDocument = new MeckanoApi.RemoveDocumentTask();
        context = App.getContext();
        this.userId = userId;
        this.field = field;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected RequestStatus doInBackground(Void... voids) {
        return removeDocument.execute(context, userId, field);
    }

    @Override
    protected void onPostExecute(RequestStatus requestStatus) {
        super.onPostExecute(requestStatus);

        // Failure statuses and a null result give no callback, so callers cannot tell a failure
        // from a request still running.
        if (requestStatus == RequestStatus.SUCCESS){
            if(listener != null){
                listener.onJobDone();
            }
        }
    }
}
