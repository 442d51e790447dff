/*
 * Runs a login in the background and routes the result to the UI. The constructors start the task
 * at once with the given string parameters. Index 2 picks the path: "social" uses the social login
 * helper, anything else the email/password helper. On SUCCESS it notifies the optional
 * MicListener, opens ActivityMain and finishes any live login or sign-in screen. On failure it
 * shows an error dialog carrying the message of whichever helper ran.
 */
package com.elvivik.Meckano.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.elvivik.Meckano.ActivityLogin;
import com.elvivik.Meckano.ActivityMain;
import com.elvivik.Meckano.ActivitySignIn;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.MicrosoftAuthHelper;
import com.elvivik.Meckano.util.ReadyListener;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

public class LoginTask extends AsyncTask<String, String, RequestStatus> {
    /**
     * One helper per path; the helper that ran is also asked for the error text in onPostExecute.
     */
    private final MeckanoApi.UserLoginTask LOGIN = new MeckanoApi.UserLoginTask();
    private final MeckanoApi.SocialLoginTask SOCIAL_LOGIN = new MeckanoApi.SocialLoginTask();

    private AlertDialog progressDialog;
    private String email;
    private String password;
    private String kind;
    private Activity mContext;
    /**
     * Stays null when the constructor without a listener is used; every use is null-checked.
     */
    private MicListener micListener;


    private MicrosoftAuthHelper micHandler;

    /**
     * Starts the task immediately; the caller must not call execute() again.
     */
    public LoginTask(Activity context, MicListener listener, String ... params){
        this.mContext = context;
        this.execute(params);
        micListener = listener;
    }
    public LoginTask(Activity context, String ... params) {
        mContext = context;
        this.execute(params);
    }


    /**
     * At least three parameters are required: [0] email, [1] password, [2] kind. For "social" (any
     * case), seven are needed, and [3], [0], [4], [5], [6] go to the social helper in that order.
     */
    @Override
    protected RequestStatus doInBackground(String ... params) {
        email = params[0];
        password = params[1];
        kind = params[2];
        if(kind.equalsIgnoreCase("social")) {
            return SOCIAL_LOGIN.execute(mContext, params[3], params[0], params[4] ,params[5] ,params[6]);
        }
        else{
            return LOGIN.execute(mContext,email, password);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(RequestStatus status)
    {
        super.onPostExecute(status);

        // Only SUCCESS counts as logged in; every other status, or null, takes the failure path.
        if ( status == RequestStatus.SUCCESS)
        {
            if (micListener != null) {
                micListener.onSuccess();
            }

            // The main screen is opened from the calling screen, then any live login and sign-in
            // screens are finished.
            mContext.startActivity(new Intent(mContext, ActivityMain.class));
            if (ActivityLogin.getInstance() != null)
                ActivityLogin.getInstance().finish();
            if (ActivitySignIn.getinstance() != null)
                ActivitySignIn.getinstance().finish();
        }
        else {
            // Stops silently when the screen that started the task is already closing, so neither a
            // dialog nor the listener is triggered.
            if(mContext.isFinishing())
                return;
            // The listener hears of the failure before the error dialog appears.
            if (micListener != null) {
                micListener.onFailed();
            }
            // After a failed social login, OK signs the account out through the Microsoft auth
            // helper. The login screen is then reopened, and the screen that started the task
            // closed, whether sign-out succeeds or fails.
            if (kind.equalsIgnoreCase("social"))
            {
                App.getInstance().showOkDialog(mContext, R.string.error, SOCIAL_LOGIN.getMessage(App.getContext()), 0,
                        new App.DialogCallback() {
                            @Override
                            public void onDialogPositiveClicked(DialogInterface dialog) {
                                // The auth helper is created only after OK is pressed, and logout
                                // is requested only once it reports ready.
                                micHandler = new MicrosoftAuthHelper(mContext, new ReadyListener() {
                                    @Override
                                    public void onReady() {
                                        micHandler.logout(new ISingleAccountPublicClientApplication.SignOutCallback() {
                                            @Override
                                            public void onSignOut() {
                                                Intent in = new Intent(mContext, ActivityLogin.class);
                                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                mContext.startActivity(in);
                                                mContext.finish();
                                            }
                                            @Override
                                            public void onError(MsalException exception) {
                                                Intent in = new Intent(mContext, ActivityLogin.class);
                                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                mContext.startActivity(in);
                                                mContext.finish();
                                            }
                                        });
                                    }
                                });
                            }

                            // Any negative press does nothing, leaving the user on the current
                            // screen.
                            @Override
                            public void onDialogNegativeClicked(DialogInterface dialog) {

                            }
                        });
            }

            else App.getInstance().showOkDialog(mContext, R.string.error, LOGIN.getMessage(App.getContext()), 0);
        }
    }

    /**
     * Builds a titled, non-cancelable progress dialog into progressDialog, unless the calling
     * screen is already finishing.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Same early exit as the failure path when the starting screen is closing.
        if(mContext.isFinishing())
            return;
        AlertDialog.Builder progressBuilder = new AlertDialog.Builder(mContext);
        progressBuilder.setTitle("Login");
        progressBuilder.setMessage("Please wait");
        progressBuilder.setCancelable(false);
        progressDialog=progressBuilder.create();
    }
}
