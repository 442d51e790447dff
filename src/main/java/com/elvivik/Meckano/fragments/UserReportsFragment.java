/*
 * Shows the days of one pay period, fetched with MeckanoApi.UserReportTask between a start date
 * and an end date derived from the "FirstDay" preference, together with the period's total hours.
 * Both refresh methods remember the chosen month and call fetch, which runs FetchReportsTask.
 * While it loads, that task disables the host through Enableable and shows a loading view; when it
 * finishes, it refills the reports list that ReportsAdapter displays. Each row's ReportViewHolder
 * either opens ActivityUpdateEntry for its day or, for a day with no times, opens an inline row
 * whose SendReportTask adds a shift and then refreshes. reorder sorts that same list by date.
 */
package com.elvivik.Meckano.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.elvivik.Meckano.ActivityUpdateEntry;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.custom.Enableable;
import com.elvivik.Meckano.entity.DailyAttendance;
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

import org.json.JSONException;

/**
 * The time report: the period's days from userReport, the time counterpart of UserReportsFragment2.
 */
public class UserReportsFragment extends Fragment {

    /**
     * Shared with the adapter and cleared and refilled in place, so the adapter's reference always
     * points at the current days.
     */
    private final List<DailyAttendance> reports = new ArrayList<>();

    private ArrayAdapter<DailyAttendance> reportsArrayAdatpter;
    private ListView reportsListView;
    private Enableable listener;
    private MeckanoApi.UserReportTask service;
    private ViewGroup view;
    private AppPreferences helper;
    private TextView totalTimeHoursTextView;
    private View totalTimeHoursLayout;
    private ViewSwitcher viewSwitcher;
    /**
     * Read inside the comparator; reorder flips it before each sort.
     */
    private boolean asecndingOrder = true;
    /**
     * -1 means no month was chosen, so refresh() works out the current period; month uses
     * Calendar.MONTH numbering, starting at 0.
     */
    int month = -1, year = -1;

    public UserReportsFragment() {
    }

    public static UserReportsFragment newInstance() {
        return new UserReportsFragment();
    }

