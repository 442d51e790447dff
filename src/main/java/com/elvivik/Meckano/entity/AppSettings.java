/*
 * Holds the user's app preferences: auto-note flags, a password-on-open flag, reminder week days,
 * alert and check-in hour choices, work-day start and end times, and the display language. The
 * hour choices and the language list are built from Android string resources by init. Until init
 * has run with a non-null Context, getters that read them return fallbacks. Alert and check-in
 * hours are stored as indexes into those 25-entry label lists, and the language as one Language
 * entry. The class and its Language entries are Serializable.
 */
package com.elvivik.Meckano.entity;

import android.content.Context;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.util.AppHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppSettings implements Serializable {

    private static final long serialVersionUID = 668114509109708028L;

    private final static int DEFAULT_START_DAY_HOUR = 8; // 08:00
    private final static int DEFAULT_START_DAY_MINUTE = 0;

    private final static int DEFAULT_END_DAY_HOUR = 17; // 17:00
    private final static int DEFAULT_END_DAY_MINUTE = 0;

    /**
     * Default check-in selection. As an index into checkInList, it picks the entry built with the
     * number 23.
     */
    private final static int DEFAULT_CHECK_IN_HOURS = 23; // 23 hours


    private boolean isAutoNote;
    private boolean isAutoNoteTasks;
    private boolean requirePasswordEveryOpening;

    /**
     * number of hours before the alert notification
     */
    private int notifyAlertHours;
    /**
     * set of week days to send reminder
     */
    private List<Integer> reminderDays;

    /**
     * Labels for the alert-hours choice. Index 0 is the "none" string, 1 the single-hour string,
     * and each index from 2 to 24 the hours string formatted with that index, so an index equals
     * its number of hours. Filled by init.
     */
    private CharSequence[] hoursList;

    /**
     * Same layout as hoursList, built from the check-in strings; checkInHours indexes into it.
     */
    private CharSequence[] checkInList;

    private int startDayHour = DEFAULT_START_DAY_HOUR; // 08:00

    private int startDayMinute = DEFAULT_START_DAY_MINUTE;

    private int endDayHour = DEFAULT_END_DAY_HOUR; // 17:00

    private int endDayMinute = DEFAULT_END_DAY_MINUTE;

    /**
     * Selected index into checkInList, 0 to 24 once init has run. It is set to
     * DEFAULT_CHECK_IN_HOURS whenever init runs with defaults true.
     */
    private int checkInHours;

    /**
     * Current language. After init with defaults, it is a "Default" entry that is not an element
     * of languages.
     */
    private Language language;

    private Language[] languages;

    /**
     * Being a non-static inner class, each Language keeps a reference to the AppSettings that
     * created it and is serialized along with it. name is the display label, and code is the
     * language code that getLanguageIndex compares.
     */
    public class Language implements Serializable {
        private static final long serialVersionUID = -2309033841577544782L;
        public String name, code;

        public Language(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    public AppSettings() {

    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * Creates the list on first use and ignores a day already present, so the list never holds
     * duplicates.
     */
    public void addReminderDay(int newDay) {
        if (reminderDays == null)
            reminderDays = new ArrayList<Integer>();

        if (!reminderDays.contains(newDay))
            reminderDays.add(newDay);
    }

    /**
     * Leaves a null list null rather than creating an empty one; isReminderDaysSet is false either
     * way.
     */
    public void clearReminderDays() {
        if (reminderDays == null)
            return;

        reminderDays.clear();
    }

    /**
     * Until init has filled checkInList, this reports DEFAULT_CHECK_IN_HOURS (23) whatever
     * checkInHours holds; afterwards it returns the stored index.
     */
    public int getCheckInHours() {
        return (checkInList == null || checkInList.length < 1) ? DEFAULT_CHECK_IN_HOURS : checkInHours;
    }

    public CharSequence[] getCheckInHoursList() {
        return checkInList;
    }

    /**
     * Returns the label for the selected index, or "" when the list is empty or the index is
     * outside 0..length-1. For example, after init with defaults, index 23 gives the hours string
     * formatted with 23.
     */
    public String getCheckInString() {
        if (checkInList == null || checkInList.length < 1 || (checkInHours < 0 || checkInHours >= checkInList.length))
            return "";

        return (String) checkInList[checkInHours];
    }

    /**
     * Joins hour and minute, each formatted by AppHelper.formatNumber with the pattern "00",
     * around a colon.
     */
    public String getEndDay() {
        return AppHelper.formatNumber(endDayHour, "00") + ":" + AppHelper.formatNumber(endDayMinute, "00");
    }

    public int getEndDayHour() {
        return endDayHour;
    }

    public int getEndDayMinute() {
        return endDayMinute;
    }

    public CharSequence[] getHoursList() {
        return hoursList;
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * Falls back to the device locale's language code when no language is chosen, so a code is
     * returned even before init.
     */
    public String getLanguageCode() {
        if (language == null)
            return Locale.getDefault().getLanguage();

        return language.code;
    }

    /**
     * Matches by code, ignoring case, rather than by object identity, because the "Default" entry
     * from init is a separate object. With a device language of "fr" it finds index 3. Returns -1
     * before init, or when the code is not among the seven.
     */
    public int getLanguageIndex() {
        if (languages == null || language == null)
            return -1;

        for (int i = 0; i < languages.length; i++) {
            if (languages[i].code.equalsIgnoreCase(language.code))
                return i;
        }

        return -1;
    }

    public String getLanguageName() {
        if (language == null)
            return "";

        return language.name;
    }

    public Language[] getLanguages() {
        return languages;
    }

    /**
     * Builds display names in the same order as languages, so a position picked from this array
     * can be passed straight to setLanguageByIndex.
     */
    public CharSequence[] getLanguagesNames() {
        if (languages == null)
            return null;

        CharSequence[] names = new CharSequence[languages.length];
        for (int i = 0; i < languages.length; i++) {
            names[i] = languages[i].name;
        }

        return names;
    }

    public int getNotifyAlertHours() {
        // Returns -1 until init has built hoursList, and the stored index afterwards.
        return (hoursList == null || hoursList.length < 1) ? -1 : notifyAlertHours;
    }

    /**
     * Same bounds checks as getCheckInString, applied to hoursList and notifyAlertHours.
     */
    public String getNotifyAlertHoursString() {
        if (hoursList == null || hoursList.length < 1 || (notifyAlertHours < 0 || notifyAlertHours >= hoursList.length))
            return "";

        return (String) hoursList[notifyAlertHours];
    }

    public List<Integer> getReminderDays() {
        return reminderDays;
    }

    public String getStartDay() {
        return AppHelper.formatNumber(startDayHour, "00") + ":" + AppHelper.formatNumber(startDayMinute, "00");
    }

    public int getStartDayHour() {
        return startDayHour;
    }

    public int getStartDayMinute() {
        return startDayMinute;
    }

    /**
     * Same as init(context, true): rebuilds the lists and resets the check-in selection and the
     * language to their defaults.
     */
    public void init(Context context) {
        init(context, true);
    }

    /**
     * Does nothing for a null context, keeping the previous lists and selections. With defaults
     * false, only the label arrays and the language list are rebuilt, so the stored checkInHours
     * and language survive.
     */
    public void init(Context context, boolean defaults) {
        if (context == null)
            return;

        // 25 entries cover index 0 ("none") up to 24 hours.
        hoursList = new CharSequence[25];
        hoursList[0] = context.getString(R.string.none);
        hoursList[1] = context.getString(R.string.settings_alert_notify_one_hour);

        for (int i = 2; i < hoursList.length; i++) {
            hoursList[i] = context.getString(R.string.settings_alert_notify_hours, i);
        }

        // Only the check-in choice is reset here; notifyAlertHours keeps its value in both modes.
        checkInHours = defaults ? DEFAULT_CHECK_IN_HOURS : checkInHours;

        checkInList = new CharSequence[25];
        checkInList[0] = context.getString(R.string.none);
        checkInList[1] = context.getString(R.string.settings_checkin_one_hour);

        for (int i = 2; i < checkInList.length; i++) {
            checkInList[i] = context.getString(R.string.settings_checkin_hours, i);
        }

        // The Hebrew and Arabic labels get a leading left-to-right mark (U+200E).
        // setLanguageByName compares the full label, so a name passed without that mark will not
        // match those two.
        languages = new Language[7];
        languages[0] = new Language(context.getString(R.string.language_english), "en"); //$NON-NLS-1$
        languages[1] = new Language("\u200E"+context.getString(R.string.language_hebrew), "iw"); //$NON-NLS-1$
        languages[2] = new Language("\u200E"+context.getString(R.string.language_arabic), "ar"); //$NON-NLS-1$
        languages[3] = new Language(context.getString(R.string.language_french), "fr"); //$NON-NLS-1$
        languages[4] = new Language(context.getString(R.string.language_deutsch), "de"); //$NON-NLS-1$
        languages[5] = new Language(context.getString(R.string.language_russian), "ru"); //$NON-NLS-1$
        languages[6] = new Language(context.getString(R.string.language_spanish), "es"); //$NON-NLS-1$

        // default language follows the device locale
        if (defaults) {
            // The "Default" entry carries the device's language code and is not added to
            // languages. languages[0] is used only when Locale.getDefault() returns null.
            language = Locale.getDefault() != null ? new Language("Default", Locale.getDefault().getLanguage()) :
                    languages[0];
        }
    }

    public boolean isAutoNote() {
        return isAutoNote;
    }

    public boolean isAutoNoteTasks() {
        return isAutoNoteTasks;
    }

    /**
     * True only for a non-null, non-empty list.
     */
    public boolean isReminderDaysSet() {
        return reminderDays != null && reminderDays.size() >= 1;
    }

    public boolean isRequirePasswordEveryOpening() {
        return requirePasswordEveryOpening;
    }

    public void removeReminderDay(int oldDay) {
        if (reminderDays == null)
            return;

        // The cast makes List.remove(Object) run instead of remove(int index). So
        // removeReminderDay(3) removes the value 3, not the element at position 3, and a day not
        // in the list is ignored.
        reminderDays.remove((Integer) oldDay);
    }

    /**
     * Stores an index into checkInList without range checks; getCheckInString returns "" for an
     * out-of-range value.
     */
    public void setCheckInHours(int hours) {
        checkInHours = hours;
    }

    public void setEndDayHour(int endDayHour) {
        this.endDayHour = endDayHour;
    }

    public void setEndDayMinute(int endDayMinute) {
        this.endDayMinute = endDayMinute;
    }

    public void setHoursList(CharSequence[] hours) {
        hoursList = hours;
    }

    public void setIsAutoNote(boolean isAutoNote) {
        this.isAutoNote = isAutoNote;
    }

    public void setIsAutoNoteTasks(boolean isAutoNoteTasks) {
        this.isAutoNoteTasks = isAutoNoteTasks;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * Ignores indexes outside the list, and calls made before init, keeping the current language.
     */
    public void setLanguageByIndex(int index) {
        if (languages == null || languages.length < 1 || index < 0 || index >= languages.length)
            return;

        language = languages[index];
    }

    /**
     * Compares display labels ignoring case and keeps the first match; with no match, the language
     * stays unchanged.
     */
    public void setLanguageByName(String name) {
        if (languages == null)
            return;

        for (int i = 0; i < languages.length; i++) {
            if (languages[i].name.equalsIgnoreCase(name)) {
                language = languages[i];
                return;
            }
        }
    }

    public void setLanguages(Language[] languages) {
        this.languages = languages;
    }

    public void setNotifyAlertHours(int notifyAlertHours) {
        this.notifyAlertHours = notifyAlertHours;
    }

    public void setReminderDays(List<Integer> reminderDays) {
        this.reminderDays = reminderDays;
    }

    public void setRequirePasswordEveryOpening(boolean requirePasswordEveryOpening) {
        this.requirePasswordEveryOpening = requirePasswordEveryOpening;
    }

    public void setStartDayHour(int startDayHour) {
        this.startDayHour = startDayHour;
    }

    public void setStartDayMinute(int startDayMinute) {
        this.startDayMinute = startDayMinute;
    }

}
