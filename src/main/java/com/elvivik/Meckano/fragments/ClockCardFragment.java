/*
 * Base fragment for a clock-in/out card that flips between a front face (checked out) and a back
 * face (checked in) and shows a running elapsed-time counter. onCreateView loads the stored user,
 * builds two flip animator sets and wires a click target. Each click either runs the check-in/out
 * task at once or, when the user's GPS rule is on, first asks the host listener for a location;
 * the host later calls continueLocationTasks to resume. flipCard shows the back face and starts a
 * one-second Timer that formats mElapsedMillis off the UI thread and posts the text to a view;
 * stopCount cancels it. Subclasses supply the layout and the actual check-in/out work.
 */
package com.elvivik.Meckano.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import androidx.core.util.Pair;

public abstract class ClockCardFragment extends Fragment {

    private static final String TAG = ClockCardFragment.class.getSimpleName();

    @SuppressLint("SimpleDateFormat")
    final static SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Set true only by demandLocation when a listener exists; while true, executeCheckInAndOutTask
     * does nothing until continueLocationTasks clears it.
     */
    protected boolean mIsWaitingForGps;
    protected boolean mIsCheckoutByUserClick;

    protected TextView startedAtTextView;
    protected TextView elapsedTimeTextView;
    /**
     * Milliseconds since the entry started; it is advanced by 1000 on each timer tick while the
     * back face is shown.
     */
    protected long mElapsedMillis;
    Timer mTimer;
    Runnable mTimerRunnable;

    /**
     * showFrontAnim plays left-in on the face with right-out on the back; showBackAnim plays
     * left-out on the face with right-in on the back.
     */
    protected AnimatorSet showFrontAnim = new AnimatorSet();
    protected AnimatorSet showBackAnim  = new AnimatorSet();
    /**
     * Chooses the click's task: true means checked in, so a click checks out; flipCard sets it.
     */
    protected boolean isShowingBack = false;
    protected boolean isOut = true;
    protected boolean isShutdown = false;

    public Employee user;

    private FragmentsListener mListener;
    private View clickView;

    protected AppPreferences helper;

    /**
     * Written by the timer thread and read on the UI thread through mTimerRunnable.
     */
    String mElapsedTimeString;

    public abstract void checkOut();
    public abstract void checkin(final SyncStatus entry);
    public abstract void checkinTask();
    public abstract void checkoutTask();
    protected abstract void addManually();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A freshly created view starts with no pending location wait.
        mIsWaitingForGps = false;

        helper = new AppPreferences(getActivity());
        user = helper.getUser();
        // Copies the user's GPS rule into the app-wide flag that onClick and onActivityResult
        // read.
        App.getInstance().setIsReportMustGps(user.isReportEntriesInAppMustGPS());

        final ViewGroup rootView = inflateView(inflater, container);

        startedAtTextView = rootView.findViewById(R.id.startedAtTextView);
        elapsedTimeTextView = rootView.findViewById(R.id.elapsedTimeTextView);

        final View cardFace = rootView.findViewById(R.id.main_activity_card_face);
        final View cardBack = rootView.findViewById(R.id.main_activity_card_back);
        final View clockActivationArea = rootView.findViewById(R.id.clockActivationArea);

