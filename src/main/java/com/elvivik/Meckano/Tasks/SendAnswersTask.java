package com.elvivik.Meckano.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elvivik.Meckano.net.MeckanoApi;

/**
 * Listener callbacks run on the UI thread: onStartSending before the upload, onAnswersSentSuccess
 * after doInBackground returns.
 */
public class SendAnswersTask extends AsyncTask<Void, Void, Void> {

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
    protected Void doInBackground(Void... param) {
        new MeckanoApi.SendAnswersTask().execute(mContext, mArray);
        return null;
    }

    @Override
    protected void onPreExecute() {
        // The listener is called without a null check, so it must be supplied.
        mListener.onStartSending();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onAnswersSentSuccess();
        super.onPostExecute(result);
    }

    public void exec() {
        execute();
    }
}
