/*
 * Home-screen widget that shows punch-in or punch-out state and turns a button tap into a check-in
 * or check-out call sent along with a fresh location. The button's PendingIntent sends
 * ACTION_BUTTON_CLICKED back to this provider. With a session key, onReceive builds and connects a
 * GoogleApiClient, onConnected requests location updates, and the first onLocationChanged stops
 * those updates, saves the location and starts PunchInTask or PunchOutTask according to
 * "isCheckedIn" in the "MECKANO" preferences. onReceive and onUpdate set mContext and the other
 * fields first, because the location callbacks and the tasks read them later from the same
 * instance.
 */
package com.elvivik.Meckano.com.kfir.Meckano.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elvivik.Meckano.ActivitySplash;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.util.AppPreferences;

public class WidgetProvider extends AppWidgetProvider implements
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Used as both the key and the value of an extra; onReceive starts a location request only
     * when this extra is present.
     */
    public static final String MyOnClick = "myOnClickTag";
    private int[] mAppWidgetIds;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private AppPreferences helper;

    /**
     * Asks for high-accuracy fixes every 4000 ms, or as often as every 1500 ms. Only the first fix
     * is used, because onLocationChanged removes the updates straight away.
     */
    private LocationRequest REQUEST = new LocationRequest()
            .setInterval(4000).setFastestInterval(1500)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Request code 0 together with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent
     * and replace its extras with the latest widget ids. FLAG_IMMUTABLE stops the receiving side
     * from changing the intent.
     */
    public static PendingIntent buildButtonPendingIntent(Context context,
                                                         int[] widgetIds) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("ACTION_BUTTON_CLICKED");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        intent.putExtra(MyOnClick, MyOnClick);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * If this throws, no fix ever arrives, so onLocationChanged does not run and no punch is sent;
     * the client is disconnected instead.
     */
    private void getLocation() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, REQUEST, this);
        } catch (SecurityException | IllegalStateException e) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Updates every instance of this widget class with the same views, so callers do not pass
     * widget ids.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        ComponentName myWidget = new ComponentName(context,
                WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, remoteViews);
    }

    /**
     * Stores the "widget" flag in the default shared preferences, a different store from the
     * "MECKANO" file used for the check-in state. commit writes the change synchronously.
     */
    private void setWidgetActive(boolean active) {
        Context context = mContext.getApplicationContext();
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("widget", active);
        editor.commit();
    }

    /**
     * Returns false until setWidgetActive(true) has been called.
     */
    public boolean isWidgetActive() {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return settings.getBoolean("widget", false);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Location is requested only after the client connects; onReceive starts that connection.
        getLocation();

    }

    /**
     * Nothing happens here, so a failed connection leaves the tap without a location and without a
     * punch.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are removed first, so a second fix cannot send a second punch. A failure is only
        // printed.
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    this.mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppPreferences ap = new AppPreferences(mContext);
        // A null location is not saved, but the punch below is still sent.
        if (location != null)
            ap.saveLocation(location);

        SharedPreferences prefs = mContext.getSharedPreferences("MECKANO",
                Context.MODE_PRIVATE);
        boolean isCheckedIn = prefs.getBoolean("isCheckedIn", false);
        // Toggles on the stored state: when checked in, the tap sends a check-out; otherwise it
        // sends a check-in.
        if (isCheckedIn) {
            new PunchOutTask().execute();
        } else {
            new PunchInTask().execute();
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These fields are set before anything else because getLocation, onLocationChanged and the
        // tasks use them after this method returns.
        mContext = context;
        helper = new AppPreferences(context);
        if (intent.getAction().equalsIgnoreCase("ACTION_HIDE_PROGRESS")) {
            ComponentName myWidget = new ComponentName(context,
                    WidgetProvider.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(myWidget);
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
            // This branch shows the progress bar and attaches the click intent again, so the
            // button keeps working while the widget is redrawn.
            views.setViewVisibility(R.id.widPbar, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.logIv_Widget_login,
                    buildButtonPendingIntent(context, appWidgetIds));
            pushWidgetUpdate(context, views);

        } else if (intent.getAction().equalsIgnoreCase("ACTION_BUTTON_CLICKED")) {
            Bundle bundleOnClick = intent.getExtras();

            // Without a session key, the tap opens ActivitySplash instead. FLAG_ACTIVITY_NEW_TASK
            // is needed because a receiver context is not an activity.
            if (helper.hasSessionKey()) {

                if (bundleOnClick != null
                        && bundleOnClick.getString(MyOnClick) != null) {
                    mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API).build();
                    // Connects only when the client is neither connected nor connecting;
                    // onConnected then continues the flow.
                    if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() 
                    && !mGoogleApiClient.isConnecting() ) {
                       mGoogleApiClient.connect();
                    }
                }

            } else {
                mContext.startActivity(new Intent(mContext,
                        ActivitySplash.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // The base class dispatches the standard widget broadcasts, such as updates, to onUpdate
        // and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        mContext = context;

        SharedPreferences prefs = context.getSharedPreferences("MECKANO",
                Context.MODE_PRIVATE);
        // The "timr" text is added after the running label, for example the running string
        // followed by "01:20". It is empty when the key has never been stored.
        String timer = prefs.getString("timr", "");
        helper = new AppPreferences(context);
        final int n = appWidgetIds.length;
        mAppWidgetIds = appWidgetIds;
        // Each pass pushes the same views to every widget of this class, and each click intent
        // carries the full id array.
        for (int i = 0; i < n; i++) {
            int appWidgetId = appWidgetIds[i];
            String running;
            String title = "";

            if (helper.hasSessionKey()) {
                SharedPreferences session = context.getSharedPreferences(
                        "MECKANO", Context.MODE_PRIVATE);
                boolean isCheckedIn = session.getBoolean("isCheckedIn", false);
                // Checked in: the button shows punchOut with the running timer. Not checked in:
                // punchIn with newShift. With no session key: notLogedIn with login.
                if (isCheckedIn) {
                    title = context.getResources().getString(R.string.punchOut);
                    running = context.getResources().getString(R.string.running)
                            + timer;
                } else {
                    title = context.getResources().getString(R.string.punchIn);
                    running = context.getResources().getString(
                            R.string.newShift);
                }
            } else {
                title = context.getResources().getString(R.string.notLogedIn);
                running = context.getResources().getString(R.string.login);
            }

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            // Hides the progress bar that the ACTION_HIDE_PROGRESS branch made visible.
            views.setViewVisibility(R.id.widPbar, View.GONE);
            views.setTextViewText(R.id.widTv, running);
            views.setTextViewText(R.id.logIv_Widget_login, title);
            views.setOnClickPendingIntent(R.id.logIv_Widget_login,
                    buildButtonPendingIntent(context, appWidgetIds));
            pushWidgetUpdate(context, views);

        }
    }

    /**
     * Runs the check-in call off the main thread. The result is ignored and the widget is not
     * redrawn here.
     */
    public class PunchInTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            new MeckanoApi.CheckinTask().execute(mContext);
            return null;
        }
    }

    /**
     * Same as PunchInTask, but runs the check-out call.
     */
    public class PunchOutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            new MeckanoApi.CheckoutTask().execute(mContext);
            return null;
        }
    }

}
