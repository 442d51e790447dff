package com.elvivik.Meckano.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvivik.Meckano.entity.Employee;

import tuples.Triple;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A helper class for application.
 *
 */
public class AppHelper {

    /**
     * Photo file name.
     */
    public static final String PHOTO_FILE = "profile2.png";

    /**
     * Temporary photo file name.
     */
    public static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";

    /**
     * Profile image prefix.
     */
    public static final String PROFILE_IMAGE = "profileImage";

    /**
     * Left-to-right mark character.
     */
    public static final String LTR_MARK_CHARACTER = "\u200E";

    /**
     * Right-to-left mark character.
     */
    public static final String RTL_MARK_CHARACTER = "\u200F";


    /**
     * Day of week (Sunday functions as the first day of the week).
     */
    public enum WeekDay
    {
        /**
         * Declaration order matches Calendar's numbering, so ordinal() + 1 equals the Calendar day
         * constant (Sunday is 1).
         */
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday
    }

    /**
     * Map application enum.
     */
    public enum MapApp
    {
        /**
         * Waze application.
         * If waze is not installed then openning the link will fail silently.
         */
        Waze,
        /**
         * Google Maps application.
         * If google maps is not installed then openning the link will fail silently.
         */
        GoogleMaps,
        /**
         * Device default maps application.
         * If this maps application does not exist, then openning the link will fail silently.
         */
        Other

    }

    /**
     * Font tagging scope.
     */
    public enum FontTagScope
    {
        // Do not set font to children of elements which have no tags.
        IgnoreChildren,
        // Set font to elements which have direct children and have no tags.
        FirstLevelChildren,
        // Set font to elements which have children and have no tags in any level.
        AllLevelsChildren
    }

    /**
     * Time difference unit of measurement.
     */
    public enum DateDiffUnit
    {
        /**
         * Seconds, Minutes and Hours yield a remainder within the next larger unit in
         * getTimeDiffernce, not a total.
         */
        Milliseconds,
        Seconds,
        Minutes,
        Hours,
        Days,
        Months,
        Years
    }


