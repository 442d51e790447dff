/*
 * Shows a scrollable list of attendance records for one reporting period and the summed time
 * worked in it. refresh builds a start and end date from either the current date or a chosen
 * month, plus a stored first-day setting, then FetchReportsTask loads records through a shared
 * service object. The task refills the one reports list that the adapter draws from. Each row's
 * holder lets the user expand a row, pick times and a task, and send a new entry through
 * SendReportTask, which reloads the period on success. A row can also open a separate editing
 * activity. The view switcher is stepped back before every fetch and forward after it, so those
 * calls stay paired.
 */
package com.elvivik.Meckano.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.elvivik.Meckano.ActivityUpdateTaskEntry;
import com.elvivik.Meckano.AppState;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.custom.ChooseTaskView2;
import com.elvivik.Meckano.custom.Enableable;
import com.elvivik.Meckano.entity.AttendanceRecord;
import com.elvivik.Meckano.entity.Task;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Can be hosted by any activity; host features are reached only through Enableable, and only if
 * the host implements it.
 */
public class UserReportsFragment2 extends Fragment {

    private static final String TAG = UserReportsFragment2.class.getSimpleName();
    /**
     * The single backing list shared by the adapter, the totals loop, row selection and reorder;
     * it is changed in place, so the adapter never needs a new list.
     */
    private final List<AttendanceRecord> reports = new ArrayList<>();

    /**
     * Day-month-year with dashes, used only to build the start and end dates sent to the service.
     */
    @SuppressLint("SimpleDateFormat")
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

    /**
     * Day-month-year with slashes, the shape of record days, parsed when sorting.
     */
    static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    private ArrayAdapter<AttendanceRecord> reportsArrayAdatpter;
    private ListView reportsListView;
    private Enableable listener;
    private MeckanoApi.ApiTask service;
    private ViewGroup view;
    private AppPreferences helper;
    private TextView totalTimeHoursTextView;
    private View totalTimeHoursLayout;
    private ViewSwitcher viewSwitcher;
    /**
     * Flipped before each sort, so since it starts true the first reorder call sorts newest first.
     */
    private boolean asecndingOrder = true;
    private ChooseTaskView2 chooseTaskView;
    /**
     * -1 means no month has been chosen and refresh() works from today; once refresh(int, int)
     * sets them, every later refresh() reuses that month and year.
     */
    int month = -1, year = -1;

    public UserReportsFragment2() {
    }

