/*
 * Application subclass that serves as a process-wide singleton and holds shared helpers. onCreate
 * records the instance and application context, so getInstance and getContext resolve to the
 * running app. getSettings lazily loads AppSettings from shared preferences and caches them,
 * saveSettings writes them back, and the stored language is applied on attach and on configuration
 * changes. The UI helpers cover GPS prompts and a timed acquiring-GPS dialog, whose timer, handler
 * and runnable share state with dismissGpsDialog. They also include a single-dialog guard shared
 * by showDialog and showOkDialog through isDialogShown and mDialogContext.
 */
package com.elvivik.Meckano.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.elvivik.Meckano.ActivitySplash;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.AppSettings;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class App extends Application {
    /**
     * Request code passed to AppHelper.openLocationSettings by both noGpsAlert variants.
     */
    public static final int REQUESTCODE_LOCATION_SETTINGS = 111;
    public static final int REQUEST_LOCATION = 110;
    /**
     * Initial value of lastSelectedYear and lastSelectedMonth, meaning nothing has been chosen
     * yet.
     */
    public static final int UNDEFINED = -1;
    public static final String KEY_RESOURCE_ID = "resId";
    public static final String LOCALE_HEBREW = "iw";
    public static final String LOCALE_ENGLISH = "en";
    public static final String UNICODE_BULLET = "•";
    public static final String FORMAT_PRICE = "###,##0.##";
    public static final String FORMAT_TIME = "HH:mm";
    public static final String PREFERENCES_LOCALE = "PREFERENCES_LOCALE";
    public static final String PREFERENCES_SETTINGS = "PREFERENCES_SETTINGS";
    public static final String KEY_USER = "userKey";

    /**
     * Assigned in onCreate. Before that, getInstance creates a plain App of its own.
     */
    private static App mInstance;
    private static Context appContext;
    private static final long WAIT_TIME = 15000;
    public static GoogleApiClient mGoogleApiClient;
    public int lastSelectedYear = UNDEFINED;
    public int lastSelectedMonth = UNDEFINED;
    /**
     * Static mode flag that defaults to Production.
     */
    public static AppMode appMode = AppMode.Production;
    CountDownTimer mGpsTimer;
    private ProgressDialog mAlertLocation;
    private GpsTimeoutListener mOnAcquireGpsTimeOverListener;
    private boolean isDialogShown;
    /**
     * Weak reference, so a finished activity that showed a dialog can still be collected. It
     * starts empty, which makes isDialogUp false before any dialog.
     */
    private WeakReference<Context> mDialogContext = new WeakReference<>(null);
    private boolean mIsReportMustGps;

    /**
     * the settings obtained from shared preferences.
     */
    private AppSettings settings;

    /**
     * Normally returns the instance that onCreate stored. An App built here by new has not been
     * attached to a base context by the framework.
     */
    public static synchronized App getInstance() {
        if (mInstance == null) {
            mInstance = new App();
        }
        return mInstance;
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * Null or empty input fails before the pattern runs, and the whole sequence must match
     * Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * For each signing certificate of the named package, hashes its bytes with SHA-1 and
     * Base64-encodes the digest. Lookup, digest and other failures are caught and written to the
     * debug log under the given tag.
     */
    public static void logMyHashKey(Context context, String packageName, String TAG) {
        if (context == null) return;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Name not found. " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "No such an algorithm. " + e.toString());
        } catch (Exception e) {
            Log.d(TAG, "Exception. " + e.toString());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped in one carrying the stored language before the framework
        // uses it. This runs before onCreate, so settings are loaded here with the base context.
        super.attachBaseContext(refreshLocale(base));
    }

    /**
     * Hides the soft keyboard for the window holding v. A null view does nothing.
     */
    public void closeKeyboard(View v) {
        if (v == null) return;

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Cancels the timer and removes any queued timeout runnable, so the timeout listener does not
     * fire after a manual dismiss. Clearing the timer and the dialog lets the next show build
     * fresh ones.
     */
    public void dismissGpsDialog() {
        if (mGpsTimer != null) {
            mGpsTimer.cancel();
            mGpsTimer = null;
        }
        if (mAlertLocation != null && mAlertLocation.isShowing()) {
            try {
                mAlertLocation.dismiss();
            } catch (Exception e) {
            }
        }
        mAlertLocation = null;
        if (mLocationHandler != null) {
            mLocationHandler.removeCallbacks(mLocationRunnable);
        }
    }

    public boolean getIsReportMustGps() {
        return mIsReportMustGps;
    }

    /**
     * The first call reads the serialized object stored under PREFERENCES_SETTINGS. Anything that
     * is not an AppSettings, including nothing stored, falls through to freshly initialized
     * defaults. These defaults are cached but not written back; only saveSettings persists
     * changes.
     */
    public AppSettings getSettings(Context context) {
        if (settings == null) {
            Object obj = PrefsManager.getSerializable(context, PREFERENCES_SETTINGS);
            if (obj instanceof AppSettings) {
                settings = (AppSettings) obj;
            }
        }

        // if at this point the settings are still null (could not get them from the shared preferences)
        // set them with default settings
        if (settings == null) {
            settings = new AppSettings();
            settings.init(context);
        }

        return settings;
    }

    public boolean isGpsEnabled() {
        // Only the GPS provider is checked, so network-based location alone still returns false.
        LocationManager lm = (LocationManager) App.this.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Yes opens location settings with request code 111, so the activity can match the result. No
     * only closes the dialog. This prompt does not go through the isDialogShown guard.
     */
    public void noGpsAlert(final Activity activity) {
        if (activity == null) return;
        Builder alertBuider = new Builder(activity);
        alertBuider.setPositiveButton(activity.getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.openLocationSettings(activity, REQUESTCODE_LOCATION_SETTINGS);
                    }
                });
        alertBuider.setNegativeButton(activity.getString(R.string.dialog_no),
                null);
        try {
            alertBuider.setTitle("")
                    .setMessage(activity.getString(R.string.no_gps) + "\n" + activity.getString(R.string.turn_on_gps_question)
                    )
                    .show();
        } catch (Exception e) {
        }
    }

    /**
     * Same prompt as the activity version. The settings screen is opened through the fragment, so
     * the result returns to it.
     */
    public void noGpsAlert(final Fragment fragment) {
        if (fragment == null) return;
        Builder alertBuider = new Builder(fragment.getContext());
        alertBuider.setPositiveButton(fragment.getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.openLocationSettings(fragment, REQUESTCODE_LOCATION_SETTINGS);
                    }
                });
        alertBuider.setNegativeButton(fragment.getString(R.string.dialog_no),
                null);
        try {
            alertBuider.setTitle("")
                    .setMessage(fragment.getString(R.string.no_gps) + "\n" + fragment.getString(R.string.turn_on_gps_question)
                    )
                    .show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the stored language, since a system configuration change can reset the app's
        // locale.
        refreshLocale();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before the rest of startup, because getSettings below is passed
        // getContext() and other code reaches this app through getInstance().
        appContext = getApplicationContext();
        mInstance = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // Loads or creates the settings with the application context, then calls init on them with
        // this app and false.
        getSettings(getContext()).init(this, false);
        AnalyticsTracker.initTracker(this, "UA-XXXXXXXX-X", false, 300);
    }

    /*
     * Refresh the Locale of the application in case the locale settings of app settings has changed
     */
    public Context refreshLocale(Context context) {
        // A null or empty language code leaves the context unchanged. Otherwise the context
        // returned by LocaleUtils for that language is used, as attachBaseContext does.
        String languageCode = getSettings(context).getLanguageCode();
        if (languageCode != null && !languageCode.isEmpty()) {
            return LocaleUtils.setDefaultLocale(context, languageCode);
        }

        return context;
    }

    public void refreshLocale() {
        // Unlike the overload, this one passes the stored code on without checking it for null or
        // empty.
        LocaleUtils.setDefaultLocale(this, getSettings(getContext()).getLanguageCode());
    }

    public void restartApplication() {
        Intent intent = new Intent(this, ActivitySplash.class);
        // CLEAR_TASK with NEW_TASK discards the current task and starts the splash screen as the
        // only activity. NEW_TASK is also required when starting from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void saveSettings() {
        // Nothing is written if settings were never loaded in this process.
        if (settings != null) {
            PrefsManager.saveSerializable(App.this, PREFERENCES_SETTINGS, settings);
        }
    }

    /**
     * Created with the Looper of the thread that constructs App, so the timeout runnable runs on
     * that thread.
     */
    private Handler mLocationHandler = new Handler();
    private Runnable mLocationRunnable = new Runnable() {
        @Override
        public void run() {
            // The dialog is dismissed before the listener is notified, so the listener runs with
            // no dialog showing and no timer pending.
            dismissGpsDialog();
            if (mOnAcquireGpsTimeOverListener != null) {
                mOnAcquireGpsTimeOverListener.onAcquireGpsTimesup();
            }
        }
    };

    public void setIsReportMustGps(boolean mustGps) {
        this.mIsReportMustGps = mustGps;
    }

    /**
     * Each call replaces the timeout listener and restarts the 15 s countdown (WAIT_TIME 15000
     * ms). The dialog object is reused while the same activity shows it, and made afresh for
     * another one. If showing fails, the countdown keeps running.
     */
    public void showAcquiringGpsDialog(Context context, GpsTimeoutListener onAcquireGpsTimeOver) {
        mOnAcquireGpsTimeOverListener = onAcquireGpsTimeOver;

        try {
            // The owner activity is compared by identity. A context that is not an Activity never
            // becomes the owner, so each call with such a context builds a new dialog.
            if (mAlertLocation == null || mAlertLocation.getOwnerActivity() != context) {
                mAlertLocation = new ProgressDialog(context);
                if (context instanceof Activity) mAlertLocation.setOwnerActivity((Activity) context);
            }
            // The timer is built once and reused. start() restarts the 15 000 ms countdown each
            // time; the 1 000 ms tick does nothing.
            if (mGpsTimer == null) {
                mGpsTimer = new CountDownTimer(WAIT_TIME, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // The timeout is posted through mLocationHandler, so dismissGpsDialog can
                        // still remove it if it is queued but not yet run.
                        mLocationHandler.post(mLocationRunnable);
                    }
                };
            }
            mGpsTimer.start();
            mAlertLocation.setTitle(R.string.acquiring_gps_title);
            // Not cancelable, so only dismissGpsDialog or the timeout closes it.
            mAlertLocation.setCancelable(false);
            mAlertLocation.setMessage(context.getString(R.string.acquiring_gps_msg));
            try {
                mAlertLocation.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    public void showDialog(Context context, int title, int message, int okResId, int cancelResId, boolean cancelable,
                           final boolean autoDismiss, final DialogCallback listener) {
        // A null context returns before getString. The message resource is resolved here, and the
        // call delegates without a custom view.
        if (context == null) return;

        showDialog(context, title, context.getString(message), okResId, cancelResId,
                cancelable, autoDismiss, null, listener);
    }

    /**
     * Shows at most one dialog at a time. While isDialogShown is true, calls are ignored. The flag
     * is cleared by either button or by cancel, and no longer counts once the activity that showed
     * the dialog is finishing or gone. Because it is cleared after the listener runs, a dialog
     * opened from inside the listener is skipped.
     */
    public void showDialog(Context context, int title, String message, int okResId, int cancelResId,
                           boolean cancelable, final boolean isAutoDismiss, View view, final DialogCallback listener) {
        if (!isDialogUp()) {
            if (context == null) return; // we need the context to create the AlertDialog with.

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // A title of 0 or less omits the title. The same rule omits a button when okResId or
            // cancelResId is 0 or less.
            if (title > 0) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            if (view != null) {
                builder.setView(view);
            }
            if (okResId > 0) {
                builder.setPositiveButton(okResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isAutoDismiss) {
                            dialog.dismiss();
                        }
                        if (listener != null) {
                            listener.onDialogPositiveClicked(dialog);
                        }
                        isDialogShown = false;
                    }
                });
            }

            if (cancelResId > 0) {
                builder.setNegativeButton(cancelResId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isAutoDismiss) {
                            dialog.dismiss();
                        }
                        if (listener != null) {
                            listener.onDialogNegativeClicked(dialog);
                        }
                        isDialogShown = false;
                    }
                });
            }
            builder.setCancelable(cancelable);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isDialogShown = false;
                }
            });

            isDialogShown = true;
            // The context is recorded so isDialogUp can stop counting this dialog once its
            // activity is finishing or destroyed.
            mDialogContext = new WeakReference<>(context);
            builder.create().show();
        }
    }

    public void showOkDialog(Context context, int titleResId, String message, int okResId) {
        if (context == null) return;
        showOkDialog(context, titleResId, message, okResId, null);
    }

    /**
     * If the title resource cannot be resolved, for example id 0, the error is printed and the
     * dialog shows an empty title.
     */
    public void showOkDialog(Context context, int titleResId, String message, int okResId, final DialogCallback callback) {
        if (context == null) return;
        String title = "";
        try {
            title = context.getString(titleResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showOkDialog(context, title, message, okResId, callback);
    }

    /**
     * Shares the isDialogShown guard with showDialog. This dialog cannot be cancelled, so only the
     * button, or a show that fails, clears the flag.
     */
    public void showOkDialog(Context context, String title, String msg, int okResId, final DialogCallback callback) {
        if (context == null) return;
        if (!isDialogUp()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // A null or empty message is shown as an empty string.
            builder.setMessage(TextUtils.isEmpty(msg) ? "" : msg);
            String sOkResId;
            try {
                sOkResId = context.getString(okResId);
            }catch (Exception e){
                // An unresolvable okResId falls back to the app's ok string.
                sOkResId = context.getString(R.string.ok);
            }
            builder.setPositiveButton(sOkResId, (dialog, whichButton) -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                // The flag is cleared before the callback, so unlike showDialog, a dialog opened
                // from inside the callback is shown.
                isDialogShown = false;
                if (callback != null) {
                    callback.onDialogPositiveClicked(dialog);
                }
            }).setCancelable(false).create();
            try {
                isDialogShown = true;
                mDialogContext = new WeakReference<>(context);
                builder.show();
            } catch (Exception e) {
                // Resetting the flag when show throws keeps a failed dialog from blocking later
                // ones.
                isDialogShown = false;
            }
        }
    }

    /**
     * Whether a dialog of showDialog or showOkDialog still stands: the flag is set and the context
     * that showed it is neither gone nor a finishing or destroyed activity.
     */
    private boolean isDialogUp() {
        Context context = mDialogContext.get();
        // Example: the flag is true but the showing activity is finishing, so the result is false
        // and a new dialog may open.
        return isDialogShown && context != null && !(context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()));
    }

    /**
     * showDialog calls either method according to the button pressed. showOkDialog only calls
     * onDialogPositiveClicked.
     */
    public interface DialogCallback {
        void onDialogPositiveClicked(DialogInterface dialog);

        void onDialogNegativeClicked(DialogInterface dialog);
    }

    /**
     * Called on mLocationHandler's thread after the acquiring-GPS dialog has timed out and been
     * dismissed.
     */
    public interface GpsTimeoutListener {
        void onAcquireGpsTimesup();
    }

    public enum AppMode {
        Development,
        Production
    }


}