    /**
     * Helper method to show an alert dialog.
     *
     * @param context     Calling context.
     * @param title       Title of the alert dialog.
     * @param content     Content of the alert dialog.
     * @param buttonTitle Button title.
     */
    public static void alertDialog(Context context, String title, String content, String buttonTitle)
    {
        // An empty listener still lets the positive button appear; AlertDialog dismisses itself on
        // the click.
        alertDialog(context, title, content, buttonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Helper method to show an alert dialog.
     *
     * @param context           Calling context.
     * @param title             Title of the alert dialog.
     * @param content           Content of the alert dialog.
     * @param buttonTitle       Button title.
     * @param onClickListener   OnClick listener.
     */
    public static void alertDialog(Context context, String title, String content, String buttonTitle, DialogInterface.OnClickListener onClickListener)
    {
        if (context == null)
        {
            return;
        }

        // Create dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Set dialog params.
        alertDialog.setTitle(title);
        alertDialog.setMessage(content);

        // Set display in button.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle, onClickListener);

        // Show.
        if (context instanceof Activity && !((Activity) context).isFinishing())
        {
            // The dialog is shown only for an Activity that is not finishing, so other contexts
            // get no dialog. Any exception from show(), such as a window token that is no longer
            // valid, is swallowed.
            try
            {
                alertDialog.show();
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Helper method to add a value to specific calendar unit.
     *
     * @param date      Date to add to.
     * @param calendarUnit Calendar unit constant value (Calendar.MINUTE for example).
     * @param amount    A number with which to add (or subtract) the unit.
     *
     * @return New date.
     */
    public static Date addToDate(Date date, int calendarUnit, int amount)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.add clamps to the end of a shorter month. 31 January plus 1 month gives 28 or
        // 29 February, and 31 March minus 1 month does the same.
        calendar.add(calendarUnit, amount);

        return calendar.getTime();
    }

    /**
     * Blink view.
     *
     * @param view View to blink.
     * @param blinkTime Time to blink.
     * @param color Color to blink with.
     * @param blinkCount Number of blinks.
     * @param focusOnBlinkingView Whether to focus on the blinked view.
     */
    public static void blinkView(final View view, final long blinkTime, final int color, int blinkCount, boolean focusOnBlinkingView)
    {
        // The view's background must be a ColorDrawable, or this cast throws. A view already
        // showing the blink color is left alone, because a second blink would record that color as
        // the original and leave the view stuck on it.
        if (((ColorDrawable) view.getBackground()).getColor() == color)
        {
            return;
        }

        AsyncTask<Void, Boolean, Void> blinkTask = new AsyncTask<Void, Boolean, Void>()
        {
            private View view;
            private long blinkTime;
            private int blinkColor;
            private int blinkCount;
            private boolean swap;
            private int originalColor;

            public AsyncTask<Void, Boolean, Void> init(View view, long blinkTime, int color, int blinkCount)
            {
                this.view = view;
                this.blinkTime = blinkTime;
                this.blinkColor = color;
                this.blinkCount = blinkCount;
                this.swap = false;

                // The original color is captured here, on the calling thread, before execute().
                // onPostExecute always restores it.
                originalColor = ((ColorDrawable) view.getBackground()).getColor();

                return this;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try
                {
                    swap = false;
                    // Each pass publishes one state and then sleeps, so each state stays visible
                    // for blinkTime. Example: blinkCount 4 and blinkTime 200 show blink, original,
                    // blink, original, for about 800 ms in total. With an odd count the last state
                    // is the blink color, and onPostExecute then restores the original.
                    for (int i = 0; i < blinkCount; i++)
                    {
                        swap = !swap;
                        publishProgress(swap);
                        Thread.sleep(blinkTime);
                    }
                }
                catch (InterruptedException interruptedException)
                {
                    interruptedException.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Set default color.
                view.setBackgroundColor(originalColor);
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                super.onProgressUpdate(values);

                view.setBackgroundColor(values[0] ? blinkColor :  originalColor);
            }
        }.init(view, blinkTime, color, blinkCount);

        // Runs through AsyncTask's default executor, so the progress and post-execute callbacks
        // that change the background run on the main thread.
        blinkTask.execute();

        if (focusOnBlinkingView)
        {
            // Bring focus to the blinked view.
            view.setFocusable(true);
            view.requestFocus();
        }
    }

    /**
     * Attempts to cast from generic View instance to textView instance.
     * @param view Generic View instance.
     * @return TextView instance or null in case of failure to cast.
     */
    public static TextView castToTextView(View view) {
        // Button and EditText extend TextView, so they also pass this check.
        if (view instanceof TextView)
        {
            return (TextView) view;
        }

        return null;
    }

    /**
     * Attempts to cast from generic View instance to imageView instance.
     * @param view Generic View instance.
     * @return ImageView instance or null in case of failure to cast.
     */
    public static ImageView castToImageView(View view) {
        // ImageButton extends ImageView, so it also passes this check.
        if (view instanceof ImageView)
        {
            return (ImageView) view;
        }

        return null;
    }

    /**
     * Attempts to cast from generic View instance to button instance.
     * @param view Generic View instance.
     * @return Button instance or null in case of failure to cast.
     */
    public static Button castToButton(View view) {
        if (view instanceof Button)
        {
            return (Button) view;
        }

        return null;
    }

    /**
     * Attempts to cast from generic View instance to imageButton instance.
     * @param view Generic View instance.
     * @return ImageButton instance or null in case of failure to cast.
     */
    public static ImageButton castToImageButton(View view) {
        if (view instanceof ImageButton)
        {
            return (ImageButton) view;
        }

        return null;
    }

    /**
     * Convert WeekDay enum to integer format.
     * @param weekDay WeekDay enum.
     * @return Integer representation of day of week.
     */
    public static int convertToWeekDayInt(WeekDay weekDay)
    {
        switch (weekDay)
        {
            case Sunday: return Calendar.SUNDAY;
            case Monday: return Calendar.MONDAY;
            case Tuesday: return Calendar.TUESDAY;
            case Wednesday: return Calendar.WEDNESDAY;
            case Thursday: return Calendar.THURSDAY;
            case Friday: return Calendar.FRIDAY;
            case Saturday: return Calendar.SATURDAY;
            // Every enum value is handled above; this is reached only to satisfy the switch.
            default: return Calendar.SUNDAY;
        }
    }

    /**
     * Convert integer representation of weekday to enum format.
     * @param weekDay Integer representation of day of week.
     * @return WeekDay enum.
     */
    public static WeekDay convertToWeekDay(int weekDay)
    {
        switch (weekDay)
        {
            case Calendar.SUNDAY: return WeekDay.Sunday;
            case Calendar.MONDAY: return WeekDay.Monday;
            case Calendar.TUESDAY: return WeekDay.Tuesday;
            case Calendar.WEDNESDAY: return WeekDay.Wednesday;
            case Calendar.THURSDAY: return WeekDay.Thursday;
            case Calendar.FRIDAY: return WeekDay.Friday;
            case Calendar.SATURDAY: return WeekDay.Saturday;
            // Any value outside 1 to 7 maps to Sunday instead of failing.
            default: return WeekDay.Sunday;
        }
    }

    /**
     * Helper method to perform a call to phone number.
     *
     * @param context Calling context.
     * @param phoneNumber Phone number.
     */
    public static void dialNumber(Context context, String phoneNumber)
    {
        if (context == null)
        {
            return;
        }

        if (phoneNumber != null && phoneNumber.isEmpty() == false)
        {
            String uriString = "tel:" + phoneNumber.trim();

            // ACTION_CALL places the call directly and needs the CALL_PHONE permission. Without it
            // startActivity throws a SecurityException, which is shown as a toast.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uriString));
            try
            {
                context.startActivity(intent);
            }
            catch (Exception ex)
            {
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encode given EditText to the UTF8 format.
     *
     * @param editText EditText to be encoded.
     *
     * @return UTF8 encoded string.
     */
    public static String encodeUTF8(EditText editText)
    {
        if (editText == null)
        {
            return "";
        }

        return encodeUTF8(editText.getText().toString());
    }

    /**
     * Encode given TextView to the UTF8 format.
     *
     * @param textView TextView to be encoded.
     *
     * @return UTF8 encoded string.
     */
    public static String encodeUTF8(TextView textView)
    {
        if (textView == null)
        {
            return "";
        }

        return encodeUTF8(textView.getText().toString());
    }

    /**
     * Encode given value to the UTF8 format.
     *
     * @param value String value to be encoded.
     *
     * @return UTF8 encoded string.
     */
    public static String encodeUTF8(String value)
    {
        if (value == null)
        {
            return "";
        }

        try
        {
            // This is form encoding: spaces become "+" and reserved characters are
            // percent-encoded, e.g. "a b&c" becomes "a+b%26c".
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            value = "";
        }

        return value;
    }

    /**
     * Format a date to given format.
     *
     * @param date Date to format.
     * @param format Format to apply.
     *
     * @return Formatted date string.
     */
    public static String formatDate(Date date, String format)
    {
        if (date == null)
        {
            return "";
        }

        // A new formatter is created per call because SimpleDateFormat is not thread-safe; do not
        // share one instance across threads. The pattern is interpreted in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(date);
    }

    /**
     * Format a date to given currentDateFormat (in case it belongs to the current day) or olderDateFormat otherwise.
     *
     * @param date              Date to format.
     * @param olderDateFormat   Older time date format (if this is a message date - "dd/MM/yyyy").
     * @param currentDateFormat Current time date format (if this is a message date - "hh:mm").
     *
     * @return Formatted date string.
     */
    public static String formatDate(Date date, String olderDateFormat, String currentDateFormat)
    {
        // The older format is used when the date is at least one full day away in either
        // direction, because the day difference is taken as an absolute value. It is also used
        // when the date is less than a day back but falls on an earlier day of the month.
        if (date == null)
        {
            return "";
        }

        // Get current calendar instance.
        Calendar calendar = Calendar.getInstance();
        // Get the date now.
        Date now = calendar.getTime();
        // Get month's day now.
        int currentDateDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Set given date.
        calendar.setTime(date);
        // Get month's day of the message.
        int messageDateDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // The current day of month was read before the calendar was reset to the message date;
        // swapping those steps would compare the message day with itself. Example: message at
        // 23:50 on the 14th, now 00:10 on the 15th. The day difference is 0 and 15 > 14, so
        // olderDateFormat is used.
        String formattedDate;
        // Verify whether this message is no an older message than today and today is not the date a message is sent.
        // The second condition actually checks that this is not the current day, if it is - verify whether the day of today is later than the day of the message.
        if (getTimeDiffernce(date, now, DateDiffUnit.Days, true) > 0 || (getTimeDiffernce(date, now, DateDiffUnit.Days, true) == 0 && currentDateDayOfMonth > messageDateDayOfMonth))
        {
            // Show message date using given older message date format.
            formattedDate = formatDate(date, olderDateFormat);
        }
        else
        {
            // Show time using given current message date format.
            formattedDate = formatDate(date, currentDateFormat);
        }

        return formattedDate;
    }

    /**
     * Formats a given number using given pattern and returns the result string.
     * @param number Number to format.
     * @param pattern Pattern to use to format the number.
     * @return Formatted number string.
     */
    public static String formatNumber(double number, String pattern) {
        // Default-locale separators and HALF_EVEN rounding apply, e.g. 0.125 with "0.00" gives
        // "0.12", and 1234.5 with "#,##0.00" in an English locale gives "1,234.50".
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        return decimalFormat.format(number);
    }

    /**
     * Get Android id.
     *
     * @param context Calling context.
     *
     * @return Android id.
     */
    public static String getAndroidId(Context context)
    {
        if (context == null)
        {
            return null;
        }

        String result = null;
        try
        {
            result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex)
        {

        }

        return result;
    }

    /**
     * Get the android market link of the app by package name (from current context).
     *
     * @param context Calling context.
     *
     * @return Android market link of the app by package name.
     */
    public static String getAppMarketLink(Context context)
    {
        if (context == null)
        {
            return null;
        }

        return getAppMarketLink(context.getPackageName());
    }

    /**
     * Get the android market link of the app by package name.
     *
     * @param packageName   Package name.
     *
     * @return Android market link of the app by package name.
     */
    public static String getAppMarketLink(String packageName)
    {
        // The package name is concatenated as given, so a null name produces "id=null".
        return "market://details?id" + "=" + packageName;
    }

    /**
     * Get the android web market link of the app by package name (from current context).
     *
     * @param context Calling context.
     *
     * @return Android web market link of the app by package name.
     */
    public static String getAppWebMarketLink(Context context)
    {
        if (context == null)
        {
            return null;
        }

        return getAppWebMarketLink(context.getPackageName());
    }

    /**
     * Get the android web market link of the app by package name.
     *
     * @param packageName   Package name.
     *
     * @return Android webmarket link of the app by package name.
     */
    public static String getAppWebMarketLink(String packageName)
    {
        return "http://play.google.com/store/apps/details?id" + "=" + packageName;
    }

    /**
     * Get a bitmap from a given bitmap file path.
     *
     * @param path  bitmap file path.
     * @param makeRound    whether to return the bitmap with rounded corners.
     * @param reqWidth  request width.
     * @param reqHeight request height.
     *
     * @return Bitmap extracted from given bitmap file path, null if it fails.
     */
    public static Bitmap getBitmapFromPath(String path, boolean makeRound, int reqWidth, int reqHeight)
    {
        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        // Initialize default width and height in case they are not given.
        reqWidth = reqWidth < 0 ? 350 : reqWidth;
        reqHeight = reqHeight < 0 ? 350 : reqHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The file is decoded at full resolution; it is scaled only when drawn into the circle.
        Bitmap inputBitmap =  BitmapFactory.decodeFile(path, options);

        if (makeRound)
        {
            return getCircleBitmap(inputBitmap, reqWidth, reqHeight);
        }

        return inputBitmap;
    }

    /**
     * Get a circle bitmap from a given bitmap file path.
     *
     * @param inputBitmap  bitmap to make cercle.
     * @param reqWidth  request width.
     * @param reqHeight request height.
     *
     * @return Bitmap circle extracted from given bitmap.
     */
    public static Bitmap getCircleBitmap(Bitmap inputBitmap, int reqWidth, int reqHeight)
    {
        if (inputBitmap == null)
        {
            return null;
        }

        // reqWidth and reqHeight must be positive; Bitmap.createBitmap throws for zero or negative
        // sizes.
        Bitmap outputBitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);

        final Path path = new Path();
        // The circle is centred on the pixel grid with a radius of half the smaller side. At 350 x
        // 350 the centre is (174.5, 174.5) and the radius is 175. At 400 x 300 the centre is
        // (199.5, 149.5) and the radius is 150, so the circle fits the shorter side.
        path.addCircle(
                (float) (reqWidth - 1) / 2,
                (float) (reqHeight - 1) / 2,
                (Math.min(reqWidth, reqHeight) / 2.0F),
                Path.Direction.CCW);

        canvas.clipPath(path);

        // The whole source is stretched into the target rectangle without keeping its aspect
        // ratio. A non-square source is distorted before it is clipped.
        canvas.drawBitmap(
                inputBitmap,
                new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight()),
                new Rect(0, 0, reqWidth, reqHeight),
                null);

        return outputBitmap;
    }

    /**
     * Helper method to get 1-based index of day of month.
     *
     * @param date Date.
     *
     * @return Integer representation of day of month.
     */
    public static int getDayOfMonthInt(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get Device id.
     *
     * @param context The context of the application.
     *
     * @return Device id, null if it fails.
     */
    public static String getDeviceId(Context context)
    {
        return getImei(context);
    }

    /**
     * Gets the double value of a given number in string format.
     *
     * @param number Number to convert to double.
     *
     * @return Double representation of the given number.
     */
    public static double getDoubleValue(String number)
    {
        double result = 0;

        if (number == null || number.isEmpty())
        {
            return result;
        }

        // The pattern takes digits with an optional decimal part, e.g. "12", "12." or "-3.50". Text
        // that does not parse returns 0.
        String doubleValue = RegexUtils.extractString(number, "-?[0-9]+(\\.[0-9]*)?", false);

        if (doubleValue != null && doubleValue.isEmpty() == false)
        {
            try
            {
                result = Double.parseDouble(doubleValue);
            }
            catch (Exception ex)
            {

            }
        }

        return result;
    }

    /**
     * Helper method to get 24-based hour of day.
     *
     * @param date Date.
     *
     * @return Integer representation of 24-based hour of day.
     */
    public static int getHour24Int(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Helper method to get 12-based hour of day.
     *
     * @param date Date.
     *
     * @return Integer representation of 12-based hour of day.
     */
    public static int getHourInt(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.HOUR is 0 to 11, so both noon and midnight return 0.
        return calendar.get(Calendar.HOUR);
    }

    /**
     * Get the device id from the telephony service.
     *
     * @param context The context of the application.
     *
     * @return Device id, null if it fails.
     */
    public static String getImei(Context context)
    {
        if (context == null)
        {
            return null;
        }

        try
        {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null)
            {
                // The read needs the phone state permission; any SecurityException or other
                // failure gives null.
                return mTelephonyManager.getDeviceId();
            }
        }
        catch (Exception ex)
        {

        }

        return null;
    }

    /**
     * Helper method to get minute of hour.
     *
     * @param date Date.
     *
     * @return Integer representation of minute of hour.
     */
    public static int getMinuteInt(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.MINUTE);
    }

    /**
     * Helper method to get 1-based index of month.
     *
     * @param date Date.
     *
     * @return Integer representation of 1-based month index.
     */
    public static int getMonthInt(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH is 0-based (January is 0), hence the + 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Helper method to get the next month date.
     *
     * @param date Current date.
     *
     * @return Next month date from current date.
     */
    public static Date getNextMonthDate(Date date)
    {
        // Add 1 month to given date.
        return addToDate(date, Calendar.MONTH, 1);
    }

    /**
     * Helper method to get the previous month date.
     *
     * @param date Current date.
     *
     * @return Previous month date from current date.
     */
    public static Date getPrevMonthDate(Date date)
    {
        // Subtract 1 month from given date.
        return addToDate(date, Calendar.MONTH, -1);
    }

    /**
     * Get time difference between 2 dates.
     *
     * @param lastDateTime      Last date to comapre with.
     * @param firstDateTime     First date to compare with.
     * @param timeDiffUnit      Time unit measurement to return.
     *
     * @return Time difference between 2 dates. Positive value means firstDateTime is before lastDateTime.
     * If the firstDateTime or lastDateTime is null, than return 0.
     */
    public static long getTimeDiffernce(Date lastDateTime, Date firstDateTime, DateDiffUnit timeDiffUnit)
    {
        return getTimeDiffernce(lastDateTime, firstDateTime, timeDiffUnit, false);
    }

    /**
     * Get time difference between 2 dates.
     *
     * @param lastDateTime      Last date to comapre with.
     * @param firstDateTime     First date to compare with.
     * @param timeDiffUnit      Time unit measurement to return.
     * @param getAbsoluteValue  Whether to get the absolute diff value.
     *
     * @return Time difference between 2 dates. Positive value means firstDateTime is before lastDateTime.
     * If the firstDateTime or lastDateTime is null, than return 0.
     */
    public static long getTimeDiffernce(Date lastDateTime, Date firstDateTime, DateDiffUnit timeDiffUnit, boolean getAbsoluteValue)
    {
        // Only Milliseconds, Days, Months and Years return the whole difference. Seconds, Minutes
        // and Hours return just that field of a clock-style breakdown. For 3,725,000 ms (1 h 2 min
        // 5 s), Seconds gives 3725 % 60 = 5, Minutes gives 62 % 60 = 2 and Hours gives 1 % 24 = 1.
        // Use Milliseconds when you need the full span in small units.
        if (lastDateTime != null && firstDateTime != null)
        {
            final long SECOND = 1000;
            final long MINUTE = 60 * SECOND;
            final long HOUR = 60 * MINUTE;
            final long DAY = 24 * HOUR;

            long timeDiff = lastDateTime.getTime() - firstDateTime.getTime();

            long timeStamp = timeDiff;

            long timeStampResult;

            // Integer division truncates toward zero and % keeps the sign of the dividend. A
            // negative span therefore gives negative parts, e.g. -90 minutes gives Minutes = -30
            // and Hours = -1, unless getAbsoluteValue is set.
            switch (timeDiffUnit)
            {
                case Milliseconds:
                    timeStampResult = timeStamp;
                    break;
                case Seconds:
                    timeStamp /= SECOND;
                    timeStampResult = timeStamp % 60;
                    break;
                case Minutes:
                    timeStamp /= MINUTE;
                    timeStampResult = timeStamp % 60;
                    break;
                case Hours:
                    timeStamp /= HOUR;
                    timeStampResult = timeStamp % 24;
                    break;
                case Days:
                    timeStamp /= DAY;
                    timeStampResult = timeStamp;
                    break;
                case Months:
                    timeStamp /= DAY;
                    // Months and Years are built from whole days, so 59 days gives 1 month and 364
                    // days gives 0 years.
                    timeStampResult = timeStamp / 30; // A month is counted as 30 days.
                    break;
                case Years:
                    timeStamp /= DAY;
                    timeStampResult = timeStamp / 365; // A year is counted as 365 days.
                    break;
                default:
                    timeStampResult = timeDiff;
                    break;
            }

            // Return absolute value.
            return getAbsoluteValue == true ? Math.abs(timeStampResult) : timeStampResult;
        }

        return 0;
    }

    /**
     * Helper method to get day of week in WeekDay enum representation.
     *
     * @param date Date.
     *
     * @return WeekDay enum representation of day of week of the given date.
     */
    public static WeekDay getWeekDay(Date date)
    {
        return convertToWeekDay(getWeekDayInt(date));
    }

    /**
     * Helper method to get day of week in integer representation.
     *
     * @param date Date.
     *
     * @return Integer representation of day of week of the given date.
     */
    public static int getWeekDayInt(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Helper method to get the year.
     *
     * @param date Date.
     *
     * @return Integer representation of the year.
     */
    public static int getYearInt(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.YEAR);
    }

    /**
     * Handle the selection of an image.
     * @param context Context.
     * @param file Selected file.
     */
    public static void handleSelectedImage(Context context, File file)
    {
        if (context == null || file == null || file.exists() == false)
        {
            return;
        }

        // Create an instance to the app preferences.
        AppPreferences appPreferences = new AppPreferences(context);

        // Get the image file path.
        String imageFilePath = file.getAbsolutePath();

        // Take into account the current user.
        Employee user = appPreferences.getUser();
        // With no stored user the image is saved under the PROFILE_IMAGE key instead of a user id.
        String userId = user != null ? String.valueOf(user.getId()) : PROFILE_IMAGE;

        // Store image path to shared preference.
        appPreferences.saveUserImage(userId, imageFilePath);
    }

    /**
     * Helper method to hide the soft keyboard when specific activity loads.
     *
     * @param activity Calling activity.
     */
    public static void hideKeyboard(Activity activity)
    {
        // This sets the window's soft input mode; it does not close a keyboard already on screen.
        // Use the token overload for that.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Helper method to hide the soft keyboard when specific activity loads.
     *
     * @param activity Calling activity.
     * @param windowToken Window token.
     */
    public static void hideKeyboard(Activity activity, IBinder windowToken)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Hide magnify icon of search view.
     *
     * @param context Current context.
     * @param searchView Current search view.
     */
    public static void hideSearchViewMagnifyIcon(Context context, SearchView searchView) {

        FragmentUtils.hideSearchViewMagnifyIcon(context, searchView);
    }

    /**
     * Highlight a list of words within the specified textView.
     * Will only get applied to 1st instance of keyword.
     * @param view TextView Instance.
     * @param words List of words separated by given separator to highlight.
     * @param separator Separator to separate between the words.
     * @param colorInt As Color Integer. If null then no color will be applied.
     * @param bgColorInt As Background color Integer. If null then no background color will be applied.
     * @param bold Whether to set the text as bold.
     * @param italic Whether to set the text as italic.
     * @param underline Whether to set the text as underlined.
     */
    public static void highlightKeywords(TextView view, String words, String separator, Integer colorInt, Integer bgColorInt, boolean bold, boolean italic, boolean underline)
    {
        if(words == null)
        {
            return;
        }

        // The separator is a regular expression, as in String.split. Empty tokens are ignored by
        // highlightWord's length check.
        String[] splitWords = words.split(separator);

        if (splitWords == null)
        {
            return;
        }

        for (String word : splitWords)
        {
            highlightWord(view, word, colorInt, bgColorInt, bold, italic, underline, 0);
        }
    }

    /**
     * Highlight a word within the specified textView.
     * Will only get applied to 1st instance of keyword.
     * @param view TextView Instance.
     * @param word Word to highlight.
     * @param colorInt As Color Integer. If null then no color will be applied.
     * @param bgColorInt As Background color Integer. If null then no background color will be applied.
     * @param bold Whether to set the text as bold.
     * @param italic Whether to set the text as italic.
     * @param underline Whether to set the text as underlined.
     * @param startIndex Starting Index of where to apply the highlighting.
     */
    public static void highlightWord(TextView view, String word, Integer colorInt, Integer bgColorInt, boolean bold, boolean italic, boolean underline, int startIndex)
    {
        if (view == null || view.getText() == null || word == null || word.length() < 1)
        {
            return;
        }

        // Only the first match at or after startIndex is styled. In "red apple red", highlighting
        // "red" from 0 styles characters 0 to 3 only.
        int i = view.getText().toString().indexOf(word, startIndex);

        if (i > -1)
        {
            Spannable wordToSpan;
            // An existing SpannableString gets its spans added in place, so repeated calls build
            // up styles. Other text is wrapped in a new SpannableString, which copies the current
            // text and spans.
            if(view.getText() instanceof SpannableString){
                wordToSpan = (Spannable)view.getText();
            }
            else {
                wordToSpan = new SpannableString(view.getText());
            }

            if (colorInt != null)
            {
                wordToSpan.setSpan(new ForegroundColorSpan(colorInt), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (bgColorInt != null)
            {
                wordToSpan.setSpan(new BackgroundColorSpan(bgColorInt), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Bold and italic together must be one BOLD_ITALIC span; the branches are exclusive so
            // only one StyleSpan is added.
            if (bold && italic)
            {
                wordToSpan.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (bold)
            {
                wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (italic)
            {
                wordToSpan.setSpan(new StyleSpan(Typeface.ITALIC), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (underline)
            {
                wordToSpan.setSpan(new UnderlineSpan(), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            view.setText(wordToSpan);
        }
    }

    /**
     * Verify whether a date is between 2 days.
     * @param now                   Today (or the comparison date to check whether the selected day is later than).
     * @param selectedWeekDayInt    Integer representation of the week day the user choose.
     * @param selectedHourOfDay     0-based integer representation of the hour of day the user choose.
     * @param selectedMinutesOfHour Integer minutes of hour the user choose.
     * @param endWeekDayInt         Integer representation of the week day ending the range.
     * @param endHourOfDay          0-based integer representation of the hour of day ending the range.
     * @param endMinutesOfHour      Integer minutes of hour ending the range.
     * @return Whether the selected date is later than the compared day.
     */
    public static boolean isDateBetween(Date now, int selectedWeekDayInt, int selectedHourOfDay, int selectedMinutesOfHour, int endWeekDayInt, int endHourOfDay, int endMinutesOfHour)
    {
        // The result is true in three cases. Now is on the selected week day at or after the
        // selected hour and minute. Now is on the end week day (endWeekDayInt) at or before its
        // hour and minute. Now's week day lies strictly between the two. Week days use the
        // Calendar values 1 (Sunday) to 7 (Saturday).
        boolean isBetween = false;

        // When the end day number is smaller than the selected day's, 10 is added to the upper bound
        // so a window running past Saturday still compares in order. Example: selected Friday (6), end
        // Monday (2), now Saturday (7). Then 7 > 6 and 7 < 2 + 10, so the result is true. In such a
        // window a day before the end day, here Sunday (1), is inside too.
        int weekDayInt = getWeekDayInt(now);
        int hour24Int = getHour24Int(now);
        int minuteInt = getMinuteInt(now);

        // If today is the selected week day - verify that now is later than the hour and minutes.
        if (weekDayInt == selectedWeekDayInt && hour24Int == selectedHourOfDay && minuteInt >= selectedMinutesOfHour)
        {
            isBetween = true;
        }
        // If today is a later day than the selected week day.
        else if (weekDayInt == selectedWeekDayInt && hour24Int > selectedHourOfDay)
        {
            isBetween = true;
        }
        // If today is the user selected week day - verify that now is later than the hour and minutes.
        else if (weekDayInt == endWeekDayInt && hour24Int == endHourOfDay && minuteInt <= endMinutesOfHour)
        {
            isBetween = true;
        }
        // If today is a later day than today week day.
        else if (weekDayInt == endWeekDayInt && hour24Int < endHourOfDay)
        {
            isBetween = true;
        }
        // If today is within the range days, between the choosen day and 'selected' day.
        else if ((weekDayInt > selectedWeekDayInt && weekDayInt < endWeekDayInt + (endWeekDayInt < selectedWeekDayInt ? 10 : 0))
                || (endWeekDayInt < selectedWeekDayInt && weekDayInt < endWeekDayInt))
        {
            // Add 10 in order to make sure endWeekDay, selectedWeekDayInt and now's week day are sorted properly.
            isBetween = true;
        }

        return isBetween;
    }

    /**
     * Verify whether a date is between 2 days.
     * @param now                   Today (or the comparison date to check whether the selected day is later than).
     * @param selectedWeekDay       Week day the user choose.
     * @param selectedHourOfDay     0-based integer representation of the hour of day the user choose.
     * @param selectedMinutesOfHour Integer minutes of hour the user choose.
     * @param endWeekDay            Week day ending the range.
     * @param endHourOfDay          0-based integer representation of the hour of day ending the range.
     * @param endMinutesOfHour      Integer minutes of hour ending the range.
     * @return Whether the selected date is later than the compared day.
     */
    public static boolean isDateBetween(Date now, WeekDay selectedWeekDay, int selectedHourOfDay, int selectedMinutesOfHour, WeekDay endWeekDay, int endHourOfDay, int endMinutesOfHour)
    {
        int selectedWeekDayInt = convertToWeekDayInt(selectedWeekDay);
        int endWeekDayInt = convertToWeekDayInt(endWeekDay);

        return isDateBetween(now, selectedWeekDayInt, selectedHourOfDay, selectedMinutesOfHour, endWeekDayInt, endHourOfDay, endMinutesOfHour);
    }

    /**
     * Check whether it is the frist time requesting permission or user checked 'Never ask again' check box.
     * @return Whether to show rationale.
     */
    public static boolean isShowRationale(Activity activity, String[] permissions)
    {
        // Whether the first permission is currently denied.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Logs the signature hash keys of the package.
     * @param context Context.
     */
    public static void logMyHashKey(Context context)
    {
        if (context == null)
        {
            return;
        }

        String hashKeyTitle = "HASH: hash key";
        String noSuchAlgorithmTitle = "HASH: no such an algorithm";
        String exceptionTitle = "HASH: exception";
        String nameNotFoundTitle = "HASH: name not found";

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.opentech.calcalist", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                // "SHA" is the standard alias for SHA-1. One digest is logged per signing
                // certificate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT wraps its output, so the logged text ends with a line break.
                Log.e(hashKeyTitle, new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(nameNotFoundTitle, e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(noSuchAlgorithmTitle, e.toString());
        }
        catch (Exception e)
        {
            Log.e(exceptionTitle, e.toString());
        }
    }

    /**
     * Returns a new date from given string date and date format.
     * @param stringDate String date.
     * @param dateFormat String date format.
     * @return Date representation of given string date and date format.
     */
    public static Date newDate(String stringDate, String dateFormat)
    {
        // ENGLISH makes month and day names such as "Jan" parse the same on any device locale.
        return newDate(stringDate, dateFormat, Locale.ENGLISH);
    }

    /**
     * Returns a new date from given string date and date format (By validation
     * locale in order to retrieve the format).
     * @param stringDate String date.
     * @param dateFormat String date format.
     * @param locale String.
     * @return Date representation of given string date and date format.
     */
    public static Date newDate(String stringDate, String dateFormat, Locale locale)
    {
        Date date = null;

        if (stringDate != null && dateFormat != null)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, locale);

            try
            {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over, e.g.
                // "32/01/2020" with "dd/MM/yyyy" becomes 1 February. Unparseable text leaves the
                // result null.
                date = simpleDateFormat.parse(stringDate);

            } catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Returns NOW date.
     *
     * @return now date.
     */
    public static Date newDateNow()
    {
        return newDateNow(false);
    }

    /**
     * Returns NOW date.
     *
     * @param clearTimeOfDay whether to zero the hour, minute and second.
     * @return now date.
     */
    public static Date newDateNow(boolean clearTimeOfDay)
    {
        return newDateNow(clearTimeOfDay, false);
    }

    /**
     * Returns firt day NOW date.
     *
     * @param clearTimeOfDay whether to zero the hour, minute and second.
     * @param firstDayofMonth - whether need to return the first day of month.
     * @return now date.
     */
    public static Date newDateNow(boolean clearTimeOfDay, boolean firstDayofMonth) {

        GregorianCalendar gregorianCalendar = new GregorianCalendar();

        if (clearTimeOfDay) {

            // A true flag zeroes hour, minute and second. Milliseconds keep the current value, so
            // two calls on the same day can return different instants.
            gregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
            gregorianCalendar.set(Calendar.MINUTE, 0);
            gregorianCalendar.set(Calendar.SECOND, 0);
        }

        if(firstDayofMonth){
            // Only the day is changed; the time of day stays as set above.
            gregorianCalendar.set(Calendar.DAY_OF_MONTH, 1);
        }

            return gregorianCalendar.getTime();
    }

    /**
     * Open current app page in market (if exists).
     *
     * @param context calling context.
     */
    public static void openAppPageInMarket(Context context)
    {
        if (context == null)
        {
            return;
        }

        openAppPageInMarket(context, context.getPackageName());
    }

    /**
     * Open app page in market (if exists).
     *
     * @param context       calling context.
     * @param packageName   package name.
     */
    public static void openAppPageInMarket(Context context, String packageName)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            // The market: scheme needs a store app. Without one, ActivityNotFoundException leads
            // to the web link below.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppMarketLink(packageName))));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAppWebMarketLink(packageName))));
        }
    }

    /**
     * Open location settings screen.
     *
     * @param activity calling activity.
     * @param requestCode request code for the case user returns to the app.
     */
    public static void openLocationSettings(Activity activity, int requestCode)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Pass -1 or any negative code to start without expecting a result.
        if (requestCode > -1)
        {
            activity.startActivityForResult(intent, requestCode);
        }
        else
        {
            activity.startActivity(intent);
        }
    }

    /**
     * Open location settings screen.
     *
     * @param fragment calling fragment.
     * @param requestCode request code for the case user returns to the app.
     */
    public static void openLocationSettings(Fragment fragment, int requestCode)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (requestCode > -1)
        {
            fragment.startActivityForResult(intent, requestCode);
        }
        else
        {
            fragment.startActivity(intent);
        }
    }

    /**
     * Open email client with given email address.
     *
     * @param context calling context.
     * @param emailAddress email address.
     * @param subject email subject.
     * @param body email body.
     * @param title intent title.
     */
    public static void openMail(Context context, String emailAddress, String subject, String body, String title)
    {
        if (context == null)
        {
            return;
        }

        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
        sendEmailIntent.setType("plain/text");
        // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped.
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendEmailIntent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(sendEmailIntent, title));
    }

    /**
     * Open PDF in default pdf application.
     * @param pathname path to the pdf file.
     */
    public static void openPdf(Context context, String pathname)
    {
        if (context == null)
        {
            return;
        }

        if (pathname == null || pathname.isEmpty())
        {
            return;
        }

        try
        {
            File file = new File(pathname);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it. Any
            // failure, including having no PDF viewer, is swallowed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Open URL in device default application.
     *
     * @param context Calling context.
     * @param url URL.
     */
    public static void openURL(Context context, String url)
    {
        if (context == null)
        {
            return;
        }

        if (url == null || url.isEmpty())
        {
            return;
        }

        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Opens an application with given uri.
     * @param context Calling context.
     * @param location Uri location.
     *
     * @return true if success, false otherwise.
     */
    public static boolean openUri(Context context, String location) {

        if (context == null) {

            return false;
        }

        try {
            Uri uri = Uri.parse(location);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);

            return true;
        } catch (ActivityNotFoundException e) {

            return false;
        }
    }

    /**
     * Parse permissions results.
     * @param activity Calling activity.
     * @param permissions Handled permissions.
     * @param grantResults Results of permissions approval.
     * @return First item is permission approve, Second item is whether denied with never ask again, Third item is whether denied only now.
     */
    public static Triple<Boolean, Boolean, Boolean> parsePermissions(Activity activity, String[] permissions, int[] grantResults) {
        // Whether the first permission is granted.
        boolean grantedFirstPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // Whether has been denied with choice of 'Never ask again'.
        boolean deniedWithNeverAskAgain = (!grantedFirstPermission && grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !activity.shouldShowRequestPermissionRationale(permissions[0]));

        // Whether has been denied in this time.
        boolean deniedFirstPermissionNow = (grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_DENIED);

        // All three values look only at permissions[0] and grantResults[0]. An empty grantResults,
        // which the platform delivers when the request is interrupted, gives three false values.
        // Below API 23 the last two values are always false.
        return new Triple<Boolean, Boolean, Boolean>(grantedFirstPermission, deniedWithNeverAskAgain, deniedFirstPermissionNow);
    }

    /**
     * Gets a quoted text in JSON format of a given text.
     *
     * @param text Text to escape (see JSONObject.quote).
     *
     * @return Json escaped string.
     */
    public static String quoteJSonString(String text)
    {
        // quote is static on JSONObject. It returns the text wrapped in double quotes with
        // escapes, e.g. He said "hi" becomes "He said \"hi\"".
        return JSONObject.quote(text);
    }

    /**
     * Sets a font from asset to array of paints.
     *
     * @param context       Calling context.
     * @param fontPath      Font path.
     * @param paints        Paint objects (Can be Paint or ampong its derived. Individual or array).
     */
    public static void setFont(Context context, String fontPath, Paint... paints)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            // A missing or unreadable asset throws here, and the exception is swallowed, so the
            // views keep their current font. The typeface is loaded again on every call.
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);

            for (Paint paint : paints)
            {
                if (paint != null)
                {
                    paint.setTypeface(font);
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sets a font from asset to array of buttons.
     *
     * @param context       Calling context.
     * @param fontPath      Font path.
     * @param buttons       Buttons (individual or array).
     */
    public static void setFont(Context context, String fontPath, Button... buttons)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);

            for (Button button : buttons)
            {
                if (button != null)
                {
                    button.setTypeface(font);
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sets a font from asset to array of textViews.
     *
     * @param context       Calling context.
     * @param fontPath      Font path.
     * @param textViews     Text views.
     */
    public static void setFont(Context context, String fontPath, TextView... textViews)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);

            for (TextView textView : textViews)
            {
                if (textView != null)
                {
                    textView.setTypeface(font);
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sets a font from asset to array of editTexts.
     *
     * @param context       Calling context.
     * @param fontPath      Font path.
     * @param editTexts     Edit texts (individual or array).
     */
    public static void setFont(Context context, String fontPath, EditText... editTexts)
    {
        if (context == null)
        {
            return;
        }

        try
        {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);

            for (EditText editText : editTexts)
            {
                if (editText != null)
                {
                    editText.setTypeface(font);
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Set font from Tag values to a given viewGroup's direct children and its grandchildren.
     * This method will search for font asset file path on tag attributes.
     * If tag exists for a viewGroup, then its direct children and its grandchildren won't be searched for tags for more iterations.
     *
     * @param context       Context.
     * @param viewGroup     View group.
     */
    public static void setFontFromTag(Context context, ViewGroup viewGroup)
    {
        if (context == null || viewGroup == null)
        {
            return;
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View view = viewGroup.getChildAt(i);
            // The child's static type is View, so this call binds to the Object... overload, which
            // uses IgnoreChildren. Each direct child gets only its own tag font, and grandchildren
            // are not visited.
            setFontFromTag(context, view);
        }
    }

    /**
     * Set font from Tag values to given view objects.
     * On each call to this method - it checks the tag attribute for each object, and act on its value.
     * If tag exists for an object, then its direct children (if exists) and its grand children (if exists) won't be searched for tags for more iterations.
     *
     * @param context       Context.
     * @param viewObjects   View objects (individual or array).
     */
    public static void setFontFromTag(Context context, Object... viewObjects)
    {
        // A single argument whose static type is ViewGroup binds to the ViewGroup overload instead
        // of this one, and that overload visits its direct children.
        setFontFromTagEx(context, FontTagScope.IgnoreChildren, viewObjects);
    }

    /**
     * Set font from Tag values to given view objects with advanced options.
     * On each call to this method - it checks the tag attribute for each object, and act on its value.
     * If tag exists for an object, then its direct children (if exists) and its grand children (if exists) won't be searched for tags for more iterations.
     *
     * @param context           Context.
     * @param fontTagScope      Font tag scope for ViewGroups only which have no tags:
     *                          1. Ignore.
     *                          2. Apply for first level children, then also for all sub levels.
     *                          3. Apply for all level children (when applying on a layout with children - keep drilling till the deapest level via recursion).
     * @param viewObjects   View objects (individual or array).
     */
    public static void setFontFromTagEx(Context context, FontTagScope fontTagScope, Object... viewObjects)
    {
        if (context == null)
        {
            return;
        }

        for (Object viewObject : viewObjects)
        {
            View view = null;

            // Check whether given object is an instance of a View.
            if (viewObject instanceof View)
            {
                view = (View) viewObject;
            }

            if (view == null)
            {
                continue;
            }

            // Get the view tag. Could be the path of the font asset.
            Object viewTag = view.getTag();

            // Jump out if no tag is found for the view and (font tag scope is IgnoreChildren or the view is not a ViewGroup).
            if (viewTag == null && (fontTagScope == FontTagScope.IgnoreChildren || !(view instanceof ViewGroup)))
            {
                continue;
            }

            // Apply the font for the different sub classes of a View.
            if (view instanceof TextView)
            {
                // A view that is not a ViewGroup only reaches here with a non-null tag, so
                // toString() is safe in these branches. Any tag type is used as an asset path
                // through its toString().
                setFont(context, viewTag.toString(), (TextView) view);
            }
            else if (view instanceof EditText)
            {
                setFont(context, viewTag.toString(), (EditText) view);
            }
            else if (view instanceof Button)
            {
                setFont(context, viewTag.toString(), (Button) view);
            }
            else if (view instanceof ViewGroup)
            {
                switch (fontTagScope)
                {
                    // A tagged ViewGroup under IgnoreChildren is skipped entirely. Its own tag is
                    // never used as a font.
                    case IgnoreChildren:
                        break;

                    // setFontFromTagIncludeAllSubViews below also walks the direct children, so
                    // their tag fonts are applied by both calls.
                    case FirstLevelChildren:
                        // Recursion on the current view group for it children.
                        setFontFromTag(context, (ViewGroup) view);
                        // Then apply on all the sub levels as well.
                        setFontFromTagIncludeAllSubViews(context, view);
                        break;

                    case AllLevelsChildren:
                        // Get the first level of ViewGroup content applying a via recursion till all the level+sub levels are handled.
                        setFontFromTagIncludeAllSubViews(context, view);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Set font from Tag values to the given view (its children and its descendants).
     * If tag exists for an object, then its direct children (if exists) and its grand children (if exists) children
     * and their respective grand children till the last+1 level) - won't be searched for tags for more iterations.
     *
     * @param context   Context.
     * @param view      View.
     */
    public static void setFontFromTagIncludeAllSubViews(Context context, View view)
    {
        if (context == null || view == null)
        {
            return;
        }

        // Apply the font from the view's own tag.
        setFontFromTag(context, view);

        // Descent continues under every ViewGroup, whether it is tagged or not. The call above
        // applies only the view's own tag, because a View argument binds to the IgnoreChildren
        // overload.
        if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                setFontFromTagIncludeAllSubViews(context, viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Set the height of a view relative to the display width.
     *
     * @param context       Context.
     * @param view          View to change its height.
     * @param widthRatio    The ratio between the width and the new height.
     */
    public static void setHeightWithRespectToDisplayWidth(Context context, View view, double widthRatio)
    {
        if (context == null)
        {
            return;
        }

        setHeightWithRespectToDisplayWidth(context, view, widthRatio, 0);
    }

    /**
     * Set the height of a view relative to the display width.
     *
     * @param context       Context.
     * @param view          View to change its height.
     * @param widthRatio    The ratio between the width and the new height.
     * @param paddingWidth  Padding width.
     */
    public static void setHeightWithRespectToDisplayWidth(Context context, View view, double widthRatio, int paddingWidth)
    {
        if (context == null)
        {
            return;
        }

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // paddingWidth is added to the full display width and may be negative to subtract.
        // Example: 1080 px with padding 0 and ratio 0.5625 gives a height of 607.
        int displayWidth = metrics.widthPixels + paddingWidth;

        setHeightWithRespectToWidth(context, view, displayWidth, widthRatio);
    }

    /**
     * Set the height of a view relative to half of the display width.
     *
     * @param context       Context.
     * @param view          View to change its height.
     * @param widthRatio    The ratio between the width and the new height.
     * @param paddingWidth  Padding width.
     */
    public static void setHeightWithRespectToDisplayWidthDiv2(Context context, View view, double widthRatio, int paddingWidth)
    {
        if (context == null)
        {
            return;
        }

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Example: 1080 / 2.0 + 20 = 560, and a ratio of 0.5 then gives a height of 280.
        int displayWidth = (int) (metrics.widthPixels / 2.0 + paddingWidth);

        setHeightWithRespectToWidth(context, view, displayWidth, widthRatio);
    }

    /**
     * Set the height of a view relative to the view's width.
     *
     * @param view          View to change its height.
     * @param width         View's width.
     * @param widthRatio    The ratio between the width and the new height.
     */
    public static void setHeightWithRespectToWidth(Context context, View view, int width, double widthRatio)
    {
        if (context == null)
        {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The view must already have layout params, or this throws. The params object is changed
        // in place, and the new height takes effect on the next layout pass.
        layoutParams.height = (int) ((width) * widthRatio);
    }

    /**
     * Sets profile image.
     * @param imageView ImageView.
     */
    public static void setProfileImage(ImageView imageView, boolean makeRound, int reqWidth, int reqHeight)
    {
        if (imageView == null)
        {
            return;
        }

        // A stored user is required here; getUser() is dereferenced without a null check.
        Context context = imageView.getContext();
        AppPreferences appPreferences = new AppPreferences(context);

        // Get current user id.
        String userId = String.valueOf(appPreferences.getUser().getId());

        // Take image path from shared preferences.
        Bitmap imageBitmap = appPreferences.getUserBitmap(userId, makeRound, reqWidth, reqHeight);

        if (imageBitmap != null)
        {
            imageView.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Set 'RLM' (RIGHT TO LEFT MARK) character to the beginning of given string in order to preserve correct arrangement of the string's words.
     */
    public static void setTextRTL(TextView textView, String text)
    {
        if (textView == null)
        {
            return;
        }

        // The stored text always begins with the mark and a space, so getText() is two characters
        // longer than the given text and never equals it.
        textView.setText(RTL_MARK_CHARACTER + " " + text);
    }

    /**
     * Set view listener to intercept when view focused and request keyboard to show.
     *
     * @param view          View to set the listener to.
     * @param requestFocus  Request focus on the view.
     */
    public static void setViewListenerToShowKeyboardOnFocus(final View view, boolean requestFocus)
    {
        if (view == null)
        {
            return;
        }

        view.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View view, boolean hasFocus)
            {
                // Posting defers the keyboard request until the focus change has finished. It runs
                // for both gaining and losing focus, since hasFocus is not checked. This replaces
                // any focus listener set on the view before.
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (view.getContext() == null)
                            {
                                return;
                            }

                            Object service = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (service instanceof InputMethodManager)
                            {
                                ((InputMethodManager) service).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                });
            }
        });

        // The listener is installed before focus is requested, so this initial focus also brings
        // up the keyboard.
        if (requestFocus)
        {
            view.requestFocus();
        }
    }

    /**
     * Show application settings screen.
     *
     * @param activity calling activity.
     */
    public static void showAppSettings(Activity activity) {

        // This opens the application details screen for the fixed package name below, not the
        // location settings screen.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", "com.elvivik.Meckano", null));
        activity.startActivity(i);
    }

    /**
     * Show a point in a map application.
     *
     * @param context   Context.
     * @param label     Label of the point on the map.
     * @param latitude  Latitude of the point on the map.
     * @param longitude Longitude of the point on the map.
     * @param mapApp    Map application to display the given point on it.
     * @param zoom      The map view zoom to be displayed on screen.
     * @param navigate  Navigate to the given point (on the mapApp).
     *
     * @return Whether successful to navigate to the marker.
     */
    public static boolean showOnMap(Context context, String label, double latitude, double longitude, int zoom, boolean navigate, MapApp mapApp)
    {
        if (context == null)
        {
            return false;
        }

        // Handle uri uriEncoding.
        String urlEncodedLabel = label;
        try {
            if (urlEncodedLabel != null && urlEncodedLabel.isEmpty() == false) {
                urlEncodedLabel = URLEncoder.encode(label, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            if (urlEncodedLabel != null && urlEncodedLabel.isEmpty() == false)
            {
                urlEncodedLabel = label.replaceFirst(" ", "%20"); //turn spaces to %20
            }
        }

        String uri = null;

        switch (mapApp)
        {
            case Waze:

                // Create Waze URI.
                if (urlEncodedLabel == null || urlEncodedLabel.isEmpty())
                {
                    // Without a label, Waze gets the coordinates. With a label, the query is the
                    // label alone and latitude and longitude are not sent.
                    uri = "waze://?ll=" + latitude + "," + longitude;
                }
                else
                {
                    uri = "waze://?q=" + urlEncodedLabel;
                }

                if (navigate)
                {
                    uri += "&navigate=yes";
                }

                // Waze gets a zoom parameter only when zoom is positive. The other two URIs always
                // carry it, including 0.
                if (zoom > 0)
                {
                    uri += "&z=" + zoom;
                }

                break;

            case GoogleMaps:

                // Create GoogleMaps URI.
                if (urlEncodedLabel == null || urlEncodedLabel.isEmpty())
                {
                    // Double values are concatenated with Java's default formatting, e.g. 32.0853
                    // stays "32.0853".
                    uri = "google.navigation:q=" + latitude + "," + longitude + "&z=" + zoom;
                }
                else
                {
                    uri = "google.navigation:q=" + urlEncodedLabel + "&z=" + zoom;
                }

                break;

            default:

                // Create default maps application URI.
                if (urlEncodedLabel == null || urlEncodedLabel.isEmpty())
                {
                    uri = "geo:" + latitude + "," + longitude + "?z=" + zoom;
                }
                else
                {
                    // The label shown in parentheses is the raw label; only the q= part is
                    // URL-encoded.
                    uri = "geo:0,0" + "(" + label + ")?q=" + urlEncodedLabel + "&z=" + zoom;
                }

                break;

        }

        if (uri == null || uri.isEmpty())
        {
            return false;
        }

        try
        {
            Uri geoUri = Uri.parse(uri);
            // Only ActivityNotFoundException is caught here, which is the case when no app handles
            // the scheme. The method then returns false.
            context.startActivity(new Intent(Intent.ACTION_VIEW, geoUri));

            return true;
        }
        catch (ActivityNotFoundException e)
        {
            // If it occurs the Map application is not found.
        }

        return false;
    }

    /**
     * Get 0-based array of integers by given string and spillter, where each index is an integer from the split string that is divided by given separator.
     *
     * @param particles String of integers.
     * @param separator Separator between the integers.
     *
     * @return 0-based array of integers, where the size of the array is the size of the split string that is divided by given separator.
     */
    public static int[] splitIntegers(String particles, String separator)
    {
        int[] result = null;

        if (particles == null || separator == null  || particles.trim().isEmpty())
        {
            return result;
        }

        // The separator is a regular expression, so characters such as "|" or "." must be escaped.
        // Trailing empty fields are dropped, so "1,2," gives two entries.
        String[] stringIntegers = particles.split(separator);

        if (stringIntegers == null)
        {
            return result;
        }

        result = new int[stringIntegers.length];

        for (int i = 0; i < stringIntegers.length; i++)
        {
            String stringInteger = stringIntegers[i].trim();

            try
            {
                result[i] = Integer.parseInt(stringInteger);
            }
            catch (NumberFormatException e)
            {
                // A field that does not parse becomes 0 and keeps its position. Example: "1, 2,x"
                // split on "," gives [1, 2, 0]. Null or blank input returns null, not an empty
                // array.
                result[i] = 0;
            }
        }

        return result;
    }

    /**
     * Converts a DP size (density-independent pixels) to pixels.
     * @param context Context.
     * @param dps Size in density-independent pixels.
     *
     * @return Size in pixels.
     */
    public static int toPixels(Context context, int dps)
    {
        // Check context existence.
        if (context == null)
        {
            return 0;
        }

        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative sizes. For
        // example, 10 dp at density 2.625 gives 26.25 + 0.5, which becomes 26, and 3 dp at 1.5
        // gives 4.5 + 0.5, which becomes 5. Negative sizes truncate toward zero, so -3 dp at 1.5
        // gives -4.
        return (int) (dps * scale + 0.5f);
    }
}
