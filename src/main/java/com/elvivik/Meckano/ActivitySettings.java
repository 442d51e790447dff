/*
 * Settings screen that shows and edits the user's work preferences, storing them in two places:
 * the "MECKANO" shared preferences (first day of month, day off, hourly price) and the AppSettings
 * object from App, which saveSettings persists. onCreate runs in a fixed order: ask for
 * notification permission, load the stored day of month, inflate the layout, wire every widget in
 * initViews, attach the day-off listeners, then paint the stored day off. The day-of-month popup
 * is driven by mSelectedDate, which the grid adapter, the grid click listener and the Save button
 * all share. Reminder days live only as view selection states until onStop copies them into
 * settings and reschedules alarms.
 */
package com.elvivik.Meckano;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvivik.Meckano.util.Listeners.ResultCallback2;

import com.elvivik.Meckano.entity.AppSettings;
import com.elvivik.Meckano.services.ReminderAlarmReceiver;
import com.elvivik.Meckano.util.AlertHelper;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppHelper;
import com.elvivik.Meckano.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivitySettings extends FragmentActivity implements View.OnClickListener {

    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult, so only this
     * request can lead to the rationale dialog.
     */
    public static final int CODE_REQUEST_NOTIFICATIONS_PERMISSION = 200;
    /**
     * Seven slots filled in initViews from Sunday at index 0 to Saturday at index 6; a stored
     * reminder day d maps to index d - 1, so Tuesday at index 2 is stored as 3.
     */
    private TextView[] reminderDays = {null, null, null, null, null, null, null};
    /**
     * Created on the first onStop and then reused, so the same receiver cancels and sets the
     * alarms each time.
     */
    private ReminderAlarmReceiver alarmReceiver = null;
    /**
     * True while the day-of-month popup is visible; the scroll touch listener and onBackPressed
     * read it to close the popup first.
     */
    private boolean isPopupShown;
    private TextView mFridayTv, mSatTv, mSunTv, mFirstDayTv;
    RelativeLayout mCalLayout;
    ScrollView mainScroll;
    EditText mPriceSettingsEt;
    TextView mPriceSettingsTv;
    LinearLayout mainLinear;
    RelativeLayout mPriceSettingsLayout, mPopup;
    TextView mPopupSaveTv;
    GridView mGrid;
    /**
     * Day of month from 1 to 28, loaded from "FirstDay", changed by grid taps and written back
     * only when the popup's Save is tapped.
     */
    int mSelectedDate = 1;
    ArrayList<Button> mPopupBtns;
    /**
     * Toggling selection is the only record of a reminder day while the screen is open;
     * setAlarmSettings reads these states in onStop.
     */
    private View.OnClickListener reminderButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
        }
    };

    /**
     * Stores the chosen day and a flag marking that it was chosen here, then updates the label and
     * closes the popup; each value goes through its own editor and apply.
     */
    View.OnClickListener onPopupSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            getSharedPreferences("MECKANO", Context.MODE_PRIVATE).edit()
                    .putInt("FirstDay", mSelectedDate).apply();
            getSharedPreferences("MECKANO", Context.MODE_PRIVATE).edit()
                    .putBoolean("didOverrideFirstDayInApp", true).apply();
            mFirstDayTv.setText(mSelectedDate + " " + getResources().getString(R.string.ofEveryMonth));
            showPopup(false);
        }
    };
    /**
     * Feeds the popup grid a fixed 28 cells numbered 1 to 28, whatever the month, highlighting the
     * one equal to mSelectedDate.
     */
    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return 28;
        }

        @Override
        public Button getItem(int position) {
            return mPopupBtns.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        // Reuses convertView when given, so text colour and background are set on every call;
        // otherwise a recycled cell could keep the blue highlight. Position 4, for example, shows
        // "5" and is blue only when mSelectedDate is 5.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                tv = new TextView(getApplicationContext());
            } else {
                tv = (TextView) convertView;
            }
            tv.setGravity(Gravity.CENTER);
            int currentDay = position + 1;
            tv.setText(String.valueOf(currentDay));
            int myBackground;
            if (currentDay == mSelectedDate) {
                tv.setTextColor(Color.WHITE);
                myBackground = R.drawable.both_flat_blue;
            } else {
                tv.setTextColor(Color.BLACK);
                myBackground = R.drawable.both_flat_white;
            }

            tv.setBackgroundResource(myBackground);
            tv.setId(position);
            return tv;
        }

    };
    /**
     * Turns the tapped position into a day (position 9 gives day 10) and redraws the grid so the
     * highlight moves; nothing is stored until Save.
     */
    AdapterView.OnItemClickListener popupClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            mSelectedDate = position + 1;
            mAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Stored by ordinal under "DAY_OFF" and decoded by number in setData (friday 0, saturday 1,
     * sunday 2), so reordering the constants changes what saved values mean.
     */
    enum FreeDay {
        friday, saturday, sunday
    }
    ;

    /**
     * The positive button restarts the whole application through App, so the new language reaches
     * every screen.
     */
    private void changeLanguageAlert(Context context) {
        AlertHelper.showAlertWithPositiveButton(context, R.string.change_language_msg, R.string.ok, new ResultCallback2() {
            @Override
            public void result(Object... params) {
                App.getInstance().restartApplication();
            }
        });
    }

    /**
     * Reads the saved day, dropping any taps not yet saved; runs in onCreate and each time the
     * popup opens.
     */
    private void getSelectedDayOfMonth() {
        mSelectedDate = getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getInt("FirstDay", 1);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Every listener calls this again rather than holding one reference; changes made through it
     * are written out only by saveSettings.
     */
    private AppSettings getSettings() {
        return App.getInstance().getSettings(App.getContext());
    }

    /**
     * Sends taps on the three day-off labels to this activity's onClick, which tells them apart by
     * view id.
     */
    private void initControllers() {
        mFridayTv.setOnClickListener(this);
        mSatTv.setOnClickListener(this);
        mSunTv.setOnClickListener(this);
    }

    private void initViews(Bundle savedInstanceState) {
        mainScroll = findViewById(R.id.mainScroll);
        mFridayTv = findViewById(R.id.fridayTv);
        mSatTv = findViewById(R.id.satTv);
        mSunTv = findViewById(R.id.sunTv);

        mGrid = findViewById(R.id.dateGrid);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(popupClickListener);
        mFirstDayTv = findViewById(R.id.firstDayTv);
        // Shows the day loaded by getSelectedDayOfMonth, which onCreate calls before this method.
        mFirstDayTv.setText(mSelectedDate + " " + getResources().getString(R.string.ofEveryMonth));

        mainLinear = findViewById(R.id.mainLinear);
        mPopup = findViewById(R.id.popupLayout);
        mPopupSaveTv = findViewById(R.id.popupSaveTv);
        mPopupSaveTv.setOnClickListener(onPopupSaveClickListener);
        mCalLayout = findViewById(R.id.calLayout);
        mCalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showPopup(true);
            }
        });
        mPriceSettingsEt = findViewById(R.id.priceSettingsEt);
        mPriceSettingsTv = findViewById(R.id.priceSettingsTv);
        mPriceSettingsLayout = findViewById(R.id.priceSettingsLayout);
        // The price is kept as text, with "0" when nothing has been stored.
        mPriceSettingsTv.setText(getSharedPreferences("MECKANO",
                Context.MODE_PRIVATE).getString("hourly_price", "0"));
        // The field starts with the same price, since leaving the screen stores what it holds.
        mPriceSettingsEt.setText(mPriceSettingsTv.getText());
        // On Enter the typed text is stored, the label is reloaded from preferences and shown in
        // place of the field, and the keyboard is hidden. The action is not checked, so both the
        // down and up events of one press run the block; returning false lets the field still
        // handle the key.
        mPriceSettingsEt.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    getSharedPreferences("MECKANO", Context.MODE_PRIVATE).edit()
                            .putString("hourly_price", mPriceSettingsEt.getText().toString()).apply();
                    mPriceSettingsTv.setText("");
                    mPriceSettingsTv.setVisibility(View.VISIBLE);
                    mPriceSettingsEt.setVisibility(View.GONE);
                    mPriceSettingsTv.setText(getSharedPreferences("MECKANO",
                            Context.MODE_PRIVATE).getString("hourly_price",
                            "0"));
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            mPriceSettingsEt.getWindowToken(), 0);
                }
                return false;
            }
        });
        // Tapping the price row swaps the label for the edit field, focuses it and asks for the
        // keyboard.
        mPriceSettingsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPriceSettingsTv.setVisibility(View.GONE);
                mPriceSettingsEt.setVisibility(View.VISIBLE);
                mPriceSettingsEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPriceSettingsEt,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        });


        // Used here only to preselect stored reminder days; the listeners below fetch settings
        // again on each event.
        final AppSettings settings = getSettings();

        TextView headerTitle = findViewById(R.id.headerTitle);
        headerTitle.setText(getString(R.string.title_activity_settings));

        View headerLink = findViewById(R.id.headerBack);
        headerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.setCurrentActivity(ActivitySettings.this);
                finish();
            }
        });

        reminderDays[0] = findViewById(R.id.sun);
        reminderDays[0].setOnClickListener(reminderButtonClickListener);
        reminderDays[0].setText(getString(R.string.day_sun));
        reminderDays[1] = findViewById(R.id.mon);
        reminderDays[1].setOnClickListener(reminderButtonClickListener);
        reminderDays[1].setText(getString(R.string.day_mon));
        reminderDays[2] = findViewById(R.id.tue);
        reminderDays[2].setOnClickListener(reminderButtonClickListener);
        reminderDays[2].setText(getString(R.string.day_tue));
        reminderDays[3] = findViewById(R.id.wed);
        reminderDays[3].setOnClickListener(reminderButtonClickListener);
        reminderDays[3].setText(getString(R.string.day_wed));
        reminderDays[4] = findViewById(R.id.thu);
        reminderDays[4].setOnClickListener(reminderButtonClickListener);
        reminderDays[4].setText(getString(R.string.day_thu));
        reminderDays[5] = findViewById(R.id.fri);
        reminderDays[5].setOnClickListener(reminderButtonClickListener);
        reminderDays[5].setText(getString(R.string.day_fri));
        reminderDays[6] = findViewById(R.id.sat);
        reminderDays[6].setOnClickListener(reminderButtonClickListener);
        reminderDays[6].setText(getString(R.string.day_sat));

        // Stored days run 1 to 7 with 1 as Sunday, so day 1 selects reminderDays[0].
        if (settings.isReminderDaysSet()) {
            for (int d : settings.getReminderDays()) {
                reminderDays[d - 1].setSelected(true);
            }
        }

        // Any touch on the scroll area closes an open popup; returning false still lets the view
        // scroll.
        mainScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isPopupShown) {
                    showPopup(false);
                }
                return false;
            }
        });


        // Shared by the start and end labels and told apart by view id; the picker opens at the
        // stored time for either label, and at the current clock time for any other view.
        final View.OnClickListener dayClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (ActivitySettings.this != null) {
                    if (!ActivitySettings.this.isFinishing()) {
                        Calendar calendar = Calendar.getInstance();
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        final int finalHour, finalMinute;

                        if (v.getId() == R.id.startDay) {
                            hour = getSettings().getStartDayHour();
                            minute = getSettings().getStartDayMinute();
                        } else if (v.getId() == R.id.endDay) {
                            hour = getSettings().getEndDayHour();
                            minute = getSettings().getEndDayMinute();
                        }
                        finalHour = hour;
                        finalMinute = minute;

                        // Writes the picked hour and minute into settings and relabels the tapped
                        // view; no saveSettings call follows here, while setAlarmSettings calls it
                        // in onStop.
                        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker arg0, int hourOfDay,
                                                  int minute) {
                                if (v.getId() == R.id.startDay) {
                                    getSettings().setStartDayHour(hourOfDay);
                                    getSettings().setStartDayMinute(minute);
                                    ((TextView) v).setText(getSettings().getStartDay());
                                } else if (v.getId() == R.id.endDay) {
                                    getSettings().setEndDayHour(hourOfDay);
                                    getSettings().setEndDayMinute(minute);
                                    ((TextView) v).setText(getSettings().getEndDay());
                                }
                            }
                        };

                        // The last argument opens the picker in 24-hour mode.
                        TimePickerDialog timePickerDialog = new TimePickerDialog(ActivitySettings.this, timeSetListener, finalHour, finalMinute, true);
                        timePickerDialog.setTitle("Select Time");
                        timePickerDialog.show();
                    }
                }
            }
        };

        TextView tvStartDay = findViewById(R.id.startDay);
        tvStartDay.setText(getSettings().getStartDay());


        tvStartDay.setOnClickListener(dayClickListener);

        TextView tvEndDay = findViewById(R.id.endDay);
        tvEndDay.setText(getSettings().getEndDay());
        tvEndDay.setOnClickListener(dayClickListener);

        // One builder serves the notify-hours, language and check-in dialogs; each click sets its
        // own single-choice items just before create, so each dialog shows its own list.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Done only closes the dialog, since each list choice is saved as soon as it is tapped.
        dialog.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });

        TextView tvNoifyHours = findViewById(R.id.notifyHours);
        tvNoifyHours.setText(getSettings().getNotifyAlertHoursString());
        tvNoifyHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is the list index itself, so it marks the checked row; tapping
                // a row saves at once and leaves the dialog open.
                dialog.setSingleChoiceItems(getSettings().getHoursList(), getSettings().getNotifyAlertHours(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        getSettings().setNotifyAlertHours(which);
                        tvNoifyHours.setText(getSettings().getNotifyAlertHoursString());
                        saveSettings();
                    }
                });
                dialog.create().show();
            }
        });

        final TextView tvLanguage = findViewById(R.id.language);
        tvLanguage.setText(getSettings().getLanguageName());
        tvLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivitySettings.this.isFinishing()) {
                    return;
                }
                // This positive button is set on the shared builder for this dialog only; it is
                // put back to a plain Done once the dialog is made.
                dialog.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posting 100 ms later on this thread's Handler refreshes the locale and
                        // shows the restart prompt after the dialog's click handling has finished.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().refreshLocale();
                                changeLanguageAlert(ActivitySettings.this);
                            }
                        }, 100);
                    }
                });
                // Picking a language saves it at once; the restart prompt comes only from the Done
                // button set above.
                dialog.setSingleChoiceItems(getSettings().getLanguagesNames(), getSettings().getLanguageIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        getSettings().setLanguageByIndex(which);
                        tvLanguage.setText(getSettings().getLanguageName());
                        saveSettings();


                    }
                });
                dialog.create().show();
                dialog.setPositiveButton(R.string.done, null);
            }
        });


        // A checkbox's click fires after it toggles, so isChecked gives the new value that is
        // saved.
        final CheckBox chkRequirePasword = findViewById(R.id.requirePassword);
        chkRequirePasword.setChecked(getSettings().isRequirePasswordEveryOpening());
        chkRequirePasword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setRequirePasswordEveryOpening(chkRequirePasword.isChecked());
                saveSettings();
            }
        });

        // Same pattern as the password box: the new checked state is stored and saved on each
        // click.
        final CheckBox autoNote = findViewById(R.id.take_auto_note);
        autoNote.setChecked(getSettings().isAutoNote());
        autoNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setIsAutoNote(autoNote.isChecked());
                saveSettings();

            }
        });

        final CheckBox autoNote_tasks = findViewById(R.id.take_auto_note_tasks);
        autoNote_tasks.setChecked(getSettings().isAutoNoteTasks());
        autoNote_tasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSettings().setIsAutoNoteTasks(autoNote_tasks.isChecked());
                saveSettings();
            }
        });

        // Like notify hours, the stored check-in value is the index of the chosen row.
        final TextView tvCheckIn = findViewById(R.id.checkInValue);
        tvCheckIn.setText(getSettings().getCheckInString());
        tvCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setSingleChoiceItems(getSettings().getCheckInHoursList(), getSettings().getCheckInHours(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        getSettings().setCheckInHours(which);
                        tvCheckIn.setText(getSettings().getCheckInString());
                        saveSettings();
                    }
                });
                dialog.create().show();
            }
        });
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions return at
     * once; the request is made only if not yet granted, and its answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestNotificationPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        if(ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, CODE_REQUEST_NOTIFICATIONS_PERMISSION);
        }
    }

    /**
     * Stores the enum ordinal, which setData maps back to a day.
     */
    private void saveDayoff(FreeDay fd) {
        getSharedPreferences("MECKANO", Context.MODE_PRIVATE).edit()
                .putInt("DAY_OFF", fd.ordinal()).apply();
    }

    private void saveSettings() {
        App.getInstance().saveSettings();
    }

    /**
     * Rebuilds the reminder days from scratch: clears them, adds i + 1 for each selected view,
     * saves, then cancels every alarm before setting new ones so old days do not linger. With
     * Sunday and Wednesday selected, days 1 and 4 are stored.
     */
    private void setAlarmSettings() {
        AppSettings settings = getSettings();
        settings.clearReminderDays();
        for (int i = 0; i < reminderDays.length; i++) {
            if (reminderDays[i].isSelected()) {
                settings.addReminderDay(i + 1);
            }
        }
        saveSettings();
        if(alarmReceiver == null) {
            alarmReceiver = new ReminderAlarmReceiver();
        }
        alarmReceiver.cancelAllAlarms(this);
        alarmReceiver.setAlarm(this);
    }

    /**
     * With nothing stored the default 2 gives Sunday, and any value outside 0 to 2 also falls back
     * to Sunday.
     */
    private void setData() {
        SharedPreferences sp = getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
        int fd = sp.getInt("DAY_OFF", 2);

        FreeDay freeDay;
        switch (fd) {
            case 0:
                freeDay = FreeDay.friday;
                break;
            case 1:
                freeDay = FreeDay.saturday;
                break;
            case 2:
                freeDay = FreeDay.sunday;
                break;
            default:
                freeDay = FreeDay.sunday;
                break;
        }
        setFreeDay(freeDay);
    }

    /**
     * The chosen day gets the disabled text colour on a white background and the other two get
     * white text on blue; Friday always uses the right-flat shape, Saturday the both-flat one and
     * Sunday the left-flat one. Context.getDrawable needs API 21, so older versions take the
     * Resources branch.
     */
    private void setFreeDay(FreeDay fd) {
        switch (fd) {
            case friday:
                mFridayTv.setTextColor(getResources().getColor(R.color.common_plus_signin_btn_text_dark_disabled));
                mSatTv.setTextColor(getResources().getColor(android.R.color.white));
                mSunTv.setTextColor(getResources().getColor(android.R.color.white));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mFridayTv.setBackground(getDrawable(R.drawable.right_flat_white));
                    mSatTv.setBackground(getDrawable(R.drawable.both_flat_blue));
                    mSunTv.setBackground(getDrawable(R.drawable.left_flat_blue));
                } else {
                    mFridayTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_flat_white));
                    mSatTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.both_flat_blue));
                    mSunTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_flat_blue));

                }
                break;
            case saturday:
                mSatTv.setTextColor(getResources().getColor(R.color.common_plus_signin_btn_text_dark_disabled));
                mFridayTv.setTextColor(getResources().getColor(android.R.color.white));
                mSunTv.setTextColor(getResources().getColor(android.R.color.white));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mSatTv.setBackground(getDrawable(R.drawable.both_flat_white));
                    mFridayTv.setBackground(getDrawable(R.drawable.right_flat_blue));
                    mSunTv.setBackground(getDrawable(R.drawable.left_flat_blue));
                } else {
                    mSatTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.both_flat_white));
                    mFridayTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_flat_blue));
                    mSunTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_flat_blue));
                }
                break;
            case sunday:
                mSunTv.setTextColor(getResources().getColor(R.color.common_plus_signin_btn_text_dark_disabled));
                mSatTv.setTextColor(getResources().getColor(android.R.color.white));
                mFridayTv.setTextColor(getResources().getColor(android.R.color.white));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mSunTv.setBackground(getDrawable(R.drawable.left_flat_white));
                    mSatTv.setBackground(getDrawable(R.drawable.both_flat_blue));
                    mFridayTv.setBackground(getDrawable(R.drawable.right_flat_blue));
                } else {
                    mSunTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_flat_white));
                    mSatTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.both_flat_blue));
                    mFridayTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_flat_blue));
                }
                break;
        }
    }

    /**
     * The positive button opens this app's system settings page through AppHelper; the negative
     * one does nothing.
     */
    private void showNotificationRational() {
        NotificationHelper.showRationalDialog(this, R.string.notificationsTitle,
                R.string.notificationsMsg, R.string.action_settings,
                R.string.notificationsNegBtn, new NotificationHelper.RationalListener() {
                    @Override
                    public void onRationalNegativeClicked() {
                    }

                    @Override
                    public void onRationalPositiveClicked() {
                        AppHelper.showAppSettings(ActivitySettings.this);
                    }
                });
    }

    /**
     * Opening reloads the saved day so the grid highlights it, and darkens the screen behind;
     * closing restores the white background.
     */
    private void showPopup(boolean isShown) {
        if (isShown) {
            isPopupShown = true;
            getSelectedDayOfMonth();
            mainLinear.setBackgroundColor(getResources().getColor(
                    R.color.dark_trasparent));
            mPopup.setVisibility(View.VISIBLE);
        } else {
            mainLinear.setBackgroundColor(Color.WHITE);
            mPopup.setVisibility(View.GONE);
            isPopupShown = false;
        }
    }

    /**
     * Wraps the base context with App's locale so this screen's resources load in the chosen
     * language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.getInstance().refreshLocale(newBase));
    }

    /**
     * Back closes an open popup first. Otherwise the price field's text is stored even if Enter
     * was never pressed, and then the screen closes.
     */
    @Override
    public void onBackPressed() {
        if(isPopupShown) {
            showPopup(false);
        }
        else {
            getSharedPreferences("MECKANO", Context.MODE_PRIVATE)
                .edit()
                .putString(
                    "hourly_price",
                    mPriceSettingsEt.getText().toString()
                )
                .apply();
            AppState.setCurrentActivity(this);
            super.onBackPressed();
        }
    }

    /**
     * Maps the tapped label to a day off, repaints the three labels and stores the choice.
     */
    @Override
    public void onClick(View v) {
        FreeDay fd = null;
        int id = v.getId();
        if (id == R.id.fridayTv) {
            fd = FreeDay.friday;
        } else if (id == R.id.satTv) {
            fd = FreeDay.saturday;
        } else if (id == R.id.sunTv) {
            fd = FreeDay.sunday;
        }
        setFreeDay(fd);
        saveDayoff(fd);
    }

    /**
     * setContentView must come before initViews, which finds the views; getSelectedDayOfMonth runs
     * before initViews so the label shows the stored day; setData runs last because it paints the
     * labels that initViews looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestNotificationPermissions();
        getSelectedDayOfMonth();
        setContentView(R.layout.activity_settings);
        initViews(savedInstanceState);
        initControllers();
        setData();
    }

    /**
     * The rationale dialog appears only for this screen's request code, and only when AppHelper
     * reports that a rationale should be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == CODE_REQUEST_NOTIFICATIONS_PERMISSION &&
                AppHelper.isShowRationale(this, permissions)) {
            showNotificationRational();
        }
    }


    /**
     * Runs each time the screen stops, including when the user switches apps, so reminder
     * selections are saved and the alarms are rescheduled every time.
     */
    @Override
    protected void onStop() {
        setAlarmSettings();
        super.onStop();
    }
}