    /**
     * Prefers the context captured in onAttach, then the current activity if it implements
     * Enableable, otherwise null; callers check for null.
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement Enableable leaves listener null instead of failing the
        // attach.
        try {
            listener = (Enableable) context;
        } catch (ClassCastException e) {
            listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One UserReportTask serves every fetch; its getData is read after each fetch completes.
        service = new MeckanoApi.UserReportTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_user_time_reports, container, false);
        helper = new AppPreferences(getActivity());
        reportsListView = (ListView) view.findViewById(R.id.reportsListView);
        totalTimeHoursTextView = (TextView) view.findViewById(R.id.totalTimeHoursTextView);
        totalTimeHoursLayout = view.findViewById(R.id.totalTimeHoursLayout);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        reportsArrayAdatpter = new ReportsAdapter(getActivity(), reports);
        reportsListView.setAdapter(reportsArrayAdatpter);
        // view is assigned above, so this call fetches; earlier refresh calls only recorded the
        // month.
        refresh();

        return view;
    }

    /**
     * Reloads the month chosen last, or the current period when none was chosen. Before the view
     * exists nothing is fetched: onCreateView loads it.
     */
    public void refresh() {
        if (month != -1) {
            refresh(month, year);
            return;
        }
        if (view == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // FirstDay is the day of the month on which fetch starts a period; the default of 1 gives
        // calendar months.
        SharedPreferences preferences = App.getContext().getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
        final int firstDay = preferences.getInt("FirstDay", 1);

        // When today is before the configured first day, the period began last month.
        if (firstDay > 1 && firstDay > cal.get(Calendar.DAY_OF_MONTH)) {
            // For example, with FirstDay 20 and today the 5th, the period began on the 20th of the
            // previous month; Calendar is lenient by default, so month 0 minus 1 rolls back to
            // December of the previous year.
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
        }
        fetch(cal, firstDay);
    }

    public void refresh(int month, int year) {
        this.month = month;
        this.year = year;
        if (view == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Today's day of month is kept here; fetch replaces it before any date is formatted.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        SharedPreferences preferences = App.getContext().getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
        fetch(cal, preferences.getInt("FirstDay", 1));
    }

    /**
     * The period runs from firstDay of cal's month to the day before firstDay in the next month, or
     * to the month's last day when firstDay is 1.
     */
    private void fetch(Calendar cal, int firstDay) {
        // Example: with firstDay 20, the start is the 20th of cal's month, then day 19 and month
        // plus 1 give an end on the 19th of the next month.
        cal.set(Calendar.DAY_OF_MONTH, firstDay);
        String startDate = UserReportsFragment2.FORMAT.format(cal.getTime());
        if (firstDay > 1) {
            cal.set(Calendar.DAY_OF_MONTH, firstDay - 1);
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        } else {
            // getActualMaximum gives the last day of cal's month, 28 to 31.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        String endDate = UserReportsFragment2.FORMAT.format(cal.getTime());
        // Both dates are formatted with UserReportsFragment2.FORMAT and arrive as params[0] and
        // params[1].
        new FetchReportsTask().execute(startDate, endDate);
    }

    private class FetchReportsTask extends AsyncTask<String, Void, RequestStatus> {

        @Override
        protected RequestStatus doInBackground(String... params) {
            // Any exception from the request is swallowed, and the result is then NO_DATA.
            RequestStatus status = RequestStatus.NO_DATA;
            try {
                status = service.execute(App.getContext(), params[0], params[1]);
            } catch (Exception e) {
            }
            return status;
        }

        @Override
        protected void onPostExecute(RequestStatus status) {
            super.onPostExecute(status);
            // The host is enabled again whether the fetch succeeded or not.
            if (getListener() != null) {
                getListener().enable(true);
            }

            if (status == RequestStatus.SUCCESS) {
                List<DailyAttendance> data = (List<DailyAttendance>) service.getData();

                // Cleared and refilled in place, so the adapter, which holds this list, sees the
                // new days.
                reports.clear();
                reports.addAll(data);
                reportsArrayAdatpter.notifyDataSetChanged();

                // The month's total from each day's seconds; an empty day has -1.
                int seconds = 0;
                for (DailyAttendance report : reports) {
                    if (report.getTotalSeconds() > 0) {
                        seconds += report.getTotalSeconds();
                    }
                }
                // Example: 30600 seconds gives 30600 / 3600 = 8 hours and 30600 / 60 % 60 = 30
                // minutes, shown as "8:30"; hours are not padded and can exceed 24.
                int minutes = seconds / 60 % 60;
                totalTimeHoursTextView.setText(seconds / 3600 + ":" + (minutes < 10 ? "0" : "") + minutes);
                totalTimeHoursLayout.setVisibility(View.VISIBLE);
            } else {
                // A period that failed to load shows no days rather than the previous period's.
                reports.clear();
                reportsArrayAdatpter.notifyDataSetChanged();
            }
            // The list is shown after both outcomes.
            viewSwitcher.setDisplayedChild(1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getListener() != null) {
                getListener().enable(false);
            }
            // INVISIBLE keeps the total row's space while the period loads.
            totalTimeHoursLayout.setVisibility(View.INVISIBLE);
            // [0] loading, [1] the list.
            viewSwitcher.setDisplayedChild(0);
        }

    }

    private class ReportsAdapter extends ArrayAdapter<DailyAttendance> {

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        public ReportsAdapter(Context context, List<DailyAttendance> items) {
            super(context, R.layout.adapter_time_report, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows inflate without a parent, and each view keeps its ReportViewHolder as its
                // tag, so a recycled view reuses its lookups and listeners.
                view = inflater.inflate(R.layout.adapter_time_report, null);
                view.setTag(new ReportViewHolder(view));
            }

            ReportViewHolder h = (ReportViewHolder) view.getTag();
            DailyAttendance item = getItem(position);
            // setReport rebinds the holder to this row's day, so the listeners set once in the
            // constructor act on the item now shown.
            h.setReport(item);
            // The add row is visible only for the selected day.
            h.showSecondRow(item.selected);

            return view;
        }

    }

    private class SendReportTask extends AsyncTask<String, String, RequestStatus> {

        /**
         * Each SendReportTask has its own AddEntryTask, so each send gets a separate request
         * object.
         */
        private final MeckanoApi.AddEntryTask ADD_ENTRY = new MeckanoApi.AddEntryTask();
        private ProgressDialog progressDialog = null;

        @Override
        protected RequestStatus doInBackground(String... params) {
            // day, check-in time and check-out time, in that order.
            return ADD_ENTRY.execute(getActivity(), params);
        }

        @Override
        protected void onPostExecute(RequestStatus status) {
            super.onPostExecute(status);
            progressDialog.dismiss();
            if (status == RequestStatus.SUCCESS) {
                // Reloads the remembered month, or the current period if none was chosen, so the
                // new shift appears.
                refresh();
            } else if (status != RequestStatus.NO_DATA) {
                // NO_DATA shows no toast; any other failure shows the add-shift error.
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

    }

    private class ReportViewHolder {

        private final View container;
        private final View secondContainer;
        private final TextView dayTextView;
        private final TextView dayNameTextView;
        private final TextView tapTextView;
        private final TextView checkinTimeTextView;
        private final TextView checkoutTimeTextView;
        private final TextView totalTimeTextView;
        private final TextView commentTextView;
        private final ImageView addImageView;
        private final TimePicker entryEt;
        private final TimePicker exitEt;
        private final Button saveBtn;
        private final Button cancelBtn;

        private DailyAttendance report;

        public ReportViewHolder(View view) {
            container = view.findViewById(R.id.container);
            secondContainer = view.findViewById(R.id.secondContainer);
            dayTextView = (TextView) view.findViewById(R.id.dayTextView);
            dayNameTextView = (TextView) view.findViewById(R.id.dayNameTextView);
            tapTextView = (TextView) view.findViewById(R.id.tapTextView);
            checkinTimeTextView = (TextView) view.findViewById(R.id.checkinTimeTextView);
            checkoutTimeTextView = (TextView) view.findViewById(R.id.checkoutTimeTextView);
            totalTimeTextView = (TextView) view.findViewById(R.id.totalTimeTextView);
            commentTextView = (TextView) view.findViewById(R.id.commentTextView);
            addImageView = (ImageView) view.findViewById(R.id.addImageView);
            entryEt = (TimePicker) view.findViewById(R.id.entryEt);
            exitEt = (TimePicker) view.findViewById(R.id.exitEt);
            saveBtn = (Button) view.findViewById(R.id.saveBtn);
            cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
            entryEt.setIs24HourView(true);
            exitEt.setIs24HourView(true);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportClicked();
                }
            });
            addImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting the day opens its add row on redraw.
                    unselectReportsAndRefresh(report);
                }
            });
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The times go as hour:minute without zero padding, so hour 7 and minute 5
                    // give "7:5".
                    new SendReportTask().execute(report.getDay(),
                            entryEt.getCurrentHour() + ":" + entryEt.getCurrentMinute(),
                            exitEt.getCurrentHour() + ":" + exitEt.getCurrentMinute());
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag hides this day's add row on the next redraw.
                    report.selected = false;
                    reportsArrayAdatpter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Parses a "dd/MM/yyyy" day and returns its abbreviated weekday name in the default locale.
         */
        private String getDayName(String day) {
            try {
                return new SimpleDateFormat("EEE").format(UserReportsFragment2.DAY_FORMAT.parse(day));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A day that fails to parse shows no weekday name.
            return "";
        }

        /**
         * Saves the day and opens the editor for it; ActivityReports refreshes on its result (999).
         */
        private void reportClicked() {
            try {
                Intent intent = new Intent(getActivity(), ActivityUpdateEntry.class);
                // The day is also stored in preferences before the editor opens.
                helper.saveReport(report);
                intent.putExtra("data", report.toJSON().toString());
                intent.putExtra("day", report.getDay());
                // Started through the activity, so the result goes to the activity rather than to
                // this fragment, and the editor sees a calling activity.
                getActivity().startActivityForResult(intent, 999);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void unselectReportsAndRefresh(DailyAttendance report) {
            for (DailyAttendance r : reports) {
                // Reference comparison marks only the tapped day as selected and clears the rest,
                // so at most one add row is open.
                r.selected = r == report;
            }
            reportsArrayAdatpter.notifyDataSetChanged();
        }

        public void showSecondRow(boolean show) {
            secondContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void setReport(DailyAttendance report) {
            this.report = report;
            // getDay is "dd/MM/yyyy"; the first five characters give "dd/MM".
            dayTextView.setText(report.getDay().substring(0, 5));
            dayNameTextView.setText(getDayName(report.getDay()));

            // A day whose check-in and check-out are both "X" has no entry: it shows the add
            // prompt and icon instead of the times.
            boolean empty = "X".equals(report.getCheckinTime()) && "X".equals(report.getCheckoutTime());
            tapTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
            addImageView.setVisibility(empty ? View.VISIBLE : View.GONE);
            checkinTimeTextView.setVisibility(empty ? View.GONE : View.VISIBLE);
            checkoutTimeTextView.setVisibility(empty ? View.GONE : View.VISIBLE);
            totalTimeTextView.setVisibility(empty ? View.GONE : View.VISIBLE);
            checkinTimeTextView.setText(report.getCheckinTime());
            checkoutTimeTextView.setText(report.getCheckoutTime());
            totalTimeTextView.setText(report.getTotalTime());
            // An empty comment or the literal "null" shows blank.
            commentTextView.setText(!TextUtils.isEmpty(report.getComment()) && !"null".equalsIgnoreCase(report.getComment()) ? report.getComment() : "");
        }

    }

    public void reorder() {
        // The flag is toggled before sorting, so the first call sorts newest first.
        asecndingOrder = !asecndingOrder;
        Collections.sort(reports, new Comparator<DailyAttendance>() {
            @Override
            public int compare(DailyAttendance lhs, DailyAttendance rhs) {
                try {
                    // Both days parse as dd/MM/yyyy; in ascending order the earlier day sorts
                    // first.
                    Date rhsDate = UserReportsFragment2.DAY_FORMAT.parse(rhs.getDay());
                    Date lhsDate = UserReportsFragment2.DAY_FORMAT.parse(lhs.getDay());
                    long difference = asecndingOrder ? lhsDate.getTime() - rhsDate.getTime() : rhsDate.getTime() - lhsDate.getTime();
                    // Long.signum turns the millisecond difference into -1, 0 or 1 without
                    // truncating it to int.
                    return Long.signum(difference);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // If either day fails to parse, the comparison returns -1.
                return -1;
            }
        });
        // The adapter holds the list itself, so it shows the sorted order at once.
        reportsArrayAdatpter.notifyDataSetChanged();
    }

}