    /**
     * Takes no arguments; all state is built in onCreate and onCreateView.
     */
    public static UserReportsFragment2 newInstance() {
        return new UserReportsFragment2();
    }
    /**
     * Error dialog with a single OK button that only dismisses it; shown from onPostExecute for
     * the permission message while the tasks tab is current.
     */
    private void showNoPermissionPopup(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.error));
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Prefers the listener captured in onAttach, falls back to the current activity if it
     * implements Enableable, and otherwise returns null, so callers must null-check.
     */
    public Enableable getListener() {
        if (listener != null) {
            return listener;
        }
        if (getActivity() instanceof Enableable) {
            return (Enableable) getActivity();
        }
        return null;
    }
    /**
     * No-op until onCreateView has found the chooser. Its positive button switches AppState.TAB to
     * the time tab and goes back; the negative button does nothing. The chooser is then reloaded.
     */
    public void getTasks() {
        if (chooseTaskView != null) {
            chooseTaskView.setDialogListener(new App.DialogCallback() {

                @Override
                public void onDialogNegativeClicked(DialogInterface dialog) {

                }

                @Override
                public void onDialogPositiveClicked(DialogInterface dialog) {
                    AppState.TAB = AppState.Tab.TIME;
                    getActivity().onBackPressed();
                }

            });
            chooseTaskView.refresh();
        }

    }
    /**
     * Slides the view down by its own height over one second; fillAfter is false, so it is made
     * INVISIBLE at the end to keep it from snapping back into sight.
     */
    protected void hideCustomView(final View view) {
        // Cancels a still-running showCustomView slide, whose kept end state would otherwise fight
        // this one.
        view.clearAnimation();
        TranslateAnimation animate = new TranslateAnimation(0f, 0f, 0f, view.getHeight());
        animate.setDuration(1000);
        animate.setFillAfter(false);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animate);


    }
    /**
     * A host that does not implement Enableable throws ClassCastException here; the listener is
     * left null and getListener does the fallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (Enableable) context;
        } catch (ClassCastException e) {
            listener = null;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One service object per fragment; each fetch calls execute on it and then reads its
        // getData and getMessage, so results always come from the most recent call.
        service = new MeckanoApi.UserTaskReportTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views are found and the adapter is bound to reports before getTasks and
        // refresh start the first fetch, because the fetch fills those views.
        view = (ViewGroup) inflater.inflate(R.layout.fragment_user_reports, container, false);
        chooseTaskView = (ChooseTaskView2) view.findViewById(R.id.chooseTaskView);
        helper = new AppPreferences(getActivity());
        reportsListView = (ListView) view.findViewById(R.id.reportsListView);
        totalTimeHoursTextView = (TextView) view.findViewById(R.id.totalTimeHoursTextView);
        totalTimeHoursLayout = view.findViewById(R.id.totalTimeHoursLayout);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        // The switcher is stepped forward here. Each fetch steps it back in onPreExecute and
        // forward again when it ends, so the calls must stay paired.
        viewSwitcher.showNext();
        reportsArrayAdatpter = new ReportsAdapter(getActivity(), reports);
        reportsListView.setAdapter(reportsArrayAdatpter);
        reportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder was stored as the row's tag in ReportsAdapter.getView.
                ReportViewHolder h = (ReportViewHolder) view.getTag();
                h.getTaskReport();
            }
        });
        getTasks();
        refresh();

        return view;
    }

    /**
     * With no chosen month, the period is the one containing today. Example with FirstDay 15 in
     * month M: on the 10th, 15 > 10, so the start is the 15th of M-1 and the end is the 14th of M;
     * on the 20th, the start is the 15th of M and the end is the 14th of M+1. With FirstDay 1, the
     * period runs from the 1st to the month's last day.
     */
    public void refresh() {
        if (month != -1) {
            refresh(month, year);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // FirstDay defaults to 1, which means plain calendar months.
        SharedPreferences preferences = getActivity().getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
        final int firstDay = preferences.getInt("FirstDay", 1);

        // The reporting period starts on the configured first day of the month
        if(firstDay > 1){
            // For January this gives -1; the default lenient Calendar turns that into December of
            // the previous year.
            int month =  ( firstDay > cal.get(Calendar.DAY_OF_MONTH)? cal.get(Calendar.MONTH)  -1 : cal.get(Calendar.MONTH) ) ;
            cal.set(Calendar.MONTH,month);
        }
        cal.set(Calendar.DAY_OF_MONTH, firstDay);
        String startDate = FORMAT.format(cal.getTime());
        // now get the end date
        if(firstDay > 1){
            // The day is set before the month is moved on, so the end falls the day before the
            // next period starts; month 12 rolls into January of the next year.
            cal.set(Calendar.DAY_OF_MONTH, firstDay - 1);
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        }
        else{
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        String endDate = FORMAT.format(cal.getTime());
        new FetchReportsTask().execute(startDate, endDate);
    }

    /**
     * month is a zero-based Calendar month, since it goes straight into Calendar.MONTH. Both
     * values are stored so later refresh() calls reload the same period. With FirstDay 10 and
     * month M, the period is the 10th of M to the 9th of M+1; with FirstDay 1, it is the whole
     * month.
     */
    public void refresh(int month, int year) {
        Calendar cal = Calendar.getInstance();
        this.month = month;
        this.year = year;
        cal.setTimeInMillis(System.currentTimeMillis());
        // The day goes to 1 first, so a 30th or 31st today does not roll the chosen month over.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH,month);
        cal.set(Calendar.YEAR,year);
        SharedPreferences preferences = App.getContext().getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
        final int firstDay = preferences.getInt("FirstDay", 1);
        if(firstDay > 1){
            int monthToChek =  ( firstDay <= cal.get(Calendar.DAY_OF_MONTH))?cal.get(Calendar.MONTH) : cal.get(Calendar.MONTH) ;
            cal.set(Calendar.MONTH,monthToChek);
        }
        cal.set(Calendar.DAY_OF_MONTH, firstDay);
        String startDate = FORMAT.format(cal.getTime());
        if(firstDay > 1){
            cal.set(Calendar.DAY_OF_MONTH, firstDay - 1);
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        }
        else{
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        String endDate = FORMAT.format(cal.getTime());
        new FetchReportsTask().execute(startDate, endDate);
    }

    /**
     * Takes the start and end dates in FORMAT. onPreExecute disables the host, hides the total and
     * steps the switcher back. The fetch runs in the background, and onPostExecute re-enables the
     * host, shows errors, refills the list and totals, and steps the switcher forward.
     */
    private class FetchReportsTask extends AsyncTask<String, Void, RequestStatus> {

        @Override
        protected RequestStatus doInBackground(String... params) {
            // Stays NO_DATA when the service throws, so a failed call goes to the error branch of
            // onPostExecute.
            RequestStatus status = RequestStatus.NO_DATA;
            String startDate = params[0];
            String endDate = params[1];
            try {
                status = service.execute(App.getContext(), startDate, endDate);
            } catch (Exception e) {
                Log.e(TAG, "Fetching the task report failed", e);
            }
            return status;
        }

        @Override
        protected void onPostExecute(RequestStatus status) {
            super.onPostExecute(status);
            // Re-enabled whatever the outcome, undoing the disable done in onPreExecute.
            if (getListener() != null) {
                getListener().enable(true);
            }if (getActivity() != null && service != null && service.getMessage(getActivity())
                    != null) {
                if (service.getMessage(getActivity())
                        .contains("no permission for the selected operation")) {
                    if (AppState.TAB == AppState.Tab.TASKS) {
                        showNoPermissionPopup(service.getMessage(getActivity()));
                    }
                }
            }

            if (status == RequestStatus.SUCCESS) {

                // Unchecked cast; after a SUCCESS status, the UserTaskReportTask data is read as a
                // list of AttendanceRecord.
                List<AttendanceRecord> data = (List<AttendanceRecord>) service.getData();

                // Refilled in place because the adapter holds this same list instance.
                reports.clear();
                reports.addAll(data);
                reportsArrayAdatpter.notifyDataSetChanged();

                // Each total is read as hours:minutes. The string "null" is skipped, as is
                // anything that does not split into exactly two numeric parts. Example: 7:45 and
                // 1:30 give 8 hours and 75 minutes.
                int hours = 0;
                int minutes = 0;
                for (AttendanceRecord report : reports) {
                    String time = report.getTotalTime();
                    if ("null".equalsIgnoreCase(time)) {
                        continue;
                    }
                    String[] parts = time.split(":");
                    if (parts.length == 2) {
                        try {
                            hours += Integer.parseInt(parts[0]);
                            minutes += Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Carries whole hours out of the minutes: 75 minutes adds 1 hour, so 8 becomes 9,
                // and 75 % 60 leaves 15, giving "9:15".
                hours = hours + (minutes / 60);

                String minutesString = String.valueOf(minutes % 60);
                // Pads one-digit minutes, so 5 shows as "05"; hours are never padded.
                if (minutesString.length() == 1) {
                    minutesString = "0" + minutesString;
                }

                totalTimeHoursTextView.setText(String.valueOf(hours) + ":" + minutesString);

                if (totalTimeHoursLayout != null) {
                    totalTimeHoursLayout.setVisibility(View.VISIBLE);
                }

                if (viewSwitcher != null)
                    viewSwitcher.showNext();

            } else {
                // A failed fetch also steps the switcher forward, pairing onPreExecute's step back.
                if (viewSwitcher != null)
                    viewSwitcher.showNext();
                // Returns only after the switcher has been stepped, so the pairing holds even when
                // the activity is going away.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                String errorMessageToDisplay;

                // status is null only when service.execute itself returned null; an exception
                // leaves NO_DATA.
                if (status == null) {
                    errorMessageToDisplay = "Get task report has failed";
                } else {
                    errorMessageToDisplay = service.getMessage(getActivity());
                }
                // Only the NO_DATA message is kept, in AppState.taskPermissionError; no other
                // failure message is displayed here.
                if (errorMessageToDisplay.equalsIgnoreCase("NO_DATA")) {

                    AppState.taskPermissionError = errorMessageToDisplay;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getListener() != null) {
                getListener().enable(false);
            }

            if (totalTimeHoursLayout != null) {
                totalTimeHoursLayout.setVisibility(View.INVISIBLE);
            }
            if (viewSwitcher != null)
                viewSwitcher.showPrevious();
        }

    }

    /**
     * Reuses recycled rows; each inflated row gets one holder stored as its tag. Every bind also
     * passes the previous record, so the row can tell whether it repeats the day above it.
     */
    private class ReportsAdapter extends ArrayAdapter<AttendanceRecord> {

        /**
         * Field initializers run after the super constructor, and getContext here is
         * ArrayAdapter's, so it returns the context passed in.
         */
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        public ReportsAdapter(Context context, List<AttendanceRecord> items) {
            super(context, R.layout.adapter_task_report, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_task_report, null);
                view.setTag(new ReportViewHolder(view));
            }

            ReportViewHolder h = (ReportViewHolder) view.getTag();
            AttendanceRecord item = getItem(position);
            // The first row gets null, so a recycled holder never compares against a stale record.
            if (position > 0) {
                h.setPrevReport(getItem(position - 1));
            } else {
                h.setPrevReport(null);
            }
            h.setReport(item);
            // Expansion is read from the record's selected flag rather than the view, so it
            // survives row recycling.
            h.showSecondRow(item.selected);

            return view;
        }

    }

    /**
     * Takes the day, entry time, exit time and task id as strings and passes them to a fresh
     * AddTaskTask. A non-cancelable progress dialog blocks input meanwhile. On success the current
     * period is reloaded; NO_DATA is silent, and any other status shows a toast.
     */
    private class SendReportTask extends AsyncTask<String, String, RequestStatus> {

        private final MeckanoApi.AddTaskTask ADD_TASK;
        private ProgressDialog progressDialog;

        public SendReportTask() {
            ADD_TASK = new MeckanoApi.AddTaskTask();
            progressDialog = null;
        }

        @Override
        protected RequestStatus doInBackground(String... params) {
            return ADD_TASK.execute(getActivity(), params);
        }

        @Override
        protected void onPostExecute(RequestStatus status) {
            super.onPostExecute(status);
            progressDialog.dismiss();
            if (status == RequestStatus.SUCCESS) {
                refresh();
            } else if (status != RequestStatus.NO_DATA) {
                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.errorAddingShift), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.sending));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * One holder per inflated row. The listeners set in the constructor read the report field, so
     * they always act on whichever record was bound last.
     */
    private class ReportViewHolder {

        private final TextView dayTextView;
        private final TextView secondDayTextView;
        private final View tappingLayout;
        private final TextView tapTextView;
        private final Button saveBtn;
        private final Button cancelBtn;
        private final TimePicker entryEt;
        private final TimePicker exitEt;
        private final TextView dayNameTextView;
        private final ImageView addImageView;
        private final TextView taskName;
        private final TextView secondDayNameTextView;
        private final TextView arrowTimeTextView;
        private final TextView checkinTimeTextView;
        private final TextView checkoutTimeTextView;
        private final TextView totalTimeTextView;
        private final ImageView commentImageView;

        private LinearLayout container;
        private LinearLayout secondContainer;
        private AttendanceRecord report;
        private AttendanceRecord prevReport;

        public ReportViewHolder(View view) {
            container = (LinearLayout) view.findViewById(R.id.container);
            secondContainer = (LinearLayout) view.findViewById(R.id.secondContainer);
            tappingLayout = view.findViewById(R.id.tappingLayout);
            tapTextView = (TextView) view.findViewById(R.id.tapTextView);
            dayTextView = (TextView) view.findViewById(R.id.dayTextView);
            secondDayTextView = (TextView) view.findViewById(R.id.secondDayTextView);
            saveBtn = (Button) view.findViewById(R.id.saveBtn);
            cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
            entryEt = (TimePicker) view.findViewById(R.id.entryEt);
            exitEt = (TimePicker) view.findViewById(R.id.exitEt);
            // 24-hour pickers, so the hours sent lie in 0 to 23.
            entryEt.setIs24HourView(true);
            exitEt.setIs24HourView(true);
            dayNameTextView = (TextView) view.findViewById(R.id.dayNameTextView);
            secondDayNameTextView = (TextView) view.findViewById(R.id.secondDayNameTextView);
            arrowTimeTextView = (TextView) view.findViewById(R.id.arrowTimeTextView);
            checkinTimeTextView = (TextView) view.findViewById(R.id.checkinTimeTextView);
            checkoutTimeTextView = (TextView) view.findViewById(R.id.checkoutTimeTextView);
            totalTimeTextView = (TextView) view.findViewById(R.id.totalTimeTextView);
            taskName = (TextView) view.findViewById(R.id.taskName);
            commentImageView = (ImageView) view.findViewById(R.id.commentImageView);

            addImageView = (ImageView) view.findViewById(R.id.addImageView);
            // Selects only this row's record and clears every other, so at most one row shows its
            // entry form.
            addImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unselectReportsAndRefresh(getReport());

                }

            });
            // Installs a one-off listener on the shared chooser, then slides the chooser in. On
            // selection the task id is stored on the record first; the send is then posted to the
            // chooser's queue, after the chooser is hidden. A null task sends nothing. Times are
            // joined unpadded, so hour 9 and minute 5 go as "9:5".
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseTaskView.setListener(new ChooseTaskView2.TaskSelectionListener() {

                        @Override
                        public void onTaskSelected(final Task task) {
                            if (task!= null) {
                                report.setTid(task.getId());
                            }
                            chooseTaskView.post(new Runnable() {

                                @Override
                                public void run() {
                                    hideCustomView(chooseTaskView);
                                    if (task != null)
                                        if (Build.VERSION.SDK_INT > 22) {
                                            sendNewReport(report.getDay(), entryEt.getHour() + ":" + entryEt.getMinute(),
                                                    exitEt.getHour() + ":" + exitEt.getMinute(), String.valueOf(report.getTid()));

                                        } else {
                                            sendNewReport(report.getDay(), entryEt.getCurrentHour() + ":" + entryEt.getCurrentMinute(),
                                                    exitEt.getCurrentHour() + ":" + exitEt.getCurrentMinute(), String.valueOf(report.getTid()));

                                        }
                                }
                            });
                        }

                    });

                    showCustomView(chooseTaskView);


                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses only this row; other rows keep their state.
                    getReport().selected = false;
                    reportsArrayAdatpter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Parses a slash-separated day and returns its short weekday name in the default locale.
         */
        private String getDayName(String day) {
            SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date date = null;
            try {
                date = myFormat.parse(day);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
            return sdf.format(date);
        }

        /**
         * Saves the record to preferences and passes its name, JSON and day to the editing
         * activity. The host activity is then finished, so it is not left behind the editor. A
         * JSON error is only logged, and nothing starts.
         */
        private void reportClicked() {
            try {

                Intent intent = new Intent(getActivity(), ActivityUpdateTaskEntry.class);
                helper.saveTaskReport(report);
                String data = report.toJSON().toString();

                intent.putExtra("reportDescription", report.getTaskName());
                intent.putExtra("data", data);
                intent.putExtra("day", report.getDay());
                Log.d(TAG, "task report json = " + data);

                getActivity().startActivity(intent);
                getActivity().finish();

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        private void sendNewReport(String... reportData) {
            new SendReportTask().execute(reportData);
        }

        /**
         * Marks the record equal to the one given and clears every other; matching uses
         * AttendanceRecord.equals.
         */
        private void unselectReportsAndRefresh(AttendanceRecord report) {
            for (int i = 0; i < reports.size(); i++) {
                if (reports.get(i).equals(report))
                    reports.get(i).selected = true;
                else
                    reports.get(i).selected = false;


            }
            reportsArrayAdatpter.notifyDataSetChanged();
        }

        public AttendanceRecord getReport() {
            return this.report;
        }

        public AttendanceRecord getTaskReport() {
            return this.report;
        }

        /**
         * GONE rather than INVISIBLE, so collapsed rows take no height.
         */
        public void showSecondRow(boolean show) {
            if (show)
                secondContainer.setVisibility(View.VISIBLE);
            else
                secondContainer.setVisibility(View.GONE);
        }

        public void setPrevReport(AttendanceRecord report) {
            this.prevReport = report;
        }

        /**
         * The record's day is dd/MM/yyyy, so the first five characters give the shown dd/MM. A
         * record whose entry and exit times are both "X" is an empty day and shows only the add
         * prompt. Otherwise the times are shown, with a "null" total shown as 00:00.
         */
        public void setReport(AttendanceRecord report) {
            this.report = report;
            dayTextView.setText(report.getDay().substring(0, 5));
            secondDayTextView.setText(this.report.getDay().substring(0, 5));
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, Integer.parseInt(this.report.getDay().substring(0, 2)));
            App.getInstance().getSettings(App.getContext()).getLanguageCode();
            dayNameTextView.setText(getDayName(report.getDay()));
            secondDayNameTextView.setText(getDayName(report.getDay()));

            if ("X".equals(report.getCheckinTime()) && "X".equals(report.getCheckoutTime())) {
                tapTextView.setText(getActivity().getString(R.string.tap_to_add_task));
                checkinTimeTextView.setVisibility(View.GONE);
                arrowTimeTextView.setVisibility(View.GONE);
                checkoutTimeTextView.setVisibility(View.GONE);
                totalTimeTextView.setVisibility(View.GONE);
                taskName.setVisibility(View.GONE);
            } else {
                tapTextView.setText("-");
                checkinTimeTextView.setVisibility(View.VISIBLE);
                checkoutTimeTextView.setVisibility(View.VISIBLE);
                arrowTimeTextView.setVisibility(View.VISIBLE);
                totalTimeTextView.setVisibility(View.VISIBLE);
                if (report.getTaskName() != null && !report.getTaskName().isEmpty()) {
                    taskName.setText(report.getTaskName());
                    taskName.setVisibility(View.VISIBLE);
                } else {
                    taskName.setText("");
                }
                checkinTimeTextView.setText(report.getCheckinTime());
                checkoutTimeTextView.setText(report.getCheckoutTime());
                String totalTime = "null".equalsIgnoreCase(report.getTotalTime()) ? "00:00" : report.getTotalTime();
                totalTimeTextView.setText(totalTime);
            }
            // A blue add icon marks a row with the same day as the row above; all other rows get
            // grey.
            if (this.report != null && this.prevReport != null && this.report.getDay().equalsIgnoreCase(this.prevReport.getDay())) {
                addImageView.setImageDrawable(getResources().getDrawable(R.drawable.addblue));
            } else {
                addImageView.setImageDrawable(getResources().getDrawable(R.drawable.addgrey));
            }

            // Listeners are set again on every bind, so they follow the record now shown.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportClicked();
                }
            });
            tappingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportClicked();
                }
            });

            // The comment icon is lit only for a non-empty comment that is not the string "null".
            // Tapping it shows that comment, or opens the editor like the row does.
            int img = R.drawable.message_icon_off;
            if (!TextUtils.isEmpty(report.getComment()) && !"null".equalsIgnoreCase(report.getComment())) {
                img = R.drawable.message_icon_on;
            }
            commentImageView.setImageResource(img);
            commentImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(report.getComment()) && !"null".equalsIgnoreCase(report.getComment())) {
                        showComment(report);
                    } else {
                        reportClicked();
                    }
                }
            });

        }

    }

    protected void showComment(AttendanceRecord report) {
        // Skips the dialog once the activity is gone or finishing, so it is not attached to a
        // closing window.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        App.getInstance().showOkDialog(getContext(), R.string.comment, report.getComment(), R.string.ok);
    }

    /**
     * Slides the view up from its own height into place; fillAfter keeps the end position, and the
     * view is made VISIBLE when the slide ends.
     */
    protected void showCustomView(final View customView) {
        TranslateAnimation animate = new TranslateAnimation(0f, 0f, customView.getHeight(), 0f);
        animate.setDuration(1000);
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                customView.setVisibility(View.VISIBLE);
            }
        });
        customView.startAnimation(animate);
    }

    /**
     * Flips the order, then sorts the shared list in place by parsed day. Long.signum turns the
     * long millisecond difference into a valid int result without overflow. Collections.sort is
     * stable, so records of the same day keep their relative order.
     */
    public void reorder() {
        asecndingOrder = !asecndingOrder;
        Collections.sort(reports, new Comparator<AttendanceRecord>() {
            @Override
            public int compare(AttendanceRecord lhs, AttendanceRecord rhs) {
                try {
                    Date rhsDate = DAY_FORMAT.parse(rhs.getDay());
                    Date lhsDate = DAY_FORMAT.parse(lhs.getDay());
                    long lhsMillis = lhsDate.getTime();
                    long rhsMillis = rhsDate.getTime();
                    long difference = (asecndingOrder) ? lhsMillis - rhsMillis : rhsMillis - lhsMillis;
                    return Long.signum(difference);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return -1;
            }
        });
        reportsArrayAdatpter.notifyDataSetChanged();
    }

}
