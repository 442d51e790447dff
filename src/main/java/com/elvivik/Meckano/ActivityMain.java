/*
 * Runs the main screen: a two-page pager (clock on page 0, tasks on page 1) under a custom action
 * bar with a navigation drawer, sliding overlay panels, a location fix on demand and a server sync
 * of time and task entries. onCreate loads the stored user and builds the pager, then either wires
 * the panels, drawer and titles or, when started with a "title" extra, only shows that message in
 * a dialog. Fragments call back through the listener methods, which show panels, start location
 * requests or run SyncEntriesTask. An accepted location is saved to preferences and the current
 * page's fragment is told to continue, while sync results are pushed into the clock and task
 * fragments and the stored out flag.
 */
package com.elvivik.Meckano;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.elvivik.Meckano.custom.AbsenseView;
import com.elvivik.Meckano.custom.ChooseTaskView;
import com.elvivik.Meckano.custom.NoteTaskView;
import com.elvivik.Meckano.custom.NoteView;
import com.elvivik.Meckano.custom.TeamView;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.entity.TaskState;
import com.elvivik.Meckano.fragments.ClockCardFragment;
import com.elvivik.Meckano.fragments.ClockFragment;
import com.elvivik.Meckano.fragments.FragmentsListener;
import com.elvivik.Meckano.menu.DrawerListener;
import com.elvivik.Meckano.menu.NavigationDrawer;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppHelper;
import com.elvivik.Meckano.util.AppPreferences;
import com.elvivik.Meckano.util.LocaleUtils;
import com.elvivik.Meckano.util.NotificationHelper;

import androidx.core.util.Pair;

import drawer.BaseMenuDrawer;

import tuples.Triple;

