package com.elvivik.Meckano.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;

/**
 * Listener callbacks run on the UI thread: onStartSending before the upload, then
 * onAnswersSentSuccess when the server accepted the answers, else onAnswersSentFailed.
 */
public class SendAnswersTask extends AsyncTask<Void, Void, RequestStatus> {

    private Context mContext;
    private String mArray;
    private AnswersListener mListener;
    public SendAnswersTask(Context context, String array, AnswersListener listener) {
        this.mContext = context;
        this.mArray = array;
        this.mListener = listener;
    }

    public interface AnswersListener {
        void onStartSending();
        void onAnswersSentSuccess();
        void onAnswersSentFailed();
    }

    @Override
    protected RequestStatus doInBackground(Void... param) {
        return new MeckanoApi.SendAnswersTask().execute(mContext, mArray);
    }

    @Override
    protected void onPreExecute() {
        // The listener is called without a null check, so it must be supplied.
        mListener.onStartSending();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(RequestStatus result) {
        // A success reply without data comes back as NO_DATA.
        if (result == RequestStatus.SUCCESS || result == RequestStatus.NO_DATA)
            mListener.onAnswersSentSuccess();
        else
            mListener.onAnswersSentFailed();
        super.onPostExecute(result);
    }

    public void exec() {
        execute();
    }
}
