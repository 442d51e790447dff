/*
 * Shows the attendance clock card and runs check-in, check-out and today's report lookup as
 * background tasks against MeckanoApi. Each task stops the running counter first and shows a
 * progress dialog. On success it updates the "isCheckedIn" flag in the "MECKANO" preferences,
 * broadcasts a widget update, flips the card and sets or cancels the notification alarm; on
 * failure it shows an error dialog. After check-in or check-out, pending questions in AppState are
 * shown in a child QuestionsFragment, and their answers are sent through SendAnswersTask, whose
 * callbacks drive the answers popup. A user checkout with auto note enabled goes first to the
 * host's note request, and the host must then call continueCheckoutTask to finish it.
 */
package com.elvivik.Meckano.fragments;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elvivik.Meckano.ActivityReports;
import com.elvivik.Meckano.ActivityUpdateEntry;
import com.elvivik.Meckano.AppState;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.Tasks.SendAnswersTask;
import com.elvivik.Meckano.com.kfir.Meckano.Widget.WidgetProvider;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.services.NotificationAlertAlarmReceiver;
import com.elvivik.Meckano.util.AnalyticsTracker;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class ClockFragment extends ClockCardFragment implements SendAnswersTask.AnswersListener {
    /**
     * Set in onCreate, so getInstance returns the most recently created fragment, or null before
     * any has been created.
     */
    private static ClockFragment instance;
    /**
     * Assigned in onAttach only when the host activity implements ClockListener; otherwise it
     * stays null and refresh and note requests are skipped.
     */
    ClockListener mListener;
    /**
     * Created lazily before each alarm cancel or set, so it is never used while null.
     */
    private NotificationAlertAlarmReceiver alarmReceiver = null;
    private ImageView addNoteImageView, absenceImageView, addManualyImageView;
    private RelativeLayout finishAnsersPopup;
    private TextView mAnswersPopupSaveTv, mAnswerspopupTitle, addNoteTextView, absenceTextView, addManualyTextView;
    private ProgressBar mProgressAnswers;
    private View switchLayout, employeeLayout, reportsLayout;
    /**
     * True only while a user checkout has been handed to the host for a note; the host reads it
     * through getIsTaskShouldSetOutFromShift.
     */
    boolean mIsTaskShouldSetOutFromShift;

    public static ClockFragment getInstance() {
        return instance;
    }
    /**
     * Tries the fragment context, then the application context, then the activity, and returns the
     * ids of every widget bound to WidgetProvider; the tasks call it on their background thread
     * and put the result into their update broadcast.
     */
    private int[] getWidgetId(){
        Context context = getContext();
        if (context == null)
            context = App.getContext();
        if (context == null)
            context = getActivity();
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
        return appWidgetManger.getAppWidgetIds(thisWidget);
    }

    public static ClockFragment newInstance() {
        return new ClockFragment();
    }

    /**
     * The tag "FragmentQuestions" is what removeQuestionsDialog searches for, and adding to the
     * back stack lets Back remove the questions; any exception from the transaction is only
     * printed, and the questions are not shown.
     */
    private void showDialog() {

        QuestionsFragment questionsFragment = new QuestionsFragment();
        try {
            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction().replace(R.id.questionsFragmentPlaceHolder, questionsFragment, "FragmentQuestions").addToBackStack(null).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void addManually() {
        // Today's report is fetched asynchronously; UserReportTask decides whether to open the
        // report list or the single-entry editor.
        new UserReportTask().execute();
    }

    @Override
    public void checkOut() {
        super.stopCount();
        isOut = true;
        if (helper == null) {
            Context context = getContext();
            if (context == null)
                context = getActivity();
            if (context == null)
                context = App.getContext();
            helper = new AppPreferences(context);
        }
        helper.setIsOut(1);

        isShowingBack = false;
        showFrontAnim.start();
        if (this.startedAtTextView != null)
            this.startedAtTextView.setText("");
        if (this.elapsedTimeTextView != null)
            this.elapsedTimeTextView.setText("");
        if (alarmReceiver == null)
            alarmReceiver = new NotificationAlertAlarmReceiver();
        alarmReceiver.cancelAlarm();
    }

    @Override
    public void checkin(SyncStatus syncStatus) {
        // Any exception from the preference write or flipCard is ignored, which leaves the card as
        // it was.
        super.stopCount();
        isOut = false;
        try {
            helper.setIsOut(0);
            flipCard(syncStatus);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void checkinTask() {
        new CheckinTask().execute();
    }

    @Override
    public void checkoutTask() {
        if (this.mIsCheckoutByUserClick && this.mListener != null && App.getInstance().getSettings(App.getContext()).isAutoNote()) {
            this.mIsTaskShouldSetOutFromShift = true;
            this.mListener.onFragmentClockShowNoteRequest();
        } else {
            this.mIsTaskShouldSetOutFromShift = false;
            continueCheckoutTask();
        }
    }

    /**
     * Called by the host once the note step is done, to run the actual server checkout.
     */
    public void continueCheckoutTask() {
        new CheckoutTask().execute();
    }

    public boolean getIsTaskShouldSetOutFromShift() {
        return mIsTaskShouldSetOutFromShift;
    }

    @Override
    public ViewGroup inflateView(LayoutInflater inflater, ViewGroup container) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_clock, container, false);
        finishAnsersPopup = (RelativeLayout) rootView.findViewById(R.id.finishAnsersPopup);
        mProgressAnswers = (ProgressBar) rootView.findViewById(R.id.sendingAnswersProgress);
        switchLayout = rootView.findViewById(R.id.switchLayout);
        employeeLayout = rootView.findViewById(R.id.employeeLayout);
        reportsLayout = rootView.findViewById(R.id.reportsLayout);
        addNoteImageView = (ImageView) rootView.findViewById(R.id.addNoteImageView);
        absenceImageView = (ImageView) rootView.findViewById(R.id.absenceImageView);
        addManualyImageView = (ImageView) rootView.findViewById(R.id.addManualyImageView);
        mAnswersPopupSaveTv = (TextView) rootView.findViewById(R.id.answersPopupSaveTv);
        addNoteTextView = (TextView) rootView.findViewById(R.id.addNoteTextView);
        absenceTextView = (TextView) rootView.findViewById(R.id.absenceTextView);
        addManualyTextView = (TextView) rootView.findViewById(R.id.addManualyTextView);
        mAnswerspopupTitle = (TextView) rootView.findViewById(R.id.answerspopupTitle);
        View.OnClickListener addManuallyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addManually();
            }
        };
        addManualyTextView.setOnClickListener(addManuallyClick);
        addManualyImageView.setOnClickListener(addManuallyClick);
        // The team entry is visible only to moderators; user comes from the "userKey" argument
        // read in onCreate.
        employeeLayout.setVisibility(user.isModerator() ? View.VISIBLE : View.INVISIBLE);
        reportsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentsListener listener = getFragmentsListener();
                if (listener != null) {
                    listener.onReportsRequest();
                }
            }
        });

        employeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentsListener listener = getFragmentsListener();
                if (listener != null) {

                    listener.onMyTeamClicked();
                }
            }
        });

        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchState();
            }
        });

        // Notes may be added only while checked in; when isOut is true a dialog explains this and
        // the host is not called.
        View.OnClickListener addNoteClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOut) {
                    App.getInstance().showOkDialog(getContext(), 0, getString(R.string.send_comment_only_when_logged_in), R.string.ok);
                } else {
                    FragmentsListener listener = getFragmentsListener();
                    if (listener != null) {
                        listener.onAddNote();
                    }
                }
            }
        };
        addNoteTextView.setOnClickListener(addNoteClick);
        addNoteImageView.setOnClickListener(addNoteClick);

        View.OnClickListener absenceClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentsListener listener = getFragmentsListener();
                if (listener != null) {
                    listener.onAddAbsense();
                }
            }
        };
        absenceTextView.setOnClickListener(absenceClick);
        absenceImageView.setOnClickListener(absenceClick);
        return rootView;
    }

    @Override
    public void onAnswersSentFailed() {
        // The popup tells of the failure and closes on the save text; the questions are kept.
        mProgressAnswers.setVisibility(View.GONE);
        mAnswerspopupTitle.setText(R.string.error);
        // Replaces any earlier click handler on the save text, so after a failure it only hides
        // the popup.
        mAnswersPopupSaveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAnsersPopup.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAnswersSentSuccess() {
        Context context = getActivity();
        if (context == null)
            context = getContext();
        if (context == null)
            context = App.getContext();
        mProgressAnswers.setVisibility(View.GONE);
        mAnswerspopupTitle.setText(context.getResources().getString(R.string.sentSuccessfully));
        mAnswersPopupSaveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAnsersPopup.setVisibility(View.GONE);
                AppState.questions = null;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (ClockListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            user = (Employee) getArguments().getSerializable("userKey");
        } catch (NullPointerException | ClassCastException ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null && !getIsCheckoutByUserClick()) {
            mListener.onFragmentClockRefreshRequest();
        }
    }

    @Override
    public void onStartSending() {
        finishAnsersPopup.setVisibility(View.VISIBLE);
        mAnswerspopupTitle.setText(getActivity().getResources().getString(R.string.sending));
    }

    public void removeQuestionsDialog(Context context) {
        // The question fragment is removed only when it is found and visible; a hidden one stays
        // in the child manager.
        Fragment fragment = (QuestionsFragment) getChildFragmentManager().findFragmentByTag("FragmentQuestions");
        if (fragment != null && fragment.isVisible()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }

    }

    public void sendAnswers(Context context, String params) {
        // The thread pool executor lets the answers upload run alongside other AsyncTasks instead
        // of waiting behind them on the default serial executor.
        new SendAnswersTask(context, params, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the card side. Turning to the front hides the start time and clears the elapsed
     * text. Turning to the back shows the start time, and when the user is out it puts the stop
     * label in the elapsed view and clears the start time.
     */
    public void switchState() {
        if (isShowingBack) {
            showFrontAnim.start();
            isShowingBack = false;
            this.startedAtTextView.setVisibility(View.INVISIBLE);
            this.elapsedTimeTextView.setText("");

        } else {
            showBackAnim.start();
            isShowingBack = true;
            if (this.startedAtTextView != null) {
                this.startedAtTextView.setVisibility(View.VISIBLE);
            }
            if (isOut) {
                this.elapsedTimeTextView.setText(getActivity().getResources().getString(R.string.stop));
                this.startedAtTextView.setText("");
            } else return;
        }
    }


    public interface ClockListener {
        void onFragmentClockRefreshRequest();

        void onFragmentClockShowNoteRequest();

    }

    /**
     * Server checkout: onPreExecute stops the counter and shows a dialog, doInBackground calls the
     * API and collects widget ids, and onPostExecute applies the result on the UI thread.
     */
    class CheckoutTask extends AsyncTask<Void, Void, RequestStatus> {

        /**
         * A fresh API object for each task; its getMessage supplies the error text after execute
         * has run.
         */
        private final MeckanoApi.CheckoutTask CHECKOUT = new MeckanoApi.CheckoutTask();

        private ProgressDialog progressDialog = null;
        int[] widgetIds;

        @Override
        protected RequestStatus doInBackground(Void... params) {
            // Widget ids are collected here so onPostExecute can address the update broadcast to
            // them.
            widgetIds = getWidgetId();
            return CHECKOUT.execute(getActivity());
        }

        @Override
        protected void onPostExecute(RequestStatus requestStatus) {
            super.onPostExecute(requestStatus);
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ignored) {

            }
            // Pending questions are shown whether or not the checkout succeeded.
            if (AppState.questions != null) {
                if (AppState.questions.size() > 0) {
                    showDialog();
                }
            }
            // Success repeats the local checkOut steps, plus the stored flag and the widget
            // broadcast.
            if (requestStatus == RequestStatus.SUCCESS) {
                Context context = getContext();
                if (context == null)
                    context = getActivity();
                if (context == null)
                    context = App.getContext();
                // The same key is set to true by CheckinTask, so it records the last successful
                // server action.
                SharedPreferences sharedPref = context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
                sharedPref.edit().putBoolean("isCheckedIn", false).apply();

                // The broadcast carries the ids gathered in doInBackground so WidgetProvider
                // redraws those widgets with the new state.
                Intent intent = new Intent(context.getApplicationContext(), WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(intent);

                isOut = true;
                helper.setIsOut(1);
                isShowingBack = false;
                showFrontAnim.start();
                startedAtTextView.setText("");
                elapsedTimeTextView.setText("");
                if (alarmReceiver == null)
                    alarmReceiver = new NotificationAlertAlarmReceiver();
                alarmReceiver.cancelAlarm();
            } else {
                // Nothing more to do (including the location reset) once the screen is gone
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // A refresh is requested only when the elapsed text is empty, so an existing
                // display is left alone.
                if (TextUtils.isEmpty(elapsedTimeTextView.getText()) && mListener != null) {
                    mListener.onFragmentClockRefreshRequest();
                }
                // Example: NO_INTERNET gives the title "NO INTERNET" (the enum name with
                // underscores replaced by spaces) and a try-again message; every other failure
                // shows the API's own message under an error title.
                if (requestStatus != RequestStatus.NO_INTERNET)
                    App.getInstance().showOkDialog(getContext(), R.string.error, CHECKOUT.getMessage(App.getContext()), R.string.ok);
                else {
                    App.getInstance().showOkDialog(getContext(), requestStatus.name().replace("_", " "), getString(R.string.tryAgainLater), R.string.ok, new App.DialogCallback() {
                        @Override
                        public void onDialogPositiveClicked(DialogInterface dialog) {
                        }

                        @Override
                        public void onDialogNegativeClicked(DialogInterface dialog) {
                        }
                    });
                }
            }

            // Runs after success, and after a failure only while the activity is alive, because
            // the early return above skips it.
            new AppPreferences(App.getContext()).resetLastLocation();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ClockFragment.this.stopCount();
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Checkout");
                progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Server check-in, with the same three-step flow as CheckoutTask, plus storing the returned
     * time entry and rescheduling the alarm.
     */
    public class CheckinTask extends AsyncTask<Void, Void, RequestStatus> {

        private final MeckanoApi.CheckinTask CHECKIN = new MeckanoApi.CheckinTask();

        private ProgressDialog progressDialog = null;
        /**
         * Captured when the task is constructed and used for the background API call;
         * onPostExecute looks up its own context again.
         */
        final Context context = getContext();
        private int[] widgetIds;

        @Override
        protected RequestStatus doInBackground(Void... params) {
            widgetIds = getWidgetId();
            return CHECKIN.execute(context);
        }

        @Override
        protected void onPostExecute(RequestStatus requestStatus) {
            super.onPostExecute(requestStatus);
            // Falls back through fragment, activity and application context so the preference
            // write and broadcast can still run after detaching.
            Context context = getContext();
            if (context == null)
                context = getActivity();
            if (context == null)
                context = App.getContext();
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            if (AppState.questions != null) {
                if (AppState.questions.size() > 0) {
                    showDialog();
                }
            }
            if (requestStatus == RequestStatus.SUCCESS) {
                if (context != null) {
                    SharedPreferences sharedPref = context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
                    sharedPref.edit().putBoolean("isCheckedIn", true).apply();
                }
                Intent intent = new Intent(context.getApplicationContext(), WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(intent);

                // The API data is the new time entry; it is stored globally and passed to checkin,
                // which flips the card to show it.
                AppState.curTimeEntry = (SyncStatus) CHECKIN.getData();
                checkin(AppState.curTimeEntry);
                if (alarmReceiver == null)
                    alarmReceiver = new NotificationAlertAlarmReceiver();
                // The alarm is cancelled before being set again.
                alarmReceiver.cancelAlarm();
                alarmReceiver.setAlarm();
            } else {
                // Nothing more to do (including the location reset) once the screen is gone
                if (context == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (requestStatus != RequestStatus.NO_INTERNET)
                    App.getInstance().showOkDialog(context, R.string.error, CHECKIN.getMessage(App.getContext()), R.string.ok);
                else {
                    App.getInstance().showOkDialog(context, requestStatus.name().replace("_", " "), getString(R.string.tryAgainLater), R.string.ok, new App.DialogCallback() {
                        @Override
                        public void onDialogPositiveClicked(DialogInterface dialog) {
                        }

                        @Override
                        public void onDialogNegativeClicked(DialogInterface dialog) {
                        }
                    });
                }
            }
            new AppPreferences(context).resetLastLocation();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ClockFragment.this.stopCount();

            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Checkin");
                progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The screen view is tracked only when the dialog could be shown, that is, while
                // the activity is alive.
                AnalyticsTracker.trackActivity("Home Screen", "", "appview", "");
            }
        }
    }

    /**
     * Fetches today's attendance report and sends the user to the report list or to the editor for
     * one entry.
     */
    private class UserReportTask extends AsyncTask<Void, Void, RequestStatus> {
        private final MeckanoApi.UserReportTask USER_REPORT = new MeckanoApi.UserReportTask();

        private ProgressDialog progressDialog = null;

        @Override
        protected RequestStatus doInBackground(Void... params) {

            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            // The time fields are set to their minimum values before formatting.
            cal.set(Calendar.HOUR, cal.getMinimum(Calendar.HOUR));
            cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));

            final String startDate = ClockCardFragment.FORMAT.format(cal.getTime());
            // Both dates are formatted from the same Calendar instant, so the request covers a
            // single day.
            final String endDate = ClockCardFragment.FORMAT.format(cal.getTime());

            return USER_REPORT.execute(getActivity(), startDate, endDate);
        }

        @Override
        protected void onPostExecute(RequestStatus requestStatus) {
            super.onPostExecute(requestStatus);

            if (progressDialog != null)
                progressDialog.dismiss();

            if (requestStatus == RequestStatus.SUCCESS) {
                final List<DailyAttendance> data = (List<DailyAttendance>) USER_REPORT.getData();
                // Example: two or more entries open ActivityReports; one entry is edited directly;
                // an empty list edits a new blank DailyAttendance.
                if (data.size() > 1) {
                    Intent intent = new Intent(getActivity(), ActivityReports.class);
                    startActivity(intent);
                } else {

                    try {
                        DailyAttendance report = data.isEmpty() ? new DailyAttendance() : data.get(0);
                        // The chosen entry is saved through helper and passed as JSON with its day
                        // to ActivityUpdateEntry; the current activity is then finished. A JSON
                        // error is only printed, and nothing is opened.
                        helper.saveReport(report);

                        Intent intent = new Intent(getActivity(), ActivityUpdateEntry.class);
                        intent.putExtra("data", report.toJSON().toString());
                        intent.putExtra("day", report.getDay());
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                }
            } else {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // An empty API message is replaced by the generic report search failure text.
                final String message = TextUtils.isEmpty(USER_REPORT.getMessage(App.getContext())) ? getString(R.string.search_report_failed) : USER_REPORT.getMessage(App.getContext());

                App.getInstance().showOkDialog(getContext(), R.string.error, message, R.string.ok);
            }
            // As in the other tasks, the early return on a gone activity skips this reset.
            new AppPreferences(getContext()).resetLastLocation();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getString(R.string.search_report));
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }
}
