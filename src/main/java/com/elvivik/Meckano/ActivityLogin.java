/*
 * Shows the sign-in screen and runs four login routes: email and password, Google, Facebook and
 * Microsoft. Each route ends by constructing a LoginTask with the user's details, tagged "regular"
 * for the form or "social" plus the provider name for the others. The social routes share the
 * tempEmail, tempFirstName, tempLastName and accessToken fields, and set up the public
 * progressDialog after handing off. onCreate must run first: it stores the static instance that
 * the Google listener reads, and it registers the Facebook callback that onActivityResult later
 * feeds. Launched with a "logout" extra, the screen first signs out of Google, the server and
 * Microsoft.
 */
package com.elvivik.Meckano;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.services.LoginTask;
import com.elvivik.Meckano.services.MicListener;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.GoogleSignInHelper;
import com.elvivik.Meckano.util.MicrosoftAuthHelper;
import com.elvivik.Meckano.util.ReadyListener;
import com.elvivik.Meckano.util.AppPreferences;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password and via Google, Facebook and Microsoft sign in.
 */
public class ActivityLogin extends FragmentActivity {

    /**
     * Holds the most recently created activity, set in onCreate; getInstance returns null until
     * the first onCreate has run.
     */
    private static ActivityLogin instance;
    private EditText emailEditText, passwordEditText;
    private TextView showPasswordTextView, forgotTextView;
    private Button fbLoginBtn, googleLoginBtn, loginMicBtn;
    private CallbackManager callbackManager;
    private LoginButton facebookLoginButton;
    private String login, password;
    private AppPreferences helper;
    /**
     * Request code compared in onActivityResult to route a result to Google handling instead of
     * the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 7;
    private String tempEmail, tempFirstName, tempLastName, accessToken;
    public ProgressDialog progressDialog;
    private MicrosoftAuthHelper microsoftClient;


    /**
     * The custom Facebook button sets the requested permissions on the SDK LoginButton and clicks
     * it programmatically, so the callback registered in onCreate gets the outcome.
     */
    private View.OnClickListener fbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            facebookLoginButton.setReadPermissions("email", "public_profile", "user_friends");
            facebookLoginButton.performClick();
        }
    };

    private View.OnClickListener googleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Built from the static instance rather than the enclosing activity, so it depends on
            // onCreate having stored instance first.
            GoogleSignInHelper googleSignInHelper = new GoogleSignInHelper(instance);
            googleSignInHelper.googleSignIn();
        }
    };


    private View.OnClickListener micClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The Microsoft client becomes usable only after it reports ready, so login is started
            // from onReady rather than right after construction.
            microsoftClient = new MicrosoftAuthHelper(ActivityLogin.this, new ReadyListener() {
                @Override
                public void onReady() {

                    microsoftClient.login(new AuthenticationCallback() {
                        @Override
                        public void onSuccess(IAuthenticationResult authenticationResult) {
                            sendMicrosoftTokenToSErver(authenticationResult);
                        }

                        @Override
                        public void onError(MsalException exception) {
                            // A failed Microsoft login signs the account out, passing no sign-out
                            // callback, and prints the exception.
                            microsoftClient.logout(null);
                            exception.printStackTrace();
                        }

                        @Override
                        public void onCancel() {
                            Log.e("Miky", "onCancel");
                        }
                    });
                }
            });
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.getInstance().refreshLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "logout" extra triggers sign-out from Google, a server logout task and a Microsoft
        // sign-out; the Microsoft step waits for the client's onReady before calling logout.
        if(getIntent().hasExtra("logout")){
            GoogleSignInHelper googleSignInHelper = new GoogleSignInHelper(this);
            googleSignInHelper.googleSignOut();
            new MeckanoApi.LogoutTask(this).execute();
            microsoftClient = new MicrosoftAuthHelper(this, new ReadyListener() {
                @Override
                public void onReady() {
                    microsoftClient.logout(new ISingleAccountPublicClientApplication.SignOutCallback() {
                        @Override
                        public void onSignOut() {
                            Log.e("Miky", "signed out form microsoft");
                        }

                        @Override
                        public void onError(MsalException exception) {
                            Log.e("Miky", "signed out form microsoft exception" + exception.getMessage());
                        }
                    });
                }
            });
        }
        // Computes a SHA digest of each signing certificate of this package and logs it in Base64.
        // Any failure is only logged, so the login screen still opens.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.elvivik.Meckano",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        AppState.deleteLogFile();
        helper = new AppPreferences(this);
        instance = this;
        // Everything above runs before super.onCreate, including setting instance and the
        // preferences helper.
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the no-title and fullscreen
        // setup comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        this.setContentView(R.layout.activity_login);

        // Initialize
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        showPasswordTextView = (TextView) findViewById(R.id.showPasswordTextView);
        forgotTextView = (TextView) findViewById(R.id.forgotTextView);
        fbLoginBtn = (Button) findViewById(R.id.login_button_custom);
        fbLoginBtn.setOnClickListener(fbClickListener);
        googleLoginBtn = (Button) findViewById(R.id.login_button_google_custom);
        googleLoginBtn.setOnClickListener(googleClickListener);
        loginMicBtn = (Button) findViewById(R.id.loginMicBtn);
        loginMicBtn.setOnClickListener(micClickListener);
        facebookLoginButton = (LoginButton) findViewById(R.id.login_button);

        // Display old login
        if (helper.hasLogin()) {
            final String login = helper.getLogin();
            emailEditText.setText(login);
        }

        ((TextView) findViewById(R.id.joinTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes this screen before starting ActivitySignIn, so pressing back there does
                // not return to the login form.
                ActivityLogin.this.finish();
                Intent intent = new Intent(ActivityLogin.this, ActivitySignIn.class);
                ActivityLogin.this.startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.signTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateDetails();
            }
        });

        // Press-and-hold reveal: the password shows while the finger is down and is masked again
        // on release; other touch actions return false and change nothing.
        showPasswordTextView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Resetting the input type can move the cursor, so it is put back at the end
                    // of the text.
                    passwordEditText.setSelection(passwordEditText.getText().length());
                    return true;
                }

                return false;
            }
        });

        forgotTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });

        // The callback manager must exist before registerCallback below, and onActivityResult
        // forwards every non-Google result to it.
        callbackManager = CallbackManager.Factory.create();

        // Callback registration
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final String facebookToken = loginResult.getAccessToken().getToken();
                // The Facebook user id is stored in a static field of ActivitySignIn for use
                // outside this screen.
                ActivitySignIn.userId = loginResult.getAccessToken().getUserId();

                // Asks the Graph API for the signed-in user's email, first and last name; the
                // "fields" parameter set below limits the reply to those three.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // optString returns an empty string for a missing key, so a
                                // profile without an email still reaches LoginTask with "".
                                tempEmail = object.optString("email");
                                tempFirstName = object.optString("first_name");
                                tempLastName = object.optString("last_name");
                                // "empty" fills the password slot for social logins; the Facebook
                                // token and profile names go to the server instead.
                                LoginTask loginTask = new LoginTask(ActivityLogin.this, tempEmail, "empty", "social","facebook", facebookToken, tempFirstName, tempLastName);
                                progressDialog = new ProgressDialog(ActivityLogin.this);
                                progressDialog.setTitle("Sign in");
                                progressDialog.setMessage("Please wait");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,first_name,last_name");
                request.setParameters(parameters);
                // The Graph request runs asynchronously, so LoginTask and the progress dialog come
                // up later, inside onCompleted.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.e("MIKY", "facebook login canceled");
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with request code RC_SIGN_IN are parsed as Google sign-in results; every other
        // result is forwarded to the Facebook callback manager.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = null;
            try {
                // If parsing the Intent throws, result stays null and handleSignInResult then does
                // nothing.
                result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handleSignInResult(result);
        } else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A null or unsuccessful result is ignored without any message to the user.
        if (result != null)
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                String name = acct.getDisplayName();
                // The photo URL falls back to an empty string when the account has none, so
                // "googlePic" is always written.
                String photoUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "";
                tempEmail = acct.getEmail();
                tempFirstName = acct.getGivenName();
                tempLastName = acct.getFamilyName();
                // The Google ID token, not an access token, is what gets sent to the server for
                // this route.
                accessToken = acct.getIdToken();
                SharedPreferences prefs = getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
                prefs.edit().putString("googlePic", photoUrl).apply();
                LoginTask loginTask = new LoginTask(ActivityLogin.this, tempEmail, "empty", "social","google", accessToken, tempFirstName, tempLastName);
                progressDialog = new ProgressDialog(ActivityLogin.this);
                progressDialog.setTitle("Sign in");
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
    }


    /**
     * Reads both fields, checks them and starts a regular LoginTask only when no check set cancel.
     * Empty fields are marked only by turning their hints red, while an invalid email adds a text
     * error. Example: an empty email with password "ab c" sets cancel through the red hint, adds
     * no text, shows no dialog and starts no login.
     */
    private void validateDetails() {

        login = emailEditText.getText().toString();
        password = passwordEditText.getText().toString();
        // Spaces are removed from the password before it is checked or sent, so "ab c" is
        // submitted as "abc".
        password = password.replace(" ", "");
        boolean cancel = false;
        StringBuilder errors = new StringBuilder();


        if (TextUtils.isEmpty(login)) {
            emailEditText.setHintTextColor(getResources().getColor(R.color.error_red));
            emailEditText.setHintTextColor(getResources().getColor(R.color.error_red));
            cancel = true;
        } else if (!App.isValidEmail(login)) {
            errors.append(getString(R.string.error_invalid_email) + "\n");
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            passwordEditText.setHintTextColor(getResources().getColor(R.color.error_red));
            cancel = true;
        } else if (password.indexOf(' ') != -1) {
            errors.append(getString(R.string.error_spaces_password) + "\n");
            cancel = true;
        }


        // The error dialog is shown only when there is error text, and never while the activity is
        // finishing.
        if (errors.length() > 0) {
            if (this.isFinishing()) {
                return;
            }
            App.getInstance().showOkDialog(this, R.string.error, errors.toString(), 0);
        }
        if (!cancel) {
            LoginTask loginTask = new LoginTask(ActivityLogin.this, login, password, "regular");
        }
    }


    public static ActivityLogin getInstance() {
        return instance;
    }

    /**
     * Forgot password.
     */
    private void forgotPassword() {
        // Spaces are stripped from the typed email before it is offered as the editable default in
        // the dialog.
        final String email = emailEditText.getText().toString().replace(" ", "");
        if (this.isFinishing()) {
            return;
        }
        final EditText editText = new EditText(this);
        editText.setText(email);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        App.getInstance().showDialog(this, R.string.forgot_password_title,
                this.getResources().getString(R.string.enter_email),
                R.string.send, R.string.cancel,
                false, false, editText, new App.DialogCallback() {
                    @Override
                    public void onDialogPositiveClicked(final DialogInterface dialog) {
                        final String email = editText.getText().toString();
                        // An invalid address shows a toast and returns before dismiss, so this
                        // handler does not close the dialog.
                        if (!App.isValidEmail(email)) {
                            Toast.makeText(ActivityLogin.this, ActivityLogin.this.getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        // A valid address starts the background request; the dialog is dismissed
                        // first so the progress dialog takes its place.
                        new ForgotPasswordTask().execute(email);
                    }

                    @Override
                    public void onDialogNegativeClicked(final DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The Class ForgotPasswordTask is responsible to request the server to send the forgot password email
     */
    private class ForgotPasswordTask extends AsyncTask<String, String, RequestStatus> {

        // Progress Dialog
        private ProgressDialog progressDialog = null;
        /**
         * One API helper per task run; onPostExecute reads its error message after execute has
         * returned.
         */
        private final MeckanoApi.ForgotPasswordTask FORGOT_PASSWORD = new MeckanoApi.ForgotPasswordTask();
        private String email;

        /**
         * Runs on a worker thread and calls the API helper synchronously; args[0] is the email
         * passed to execute.
         */
        protected RequestStatus doInBackground(final String... args) {

            this.email = args[0];
            // Send request to server:
            return FORGOT_PASSWORD.execute(ActivityLogin.this, email);
        }

        protected void onProgressUpdate(final String... progress) {

            super.onProgressUpdate(progress);
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the activity is finishing, no progress dialog is made and the field stays null,
            // which onPostExecute checks.
            if (ActivityLogin.this.isFinishing()) {
                return;
            }
            this.progressDialog = new ProgressDialog(ActivityLogin.this);
            this.progressDialog.setTitle(ActivityLogin.this.getString(R.string.forgot_password_title));
            this.progressDialog.setMessage(ActivityLogin.this.getString(R.string.send_email));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(final RequestStatus result) {

            super.onPostExecute(result);
            // No dialog was made when the task started on a finishing activity.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (ActivityLogin.this.isFinishing()) {
                return;
            }

            int title;
            String message;
            if (result == RequestStatus.SUCCESS) {
                title = R.string.forgot_password_title;
                message = ActivityLogin.this.getString(R.string.email_sent).replace("X", this.email);
            } else {
                title = R.string.error;
                message = this.FORGOT_PASSWORD.getMessage(App.getContext());
            }
            App.getInstance().showOkDialog(ActivityLogin.this, title, message, 0);
        }
    }


    /**
     * The account username fills the email, first name and last name alike, and the MSAL access
     * token is what goes to the server.
     */
    private void sendMicrosoftTokenToSErver(IAuthenticationResult authenticationResult) {
        tempEmail = authenticationResult.getAccount().getUsername();
        tempFirstName = authenticationResult.getAccount().getUsername();
        tempLastName = authenticationResult.getAccount().getUsername();
        accessToken = authenticationResult.getAccessToken();
        // This LoginTask takes a listener: success only logs. On failure, a new Microsoft client
        // is built and signed out once ready, but only when microsoftClient is null.
        LoginTask loginTask = new LoginTask(ActivityLogin.this, new MicListener() {
            @Override
            public void onSuccess() {
                Log.e("Miky", "success to login with microsoft");
            }

            @Override
            public void onFailed() {
                if (microsoftClient == null) {
                    microsoftClient = new MicrosoftAuthHelper(ActivityLogin.this, new ReadyListener() {
                        @Override
                        public void onReady() {
                            microsoftClient.logout(new ISingleAccountPublicClientApplication.SignOutCallback() {
                                @Override
                                public void onSignOut() {
                                    Log.e("Miky", "signed out");
                                }

                                @Override
                                public void onError(MsalException exception) {
                                    Log.e("Miky", "exception error");
                                }
                            });
                        }
                    });

                }
            }
        }, tempEmail, "empty", "social","microsoft", accessToken, tempFirstName, tempLastName);
        progressDialog = new ProgressDialog(ActivityLogin.this);
        progressDialog.setTitle("Sign in");
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        // If showing the progress dialog throws, the exception is printed and not rethrown, so the
        // login task already created goes on.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayError(Exception exception) {
        Log.e("Miky", exception.toString());
    }


}