        // get the front animations
        AnimatorSet showLeftInAnimFront = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),R.animator.card_flip_left_in);
        AnimatorSet showRightOutAnimFront = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),R.animator.card_flip_right_out);

        // get the back animations
        AnimatorSet showLeftOutAnimBack = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),R.animator.card_flip_left_out);
        AnimatorSet showRightInAnimBack = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),R.animator.card_flip_right_in);

        // set the front and back views
        showLeftInAnimFront.setTarget(cardFace);
        showRightOutAnimFront.setTarget(cardBack);

        showFrontAnim.playTogether(showLeftInAnimFront,showRightOutAnimFront);
        showLeftOutAnimBack.setTarget(cardFace);
        showRightInAnimBack.setTarget(cardBack);

        showBackAnim.playTogether(showLeftOutAnimBack,showRightInAnimBack);

        showFrontAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        showBackAnim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation){
                super.onAnimationStart(animation);
                // The back face is made visible when the flip starts so it can be animated in.
                cardBack.setVisibility(View.VISIBLE);
            }
        });

        // Prefers the dedicated activation area; a layout without it uses the card face as the
        // click target.
        clickView = clockActivationArea;
        if (clickView == null) {
            clickView = cardFace;
        }

        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier wait so each click starts fresh, and marks the action as
                // user-driven.
                mIsWaitingForGps = false;
                setIsCheckoutByUserClick(true);
                if (App.getInstance().getIsReportMustGps()) {
                    Pair<Boolean, String[]> result = null;
                    if (mListener != null) {

                        result = mListener.onRequestHasLocation();
                    }

                    // The listener reports no location, so one is requested and the task waits for
                    // continueLocationTasks. A null result, when there is no listener, falls
                    // through to the GPS check.
                    if (result != null && !result.first) {

                        demandLocation();

                        return;
                    }

                    // With GPS on, a location is requested; with GPS off, an alert is shown.
                    // Neither branch runs the task directly.
                    if (App.getInstance().isGpsEnabled()) {
                        try {
                            if (getActivity() != null)
                                demandLocation();
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else {

                        App.getInstance().noGpsAlert(ClockCardFragment.this);
                    }
                }
                else {

                    // Without the GPS rule, the task runs immediately.
                    executeCheckInAndOutTask();
                }
            }
        });

        return rootView;
    }


    /**
     * Without a listener the flag stays false, so the click ends here and has no further effect.
     */
    private void demandLocation() {
        if (mListener != null) {
            mIsWaitingForGps = true;
            mListener.onRequestLocation(true);
        }
    }


    /**
     * Called when a location becomes available; it acts only if this fragment asked for one.
     */
    public void continueLocationTasks() {
        if (mIsWaitingForGps) {
            mIsWaitingForGps = false;

            executeCheckInAndOutTask();
        }
    }


    private void executeCheckInAndOutTask() {

        if (!mIsWaitingForGps) {
            if(isShowingBack)
                checkoutTask();
            else
                checkinTask();
        }
    }


    public abstract ViewGroup inflateView(LayoutInflater inflater, ViewGroup container);

    /**
     * Returns the listener captured in onAttach, or else the current activity if it implements the
     * interface.
     */
    protected FragmentsListener getFragmentsListener() {

        if (mListener != null)
            return mListener;

        if (getActivity() instanceof FragmentsListener)
            return (FragmentsListener) getActivity();

        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement FragmentsListener leaves mListener null, which turns
            // off location requests.
            mListener = (FragmentsListener) context;

        } catch (ClassCastException e) {
            mListener = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that comes back while GPS is required but disabled re-shows the alert before
        // the request code is checked.
        if (App.getInstance().getIsReportMustGps() && !App.getInstance().isGpsEnabled()) {
            App.getInstance().noGpsAlert(this);
            return;
        }

        // On returning from location settings with GPS now enabled, a location is requested again.
        if (requestCode == App.REQUESTCODE_LOCATION_SETTINGS) {
            demandLocation();
        }
    }

    public void flipCard(final SyncStatus entry) {
        // The UI changes are posted to the main thread, but startCount runs on the calling thread.
        isOut = false;

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBackAnim.start();
                    isShowingBack = true;
                    startedAtTextView.setVisibility(View.VISIBLE);
                    startedAtTextView.setText(getResources().getString(R.string.started_on) + " " + entry.getTimeStr());
                }
            });
        }

        startCount(entry);
    }

    protected void startCount(SyncStatus entry) {
        isShutdown = false;
		
        elapsedTimeTextView.setVisibility(View.VISIBLE);
        Calendar cal = Calendar.getInstance();
        // Elapsed is now plus the local zone and DST offset minus the start. The start uses
        // getTsMillis when getMts() is below 1000, and getMtsMillis otherwise. For example, with
        // an offset of 3,600,000, a now of 10,000,000 and a start of 12,000,000, the elapsed time
        // is 1,600,000 ms, shown as 00:26:40.
        long offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        mElapsedMillis = System.currentTimeMillis() + offset - (entry.getMts() < 1000 ? entry.getTsMillis() : entry.getMtsMillis());
        mTimer = new Timer();
        mTimerRunnable = new Runnable() {
            public void run() {

                elapsedTimeTextView.setText(mElapsedTimeString);
            }
        };

        // Runs at once and then every 1000 ms on the Timer's background thread, so the text is
        // handed to the view with post.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (isShowingBack) {
                    // Hours, then minutes minus whole hours, then seconds minus whole minutes. For
                    // example, 3,723,000 ms gives 1 h, 62−60=2 min and 3723−3720=3 s, shown as
                    // "01:02:03". Hours are not wrapped at 24.
                    mElapsedTimeString = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(mElapsedMillis),
                            TimeUnit.MILLISECONDS.toMinutes(mElapsedMillis)
                                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mElapsedMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(mElapsedMillis)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mElapsedMillis)));

                    elapsedTimeTextView.post(mTimerRunnable);

                    // The count adds a fixed 1000 per tick instead of rereading the clock, and it
                    // only advances while the back face is shown.
                    mElapsedMillis += 1000;
                }
            }
        }, 0, 1000);
    }

    /**
     * Acts only after a timer was started. A cancelled Timer cannot be rescheduled, which is why
     * startCount creates a new one.
     */
    protected void stopCount() {
        if(mTimer != null) {
            isShutdown = true;

            mTimer.cancel();

            if(elapsedTimeTextView != null && startedAtTextView != null) {
                elapsedTimeTextView.setText("");
                startedAtTextView.setText("");
            }
        }
    }

    public boolean getIsCheckoutByUserClick() {
        return mIsCheckoutByUserClick;
    }

    /**
     * Set to true on every click of the card; callers read it through getIsCheckoutByUserClick.
     */
    public void setIsCheckoutByUserClick(boolean mIsCheckoutByUserClick) {
        this.mIsCheckoutByUserClick = mIsCheckoutByUserClick;
    }
}
