/*
 * An Android screen that shows time-clock and tasks reports for one month, in a two-page
 * ViewPager, with arrows to step the year and month and a dialog to email that month's report. The
 * chosen month and year live in currentMonth and currentYear and are copied into App's
 * lastSelectedMonth and lastSelectedYear, so reopening the screen restores them; back and close
 * reset both to -1. When the FirstDay preference is above 1, the labels show the month after
 * currentMonth, and the following year after December, but refresh calls and the email range still
 * use currentMonth itself. The email is sent by an AsyncTask that shows a progress dialog and then
 * reports errors.
 */
package com.elvivik.Meckano;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.ui.tabs.ReportPagerAdapter;

import com.elvivik.Meckano.AppState.Tab;
import com.elvivik.Meckano.custom.Enableable;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppHelper;
import com.elvivik.Meckano.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityReports extends FragmentActivity implements Enableable {
    // Options.
    private boolean timeClock = true;
    /**
     * Placeholder values; onCreate and initFilters replace all four before any arrow can be
     * clicked. Months are Calendar's zero-based indexes, which also index MONTHS.
     */
    private int     currentYear  = 2015;
    private int     currentMonth = Calendar.JANUARY;
    /**
     * Reset in initFilters to this year plus 35, which caps the year increment arrow.
     */
    private int     maxYear      = 2020;
    private int     maxMonth     = Calendar.JANUARY;

    // Views.
    private TextView  yearsTextView;
    private ImageView yearsDecImageView;
    private ImageView yearsIncImageView;
    private TextView  monthsTextView;
    private ImageView monthsDecImageView;
    private ImageView monthsIncImageView;

    private TextView taskReportTextView;
    private TextView timeClockReportTextView;
    private ViewPager reportsViewPager;
    private ReportPagerAdapter pagerAdapter;

    private ImageView orderImageView;
    private ImageView refreshImageView;
    private ImageView closeImageView;
    private ImageView reportImageView;

    // Constants.
    private static String[] MONTHS;

    /**
     * Formats the day-month-year bounds of the emailed range. It is used only from the send
     * dialog's click handler.
     */
    @SuppressLint("SimpleDateFormat")
    final static SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    private AppPreferences helper;

    // First day of the reporting month, read from the preferences.
    private int firstDay = 1;

    // The wait shown while a report is sent; dismissed at destroy so its window does not leak.
    private ProgressDialog progressDialog = null;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through App.getInstance().refreshLocale before attaching, so
        // this activity resolves its resources from the context that call returns.
        super.attachBaseContext(App.getInstance().refreshLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new AppPreferences(this);

        // FirstDay defaults to 1, which makes the labels show currentMonth itself instead of the
        // following month.
        final SharedPreferences prefs = ActivityReports.this.getSharedPreferences(
                "MECKANO", MODE_PRIVATE);
        if (prefs != null) {
            firstDay = prefs.getInt("FirstDay", 1);
        }

        // Set month names.
        MONTHS = getResources().getStringArray(R.array.MONTHS);

        // -1 marks that no year was chosen earlier, so today's year is used.
        currentYear  = App.getInstance().lastSelectedYear  == -1 ? AppHelper.getYearInt(AppHelper.newDateNow())  : App.getInstance().lastSelectedYear ;

        // Overwritten in initFilters with today's year plus 35.
        maxYear      = AppHelper.getYearInt(AppHelper.newDateNow());

        // Set contents.
        setContentView(R.layout.activity_reports);

        // These need the layout set above. The button and filter listeners use pagerAdapter, which
        // is only created in initReportsViewPager, but no click can arrive before onCreate
        // returns.
        initButtons();
        initFilters();
        initReportsViewPager();

        // Select proper tab according to bundle.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("tasks")) {
            // A "tasks" extra opens on the tasks page instead of the default time-clock page.
            selectTasks();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initButtons() {
        // Initialize time-clock/tasks buttons.
        orderImageView = (ImageView) findViewById(R.id.orderImageView);
        orderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ordering and refreshing are delegated to the adapter.
                pagerAdapter.reorder();
            }
        });

        refreshImageView = (ImageView) findViewById(R.id.refreshImageView);
        refreshImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerAdapter.refresh();
            }
        });

        closeImageView = (ImageView) findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close does the same as back: time tab, cleared month and year selection, the
                // main screen in a new task, then finish.
                AppState.TAB = Tab.TIME;
                AppState.setCurrentActivity(ActivityReports.this);
                resetMonthAndYear();
                goToMainActivity();
                finish();
            }
        });

        taskReportTextView = (TextView) findViewById(R.id.taskReportTextView);
        timeClockReportTextView = (TextView) findViewById(R.id.timeClockReportTextView);
        taskReportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTasks();
            }
        });

        timeClockReportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time clock is page 0. onPageSelected calls flip again, which does nothing
                // because the state already matches.
                flip(true);

                reportsViewPager.setCurrentItem(0);
            }
        });

        reportImageView = (ImageView) findViewById(R.id.reportImageView);
        reportImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
    }
    private void initFilters() {
        // Initialize year/month filter buttons.
        yearsTextView = (TextView) findViewById(R.id.yearsTextView);
        monthsTextView = (TextView) findViewById(R.id.monthsTextView);
        yearsDecImageView = (ImageView) findViewById(R.id.yearsDecImageView);
        yearsIncImageView = (ImageView) findViewById(R.id.yearsIncImageView);
        monthsDecImageView = (ImageView) findViewById(R.id.monthsDecImageView);
        monthsIncImageView = (ImageView) findViewById(R.id.monthsIncImageView);

        yearsTextView.setText(String.valueOf(currentYear));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Determine the current month.
        currentMonth = App.getInstance().lastSelectedMonth == -1
                ? firstDay > calendar.get(Calendar.DAY_OF_MONTH) ? calendar.get(Calendar.MONTH) - 1 : calendar.get(Calendar.MONTH)
                : App.getInstance().lastSelectedMonth;
        // In January before the first day, the period began in December of the year before.
        if (currentMonth < Calendar.JANUARY) {
            currentMonth = Calendar.DECEMBER;
            currentYear--;
        }
        // Years can be stepped up to 35 beyond today's year; there is no lower limit.
        maxYear = calendar.get(Calendar.YEAR) + 35;

        // Could be current calendar or the same as before activating this activity.
        maxMonth = currentMonth;

        // With FirstDay above 1, the label names the month after currentMonth. For example,
        // currentMonth 11 (December) of year Y is shown as January of Y+1.
        if (firstDay == 1) {
            monthsTextView.setText(MONTHS[currentMonth]);
        } else {
            monthsTextView.setText(MONTHS[this.nextMonth()]);
            if (this.nextMonth() == Calendar.JANUARY) {
                yearsTextView.setText(String.valueOf(currentYear + 1));
            } else {
                yearsTextView.setText(String.valueOf(currentYear));
            }
        }

        // Set year range.
        yearsDecImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back a year always makes both increment arrows visible again.
                yearsIncImageView.setVisibility(View.VISIBLE);
                monthsIncImageView.setVisibility(View.VISIBLE);
                currentYear--;

                App.getInstance().lastSelectedYear = currentYear;
                yearsTextView.setText(String.valueOf(currentYear));
                // The adapter gets the stored month and year, not the adjusted ones shown in the
                // labels.
                pagerAdapter.refresh(currentMonth, currentYear);
                if (firstDay == 1) {
                    monthsTextView.setText(MONTHS[currentMonth]);
                } else {
                    monthsTextView.setText(MONTHS[nextMonth()]);
                    // The January shown for December belongs to the following year.
                    if (currentMonth == Calendar.DECEMBER) {
                        yearsTextView.setText(String.valueOf(currentYear + 1));
                    }
                }
            }
        });

        yearsIncImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enable click while current date years is smaller the max years.
                if (currentYear < maxYear) {
                    // The month is saved along with the year here so that both survive a return to
                    // this screen.
                    currentYear++;
                    App.getInstance().lastSelectedYear = currentYear;
                    App.getInstance().lastSelectedMonth = currentMonth;

                    if (currentYear == maxYear) {
                        if (firstDay == 1) {
                            monthsTextView.setText(MONTHS[currentMonth]);
                        } else {
                            monthsTextView.setText(MONTHS[nextMonth()]);
                        }

                        monthsTextView.setText(MONTHS[currentMonth]);
                    }

                    yearsTextView.setText(String.valueOf(currentYear));
                    pagerAdapter.refresh(currentMonth, currentYear);

                    if (firstDay == 1) {
                        monthsTextView.setText(MONTHS[currentMonth]);
                    } else {
                        monthsTextView.setText(MONTHS[nextMonth()]);
                        // The January shown for December belongs to the following year.
                        if (currentMonth == Calendar.DECEMBER) {
                            yearsTextView.setText(String.valueOf(currentYear + 1));
                        }
                    }

                    // The arrow is hidden once the year reaches maxYear, so it cannot pass 35
                    // years ahead.
                    yearsIncImageView.setVisibility(maxYear == currentYear ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });

        monthsDecImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // January wraps to December; the year is then decremented and saved through
                // setYear.
                currentMonth = currentMonth != Calendar.JANUARY ? currentMonth - 1 : Calendar.DECEMBER;

                App.getInstance().lastSelectedMonth = currentMonth;

                if (currentMonth == Calendar.DECEMBER) {
                    currentYear--;
                    setYear(currentYear);
                }

                // After stepping back, a forward step is possible again, so the increment arrow is
                // shown.
                monthsIncImageView.setVisibility(View.VISIBLE);

                if (firstDay == 1) {
                    monthsTextView.setText(MONTHS[currentMonth]);
                    pagerAdapter.refresh(currentMonth, currentYear);
                    yearsTextView.setText(String.valueOf(currentYear));
                } else {
                    pagerAdapter.refresh(currentMonth, currentYear);
                    monthsTextView.setText(MONTHS[nextMonth()]);
                    yearsTextView.setText(String.valueOf(currentYear));

                    if (firstDay > 1 && currentMonth == Calendar.DECEMBER) {
                        yearsTextView.setText(String.valueOf(currentYear + 1));
                    }
                }
            }
        });

        monthsIncImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (firstDay > 1 && currentMonth == Calendar.NOVEMBER) {
                    yearsTextView.setText(String.valueOf(currentYear + 1));
                }

                // December (11) wraps to January (0) and moves into the next year. Month steps are
                // not checked against maxYear.
                currentMonth++;
                if (currentMonth > Calendar.DECEMBER) {
                    currentMonth = Calendar.JANUARY;
                    currentYear++;
                    setYear(currentYear);
                }

                // The month is saved after any wrap, so the saved month and year stay consistent.
                App.getInstance().lastSelectedMonth = currentMonth;
                monthsDecImageView.setVisibility(View.VISIBLE);

                if (firstDay == 1) {
                    monthsTextView.setText(MONTHS[currentMonth]);
                    pagerAdapter.refresh(currentMonth, currentYear);
                } else {
                    pagerAdapter.refresh(currentMonth, currentYear);
                    monthsTextView.setText(MONTHS[nextMonth()]);
                    // Returning here keeps the next-year label set here from being overwritten by
                    // the plain currentYear below; the stored year stays currentYear.
                    if (currentMonth == Calendar.DECEMBER) {
                        yearsTextView.setText(String.valueOf(currentYear + 1));
                        return;
                    }
                }
                yearsTextView.setText(String.valueOf(currentYear));
            }
        });
    }
    public void initReportsViewPager() {
        // Initialize reports view pager.
        reportsViewPager = (ViewPager) findViewById(R.id.reportsViewPager);

        // The adapter gets this activity as its second argument.
        pagerAdapter = new ReportPagerAdapter(getSupportFragmentManager(), this);

        reportsViewPager.setAdapter(pagerAdapter);
        reportsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 highlights the time clock and page 1 the tasks. The adapter is refreshed
                // with the page index.
                flip(position == 0);

                pagerAdapter.refresh(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void enable(boolean enabled) {
        // Turns the navigation, tab and filter arrow controls on or off together.
        orderImageView.setEnabled(enabled);
        closeImageView.setEnabled(enabled);
        refreshImageView.setEnabled(enabled);
        taskReportTextView.setEnabled(enabled);
        timeClockReportTextView.setEnabled(enabled);
        reportsViewPager.setEnabled(enabled);
        yearsDecImageView.setEnabled(enabled);
        yearsIncImageView.setEnabled(enabled);
        monthsDecImageView.setEnabled(enabled);
        monthsIncImageView.setEnabled(enabled);
    }

    /**
     * Stores and shows the year as given, without the next-year adjustment; callers set the label
     * again afterwards where FirstDay needs it.
     */
    private void setYear(int year) {
        App.getInstance().lastSelectedYear = year;
        yearsTextView.setText(String.valueOf(year));
    }

    private void resetMonthAndYear() {
        // -1 is the marker that onCreate and initFilters read as "start from today".
        App.getInstance().lastSelectedYear = -1;
        App.getInstance().lastSelectedMonth = -1;
    }


    protected void flip(boolean timeClock) {
        // Restyles the tabs only when the mode changes. setTimeClock changes the field without
        // restyling, after which a flip to the same value is skipped.
        if (this.timeClock == timeClock) {
            return;
        }
        timeClockReportTextView.setTextColor(timeClock ?
                getResources().getColor(R.color.light_blue) : Color.WHITE);
        taskReportTextView.setTextColor(!timeClock ?
                getResources().getColor(R.color.light_blue) : Color.WHITE);

        timeClockReportTextView.setBackgroundResource(timeClock ?
                R.drawable.shape_time_clock_on : R.drawable.shape_time_clock_off);
        taskReportTextView.setBackgroundResource(timeClock ?
                R.drawable.shape_tasks_off : R.drawable.shape_tasks_on);

        this.timeClock = timeClock;
    }

    private void selectTasks() {
        // The tab state is set before the switch to page 1.
        AppState.TAB = Tab.TASKS;
        flip(false);
        AppState.handleErrorIfNeed(this);
        reportsViewPager.setCurrentItem(1);
    }

    private void goToMainActivity() {
        Intent intent = new Intent(this,  ActivityMain.class);
        // NEW_TASK is added to the intent that starts the main screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing to do if the request was canceled.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 999 refreshes the adapter.
        if (requestCode == 999) {
            pagerAdapter.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        AppState.TAB = Tab.TIME;
        AppState.setCurrentActivity(this);

        resetMonthAndYear();
        goToMainActivity();
        finish();
    }

    public boolean isTimeClock() {
        return timeClock;
    }

    public int getCurrentMonth() {
        return currentMonth;
    }

    public int getCurrentYear() {
        return currentYear;
    }

    /**
     * These setters change only the fields: no label, saved selection or adapter is updated.
     */
    public void setCurrentMonth(int currentMonth) {
        this.currentMonth = currentMonth;
    }

    public void setCurrentYear(int currentYear) {
        this.currentYear = currentYear;
    }

    public void setTimeClock(boolean timeClock) {
        this.timeClock = timeClock;
    }

    public void refreshMonth() {
        monthsTextView = (TextView) findViewById(R.id.monthsTextView);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Clears the saved selection so the next launch starts from today, then redraws the labels
        // from the current fields with the same FirstDay rule as initFilters.
        App.getInstance().lastSelectedMonth = -1;
        App.getInstance().lastSelectedYear = -1;
        if (firstDay == 1) {
            monthsTextView.setText(MONTHS[currentMonth]);
            yearsTextView.setText(String.valueOf(currentYear));
        } else {
            monthsTextView.setText(MONTHS[this.nextMonth()]);
            if (this.nextMonth() == Calendar.JANUARY) {
                yearsTextView.setText(String.valueOf(currentYear + 1));
            } else {
                yearsTextView.setText(String.valueOf(currentYear));
            }
        }
    }
    public void resetTitels() {
        currentYear  = AppHelper.getYearInt(AppHelper.newDateNow());

        // One is subtracted to get the Calendar month index used below. Unlike initFilters, this
        // does not step back a month when today is before FirstDay.
        currentMonth = AppHelper.getMonthInt(AppHelper.newDateNow())-1;
        App.getInstance().lastSelectedMonth = currentMonth;
        App.getInstance().lastSelectedYear = currentYear;
        // With FirstDay above 1, December's label shows the following year, because the label
        // reads January.
        yearsTextView.setText(String.valueOf(firstDay > 1 && currentMonth == Calendar.DECEMBER ? currentYear + 1 : currentYear));
        monthsTextView.setText(MONTHS[firstDay == 1 ? currentMonth : nextMonth()]);
    }

    protected void sendReport() {
        final EditText emailEditText = new EditText(this);
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setHint(getString(R.string.email_hint));
        // Prefilled with the last address saved by the positive button.
        emailEditText.setText(helper.getEmail());

        // No dialog is shown on a finishing activity.
        if (isFinishing()) {
            return;
        }

        App.getInstance().showDialog(this, R.string.send_report,
                getString(R.string.enter_email), R.string.ok, R.string.cancel,
                false, false,
                emailEditText,
                new App.DialogCallback() {
                    @Override
                    public void onDialogPositiveClicked(DialogInterface dialog) {
                        String email = emailEditText.getText().toString();

                        // An invalid address shows a toast and sends nothing.
                        if (!App.isValidEmail(email)) {
                            Toast.makeText(ActivityReports.this,
                                    getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
                            return;
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());

                        // DATE is set to 1 before any getTime call, and Calendar fields are only
                        // recomputed then, so today's day number never spills a 31st into the next
                        // month. The range is always the whole calendar month, whatever FirstDay
                        // is; February of a leap year gives the 1st to the 29th.
                        cal.set(Calendar.MONTH, currentMonth);
                        cal.set(Calendar.YEAR, currentYear);
                        cal.set(Calendar.DATE, 1);

                        String fromDate = FORMAT.format(cal.getTime());
                        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        String toDate = FORMAT.format(cal.getTime());

                        // The address is saved only after it passes validation.
                        helper.saveEmail(email);

                        // The parameters are passed in the order from, to, email.
                        new SendEmailReportTask().execute(fromDate, toDate, email);
                    }

                    @Override
                    public void onDialogNegativeClicked(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Months 0 to 10 give the next index; 11 (December) and any value outside 0 to 11 give January
     * (0).
     */
    private int nextMonth() {
        return currentMonth <= Calendar.NOVEMBER && currentMonth >= 0 ? currentMonth+1 : Calendar.JANUARY;
    }

    private class SendEmailReportTask extends AsyncTask<String, String, RequestStatus> {
        /**
         * The result message for the error dialog is read from this same request object after it
         * finishes.
         */
        private final MeckanoApi.SendEmailReportTask SEND_EMAIL_REPORT = new MeckanoApi.SendEmailReportTask();

        @Override
        protected RequestStatus doInBackground(String... params) {
            // Runs on a background thread with the activity as the context.
            return SEND_EMAIL_REPORT.execute(ActivityReports.this, params);
        }

        @Override
        protected void onPostExecute(RequestStatus requestStatus) {
            super.onPostExecute(requestStatus);

            // No wait was shown for a finishing screen, and destroy has dismissed it already.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // SUCCESS and NO_DATA both count as done; any other status shows an error dialog whose
            // OK button finishes the screen.
            if (requestStatus != RequestStatus.SUCCESS
                    && requestStatus != RequestStatus.NO_DATA) {

                // A dialog cannot be shown over a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                App.getInstance().showOkDialog(ActivityReports.this, R.string.error,
                        SEND_EMAIL_REPORT.getMessage(App.getContext()),
                        R.string.ok, new App.DialogCallback() {
                            @Override
                            public void onDialogPositiveClicked(DialogInterface dialog) {
                                AppState.setCurrentActivity(ActivityReports.this);
                                finish();
                            }

                            @Override
                            public void onDialogNegativeClicked(DialogInterface dialog) {

                            }
                        });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFinishing()) {
                return;
            }

            // Runs on the UI thread before the request. The dialog cannot be canceled, so it stays
            // up until onPostExecute or onDestroy dismisses it.
            progressDialog = new ProgressDialog(ActivityReports.this);
            progressDialog.setTitle(getString(R.string.send_email_report));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String[] values) {
            super.onProgressUpdate(values);
        }
    }
}