import app.ui.tabs.TimeAndTaskPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ActivityMain extends ImagePickerActivity
        implements DrawerListener, FragmentsListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, App.GpsTimeoutListener,
        ClockFragment.ClockListener {

    /**
     * Request code for the location permission request; onRequestPermissionsResult acts only on
     * this code.
     */
    private static final int CODE_REQUEST_GPS_PERISSION = 100;
    /**
     * Appended to the watch URL when the guide video drawer item is chosen.
     */
    private final String VIDEO_GUIDE_ID = "JofRKgr7UfQ";
    private final String TAG = "ActivityMain";
    /**
     * Parsed once and used as the action bar background in initDrawer.
     */
    private static final int actionBarColor = Color.parseColor("#ffffff");
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationDrawer menuDrawer;
    private TextView dateTextView, nameTextView;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Static, but rebuilt on each onCreate with the locale from LocaleUtils. It gives day, month
     * and two-digit year, each padded to two digits and separated by slashes.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFomatter;
    private Employee user;
    private ViewPager pagerView;
    private TimeAndTaskPagerAdapter pagerAdapter;
    /**
     * Overlay panels that onBackPressed checks in this order. Assigned only in initViews, so it
     * stays null when the activity starts with a "title" extra.
     */
    private View[] views;
    private NoteView noteView;
    private NoteTaskView noteTaskView;
    private TeamView teamView;
    private AbsenseView absenseView;
    private ChooseTaskView chooseTaskView;
    private AppPreferences helper;
    /**
     * isFromBackground is set on each onResume from AppState.
     */
    boolean mIsFirstTime, isFromBackground;
    /**
     * Counts location results delivered to mLocationCallback. A result is handled only when the
     * count is already above zero, so the first delivered result is skipped; the count is never
     * reset.
     */
    private int count = 0;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Keeps no-internet dialogs from stacking. It is set from a launch title that contains
     * "internet" and by SyncEntriesTask, and cleared by that dialog's buttons, by onPause and by a
     * sync that reaches the server.
     */
    public boolean noInternetPopupShows;
    /**
     * Read by onBackPressed; set only through blockBack(boolean).
     */
    private boolean blockBack;

    /**
     * Shared by every request from continueRequestLocation: high accuracy, updates every 4000 ms
     * and no faster than every 1500 ms.
     */
    private LocationRequest locationRequest = new LocationRequest()
            .setInterval(4000)         // 4 seconds, in milliseconds
            .setFastestInterval(1500) // 1.5 seconds, in milliseconds
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Stops the mock-location dialog from showing again until a non-mock result clears it.
     */
    private boolean mockPopupShown;

    /**
     * While true, back neither hides a visible panel nor leaves the activity; an open drawer still
     * closes.
     */
    public void blockBack(boolean b) {
        blockBack = b;
    }

    public Employee getEmployee() {
        return user;
    }

    /**
     * Timeout callback from App for the acquiring-GPS dialog. It acts only when reports must carry
     * GPS and GPS is enabled, in which case it shows the no-GPS alert; otherwise nothing happens.
     */
    @Override
    public void onAcquireGpsTimesup() {
        if (App.getInstance().getIsReportMustGps()) {
            AppState.writeLog("ReportMustGps");
            if (App.getInstance().isGpsEnabled()) {
                App.getInstance().noGpsAlert(ActivityMain.this);
            }
        }
    }

    /**
     * Receives fixes requested in continueRequestLocation. A mock fix shows a dialog once and
     * stops updates. A real fix stops updates, is saved through onNewLocation, and then the GPS
     * dialog is dismissed and the current page fragment is notified.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (count > 0) {
                // On older platforms the device setting decides, on newer ones the fix itself; see
                // isMockSettingsON.
                if (isMockSettingsON(ActivityMain.this, locationResult.getLastLocation())) {
                    if (!mockPopupShown) {
                        // OK opens system settings, dismisses the GPS dialog and finishes this
                        // activity.
                        App.getInstance().showOkDialog(ActivityMain.this, R.string.mockLocationTitle, ActivityMain.this.getResources()
                                        .getString(R.string.mockLocationMessage),
                                0, new App.DialogCallback() {
                                    @Override
                                    public void onDialogNegativeClicked(DialogInterface dialog) {
                                    }

                                    @Override
                                    public void onDialogPositiveClicked(DialogInterface dialog) {
                                        openSettings();
                                        try {
                                            App.getInstance().dismissGpsDialog();
                                        } catch (Exception e) {
                                        }
                                        ActivityMain.this.finish();
                                    }
                                });
                        // Updates stop here too, so no further fixes arrive until
                        // onRequestLocation starts a new request.
                        mockPopupShown = true;
                        try {
                            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Clearing the flag lets a later mock fix show the dialog again.
                    mockPopupShown = false;
                    try {
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Saved before the fragment is notified, so the fragment can read the new
                    // location from preferences.
                    onNewLocation(locationResult.getLastLocation());
                    try {
                        // Both calls share one try block, so an exception from the first one skips
                        // the second.
                        App.getInstance().dismissGpsDialog();
                        notifyCurrentFragmentNewLocation();
                    } catch (Exception e) {
                    }
                }
            }
            count++;
        }
    };

    /**
     * Builds a list of the permissions not yet granted, checked in the order write storage,
     * camera, read storage, read media images, and asks for all of them at once with request code
     * 0. For example, if only camera and media images are missing, the array is {CAMERA,
     * READ_MEDIA_IMAGES}. onRequestPermissionsResult has no case for code 0, so the answer is not
     * acted on.
     */
    private void checkAndRequestAllPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        int hasWritePermission = getPackageManager()
                .checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());

        int hasReadPermission = getPackageManager()
                .checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName());
        int hasReadMediaPermission = getPackageManager()
                .checkPermission(Manifest.permission.READ_MEDIA_IMAGES, getPackageName());

        int hasCameraPermission = getPackageManager()
                .checkPermission(Manifest.permission.CAMERA, getPackageName());

        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasReadMediaPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        // Nothing is requested when every permission is already held.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(ActivityMain.this, permissions.toArray(new String[permissions.size()]), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the location settings screen retries the request with the acquiring
        // dialog.
        if (requestCode == App.REQUESTCODE_LOCATION_SETTINGS) {
            onRequestLocation(true);
        }
    }

    @Override
    public void onAddAbsense() {
        showCustomView(absenseView);
    }

    @Override
    public void onAddManuallyRequest() {
    }

    /**
     * Clearing the checkout-by-click flag means that closing this note panel does not go on to
     * continueCheckoutTask (see onNoteViewClose).
     */
    @Override
    public void onAddNote() {
        pagerAdapter.getFragmentClock().setIsCheckoutByUserClick(false);
        showCustomView(noteView);
    }

    @Override
    public void onAddTaskNote() {
        showCustomView(noteTaskView);
    }

    /**
     * Back is handled in this order: an open drawer closes, then the first visible panel hides,
     * then blockBack swallows the press, and otherwise the default back runs.
     */
    @Override
    public void onBackPressed() {
        // Drawer fields are null when the activity started with a "title" extra; then only
        // blockBack can stop the default back.
        if (!(mDrawerLayout == null || mDrawerView == null)) {
            if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
                mDrawerLayout.closeDrawer(mDrawerView);
                return;
            }
            for (View view : views) {
                // A panel still counts as VISIBLE while its hide animation runs, so a second back
                // during the slide restarts the hide.
                if (view.getVisibility() == View.VISIBLE) {
                    if (!blockBack) {
                        hideCustomView(view);
                    }
                    // Back is consumed whenever a panel is visible, even when blockBack prevents
                    // hiding it.
                    return;
                }
            }
            if (blockBack) {
                return;
            }
        } else if (blockBack) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else because initTitles, reached from here and from onResume,
        // formats the date with it.
        dateFomatter = new SimpleDateFormat("dd/MM/yy", LocaleUtils.getDefaultLocale(this));
        super.onCreate(savedInstanceState);
        App.getInstance().refreshLocale();
        // Connected in onStart and disconnected in onStop.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        setContentView(R.layout.activity_main);
        checkAndRequestAllPermissions();
        helper = new AppPreferences(this);
        // Dereferenced on the next line and in initTitles, so onCreate needs a stored user.
        user = helper.getUser();
        App.getInstance().setIsReportMustGps(user.isReportEntriesInAppMustGPS());
        // The pager must exist before initViews, which takes fragments from pagerAdapter.
        initPageViewer();
        // A "title" extra turns this start into a message-only screen: panels, drawer and titles
        // are not set up, and views stays null.
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("title")) {
            initViews();
            initDrawer();
            initTitles();
        } else {
            String title = getIntent().getStringExtra("title");
            String message = getIntent().getStringExtra("message");
            // A title mentioning internet (any case) marks the no-internet dialog as showing, so a
            // sync result does not open a second one on top.
            if (title.toLowerCase().contains("internet")) {
                noInternetPopupShows = true;
            }
            App.getInstance().showOkDialog(this, title, message, R.string.ok, new App.DialogCallback() {

                @Override
                public void onDialogPositiveClicked(DialogInterface dialog) {
                }

                @Override
                public void onDialogNegativeClicked(DialogInterface dialog) {
                }
            });
        }
    }

    @Override
    public void onFragmentClockRefreshRequest() {
        // Same sync that the action bar refresh button runs.
        new SyncEntriesTask().execute();
    }

    @Override
    public void onFragmentClockShowNoteRequest() {
        showCustomView(noteView);
    }

    @Override
    protected void onImageSelected(File imageFile) {
        AppHelper.handleSelectedImage(this, imageFile);
    }

    /**
     * Matches the item title against localized strings, ignoring case. Items that act on their own
     * (picture, rate us, guide video) return early; the others set an intent that is started at
     * the end. The privacy item and unmatched titles open nothing.
     */
    @Override
    public void onItemSelected(String title) {
        mDrawerLayout.closeDrawer(mDrawerView);

        Intent i = null;
        if (getString(R.string.logout).equalsIgnoreCase(title)) {
            // The widget is updated before the login screen opens with a logout flag.
            MeckanoApi.updateTheWidget(this);
            i = new Intent(this, ActivityLogin.class).putExtra("logout", true);
        } else if (getString(R.string.picture).equalsIgnoreCase(title)) {
            // The picked image comes back through onImageSelected.
            getPictureFromGallery(true, -1);
            return;
        } else if (getString(R.string.settings).equalsIgnoreCase(title)) {
            i = new Intent(this, ActivitySettings.class);
        } else if (getString(R.string.my_profile).equalsIgnoreCase(title)) {
            i = new Intent(this, ActivityProfile.class);
        } else if (getString(R.string.reports).equalsIgnoreCase(title)) {
            i = new Intent(this, ActivityReports.class);
        } else if (getString(R.string.need_help).equalsIgnoreCase(title)) {
            i = new Intent(this, ActivityNeedHelp.class);
        } else if (getString(R.string.tell_friend).equalsIgnoreCase(title)) {
            i = new Intent(this, ActivityTellFriend.class);
        } else if (getString(R.string.who_we_are).equalsIgnoreCase(title)) {
            i = new Intent(this, ActivityWhoWeAre.class);
        } else if (getString(R.string.privacy_information).equalsIgnoreCase(title)) {
            // Nothing is opened for this item
        } else if (getString(R.string.rate_us).equalsIgnoreCase(title)) {
            rateUsOnGooglePlay();
            return;
        } else if (getString(R.string.guide_video).equalsIgnoreCase(title)) {
            Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="
                    + VIDEO_GUIDE_ID));
            youtubeIntent.putExtra("force_fullscreen", true);
            // Failures to open the video are swallowed, so nothing happens when no app can show
            // it.
            try {
                startActivity(youtubeIntent);
            } catch (Exception ex) {
            }
            return;
        }

        if (i != null) {
            startActivity(i);
        }
    }

    @Override
    public void onMyTeamClicked() {
        // Looked up lazily because teamView is not set when initViews did not run; if the layout
        // has no such view, nothing is shown.
        if (teamView == null) {
            teamView = (TeamView) findViewById(R.id.teamView);
        }
        if (teamView != null) {
            teamView.refresh();
            showCustomView(teamView);
        }
    }

    /**
     * Null locations are dropped and not saved.
     */
    protected void onNewLocation(Location location) {
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        if (location != null) {
            prefs.saveLocation(location);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            // The settings action is consumed without doing anything.
            case R.id.action_settings:

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared on pause so the next sync after returning may show a no-internet dialog again.
        noInternetPopupShows = false;
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Synced after state restore so the toggle icon matches whether the drawer is open.
            mDrawerToggle.syncState();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean isDrawerOpen = false;

        if (mDrawerLayout != null) {
            isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerView);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onReportsRequest() {
        startActivity(new Intent(this, ActivityReports.class));
    }

    @Override
    public Pair<Boolean, String[]> onRequestHasLocation() {
        ArrayList<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] permissions = permissionsList.toArray(new String[permissionsList
                .size()]);
        // Only coarse location, the first entry, is checked; both coarse and fine are returned for
        // requesting.
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                permissions[0]) == PackageManager.PERMISSION_GRANTED;
        return new Pair<>(hasPermission, permissions);
    }

    /**
     * With withDialog true it shows the acquiring dialog, with this activity as timeout listener,
     * and starts updates. With false it only dismisses that dialog. The client is fetched again on
     * each call, and onDestroy removes updates from the last one.
     */
    private void continueRequestLocation(boolean withDialog) {
        if (withDialog) {
            App.getInstance().showAcquiringGpsDialog(this, this);
            try {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ActivityMain.this);
                // Results are delivered on the looper of the calling thread.
                mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
            } catch (SecurityException | IllegalStateException e) {
                AppState.writeLog("LocationServices.FusedLocationApi.requestLocationUpdates failed");
                AppState.writeLog("Exception: " + e.getMessage());
                logGpsPermissionDenied();
            }
        } else {
            App.getInstance().dismissGpsDialog();
        }
    }

    // onRequestHasLocation returns a pair:
    // 1. flag that means if we have the permission
    // 2. the location permissions to request
    @Override
    public void onRequestLocation(boolean withDialog) {
        // With permission the request goes on at once; otherwise the answer arrives in
        // onRequestPermissionsResult under CODE_REQUEST_GPS_PERISSION.
        AppState.writeLog("onRequestLocation called woth dialog");
        Pair<Boolean, String[]> locationPermission =
                onRequestHasLocation();
        if (locationPermission.first) { // if we have permission
            continueRequestLocation(withDialog);
        } else { // if we missing permissions
            ActivityCompat.requestPermissions(this,
                    locationPermission.second,
                    CODE_REQUEST_GPS_PERISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // AppHelper turns the answer into three flags: the first means location was granted, and
        // the second or third leads to a rationale notice.
        Triple<Boolean, Boolean, Boolean> parsePermissions = AppHelper.parsePermissions(this, permissions, grantResults);
        // Other codes, such as 0 from checkAndRequestAllPermissions, fall through with no action.
        switch (requestCode) {
            case CODE_REQUEST_GPS_PERISSION: {
                boolean location = parsePermissions.getFirst();
                // A granted location starts updates with the dialog, and a refusal dismisses the
                // dialog.
                continueRequestLocation(location);
                if (parsePermissions.getSecond() || parsePermissions.getThird()) {
                    NotificationHelper.showLocationRational(ActivityMain.this);
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isFromBackground is true only when AppState already points at an ActivityMain. Otherwise
        // this activity is recorded there.
        if (AppState.currentActivity instanceof ActivityMain) {
            isFromBackground = true;
        } else {
            isFromBackground = false;
            AppState.setCurrentActivity(this);
        }
        // User data is reloaded on each resume, so name changes saved by other screens show in the
        // greeting and the drawer.
        helper = new AppPreferences(this);
        user = helper.getUser();
        initTitles();
        if (menuDrawer instanceof BaseMenuDrawer) {
            ((BaseMenuDrawer) menuDrawer).refresh(mDrawerLayout);
        }
    }

    @Override
    protected void onStart() {
        if (mGoogleApiClient != null) {
            // Connects only when neither connected nor connecting, so repeated starts don't
            // reconnect.
            if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if ((mGoogleApiClient != null) &&
                (mGoogleApiClient.isConnected())) {
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Updates still waiting for a fix end with the screen.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onTaskCheckIn() {
        // Null when initViews did not run; then the call does nothing.
        if (chooseTaskView != null) {
            chooseTaskView.refresh();
            showCustomView(chooseTaskView);
        }
    }

    /**
     * Opens the store app through the market scheme and falls back to the store web page when no
     * app handles it. The flags keep the store out of this task's history and open it as a
     * separate document.
     */
    protected void rateUsOnGooglePlay() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Slides the panel down by its own height over one second and makes it INVISIBLE at the end.
     * Because fillAfter is false the view snaps back to its place, but it is hidden by then. A
     * view of height 0 does not move and simply hides after the delay.
     */
    private void hideCustomView(final View view) {
        view.clearAnimation();
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0,
                view.getHeight());
        slide.setDuration(1000);
        slide.setFillAfter(false);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(slide);
    }

    /**
     * When nothing has focus, a new detached view stands in so the call has a view to pass.
     */
    private void hideKeyboardIfNedded() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the custom action bar. The view with id reportLayout selects page 1 (tasks) and the
     * view with id taskLayout selects page 0 (clock), each showing its own indicator and hiding
     * the other. The refresh button runs SyncEntriesTask.
     */
    private View initActionBarView() {
        View customView = getLayoutInflater().inflate(
                R.layout.action_bar_main, null);

        final View tasksTab = customView
                .findViewById(R.id.reportLayout);
        final View clockTab = customView
                .findViewById(R.id.taskLayout);
        final View tasksIndicator = customView
                .findViewById(R.id.reportIndecator);
        final View clockIndicator = customView.findViewById(R.id.taskIndecator);

        View refresh = customView.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SyncEntriesTask().execute();
            }
        });

        tasksTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clockIndicator.setVisibility(View.INVISIBLE);
                tasksIndicator.setVisibility(View.VISIBLE);
                pagerView.setCurrentItem(1);
            }
        });

        clockTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tasksIndicator.setVisibility(View.INVISIBLE);
                clockIndicator.setVisibility(View.VISIBLE);
                pagerView.setCurrentItem(0);
            }
        });

        // Keeps the indicators in step with swipes. Page 1 is the tasks tab and page 0 the clock
        // tab, matching the click handlers above. This replaces any listener set earlier.
        pagerView
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }

                    @Override
                    public void onPageScrolled(int position, float arg1,
                                               int arg2) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // For example, a swipe to page 1 shows the tasks indicator and hides the
                        // clock indicator.
                        tasksIndicator
                                .setVisibility(position == 1 ? View.VISIBLE
                                        : View.INVISIBLE);
                        clockIndicator
                                .setVisibility(position == 0 ? View.VISIBLE
                                        : View.INVISIBLE);
                    }
                });

        return customView;
    }

    /**
     * Sets the action bar background, builds the navigation drawer with the stored user and
     * profile image, and replaces the title with the custom bar. Called only from onCreate after
     * initViews, so views and panels already exist.
     */
    private void initDrawer() {
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(actionBarColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        FileInputStream fis = null;
        try {
            // A missing image file leaves the stream null, and NavigationDrawer gets null.
            fis = openFileInput("profile2.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        menuDrawer = new NavigationDrawer(this, user, mDrawerLayout, this, fis);
        mDrawerView = mDrawerLayout.findViewById(R.id.drawer);
        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_closed) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };


        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(initActionBarView());

    }

    private void initPageViewer() {
        pagerView = findViewById(R.id.viewPager);
        // The adapter gets this activity as listener, which is how fragments reach the
        // FragmentsListener methods here.
        pagerAdapter = new TimeAndTaskPagerAdapter(getSupportFragmentManager(), user, this);
        pagerView.setAdapter(pagerAdapter);
    }

    /**
     * Shows today's date with dateFomatter and the hello string followed by a space and the user's
     * first name. It needs onCreate to have set the formatter and a stored user.
     */
    private void initTitles() {
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        String date = dateFomatter.format(new Date());
        dateTextView.setText(date);
        nameTextView.setText(getString(R.string.hello) + " "
                + user.getFirstName());
    }

    /**
     * Finds each overlay panel and gives it a close listener; most close actions are posted to the
     * panel's message queue so the hide runs after the current event. The array built at the end
     * fixes which panel back hides first when several are visible.
     */
    private void initViews() {
        chooseTaskView = (ChooseTaskView) findViewById(R.id.chooseTaskView);

        // Needs the pager adapter, which is why initPageViewer runs first.
        chooseTaskView.setFragmentTask(pagerAdapter.getFragmentTask());

        chooseTaskView.setListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseTaskView.post(new Runnable() {

                    @Override
                    public void run() {
                        hideCustomView(chooseTaskView);
                    }
                });
            }
        });


        teamView = (TeamView) findViewById(R.id.teamView);
        teamView.setListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                teamView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCustomView(teamView);
                        hideKeyboardIfNedded();
                    }
                });
            }
        });

        noteTaskView = (NoteTaskView) findViewById(R.id.noteTaskView);
        noteTaskView.setListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                noteTaskView.post(new Runnable() {

                    @Override
                    public void run() {
                        hideCustomView(noteTaskView);
                        // Closing the task note panel reports the note as sent only when the task
                        // fragment is waiting for one.
                        if (pagerAdapter.getFragmentTask() != null) {
                            if (pagerAdapter.getFragmentTask().hasToSentNote) {
                                pagerAdapter.getFragmentTask().noteSent();
                            }
                        }
                    }
                });
            }
        });

        noteView = (NoteView) findViewById(R.id.noteView);
        noteView.setListener(new NoteView.NoteViewListener() {

            @Override
            public void onNoteViewClose() {

                hideCustomView(noteView);
                // When checkout was started by a user click, checkout goes on after the panel
                // closes. onAddNote clears that flag, so a plain note only closes.
                if (pagerAdapter.getFragmentClock().getIsCheckoutByUserClick()) {
                    noteView.post(new Runnable() {

                        @Override
                        public void run() {
                            pagerAdapter.getFragmentClock().continueCheckoutTask();
                        }
                    });
                }
            }

            @Override
            public boolean onNoteViewIsSetOut() {
                // The clock fragment decides whether the note view treats the task as set out of
                // the shift.
                return pagerAdapter.getFragmentClock().getIsTaskShouldSetOutFromShift();
            }

        });

        absenseView = (AbsenseView) findViewById(R.id.absenseView);
        absenseView.setListener(new AbsenseView.AbsenceListener() {


            @Override
            public void onAbsenceViewCloseRequest() {
                absenseView.post(new Runnable() {

                    @Override
                    public void run() {
                        hideCustomView(absenseView);
                    }
                });

            }

            @Override
            public DailyAttendance onAbsenceViewCurrentReportRequest() {
                // No current report is supplied, and status updates are ignored.
                return null;
            }

            @Override
            public void onAbsenceViewStatusUpdated(String newStatus) {
            }

        });

        views = new View[]{noteView, noteTaskView, teamView, absenseView, chooseTaskView};

    }

    /**
     * Below API 18 it reads the device-wide mock setting, and any value but "0" counts as on; from
     * API 18 it asks the fix itself. On API 18 and up the location must not be null.
     */
    public static boolean isMockSettingsON(Context context, Location location) {
        // returns true if mock location enabled, false if not enabled.
        boolean isMockLocation = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isMockLocation = !Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        } else {
            isMockLocation = location.isFromMockProvider();
        }
        AppState.writeLog("isMockSettingsON = " + isMockLocation);
        return isMockLocation;
    }

    private void notifyCurrentFragmentNewLocation() {
        // Casts whichever page is showing to ClockCardFragment; the caller wraps this in a try, so
        // a failing cast is swallowed.
        ClockCardFragment fragment = (ClockCardFragment) pagerAdapter.getItem(pagerView.getCurrentItem());
        fragment.continueLocationTasks();

    }


    private void openSettings() {
        Intent settintsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        // Request code 0 is not handled in onActivityResult; the mock dialog finishes this
        // activity right after.
        startActivityForResult(settintsIntent, 0);
    }

    private void logGpsPermissionDenied() {
        Log.d(TAG, "GPS Permission Denied!");
    }

    /**
     * Makes the panel VISIBLE first, then slides it up from its own height to its place over one
     * second; fillAfter keeps the final position. Null is ignored, which the lazy team lookup
     * relies on.
     */
    public void showCustomView(View view) {
        if (view != null) {
            TranslateAnimation slide = new TranslateAnimation(0, 0,
                    view.getHeight(), 0);
            slide.setDuration(1000);
            slide.setFillAfter(true);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            view.setVisibility(View.VISIBLE);
            view.startAnimation(slide);
        }
    }

    /**
     * Fetches time entries and then tasks off the main thread. The results update the clock and
     * task fragments and the stored out flag, or lead to a no-internet or error dialog.
     */
    private class SyncEntriesTask extends AsyncTask<String, String, Void> {

        private final MeckanoApi.FetchTimeEntriesTask TIME_ENTRIES = new MeckanoApi.FetchTimeEntriesTask();
        private final MeckanoApi.FetchTasksTask TASK_ENTRIES = new MeckanoApi.FetchTasksTask();
        private RequestStatus statusTime, statusTasks;
        private ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(String... strings) {
            // Skips both fetches when the activity is finishing; both statuses stay null and
            // onPostExecute shows nothing.
            if (isFinishing()) return null;
            statusTime = TIME_ENTRIES.execute(ActivityMain.this);
            // Tasks are fetched only when the time fetch reached the network; otherwise
            // statusTasks stays null.
            if (statusTime != RequestStatus.NO_INTERNET) {
                statusTasks = TASK_ENTRIES.execute(ActivityMain.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Wrapped because progressDialog is null when onPreExecute returned early.
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // Results are handled in this order: no internet from either fetch, then any success,
            // then NO_DATA from either, then an error dialog whose OK finishes the activity.
            if (statusTime == RequestStatus.NO_INTERNET || statusTasks == RequestStatus.NO_INTERNET) {
                if (!noInternetPopupShows) {
                    noInternetPopupShows = true;
                    RequestStatus requestStatus = (statusTime == RequestStatus.NO_INTERNET ? statusTime : statusTasks);
                    // The title comes from the status name, so NO_INTERNET becomes "NO INTERNET".
                    String title = requestStatus.name().replace("_", " ");
                    String message = getString(R.string.tryAgainLater);
                    App.getInstance().showOkDialog(ActivityMain.this, title, message, R.string.ok, new App.DialogCallback() {
                        @Override
                        public void onDialogPositiveClicked(DialogInterface dialog) {
                            noInternetPopupShows = false;
                        }

                        @Override
                        public void onDialogNegativeClicked(DialogInterface dialog) {
                            noInternetPopupShows = false;
                        }
                    });
                }
                return;
            }
            noInternetPopupShows = false;
            if (statusTime == RequestStatus.SUCCESS || statusTasks == RequestStatus.SUCCESS) {
                if (statusTime == RequestStatus.SUCCESS) {
                    SyncStatus syncStatus = (SyncStatus) TIME_ENTRIES.getData();
                    if (syncStatus != null) {
                        boolean out = syncStatus.isOut();
                        if (helper != null) {
                            // Stores 1 for checked out and 0 for checked in.
                            if (out) {
                                helper.setIsOut(1);
                            } else {
                                helper.setIsOut(0);
                            }
                        }
                        if (out) {
                            if (pagerAdapter != null) {
                                pagerAdapter.getFragmentClock().checkOut();
                            }
                        } else {
                            if (pagerAdapter != null) {
                                pagerAdapter.getFragmentClock().checkin(syncStatus);
                            }
                            // A value above zero turns on the forgotten check-in alert after that
                            // many hours.
                            int forgotenCheckinHours = App.getInstance().getSettings(App.getContext()).getCheckInHours();
                            if (forgotenCheckinHours > 0) {
                                // until now
                                Calendar calendar = Calendar.getInstance();
                                // The current time is moved by the zone and daylight offsets
                                // before it is compared with the shift start.
                                long tz_and_daylight_millis = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
                                long endTime = System.currentTimeMillis() + tz_and_daylight_millis;

                                // When the mts value is below 1000, the ts time is used as the
                                // start instead.
                                long startTime = syncStatus.getMts() < 1000 ? syncStatus.getTsMillis() : syncStatus.getMtsMillis();
                                // toHours truncates. With a 10-hour setting, a gap of 37,800,000
                                // ms gives 10 hours and shows the alert, while 35,999,999 ms gives
                                // 9 and does not.
                                long hoursWorked = TimeUnit.MILLISECONDS.toHours(endTime - startTime);
                                if (hoursWorked >= forgotenCheckinHours) {
                                    App.getInstance().showDialog(ActivityMain.this, R.string.alert_dialog_title, R.string.alert_dialog_message, R.string.didnt_forgot, R.string.gotoNewShft, false, true, new App.DialogCallback() {
                                        @Override
                                        public void onDialogPositiveClicked(DialogInterface dialog) {
                                        }

                                        @Override
                                        public void onDialogNegativeClicked(DialogInterface dialog) {
                                            // The negative button switches the clock fragment's
                                            // state.
                                            pagerAdapter.getFragmentClock().switchState();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                // Handled apart from the time result, so a task result applies even when the time
                // fetch failed.
                if (statusTasks == RequestStatus.SUCCESS) {
                    TaskState taskState = (TaskState) TASK_ENTRIES.getData();
                    if (taskState != null) {
                        if (taskState.isTaskStop()) {
                            pagerAdapter.getFragmentTask().checkOut();
                        } else {
                            pagerAdapter.getFragmentTask().checkin(taskState);
                        }
                    }
                }
                return;
            }
            // NO_DATA from either fetch ends quietly with no dialog.
            if (statusTime == RequestStatus.NO_DATA || statusTasks == RequestStatus.NO_DATA) {
                return;
            }
            // No error dialog is shown on a finishing activity.
            if (isFinishing()) return;
            // The message comes from the time fetch even when it was the task fetch that failed.
            App.getInstance().showOkDialog(ActivityMain.this, R.string.error,
                    TIME_ENTRIES.getMessage(App.getContext()), R.string.ok,
                    new App.DialogCallback() {

                        @Override
                        public void onDialogPositiveClicked(DialogInterface dialog) {
                            finish();
                        }

                        @Override
                        public void onDialogNegativeClicked(DialogInterface dialog) {
                        }
                    });
        }

        @Override
        protected void onPreExecute() {
            if (isFinishing()) {
                return;
            }
            // The dialog cannot be cancelled, so the screen is held until onPostExecute dismisses
            // it.
            progressDialog = new ProgressDialog(ActivityMain.this);
            progressDialog.setTitle("Get task and time entries");
            progressDialog.setMessage("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }
}
