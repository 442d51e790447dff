/*
 * Runs the sign-up screen, which has three routes: Facebook login, Google sign-in and a manual
 * form that creates a private account. Both social routes gather an email and names, pass them
 * with a provider token to LoginTask and show a non-cancelable progress dialog. Activity results
 * with request code RC_SIGN_IN are treated as Google results, and every other code is forwarded to
 * the Facebook CallbackManager, which onCreate must have created first. The manual route toggles
 * the form with manualSignIn, validates it through joinTextView, then runs SignInLoginTask, which
 * creates the account and logs in off the main thread before opening ActivityMain.
 */
package com.elvivik.Meckano;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.services.LoginTask;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.GoogleSignInHelper;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

public class ActivitySignIn extends FragmentActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code that onActivityResult sends to Google result handling; any other code goes to
     * the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 7;
    /**
     * Holds the Facebook user id from the most recent successful Facebook login; it is static, so
     * it outlives this activity instance.
     */
    public static String userId;
    /**
     * Set at the start of onCreate, so each newly created sign-in screen replaces the previous
     * reference; getinstance returns null until one has been created.
     */
    private static ActivitySignIn instance;
    /**
     * Shown by both social routes; it is public, and nothing in this class dismisses it.
     */
    public ProgressDialog progressDialog;
    CallbackManager callbackManager;
    private String accessToken, tempFirstName, tempLastName, tempEmail;
    private LinearLayout filedContainer, rootView;
    private TextView manualSignIn, showPasswordTextView, joinTextView, privacyTextView;
    private SignInButton btnSignIn;
    /**
     * False until the manual form is first expanded; showfield flips it on each toggle.
     */
    private boolean isFieldShown;
    private EditText firstNameEditText, lastNameEditText, emailEditText, passwordEditText;
    private Button login_button_custom, login_button_google_custom;

    public static ActivitySignIn getinstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context passed up is the one App.refreshLocale returns, so this activity's resources
        // are resolved through it.
        super.attachBaseContext(App.getInstance().refreshLocale(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If getSignInResultFromIntent throws, the exception is only printed and result stays
        // null, which handleSignInResult treats as a failed sign-in.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = null;
            try {
                result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handleSignInResult(result);
        } else {
            // callbackManager is assigned in onCreate, so this branch depends on onCreate having
            // run.
            callbackManager.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onClick(View view) {
        // btnSignIn also registers this listener, but only the manualSignIn id has a case, so
        // other ids fall through with no action.
        switch (view.getId()) {
            case R.id.manualSignIn:
                showfield();
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("TAG", "onConnectionFailed:" + connectionResult);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static reference is in place before any view or
        // listener is set up.
        instance = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_sign_in);

        filedContainer = findViewById(R.id.filedContainer);
        rootView = findViewById(R.id.rootView);
        manualSignIn = findViewById(R.id.manualSignIn);
        btnSignIn = findViewById(R.id.btn_sign_in);
        privacyTextView = findViewById(R.id.privacyTextView2);
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        showPasswordTextView = findViewById(R.id.showPasswordTextView);

        final LoginButton FB_btn = findViewById(R.id.login_button);
        // The email permission is requested so the Graph request below can include the email
        // field.
        FB_btn.setReadPermissions("email");

        btnSignIn.setOnClickListener(this);
        setGooglePlusText(btnSignIn);
        login_button_custom = findViewById(R.id.login_button_custom);
        login_button_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The styled button does no login work itself; it replays a click on the SDK
                // LoginButton, whose result reaches the callback registered further down.
                FB_btn.performClick();
            }
        });
        login_button_google_custom = findViewById(R.id.login_button_google_custom);
        login_button_google_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is built with the static instance, which onCreate has already pointed
                // at this activity.
                new GoogleSignInHelper(instance).googleSignIn();
            }
        });
        manualSignIn.setOnClickListener(this);
        TextView alreadtyTextView = findViewById(R.id.alreadyTextView);
        joinTextView = findViewById(R.id.joinTextView);

        alreadtyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting ActivityLogin drops this screen from the back stack,
                // so Back from the login screen does not return here.
                finish();
                startActivity(new Intent(ActivitySignIn.this, ActivityLogin.class));
            }
        });
        joinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateDetails();
            }
        });


        // The spannable is built from the HTML-parsed text, while the span bounds below come from
        // the raw lengths of three string resources.
        SpannableString ss = new SpannableString(Html.fromHtml(getString(R.string.privacy2)));

        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(ActivitySignIn.this, ActivityWebView.class);
                intent.putExtra("url", getString(R.string.url_user_agreement));
                startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                //privacy policy url
                Intent intent = new Intent(ActivitySignIn.this, ActivityWebView.class);
                intent.putExtra("url", getString(R.string.url_privacy_policy));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };


        String stringA = getString(R.string.privacy2);
        String stringB = getString(R.string.privacy2_1);
        String stringC = getString(R.string.privacy2_2);

        // The user agreement link covers characters 0 up to the length of privacy2_1, and the
        // privacy link runs from the length of privacy2_2 to the length of privacy2; for example,
        // if privacy2_1 were 14 characters long, the first 14 characters would open the agreement.
        ss.setSpan(userAgreementSpan, 0, stringB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(privacyPolicySpan, stringC.length(), stringA.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyTextView.setText(ss);
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the link text from showing a tinted background while it is
        // pressed.
        privacyTextView.setHighlightColor(Color.TRANSPARENT);


        showPasswordTextView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The password shows only while the finger is held down: ACTION_DOWN makes it
                // visible and ACTION_UP masks it again; any other action returns false and leaves
                // the type unchanged, so a cancelled gesture leaves the text visible.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    // Changing the input type can move the cursor, so it is put back after the
                    // last character.
                    passwordEditText.setSelection(passwordEditText.getText().length());
                    return true;

                }

                return false;
            }
        });


        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The token is copied into a final local so the asynchronous Graph callback below
                // can use it.
                final String facebookToken = loginResult.getAccessToken().getToken();
                userId = loginResult.getAccessToken().getUserId();

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // optString returns an empty string for a missing field, so a profile
                        // without email still reaches LoginTask with "" rather than null.
                        tempEmail = object.optString("email");
                        tempFirstName = object.optString("first_name");
                        tempLastName = object.optString("last_name");
                        new LoginTask(ActivitySignIn.this, tempEmail, "empty", "social", "facebook", facebookToken, tempFirstName, tempLastName);
                        // The dialog is created and shown after LoginTask has been constructed.
                        progressDialog = new ProgressDialog(ActivitySignIn.this);
                        progressDialog.setTitle("Sign in");
                        progressDialog.setMessage("Please wait");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                    }
                });
                Bundle parameters = new Bundle();
                // Limits the Graph response to the three fields read in onCompleted.
                parameters.putString("fields", "email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();

            }

            // A cancelled or failed Facebook login leaves the screen as it is, with no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }

        });

    }

    /**
     * Only a non-null, successful result proceeds; this covers a null result after a parse
     * exception and a sign-in the user cancelled.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            acct.getDisplayName();
            // accounts without a profile photo have no photo url
            String newPhotoUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : null;
            acct.getEmail();
            tempEmail = acct.getEmail();
            tempFirstName = acct.getGivenName();
            tempLastName = acct.getFamilyName();
            // The Google ID token, not an OAuth access token, is what gets passed to LoginTask as
            // the provider token.
            accessToken = acct.getIdToken();
            SharedPreferences mPrefs = getSharedPreferences("MECKANO", MODE_PRIVATE);
            // With no photo the value is null, and putString with null removes the googlePic key
            // instead of storing an empty value.
            mPrefs.edit().putString("googlePic", newPhotoUrl).apply();
            new LoginTask(ActivitySignIn.this, tempEmail, "empty", "social", "google", accessToken, tempFirstName, tempLastName);
            progressDialog = new ProgressDialog(ActivitySignIn.this);
            progressDialog.setTitle("Sign in");
            progressDialog.setMessage("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
            updateUI(true);
        } else {
            updateUI(false);
        }
    }

    /**
     * Relabels the Google button by replacing the text of its first TextView child and stopping
     * there; a button with no TextView child keeps its default label.
     */
    private void setGooglePlusText(SignInButton signInButton) {

        for (int i = 0; i < signInButton.getChildCount(); i++) {
            final View tv = signInButton.getChildAt(i);
            if (tv instanceof TextView) {
                ((TextView) tv).setText("LOGIN WITH GOOGLE");
                break;
            }
        }
    }

    /**
     * On hide, the join button disappears at once and the container slides up and is set to GONE
     * shortly after; on show, the container must be made VISIBLE first or the slide-down would not
     * be seen.
     */
    private void showfield() {
        if (isFieldShown) {
            joinTextView.setVisibility(View.GONE);
            isFieldShown = false;
            slideToTop(filedContainer);
        } else {
            filedContainer.setVisibility(View.VISIBLE);
            joinTextView.setVisibility(View.VISIBLE);
            slideToBottom(filedContainer);
            isFieldShown = true;
        }


    }

    private void updateUI(boolean isSignedIn) {

    }

    /**
     * Empty fields only turn their hints red and show no dialog, while format problems add lines
     * to one dialog; for example, the email "a@b", if App.isValidEmail rejects it, and the
     * password "abc" give two lines and no request. Password checks stop at the first match, so
     * "ab c" reports spaces and not shortness.
     */
    private void validateDetails() {
        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String validationMessage = "";

        boolean proceed = true;
        int colorError = ContextCompat.getColor(ActivitySignIn.this, R.color.error_red);
        if (TextUtils.isEmpty(firstName)) {
            proceed = false;
            firstNameEditText.setHintTextColor(colorError);
        }
        if (TextUtils.isEmpty(lastName)) {
            proceed = false;
            lastNameEditText.setHintTextColor(colorError);
        }
        if (TextUtils.isEmpty(email)) {
            proceed = false;
            emailEditText.setHintTextColor(colorError);
        } else if (!App.isValidEmail(email)) {
            validationMessage += getString(R.string.error_invalid_email) + "\n";
            proceed = false;
        }
        if (TextUtils.isEmpty(password)) {
            proceed = false;
            passwordEditText.setHintTextColor(colorError);
        } else if (password.indexOf(' ') != -1) {
            validationMessage += getString(R.string.error_spaces_password) + "\n";
            proceed = false;
        } else if (password.length() < 6) {
            validationMessage += getString(R.string.error_short_password) + "\n";
            proceed = false;
        }

        // A dialog is shown only when there is message text, and the task starts only when there
        // is no message and no empty field.
        if (!TextUtils.isEmpty(validationMessage)) {
            App.getInstance().showOkDialog(ActivitySignIn.this, R.string.error, validationMessage, R.string.ok);

        } else if (proceed) {
            // The argument order (first name, last name, email, password) must match the indices
            // read in doInBackground.
            new SignInLoginTask().execute(firstName, lastName, email, password);
        }


    }

    public void slideToBottom(View view) {
        // The view starts above its place by its height plus 300 pixels and slides down over 500
        // ms; a view not yet laid out has height 0 and starts at -300. setFillAfter keeps the end
        // position after the animation.
        TranslateAnimation animate = new TranslateAnimation(0, 0, -view.getHeight() - 300, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);

    }

    public void slideToTop(final View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -view.getHeight() - 300);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);

        // The view is set to GONE after 100 ms, while the 500 ms slide is still running.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * Has its own progressDialog field, which hides the activity's public one inside this class.
     */
    private class SignInLoginTask extends AsyncTask<String, String, RequestStatus> {
        private final MeckanoApi.UserLoginTask LOGIN = new MeckanoApi.UserLoginTask();
        private final MeckanoApi.AddPrivateUserTask SIGNIN = new MeckanoApi.AddPrivateUserTask();
        private ProgressDialog progressDialog = null;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private String message;

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(RequestStatus result) {
            super.onPostExecute(result);
            // The dialog can still be null if onPreExecute returned early because the activity was
            // finishing.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result == RequestStatus.SUCCESS) {
                finish();
                startActivity(new Intent(ActivitySignIn.this, ActivityMain.class));
            } else {
                // Skips the error dialog when the activity is already finishing, since there is no
                // window to show it in.
                if (ActivitySignIn.this.isFinishing())
                    return;

                App.getInstance().showOkDialog(ActivitySignIn.this, R.string.error, message, R.string.ok);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (ActivitySignIn.this.isFinishing())
                return;

            progressDialog = new ProgressDialog(ActivitySignIn.this);
            progressDialog.setTitle("Login");
            progressDialog.setMessage("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected RequestStatus doInBackground(String... strings) {
            RequestStatus status;
            final String firstName = strings[0];
            final String lastName = strings[1];
            final String email = strings[2];
            final String password = strings[3];

            // Login runs only after account creation succeeds. message comes from whichever step
            // failed, and a full success leaves it null.
            status = SIGNIN.execute(ActivitySignIn.this, email, password, firstName, lastName);
            if (status == RequestStatus.SUCCESS) {
                status = LOGIN.execute(ActivitySignIn.this, email, password);
                if (status == RequestStatus.SUCCESS)
                    return status;

                message = LOGIN.getMessage(App.getContext());
            } else
                message = SIGNIN.getMessage(App.getContext());

            return status;
        }
    }


}
