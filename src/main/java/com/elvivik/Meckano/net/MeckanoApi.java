/*
 * Wraps the server's mobile endpoints as nested task classes. Every ApiTask subclass's execute
 * builds a form-encoded POST to getAddress() plus an endpoint name, with the stored session key
 * and/or a JSON string in the data field. It sends the request through a client from getClient,
 * maps the reply's integer status with RequestStatus.fromStatus and leaves any payload on the task
 * for the caller to read; execute blocks, so it belongs off the UI thread. HOST is read once from
 * the "general" preferences, POSITION carries check-in or check-out into the question filter, and
 * the "MECKANO" preferences hold the check-in flag, the check-in time and FirstDay.
 */
package com.elvivik.Meckano.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.elvivik.Meckano.ActivitySignIn;
import com.elvivik.Meckano.AppState;
import com.elvivik.Meckano.Question;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.com.kfir.Meckano.Widget.WidgetProvider;
import com.elvivik.Meckano.entity.Absence;
import com.elvivik.Meckano.entity.AttendanceRecord;
import com.elvivik.Meckano.entity.AttendanceSnapshot;
import com.elvivik.Meckano.entity.AttendanceSummary;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.entity.Task;
import com.elvivik.Meckano.entity.TaskState;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a namespace: the endpoint tasks and helpers are static nested members reached without an
 * instance. The static fields below are initialized once, when the class is first touched, which
 * happens when the first nested task class builds its URL through getAddress.
 */
public class MeckanoApi {

    /**
     * Not final, so it can change at runtime. getClient registers both "http" on port 80 and
     * "https" on 443, so switching it to "http" still finds a registered scheme.
     */
    private static String PROTOCOL = "https";
    /**
     * Fallback host, used when the "general" preferences hold no pref_host value.
     */
    private static final String DEFAULT_HOST = "app.timeclock.example";
    /**
     * PORT is never added to the address; a port comes with the host in HOST, else 443 for https.
     */
    private static final String DEFAULT_PORT = "";

    /**
     * Key in the "general" preferences file whose string, when present, replaces DEFAULT_HOST in
     * HOST.
     */
    private static final String PREF_HOST = "pref_host";
    private static final String PREF_PORT = "pref_port";
    /**
     * Tag for the Log.e calls in this file, except in the two login tasks, which log under a
     * different literal.
     */
    private static final String TAG = "b";

    /**
     * Form field name for the session key. It travels as its own form field beside "data", and
     * SocialLoginTask also looks it up inside the login reply's data object.
     */
    static final String PARAM_SESSION_KEY = "sessionkey";
    /**
     * Form field that carries the JSON-encoded request, and also the reply key that holds the
     * payload. Several nested tasks redeclare a PARAM_DATA with the same value; inside them it
     * shadows this one without changing what is sent.
     */
    static final String PARAM_DATA = "data";

    // result keys
    static final String PARAM_STATUS = "status";
    /**
     * Boolean key inside the data object of a check-in or check-out reply. When it is true, the
     * task fetches questions synchronously before returning. When it is missing, getBoolean throws
     * and the task ends as GENERAL_ERROR.
     */
    static final String PARAM_QUESTIONS = "hasQuestions";

    /**
     * Path segment that getAddress places between the host and the endpoint name.
     */
    private static String APPLICATION = "apimobile";
    /**
     * Evaluated during MeckanoApi's static initialization, so App.getContext() must already return
     * a context when a task class is first loaded. If it returns null, initialization fails with
     * an error and the class can't be used in this process. A host saved under pref_host later is
     * not read again while the class stays loaded.
     */
    private static String HOST = App.getContext().getSharedPreferences("general", Context.MODE_PRIVATE).getString(PREF_HOST, DEFAULT_HOST);
    private static String PORT = DEFAULT_PORT;

    /**
     * Holds CHECKIN or CHECKOUT. CheckinTask and CheckoutTask write it once the reply body has
     * arrived, and storeQuestions reads it to choose which atStart value to keep. Its default of 0
     * equals CHECKIN, so a question fetch before any check-out keeps the atStart 1 questions.
     */
    private static int POSITION;
    private static final int CHECKIN = 0;
    private static final int CHECKOUT = 1;

    /**
     * Refreshes the stored Employee for the current session. It posts only the session key, saves
     * the parsed user through AppPreferences.saveUser and hands it to the caller through setData.
     * It also copies workMonthStart into the FirstDay preference unless the override flag is set.
     */
    public static class GetUserDetailsTask extends ApiTask {

        /**
         * The URL is built once, when this class is first loaded, from the PROTOCOL and HOST values
         * at that moment. Changing HOST later does not change the address of a task class that has
         * already loaded. Every static URL field in this file works the same way.
         */
        final static String URL = getAddress() + "getUserDetails";

        public GetUserDetailsTask() {
            super();
        }

        /**
         * Params are ignored. It returns NO_INTERNET before touching preferences when no connected
         * network exists. Otherwise it returns the server's mapped status when the reply has one,
         * NO_DATA for a successful reply without a data key, and GENERAL_ERROR for a reply without
         * status or for any thrown error.
         */
        @Override
        public RequestStatus execute(Context context, String... params) {
            // Catches Throwable, so network, JSON and unchecked exceptions come back as
            // GENERAL_ERROR with a log line instead of propagating. The other ApiTask subclasses
            // follow the same pattern.
            try {
                // isNetworkAvailable returns true for a null context, so with no context this
                // check passes instead of failing.
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                AppPreferences prefs = new AppPreferences(context);
                // The key goes in its own form field rather than inside a data JSON string; this
                // endpoint receives no data field at all.
                String sessionKey = prefs.getSessionKey();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));

                // getClient builds a fresh client and connection manager on every call, so no
                // connection is reused between tasks.
                HttpClient client = getClient();
                HttpPost request = new HttpPost(URL);

                // The body is application/x-www-form-urlencoded, with values percent-encoded as
                // UTF-8, so JSON text and non-ASCII names reach the server intact.
                request.setEntity(new UrlEncodedFormEntity(dataParams, HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                // Blocks until the response arrives. A connect or socket failure throws an
                // IOException, which lands in the catch below.
                HttpResponse info = client.execute(request);
                // Reads the whole body into a string as UTF-8. The HTTP status code itself is not
                // inspected: a non-JSON body, such as an HTML error page, makes the next line
                // throw JSONException, and the task ends as GENERAL_ERROR.
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                // Called before the status check so getMessage can show the server's "msg" text
                // whatever the status turns out to be. A reply without msg sets an empty string.
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    // fromStatus turns the server's integer into a RequestStatus. getInt accepts a
                    // number or a numeric string; any other value throws, and the task returns
                    // GENERAL_ERROR.
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    // Only SUCCESS leads to parsing the payload. Other statuses go back to the
                    // caller unchanged.
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {

                            JSONObject data = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);

                            // Take the month start day from the server unless the user overrode it in the app
                            if (response.getJSONObject(PARAM_DATA) != null && response.getJSONObject(PARAM_DATA).has("workMonthStart")) {
                                SharedPreferences preferences = App.getContext().getSharedPreferences("MECKANO", Activity.MODE_PRIVATE);
                                // The flag defaults to false. Until something writes true under
                                // didOverrideFirstDayInApp, the server's value replaces FirstDay
                                // on each successful reply that carries workMonthStart.
                                boolean didOverrideFirstDayInApp = preferences.getBoolean("didOverrideFirstDayInApp",false);
                                if (!didOverrideFirstDayInApp) {
                                    // commit writes synchronously, so FirstDay is on disk before
                                    // the user is built. getInt accepts a number or numeric
                                    // string; anything else throws, and the task returns
                                    // GENERAL_ERROR without saving the user.
                                    preferences.edit().putInt("FirstDay", response.getJSONObject(PARAM_DATA).getInt("workMonthStart")).commit();
                                }
                            }
                            // The parsed Employee is persisted with saveUser and then handed to
                            // the caller through setData. The report and update tasks below read
                            // their user id back through prefs.getUser().
                            Employee result = new Employee(data);
                            new AppPreferences(context).saveUser(result, false);
                            setData(result);
                        } else {
                            // A successful status without a data key is reported as NO_DATA, so
                            // callers can tell an empty reply apart from a failure.
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    // The reply parsed but lacks "status". It is logged and reported as
                    // GENERAL_ERROR; any "msg" has already been stored by setMessage.
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to GetUserDetails " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Posts identity fields to socialLogin. The params are [0] type, [1] email, [2] id, [3] first
     * name and [4] last name. They are read before the network check, so fewer than five params
     * ends as GENERAL_ERROR even when offline. On success it saves the login email, the user and
     * the session key, then refreshes the widget.
     */
    public static class SocialLoginTask extends ApiTask {

        final static String URL = getAddress() + "socialLogin";

        static final String PARAM_DATA = "data";

        static final String PARAM_EMAIL = "email";
        static final String PARAM_TYPE = "type";
        static final String PARAM_ID = "id";
        static final String PARAM_FIRST_NAME = "first_name";
        static final String PARAM_LAST_NAME = "last_name";

        public SocialLoginTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                // The order differs from the field list below: type comes from params[0] and email
                // from params[1].
                String email = params[1];
                String type = params[0];
                String id = params[2];
                String firstName = params[3];
                String lastName = params[4];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                // No session key is sent, since this call is what obtains one. The five fields go
                // out as one JSON string in the data form field.
                JSONObject data = new JSONObject();
                data.put(PARAM_EMAIL, email);
                data.put(PARAM_TYPE, type);
                data.put(PARAM_ID, id);
                data.put(PARAM_FIRST_NAME, firstName);
                data.put(PARAM_LAST_NAME, lastName);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams, HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {

                            // Same FirstDay rule as GetUserDetailsTask: the server's
                            // workMonthStart is committed unless didOverrideFirstDayInApp is true.
                            // This runs before the user is parsed.
                            if (response.getJSONObject(PARAM_DATA) != null && response.getJSONObject(PARAM_DATA).has("workMonthStart")) {
                                SharedPreferences preferences = App.getContext().getSharedPreferences("MECKANO", Activity.MODE_PRIVATE);
                                boolean didOverrideFirstDayInApp = preferences.getBoolean("didOverrideFirstDayInApp",false);
                                if (!didOverrideFirstDayInApp) {
                                    preferences.edit().putInt("FirstDay", response.getJSONObject(PARAM_DATA).getInt("workMonthStart")).commit();
                                }
                            }
                            JSONObject result = response.getJSONObject(PARAM_DATA);
                            AppPreferences prefs = new AppPreferences(context);

                            // Failures in this block are discarded silently, and the steps after
                            // the first failure are skipped. A user that fails to parse still lets
                            // the session key below be saved and SUCCESS be returned.
                            try {
                                Employee user = new Employee(result);
                                prefs.saveLogin(email);
                                prefs.saveUser(user, false);
                                // Stores the static ActivitySignIn.userId, not params[2], in the
                                // MECKANO preferences. apply writes to memory at once and to disk
                                // in the background.
                                context.getSharedPreferences("MECKANO", Activity.MODE_PRIVATE).edit().putString("facebookId", ActivitySignIn.userId).apply();
                                // Broadcasts the widget update action, so WidgetProvider is told
                                // about the new sign-in state.
                                updateTheWidget(context);
                            } catch (Exception e) {

                            }

                            // The key is read from the reply's data object. Without it, the
                            // previously stored key stays in place.
                            if (result.has(PARAM_SESSION_KEY)) {
                                prefs.saveSessionKey(result
                                        .getString(PARAM_SESSION_KEY));
                            }
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("Noam",
                        "Failed to login " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Creates an account from params [0] email, [1] password, [2] first name and [3] last name.
     * Unlike the login tasks it stores neither the login email nor a session key, and it saves the
     * returned user only when data is present. It returns the server's status even when data is
     * missing, rather than NO_DATA.
     */
    public static class AddPrivateUserTask extends ApiTask {

        final static String URL = getAddress() + "addPrivateUser";

        static final String PARAM_DATA = "data";

        static final String PARAM_EMAIL = "email";
        static final String PARAM_PASSWORD = "password";
        static final String PARAM_FIRST_NAME = "firstName";
        static final String PARAM_LAST_NAME = "lastName";

        public AddPrivateUserTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String email = params[0];
                String password = params[1];
                String firstName = params[2];
                String lastName = params[3];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                JSONObject data = new JSONObject();
                data.put(PARAM_EMAIL, email);
                data.put(PARAM_PASSWORD, password);
                data.put(PARAM_FIRST_NAME, firstName);
                data.put(PARAM_LAST_NAME, lastName);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);


                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {

                            JSONObject responseData = response.getJSONObject(PARAM_DATA);
                            // Parsed and saved with saveUser but not passed to setData, so getData
                            // stays null for this task.
                            Employee result = new Employee(responseData);
                            new AppPreferences(context).saveUser(result, false);
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to signin " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Records a check-in at the stored coordinates. On SUCCESS it persists the reply's SyncStatus,
     * marks the MECKANO preferences as checked in with the reply's time string and refreshes the
     * widget. If the reply says there are questions, it also fetches them on this thread before
     * returning.
     */
    public static class CheckinTask extends ApiTask {

        final static String URL = getAddress() + "checkin";

        public CheckinTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            // Runs before the try block and the network check. The broadcast therefore goes out
            // even when the result is NO_INTERNET, and an exception from it escapes execute.
            showProgressOnWidget(context);
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                // Either value may be null when no location is stored. JSONObject.put with a null
                // value removes the key, so the data string then lacks that coordinate; with both
                // missing, "{}" goes out.
                Double longitude = prefs.getLongitude();
                Double latitude = prefs.getLatitude();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                JSONObject data = new JSONObject();
                data.put("latitude", latitude);
                data.put("longitude", longitude);


                // Session key and data are separate form fields; the coordinates reach the server
                // only inside the data JSON.
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data
                        .toString()));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);

                // Set before the reply is parsed. fetchQuestions below runs QuestionsFetchTask
                // on this same thread, and it must see CHECKIN to keep the atStart == 1 questions.
                MeckanoApi.POSITION = CHECKIN ;

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        // SyncStatus parses the data object before hasQuestions is looked up. The
                        // result is both persisted through saveTimeEntry and returned with
                        // setData.
                        SyncStatus syncData = new SyncStatus(response
                                .getJSONObject(MeckanoApi.PARAM_DATA));

                        // UpdateTimeEntryCommentTask later reads a time entry through
                        // prefs.getTimeEntry() to get its check-in id and base timestamp.
                        prefs.saveTimeEntry(syncData);
                        setData(syncData);
                        SharedPreferences pref = context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
                        // "timr" holds the check-in time string from the reply; CheckoutTask
                        // resets it to an empty string.
                        pref.edit().putString("timr", syncData.getTimeStr()).apply();
                        pref = context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
                        // The flag is set to true here and back to false in CheckoutTask. apply
                        // updates the in-memory preferences at once, so a reader in this process
                        // sees the new value right away, before the disk write finishes.
                        pref.edit().putBoolean("isCheckedIn", true).apply();
                        updateTheWidget(context);
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            // The data value is read again as a string and parsed into a separate
                            // object. getBoolean throws when hasQuestions is absent; by then the
                            // time entry, the flags and the widget are already updated, even
                            // though the task returns GENERAL_ERROR.
                            JSONObject questionObj = new JSONObject(response
                                    .getString(MeckanoApi.PARAM_DATA));
                            if (questionObj.getBoolean(MeckanoApi.PARAM_QUESTIONS)) {
                                // Runs QuestionsFetchTask synchronously through getQuestions, so
                                // check-in waits for the second request. That request's status is
                                // ignored, and its output is AppState.questions.
                                fetchQuestions();
                            }
                        } else {
                            return RequestStatus.NO_DATA;
                        }
                    }
                    // Clears the stored coordinates after every reply that has a status, success
                    // or failure. The NO_DATA return above and thrown errors skip it, leaving the
                    // coordinates in place.
                    prefs.resetLastLocation();
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to checkin " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Shared by CheckinTask and CheckoutTask. It calls getQuestions on the caller's thread, so the
     * question request completes before the calling execute continues.
     */
    private static void fetchQuestions() {
        MeckanoApi.getQuestions();
    }

    /**
     * Records a check-out at the stored coordinates. On SUCCESS it clears the checked-in flag and
     * refreshes the widget. When the reply asks for questions it fetches them, then keeps the
     * reply's SyncStatus in AppState.curTimeEntry and resets the stored check-in time. Unlike
     * CheckinTask, it leaves the stored location in place.
     */
    public static class CheckoutTask extends ApiTask {

        final static String URL = getAddress() + "checkout";

        public CheckoutTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            showProgressOnWidget(context);
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                Double longitude = prefs.getLongitude();
                Double latitude = prefs.getLatitude();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                JSONObject data = new JSONObject();
                data.put("latitude", latitude);
                data.put("longitude", longitude);

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data
                        .toString()));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                // Set once the body has arrived and before parsing, so the question fetch below
                // keeps the atStart 0 questions. It stays CHECKOUT until a later CheckinTask
                // reaches the same point.
                POSITION = CHECKOUT;

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        SharedPreferences pref = context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
                        // Written before the data check, so a SUCCESS reply without data still
                        // marks the user as checked out even though the task reports NO_DATA.
                        pref.edit().putBoolean("isCheckedIn", false).apply();
                        updateTheWidget(context);

                        if (response.has(MeckanoApi.PARAM_DATA)) {

                            // getBoolean throws when hasQuestions is absent. The task then ends as
                            // GENERAL_ERROR after the flag and the widget have already been
                            // updated.
                            JSONObject questionObj = new JSONObject(response
                                    .getString(MeckanoApi.PARAM_DATA));
                            if (questionObj.getBoolean(MeckanoApi.PARAM_QUESTIONS)) {
                                // Questions are fetched before the SyncStatus below is parsed, so
                                // a failure while parsing it leaves AppState.questions already
                                // replaced.
                                fetchQuestions();
                            }
                            SyncStatus syncData = new SyncStatus(response
                                    .getJSONObject(MeckanoApi.PARAM_DATA));
                            // Kept in memory only; unlike CheckinTask, this path does not call
                            // saveTimeEntry.
                            AppState.curTimeEntry = syncData;

                            pref = context.getSharedPreferences("MECKANO", Context.MODE_PRIVATE);
                            // Empties the check-in time that CheckinTask stored under "timr".
                            pref.edit().putString("timr", "").apply();
                            setData(syncData);
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to checkout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Signs in with params [0] email and [1] password, read before the network check. On success
     * it applies the FirstDay rule and saves the login email, the user and the session key taken
     * from the parsed Employee, then refreshes the widget.
     */
    public static class UserLoginTask extends ApiTask {

        final static String URL = getAddress() + "userLogin";

        static final String PARAM_DATA = "data";

        static final String PARAM_EMAIL = "email";
        static final String PARAM_PASSWORD = "password";

        public UserLoginTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String email = params[0];
                String password = params[1];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                JSONObject data = new JSONObject();
                data.put(PARAM_EMAIL, email);
                data.put(PARAM_PASSWORD, password);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);

                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {


                            JSONObject result = response.getJSONObject(PARAM_DATA);
                            if (response.getJSONObject(PARAM_DATA) != null && response.getJSONObject(PARAM_DATA).has("workMonthStart")) {
                                SharedPreferences preferences = App.getContext().getSharedPreferences("MECKANO", Activity.MODE_PRIVATE);
                                boolean didOverrideFirstDayInApp = preferences.getBoolean("didOverrideFirstDayInApp",false);
                                if (!didOverrideFirstDayInApp) {
                                    preferences.edit().putInt("FirstDay", response.getJSONObject(PARAM_DATA).getInt("workMonthStart")).commit();
                                }
                            }

                            Employee user = new Employee(result);

                            AppPreferences prefs = new AppPreferences(context);
                            prefs.saveLogin(email);

                            prefs.saveUser(user, false);
                            // The session key comes from Employee.getSessionKey(), whereas
                            // SocialLoginTask reads "sessionkey" directly from the data object.
                            prefs.saveSessionKey(user.getSessionKey());
                            updateTheWidget(context);
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    // A reply without status returns GENERAL_ERROR here without a log line.
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("Noam",
                        "Failed to login " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Fetches the absence types for the session and returns them as a list of Absence, with a
     * placeholder entry first.
     */
    public static class FetchAbsencesTask extends ApiTask {

        final static String URL = getAddress() + "absence";

        public FetchAbsencesTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            JSONArray data = response
                                    .getJSONArray(MeckanoApi.PARAM_DATA);

                            int size = data.length();
                            List<Absence> result = new ArrayList<Absence>(size);

                            for (int index = 0; index < size; index++) {
                                // The cast throws ClassCastException when an element is not an
                                // object, which the catch turns into GENERAL_ERROR.
                                JSONObject item = (JSONObject) data.get(index);
                                Absence absence = new Absence(item);
                                result.add(absence);
                            }

                            // Inserts a placeholder with id -1 and the localized no-absence label
                            // at index 0, so n server entries give n + 1 items. An empty array
                            // still yields SUCCESS, with the placeholder as the only item.
                            result.add(0, new Absence(-1, context
                                    .getString(R.string.no_absence)));
                            setData(result);
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to GetUserDetails " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Checks another user in or out. params[0] is that user's id and params[1] the isOut value;
     * both are sent as strings along with the stored coordinates. On success, getData returns the
     * reply's isOut Boolean and getInTime its timeStr.
     */
    public static class AddCheckByModeratorTask extends ApiTask {

        final static String URL = getAddress() + "addCheckByModerator";
        final static Calendar CALENDAR = Calendar.getInstance();

        static final String PARAM_USER_ID = "userId";
        static final String PARAM_IS_OUT = "isOut";
        public AddCheckByModeratorTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                // Preferences and params are read before the network check, so missing params fail
                // with GENERAL_ERROR even when offline.
                AppPreferences prefs = new AppPreferences(context);
                String userId = params[0];
                String isOut = params[1];
                Double longitude = prefs.getLongitude();
                Double latitude = prefs.getLatitude();
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                String sessionKey = prefs.getSessionKey();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                JSONObject data = new JSONObject();
                data.put(PARAM_USER_ID, userId);
                data.put("latitude", latitude);
                data.put("longitude", longitude);
                data.put(PARAM_IS_OUT, isOut);
                String dataStr = data.toString();

                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);

                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));

                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {
                            JSONObject responseData = response.getJSONObject(PARAM_DATA);
                            // A successful reply whose data lacks isOut reports NO_DATA. If isOut
                            // is present but timeStr is not, setData has already run when
                            // getString throws, so getData holds a value even though the task
                            // returns GENERAL_ERROR.
                            if (responseData.has("isOut")) {
                                boolean result = responseData.getBoolean("isOut");
                                setData(result);
                                setInTime(responseData.getString("timeStr"));
                            } else {
                                status = RequestStatus.NO_DATA;
                            }
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to GetUserDetails " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Marks a day with an absence type. params[0] is the absence id and params[1] the day as epoch
     * milliseconds, with -1 standing for the current moment. The day is sent as separate day,
     * month and year numbers in the device's time zone.
     */
    public static class SetAbsenceTask extends ApiTask {

        final static String URL = getAddress() + "setAbsence";
        /**
         * Shared by every SetAbsenceTask instance. execute resets it with setTimeInMillis before
         * reading any field, so successive calls on one thread don't see each other's day.
         */
        final static Calendar CALENDAR = Calendar.getInstance();

        static final String PARAM_ID = "id";
        static final String PARAM_DAY = "day";
        static final String PARAM_MONTH = "month";
        static final String PARAM_YEAR = "year";

        public SetAbsenceTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {

                String absenceId = params[0];
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                long day = -1;
                // Long.parseLong throws NumberFormatException on a non-numeric value, and the task
                // ends as GENERAL_ERROR. For "-1" the current time is used; any other number is
                // taken as the timestamp itself.
                if (Long.parseLong(params[1]) == -1) {
                    day = System.currentTimeMillis();
                } else {
                    day = Long.parseLong(params[1]);
                }
                CALENDAR.setTimeInMillis(day);
                JSONObject data = new JSONObject();
                data.put(PARAM_ID, absenceId);
                data.put(PARAM_DAY, CALENDAR.get(Calendar.DAY_OF_MONTH));
                // Calendar.MONTH counts from 0, so one is added to send months 1 to 12. A
                // timestamp in the third month gives MONTH 2, and the server receives 3.
                data.put(PARAM_MONTH, CALENDAR.get(Calendar.MONTH) + 1);
                data.put(PARAM_YEAR, CALENDAR.get(Calendar.YEAR));

                String dataStr = data.toString();

                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);

                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    // Returns the reply's status as mapped; no payload is read.
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to GetUserDetails " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    // logout
    public static class LogoutTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held for the life of the task, for the preferences and the widget broadcast.
         */
        private Context context;

        public LogoutTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Built on each run, so, unlike the static URLs of the ApiTask classes, it follows the
            // current HOST.
            String URL = getAddress() + "logout";

            // There is no network check. Offline, the request throws and the catch only logs it.
            try {

                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));

                printToSendLog(getClass().getSimpleName(), dataParams);

                HttpResponse info = client.execute(request);

                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);

                printToRecievedLog(getClass().getSimpleName(), responseString);

                JSONObject response = new JSONObject(responseString);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        // Removed only after a SUCCESS reply. The widget update follows, so
                        // WidgetProvider is told about the signed-out state after the key is gone.
                        prefs.removeSessionKey(context);
                        updateTheWidget(context);

                    }
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to out " + e.getMessage());
            }

            return null;
        }

    }

    /**
     * Fetches the user's task entries. Each parsed TaskState goes to saveTaskEntry in array order,
     * and the last one becomes the result. An empty array gives NO_DATA.
     */
    public static class FetchTasksTask extends ApiTask {

        final static String URL = getAddress() + "tasks";

        public FetchTasksTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            JSONArray data = response
                                    .getJSONArray(MeckanoApi.PARAM_DATA);

                            int size = data.length();
                            List<TaskState> result = new ArrayList<TaskState>(
                                    size);

                            for (int index = 0; index < size; index++) {
                                JSONObject item = data.getJSONObject(index);
                                TaskState entry = new TaskState(item);
                                prefs.saveTaskEntry(entry);
                                result.add(entry);
                            }
                            if (result.isEmpty()) {
                                status = RequestStatus.NO_DATA;
                            } else {
                                // The last array element is returned; the list itself is not
                                // exposed to the caller.
                                setData(result.get(result.size() - 1));
                            }
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Starts a task entry. params[0] is the task id; it defaults to an empty string when params is
     * null or empty. On success the returned TaskState is saved with saveTaskEntry and returned
     * through setData.
     */
    public static class TaskCheckinTask extends ApiTask {

        final static String URL = getAddress() + "taskCheckin";

        static final String PARAM_TASK_ID = "id";

        public TaskCheckinTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String id = "";
                if (params != null && params.length > 0) {
                    id = params[0];
                }
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                Double longitude = prefs.getLongitude();
                Double latitude = prefs.getLatitude();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                JSONObject data = new JSONObject();
                data.put(PARAM_TASK_ID, id);
                data.put("latitude", latitude);
                data.put("longitude", longitude);
                String dataStr = data.toString();
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                // The id goes out twice: inside the data JSON and as its own "id" form field.
                dataParams.add(new BasicNameValuePair(PARAM_TASK_ID, id));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {

                            JSONObject responseData = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);

                            TaskState taskEntry = new TaskState(responseData);
                            // Saved locally here, whereas TaskCheckoutTask returns its TaskState
                            // without saving it.
                            prefs.saveTaskEntry(taskEntry);
                            setData(taskEntry);
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to GetUserDetails " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Ends a task entry at the stored coordinates. params[0] is the task id, read after the
     * network check. The reply's TaskState is returned through setData without being saved.
     */
    public static class TaskCheckoutTask extends ApiTask {

        final static String URL = getAddress() + "taskCheckout";

        static final String PARAM_ID = "id";

        public TaskCheckoutTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                String id = params[0];
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                Double longitude = prefs.getLongitude();
                Double latitude = prefs.getLatitude();
                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                JSONObject data = new JSONObject();
                data.put(PARAM_ID, id);
                data.put("latitude", latitude);
                data.put("longitude", longitude);

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data
                        .toString()));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {
                            JSONObject responseData = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);
                            TaskState taskEntry = new TaskState(responseData);
                            setData(taskEntry);
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to checkout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Removes a document: params[0] is the user id and params[1] the file id. SUCCESS is returned
     * as is. Other server statuses and a missing status collapse to GENERAL_ERROR, the latter
     * without a log line.
     */
    public static class RemoveDocumentTask extends ApiTask {

        final static String URL = getAddress() + "removeDocument";

        public RemoveDocumentTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                JSONObject data = new JSONObject();
                data.put("userId", params[0]);
                data.put("fileId", params[1]);

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data
                        .toString()));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        return status;
                    }
                }
                return RequestStatus.GENERAL_ERROR;
            } catch (Throwable e) {
                Log.e(TAG, "Failed to checkin " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Fetches the user's time entries. Each parsed SyncStatus goes to saveTimeEntry in array
     * order, and the last one becomes the result; an empty array gives NO_DATA.
     */
    public static class FetchTimeEntriesTask extends ApiTask {

        final static String URL = getAddress() + "timeEntries";

        public FetchTimeEntriesTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            JSONArray data = response
                                    .getJSONArray(MeckanoApi.PARAM_DATA);

                            int size = data.length();
                            List<SyncStatus> result = new ArrayList<SyncStatus>(
                                    size);

                            for (int index = 0; index < size; index++) {
                                JSONObject item = data.getJSONObject(index);
                                SyncStatus entry = new SyncStatus(item);
                                prefs.saveTimeEntry(entry);
                                result.add(entry);
                            }

                            if (result.isEmpty()) {
                                status = RequestStatus.NO_DATA;
                            } else {
                                // The caller receives the last entry of the array, the same one
                                // saved last above.
                                setData(result.get(result.size() - 1));
                            }
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Lists the tasks available to the user as Task objects. Unlike FetchTasksTask, an empty array
     * returns SUCCESS with an empty list, and nothing is saved locally.
     */
    public static class ListTasksTask extends ApiTask {

        final static String URL = getAddress() + "listTasks";

        public ListTasksTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            JSONArray data = response
                                    .getJSONArray(MeckanoApi.PARAM_DATA);

                            int size = data.length();
                            List<Task> result = new ArrayList<Task>(size);

                            for (int index = 0; index < size; index++) {
                                // A non-object element throws ClassCastException here, and the
                                // task returns GENERAL_ERROR.
                                JSONObject item = (JSONObject) data.get(index);
                                Task task = new Task(item);
                                result.add(task);
                            }

                            setData(result);
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to GetUserDetails " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Fetches the daily attendance report for the stored user between params[0] start and
     * params[1] end, which are sent as the given strings. The rows are sorted by day and returned
     * as a list; an empty array gives NO_DATA.
     */
    public static class UserReportTask extends ApiTask {

        final static String URL = getAddress() + "userReport";

        static final String PARAM_USER_ID = "userId";
        static final String PARAM_START = "start";
        static final String PARAM_END = "end";
        /**
         * Parses day strings with the dd/MM/yyyy pattern in the comparator below. It is static, so
         * one instance serves every call of this task.
         */
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");

        public UserReportTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                // The user id comes from the stored user, not from params. If getUser returns
                // null, getId throws and the task returns GENERAL_ERROR.
                Employee user = prefs.getUser();
                long userId = user.getId();
                // Sent as given; this method does not check their format.
                String start = params[0];
                String end = params[1];

                JSONObject data = new JSONObject();
                data.put(PARAM_USER_ID, userId);
                data.put(PARAM_START, start);
                data.put(PARAM_END, end);


                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            JSONArray responseData = response
                                    .getJSONArray(MeckanoApi.PARAM_DATA);

                            int size = responseData.length();
                            List<DailyAttendance> result = new ArrayList<DailyAttendance>(
                                    size);

                            for (int index = 0; index < size; index++) {
                                JSONObject item = responseData.getJSONObject(index);
                                DailyAttendance report = new DailyAttendance(item);
                                result.add(report);
                            }
                            if (result.isEmpty()) {
                                status = RequestStatus.NO_DATA;
                            } else {
                                // Sorts ascending by the parsed date, so the loop below walks the
                                // rows in day order.
                                Collections.sort(result, new Comparator<DailyAttendance>() {

                                    @Override
                                    public int compare(DailyAttendance lhs,
                                                       DailyAttendance rhs) {
                                        try {
                                            long lhsTime = FORMAT.parse(lhs.getDay()).getTime();
                                            long rhsTime = FORMAT.parse(rhs.getDay()).getTime();
                                            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        return -1;
                                    }
                                });
                                List<DailyAttendance> filledResult = new ArrayList<DailyAttendance>();
                                int expectedDay = 1;
                                for (DailyAttendance report : result) {
                                    String day = report.getDay();
                                    // The first two characters are taken as the day of month, so
                                    // day strings must start with a two-digit day. "05/..." gives
                                    // 5, while "5/..." makes parseInt fail on "5/", and the task
                                    // returns GENERAL_ERROR.
                                    String dayOfMonth = day.substring(0, 2);
                                    String postfix = day.substring(2,
                                            day.length());
                                    int currentDay = Integer
                                            .parseInt(dayOfMonth);
                                    if (expectedDay < currentDay) {
                                        while (expectedDay < currentDay) {
                                            String expectedDayStr = String
                                                    .valueOf(expectedDay);
                                            if (expectedDayStr.length() == 1) {
                                                expectedDayStr = "0"
                                                        + expectedDayStr;
                                            }
                                            DailyAttendance emptyReport = new DailyAttendance();
                                            emptyReport.setDay(expectedDayStr
                                                    + postfix);
                                            expectedDay++;
                                        }
                                    }
                                    // Rows are appended in sorted order, so the result holds the
                                    // server's rows ordered by day.
                                    filledResult.add(report);
                                    expectedDay = currentDay;
                                }

                                setData(filledResult);
                            }
                        } else {
                            status = RequestStatus.NO_DATA;
                        }

                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Same flow as UserReportTask, but against userTaskReport, producing AttendanceRecord rows
     * sorted by their day strings.
     */
    public static class UserTaskReportTask extends ApiTask {

        final static String URL = getAddress() + "userTaskReport";

        static final String PARAM_USER_ID = "userId";
        static final String PARAM_START = "start";
        static final String PARAM_END = "end";
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");

        public UserTaskReportTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                Employee user = prefs.getUser();
                long userId = user.getId();
                String start = params[0];
                String end = params[1];

                JSONObject data = new JSONObject();
                // As in UserReportTask, the user id comes from the stored user, and start and end
                // are sent as given.
                data.put(PARAM_USER_ID, userId);
                data.put(PARAM_START, start);
                data.put(PARAM_END, end);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            JSONArray responseData = response
                                    .getJSONArray(MeckanoApi.PARAM_DATA);

                            int size = responseData.length();
                            List<AttendanceRecord> result = new ArrayList<AttendanceRecord>(
                                    size);

                            for (int index = 0; index < size; index++) {
                                JSONObject item = responseData.getJSONObject(index);
                                AttendanceRecord report = new AttendanceRecord(item);
                                result.add(report);
                            }
                            if (result.isEmpty()) {
                                status = RequestStatus.NO_DATA;
                            } else {
                                // Parses each record's day with the dd/MM/yyyy FORMAT of this
                                // class and orders the rows ascending.
                                Collections.sort(result, new Comparator<AttendanceRecord>() {

                                    @Override
                                    public int compare(AttendanceRecord lhs,
                                                       AttendanceRecord rhs) {
                                        try {
                                            long lhsTime = FORMAT.parse(lhs.getDay()).getTime();
                                            long rhsTime = FORMAT.parse(rhs.getDay()).getTime();
                                            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        return -1;
                                    }
                                });
                                List<AttendanceRecord> filledResult = new ArrayList<AttendanceRecord>();
                                int expectedDay = 1;
                                for (AttendanceRecord report : result) {
                                    String day = report.getDay();
                                    // Same two-digit day rule as in UserReportTask: a day string
                                    // must begin with a zero-padded day of month.
                                    String dayOfMonth = day.substring(0, 2);
                                    String postfix = day.substring(2,
                                            day.length());
                                    int currentDay = Integer
                                            .parseInt(dayOfMonth);
                                    if (expectedDay < currentDay) {
                                        while (expectedDay < currentDay) {
                                            String expectedDayStr = String
                                                    .valueOf(expectedDay);
                                            if (expectedDayStr.length() == 1) {
                                                expectedDayStr = "0"
                                                        + expectedDayStr;
                                            }
                                            DailyAttendance emptyReport = new DailyAttendance();
                                            emptyReport.setDay(expectedDayStr
                                                    + postfix);
                                            expectedDay++;
                                        }
                                    }
                                    filledResult.add(report);
                                    expectedDay = currentDay;
                                }

                                setData(filledResult);
                            }
                        } else {
                            status = RequestStatus.NO_DATA;
                        }

                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Sends an AttendanceSummary set through setEntry to updateEntry and returns the reply's rows
     * as a day-sorted list of DailyAttendance. setEntry must run before execute; a null entry
     * throws, and the task returns GENERAL_ERROR.
     */
    public static class UpdateEntryListTask extends ApiTask {

        final static String URL = getAddress() + "updateEntry";

        static final String PARAM_USER_ID = "userId";
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");
        private AttendanceSummary entry;

        public UpdateEntryListTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {

            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                // toJSON decides the request shape; this task sends it unchanged.
                String dataStr = entry.toJSON().toString();

                List<NameValuePair> dataParams;
                dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);

                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            // org.json returns the text "null" for a JSON null value, so a data
                            // key holding null is reported as NO_DATA instead of failing in
                            // getJSONArray.
                            if ("null".equalsIgnoreCase(response.getString(PARAM_DATA))) {
                                return RequestStatus.NO_DATA;
                            }

                            List<DailyAttendance> result = new ArrayList<DailyAttendance>();
                            JSONArray data = response.getJSONArray(MeckanoApi.PARAM_DATA);
                            int size = data.length();
                            for (int index = 0; index < size; index++) {
                                JSONObject item = data.getJSONObject(index);
                                DailyAttendance report = new DailyAttendance(item);
                                result.add(report);
                            }
                            if (result.isEmpty()) {
                                status = RequestStatus.NO_DATA;
                            } else {
                                // Same ascending date sort as the report tasks, using this class's
                                // own FORMAT.
                                Collections.sort(result, new Comparator<DailyAttendance>() {

                                    @Override
                                    public int compare(DailyAttendance lhs,
                                                       DailyAttendance rhs) {
                                        try {
                                            long lhsTime = FORMAT.parse(lhs.getDay()).getTime();
                                            long rhsTime = FORMAT.parse(rhs.getDay()).getTime();
                                            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        return -1;
                                    }
                                });
                                List<DailyAttendance> filledResult = new ArrayList<DailyAttendance>();
                                int expectedDay = 1;
                                for (DailyAttendance report : result) {
                                    String day = report.getDay();
                                    String dayOfMonth = day.substring(0, 2);
                                    String postfix = day.substring(2,
                                            day.length());
                                    int currentDay = Integer
                                            .parseInt(dayOfMonth);
                                    if (expectedDay < currentDay) {
                                        while (expectedDay < currentDay) {
                                            String expectedDayStr = String
                                                    .valueOf(expectedDay);
                                            if (expectedDayStr.length() == 1) {
                                                expectedDayStr = "0"
                                                        + expectedDayStr;
                                            }
                                            DailyAttendance emptyReport = new DailyAttendance();
                                            emptyReport.setDay(expectedDayStr
                                                    + postfix);
                                            expectedDay++;
                                        }
                                    }
                                    filledResult.add(report);
                                    expectedDay = currentDay;
                                }

                                setData(filledResult);
                            }
                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                        // The status is returned only from inside the SUCCESS block. Other server
                        // statuses fall through and are reported as GENERAL_ERROR.
                        return status;
                    }
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                }
                return RequestStatus.GENERAL_ERROR;
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }

        public void setEntry(AttendanceSummary entry) {
            this.entry = entry;
        }
    }

    /**
     * Sends one AttendanceSummary, set through setEntry, to updateEntry and returns the reply as a
     * single DailyAttendance. A null entry throws and ends as GENERAL_ERROR. Statuses other than
     * SUCCESS are reported as GENERAL_ERROR.
     */
    public static class UpdateEntryTask extends ApiTask {

        final static String URL = getAddress() + "updateEntry";

        static final String PARAM_USER_ID = "userId";
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");
        private AttendanceSummary entry;

        public UpdateEntryTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {

            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                // When isOut() is positive, the check-in id and check-in are blanked on the object
                // itself. The caller's AttendanceSummary keeps those empty values after execute,
                // even if the request then fails.
                if(entry.isOut() > 0){//this is a close entry
                    entry.setCheckinId("");
                    entry.setCheckin("");
                }
                String dataStr = entry.toJSON().toString();

                List<NameValuePair> dataParams;
                dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog("UpdateEntry", dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog("UpdateEntry", responseString);

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            // A JSON null or the text "null" under data gives NO_DATA before
                            // getJSONObject is tried.
                            if ("null".equalsIgnoreCase(response.getString(PARAM_DATA))) {
                                return RequestStatus.NO_DATA;
                            }
                            JSONObject data = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);

                            DailyAttendance report = new DailyAttendance(data);
                            setData(report);

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                        return status;
                    }
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                }
                return RequestStatus.GENERAL_ERROR;
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }

        public void setEntry(AttendanceSummary entry) {
            this.entry = entry;
        }
    }

    /**
     * Sends an AttendanceSnapshot set through setTaskEntry to updateTaskEntry and returns the
     * reply as one AttendanceRecord. SaveTaskEntryDataTask posts to the same endpoint in the same
     * way.
     */
    public static class UpdateTaskEntryCommentTask extends ApiTask {

        final static String URL = getAddress() + "updateTaskEntry";

        static final String PARAM_USER_ID = "userId";
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");
        private AttendanceSnapshot entry;

        public UpdateTaskEntryCommentTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {

            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                // A null entry, when setTaskEntry was never called, throws here, and the task
                // returns GENERAL_ERROR.
                String dataStr = entry.toJSON().toString();

                List<NameValuePair> dataParams;
                dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            if ("null".equalsIgnoreCase(response.getString(PARAM_DATA))) {
                                return RequestStatus.NO_DATA;
                            }
                            JSONObject data = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);

                            AttendanceRecord report = new AttendanceRecord(data);
                            setData(report);

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                        return status;
                    }
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                }
                return RequestStatus.GENERAL_ERROR;
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }

        public void setTaskEntry(AttendanceSnapshot entry) {
            this.entry = entry;
        }
    }

    /**
     * Posts the AttendanceSnapshot given to setEntry to updateTaskEntry, the endpoint
     * UpdateTaskEntryCommentTask also uses, and returns the reply as one AttendanceRecord. A null
     * reply payload gives NO_DATA.
     */
    public static class SaveTaskEntryDataTask extends ApiTask {

        final static String URL = getAddress() + "updateTaskEntry";

        static final String PARAM_USER_ID = "userId";
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");
        private AttendanceSnapshot taskEntry;

        public SaveTaskEntryDataTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {

            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();


                String dataStr = taskEntry.toJSON().toString();

                List<NameValuePair> dataParams;
                dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog("UpdateTaskEntry", dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog("UpdateTaskEntry", responseString);

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            if ("null".equalsIgnoreCase(response.getString(PARAM_DATA))) {
                                return RequestStatus.NO_DATA;
                            }
                            JSONObject data = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);

                            AttendanceRecord report = new AttendanceRecord(data);
                            setData(report);

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                        return status;
                    }
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                }
                return RequestStatus.GENERAL_ERROR;
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed delete task entry " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }

        public void setEntry(AttendanceSnapshot taskEntry) {
            this.taskEntry = taskEntry;
        }
    }

    /**
     * Posts the AttendanceSnapshot set through setTaskEntry to updateTaskName and returns the
     * reply as one AttendanceRecord. Statuses other than SUCCESS are reported as GENERAL_ERROR.
     */
    public static class UpdateTaskNameTask extends ApiTask {

        final static String URL = getAddress() + "updateTaskName";

        static final String PARAM_USER_ID = "userId";
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");
        private AttendanceSnapshot entry;

        public UpdateTaskNameTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {

            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                String dataStr = entry.toJSON().toString();

                List<NameValuePair> dataParams;
                dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {
                            if ("null".equalsIgnoreCase(response.getString(PARAM_DATA))) {
                                return RequestStatus.NO_DATA;
                            }
                            JSONObject data = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);

                            AttendanceRecord report = new AttendanceRecord(data);
                            setData(report);

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                        return status;
                    }
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                }
                return RequestStatus.GENERAL_ERROR;
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }

        public void setTaskEntry(AttendanceSnapshot entry) {
            this.entry = entry;
        }
    }

    /**
     * Changes the password. The old and new values come from the constructor, and the user id and
     * email from the stored user. A SUCCESS reply also needs a data key, otherwise the task
     * reports NO_DATA, but the data itself is not read.
     */
    public static class UpdatePasswordTask extends ApiTask {

        final static String URL = getAddress() + "updateUserPassword";

        public static final String PARAM_USER_ID = "userId";
        public static final String PARAM_EMAIL = "email";
        public static final String PARAM_OLD_PASSWORD = "oldPassword";
        public static final String PARAM_NEW_PASSWORD = "newPassword";
        private String oldPassword;
        private String newPassword;

        public UpdatePasswordTask(String oldPassword, String newPassword) {
            super();
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                Employee user = prefs.getUser();

                JSONObject data = new JSONObject();
                // Read from the stored user, so the email sent is the one last saved by saveUser
                // rather than anything passed in.
                data.put(PARAM_USER_ID, user.getId());
                data.put(PARAM_EMAIL, user.getEmail());
                data.put(PARAM_OLD_PASSWORD, oldPassword);
                data.put(PARAM_NEW_PASSWORD, newPassword);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (!response.has(MeckanoApi.PARAM_DATA)) {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Sends the names and email of the Employee given to the constructor. It doesn't call
     * saveUser, so the locally stored user keeps its old values. A successful reply without a data
     * key reports NO_DATA.
     */
    public static class UpdateUserDetailsTask extends ApiTask {

        final static String URL = getAddress() + "updateUserDetails";

        public static final String PARAM_USER_ID = "userId";
        public static final String PARAM_FIRSTNAME = "firstName";
        public static final String PARAM_LASTNAME = "lastName";
        public static final String PARAM_EMAIL = "email";
        private Employee newDetails;

        public UpdateUserDetailsTask(Employee newDetails) {
            super();
            this.newDetails = newDetails;
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                Employee user = newDetails;

                JSONObject data = new JSONObject();
                data.put(PARAM_USER_ID, user.getId());
                data.put(PARAM_FIRSTNAME, user.getFirstName());
                data.put(PARAM_LASTNAME, user.getLastName());
                data.put(PARAM_EMAIL, user.getEmail());

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (!response.has(MeckanoApi.PARAM_DATA)) {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Sets the absence on a report day. params[0] is the absence id; the check-in id, check-out id
     * and base timestamp come from the DailyAttendance given to the constructor. The reply's
     * status is returned as mapped.
     */
    public static class UpdateAbsenceTask extends ApiTask {

        final static String URL = getAddress() + "updateAbsence";

        DailyAttendance mReport;

        public UpdateAbsenceTask(DailyAttendance report) {
            this.mReport = report;
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String absenceId = params[0];
                // The user id comes from the stored user, converted to a string.
                String userId = String.valueOf(prefs.getUser().getId());
                String checkinId = String.valueOf(mReport.getCheckinId());
                String checkoutId = String.valueOf(mReport.getCheckoutId());
                String bts = String.valueOf(mReport.getBaseTimestamp());

                String sessionKey = prefs.getSessionKey();
                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                JSONObject data = new JSONObject();
                // A null absence id is sent as JSON null rather than dropped, because a plain null
                // would make put remove the key.
                data.put("absenceId", absenceId == null ? JSONObject.NULL
                        : absenceId);
                data.put("userId", userId);
                // An empty id string goes out as JSON null, so the server still receives the key;
                // a non-empty id is sent as text.
                data.put("checkinId", checkinId.isEmpty() ? JSONObject.NULL
                        : checkinId);
                data.put("checkoutId", checkoutId.isEmpty() ? JSONObject.NULL
                        : checkoutId);
                // The base timestamp is sent as a string, converted with String.valueOf.
                data.put("baseTimestamp", bts);

                String dataStr = data.toString();

                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);

                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to GetUserDetails " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Posts params[0], the email, to forgotPassword without a session key and returns the mapped
     * status without reading data.
     */
    public static class ForgotPasswordTask extends ApiTask {

        final static String URL = getAddress() + "forgotPassword";

        public static final String PARAM_EMAIL = "email";

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String email = params[0];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                JSONObject data = new JSONObject();
                data.put(PARAM_EMAIL, email);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);

                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Asks the server to email a report. The params are [0] start, [1] end and [2] destination
     * email, and the user id comes from the stored user. Only the mapped status is returned.
     */
    public static class SendEmailReportTask extends ApiTask {

        final static String URL = getAddress() + "sendEmailReport";

        static final String PARAM_USER_ID = "userId";
        static final String PARAM_START = "start";
        static final String PARAM_END = "end";
        static final String PARAM_EMAIL = "email";
        @SuppressLint("SimpleDateFormat")
        static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");

        public SendEmailReportTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                long userId = prefs.getUser().getId();
                String start = params[0];
                String end = params[1];
                String email = params[2];

                JSONObject data = new JSONObject();
                data.put(PARAM_USER_ID, userId);
                data.put(PARAM_START, start);
                data.put(PARAM_END, end);
                data.put(PARAM_EMAIL, email);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Posts a comment, params[0], for the AttendanceSummary given to the constructor. A user id of
     * 0 on the entry is replaced with the stored user's id, which changes the caller's object.
     * Check-in or check-out ids of "-1" are sent as empty strings.
     */
    public static class UpdateCommentTask extends ApiTask {

        final static String URL = getAddress() + "updateComment";

        public static final String PARAM_USER_ID = "userId";
        public static final String PARAM_CHECKIN_ID = "checkinId";
        public static final String PARAM_CHECKOUT_ID = "checkoutId";
        public static final String PARAM_BASE_TIMESTAMP = "baseTimestamp";
        public static final String PARAM_COMMENT = "comment";

        private final AttendanceSummary entry;

        public UpdateCommentTask(AttendanceSummary entry) {
            super();
            this.entry = entry;
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String comment = params[0];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                // Fills the user id only when it is 0, so an entry that already names a user keeps
                // that id.
                if (entry.getUserId() == 0) {
                    entry.setUserId(prefs.getUser().getId());
                }


                JSONObject data = new JSONObject();
                data.put(PARAM_USER_ID, entry.getUserId());

                // For example, an entry with check-in id "17" and check-out id "-1" sends
                // checkinId "17" and checkoutId "".
                data.put(PARAM_CHECKIN_ID, ("-1".equals(entry.getCheckinId()) ? "" : entry.getCheckinId()));
                data.put(PARAM_CHECKOUT_ID, ("-1".equals(entry.getCheckoutId()) ? "" : entry.getCheckoutId()));

                data.put(PARAM_BASE_TIMESTAMP, entry.getBaseTimestamp());
                data.put(PARAM_COMMENT, comment);

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data.toString()));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog("UpdateComment", dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog("UpdateComment", responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);

                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));

                    if (status == RequestStatus.SUCCESS) {
                        // A SUCCESS reply needs a data key, otherwise the task reports NO_DATA;
                        // the data itself is not read.
                        if (response.has(PARAM_DATA)) {

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to send comment " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Comments on the stored time entry. The check-in id and base timestamp come from
     * prefs.getTimeEntry(), the user id from the stored user and the comment from params[0].
     */
    public static class UpdateTimeEntryCommentTask extends ApiTask {

        final static String URL = getAddress() + "updateComment";

        public static final String PARAM_USER_ID = "userId";
        public static final String PARAM_CHECKIN_ID = "checkinId";
        public static final String PARAM_CHECKOUT_ID = "checkoutId";
        public static final String PARAM_BASE_TIMESTAMP = "baseTimestamp";
        public static final String PARAM_COMMENT = "comment";

        public UpdateTimeEntryCommentTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String comment = params[0];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                Employee user = prefs.getUser();
                SyncStatus timeEntry = prefs.getTimeEntry();

                JSONObject data = new JSONObject();
                data.put(PARAM_USER_ID, user.getId());
                data.put(PARAM_CHECKIN_ID, timeEntry.getId());
                // A null value makes put remove the key, so checkoutId is absent from the JSON
                // sent rather than present as null.
                data.put(PARAM_CHECKOUT_ID, null);
                data.put(PARAM_BASE_TIMESTAMP, timeEntry.getBaseTimeStamp());
                data.put(PARAM_COMMENT, comment);

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data.toString()));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);

                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));

                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Posts a comment, params[0], for the AttendanceSnapshot given to the constructor, using short
     * keys. cinId and coutId of -1 are sent as empty strings; other ids are sent as decimal
     * strings.
     */
    public static class UpdateTaskCommentTask extends ApiTask {

        final static String URL = getAddress() + "updateTaskComment";

        public static final String PARAM_UID = "uid";
        public static final String PARAM_CIN_ID = "cinId";
        public static final String PARAM_COUT_ID = "coutId";
        public static final String PARAM_BTS = "bts";
        public static final String PARAM_COMMENT = "comment";
        public static final String PARAM_TID = "tid";

        private final AttendanceSnapshot taskEntry;

        public UpdateTaskCommentTask(AttendanceSnapshot taskEntry) {
            super();
            this.taskEntry = taskEntry;
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String comment = params[0];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();


                JSONObject data = new JSONObject();
                data.put(PARAM_UID, taskEntry.getUid());
                // For example, cinId 42 and coutId -1 send "42" and "".
                data.put(PARAM_CIN_ID, (taskEntry.getCinId() == -1 ? "" : String.valueOf(taskEntry.getCinId())));
                data.put(PARAM_COUT_ID, (taskEntry.getCoutId() == -1 ? "" : String.valueOf(taskEntry.getCoutId())));
                data.put(PARAM_BTS, taskEntry.getBts());
                data.put(PARAM_COMMENT, comment);
                data.put(PARAM_TID, taskEntry.getTid());

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data.toString()));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);

                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));

                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to send comment " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Same endpoint and keys as UpdateTaskCommentTask, but the values come from the stored
     * TaskState and the stored user rather than from a passed entry. The ids are sent as the
     * getters return them, with no -1 mapping.
     */
    public static class UpdateTaskEntryCommentTask2 extends ApiTask {

        final static String URL = getAddress() + "updateTaskComment";

        public static final String PARAM_USER_ID = "uid";
        public static final String PARAM_CHECKIN_ID = "cinId";
        public static final String PARAM_CHECKOUT_ID = "coutId";
        public static final String PARAM_BASE_TIMESTAMP = "bts";
        public static final String PARAM_COMMENT = "comment";
        public static final String PARAM_TASK_ID = "tid";

        public UpdateTaskEntryCommentTask2() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                String comment = params[0];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                // If no task entry is stored and getTaskEntry returns null, the getters below
                // throw, and the task returns GENERAL_ERROR.
                TaskState taskEntry = prefs.getTaskEntry();
                Employee user = prefs.getUser();

                JSONObject data = new JSONObject();
                data.put(PARAM_USER_ID, user.getId());
                data.put(PARAM_CHECKIN_ID, taskEntry.getCinId());
                data.put(PARAM_CHECKOUT_ID, taskEntry.getCoutId());
                data.put(PARAM_BASE_TIMESTAMP, taskEntry.getBts());
                data.put(PARAM_TASK_ID, taskEntry.getTid());
                data.put(PARAM_COMMENT, comment);

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data.toString()));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog("UpdateTaskComment", dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog("UpdateTaskComment", responseString);
                JSONObject response = new JSONObject(responseString);
                setMessage(response);

                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));

                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(PARAM_DATA)) {

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to logout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Adds a task entry for the stored user. The preference reads sit before the try, so an
     * exception from them, for example a null from getUser, reaches the caller instead of becoming
     * GENERAL_ERROR.
     */
    public static class AddTaskTask extends ApiTask {

        static final String URL = getAddress() + "addNewTask";

        @Override
        public RequestStatus execute(Context context, String... params) {

            AppPreferences prefs = new AppPreferences(context);
            String sessionKey = prefs.getSessionKey();
            long userId = prefs.getUser().getId();

            try {
                // params[0] goes out as dateStr, [1] as checkinStr, [2] as checkoutStr, and [3] as
                // the integer tid.
                String dateStr = params[0];
                String checkinStr = params[1];
                String checkoutStr = params[2];
                // parseInt throws NumberFormatException on a non-numeric tid, and the task ends as
                // GENERAL_ERROR before the network check.
                int tid = Integer.parseInt(params[3]);
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("dateStr", dateStr);
                data.put("checkinStr", checkinStr);
                data.put("checkoutStr", checkoutStr);
                data.put("tid", tid);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);

                setMessage(response);
                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));

                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }

            } catch (Throwable e) {
                Log.e(TAG, "Failed to signin " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Adds a time entry for the stored user from params [0] date, [1] check-in and [2] check-out
     * strings. As in AddTaskTask, the preference reads happen outside the try.
     */
    public static class AddEntryTask extends ApiTask {

        static final String URL = getAddress() + "addNewEntry";

        @Override
        public RequestStatus execute(Context context, String... params) {

            AppPreferences prefs = new AppPreferences(context);
            String sessionKey = prefs.getSessionKey();
            long userId = prefs.getUser().getId();

            try {
                String dateStr = params[0];
                String checkinStr = params[1];
                String checkoutStr = params[2];

                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                JSONObject data = new JSONObject();
                data.put("userId", userId);
                data.put("dateStr", dateStr);
                data.put("checkinStr", checkinStr);
                data.put("checkoutStr", checkoutStr);

                String dataStr = data.toString();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);

                setMessage(response);
                if (response.has(PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(PARAM_STATUS));

                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }

            } catch (Throwable e) {
                Log.e(TAG, "Failed to signin " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }
    }

    /**
     * Result holder for the endpoint classes. execute fills data, message and inTime on the
     * instance and returns a status, and the caller reads the fields afterwards. Values from a
     * previous execute stay until overwritten, so a reused instance can still show data from an
     * earlier call.
     */
    public static abstract class ApiTask {

        private String message;
        /**
         * Typed as Object; the caller casts to what the task stored, such as an Employee, a List
         * of Absence, a TaskState or a Boolean.
         */
        private Object data;
        /**
         * Set only by AddCheckByModeratorTask, from the reply's timeStr.
         */
        private String inTime;

        public abstract RequestStatus execute(Context context, String... params);

        public Object getData() {
            return data;
        }

        public String getInTime() {
            return this.inTime;
        }

        /**
         * Falls back to the localized try-again text, taken from the application context when the
         * given context has no resources, and from the given context when no message was set.
         * After setMessage(JSONObject) the message is non-null, so a reply without msg yields an
         * empty string here, not the fallback.
         */
        public String getMessage(Context context) {
            if (context != null && context.getResources() == null) {
                return App.getContext().getResources()
                        .getString(R.string.tryAgainLater);
            } else {
                return (message == null ? context.getResources().getString(
                        R.string.tryAgainLater) : message);
            }
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setInTime(String inTime) {
            this.inTime = inTime;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * A reply without "msg" makes getString throw JSONException, which becomes an empty
         * message.
         */
        public void setMessage(JSONObject response) {
            try {
                setMessage(response.getString("msg"));
            } catch (JSONException e) {
                setMessage("");
            }
        }
    }

    /**
     * Concatenates PROTOCOL, "://", HOST, "/", APPLICATION and a trailing "/", so endpoint names are
     * appended directly. PORT is not part of the address; HOST may hold "host:port".
     */
    public static String getAddress() {
        return (PROTOCOL + "://" + HOST + "/" + APPLICATION + "/");
    }

    /**
     * Percent-encodes the text as UTF-8 for form or query use, with spaces becoming "+". null
     * becomes an empty string.
     */
    public static String encodeUTF8(String data) {
        if (data == null) {
            return "";
        }
        try {
            return URLEncoder.encode(data, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a new HttpClient on every call, with its own thread-safe connection manager and
     * HTTP/1.1, UTF-8 parameters. Checked exceptions from the key store or TLS setup are rethrown
     * unchecked through sneakyThrow.
     */
    public static HttpClient getClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store, which the superclass
            // constructor needs. Trust decisions come from the system trust manager that
            // TlsSocketFactory installs.
            trustStore.load(null, null);

            SSLSocketFactory sf = null;
            try {
                sf = new TlsSocketFactory(trustStore);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }

            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            // Sets HTTP/1.1 and a UTF-8 content charset as defaults for requests made through this
            // client.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            // Ports 80 and 443 apply when the URL names no port; a "host:port" HOST overrides
            // them.
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // Thread-safe, but the tasks here call getClient once per request, so the manager
            // serves a single request.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                    registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Throwable e) {
            // The type argument makes the call appear to return RuntimeException. The original
            // Throwable, such as a KeyStoreException, propagates unchanged to the caller's catch,
            // where the tasks turn it into GENERAL_ERROR.
            throw MeckanoApi.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Routes socket creation through its own TLS SSLContext, set up with the platform's default
     * trust managers and no client key, instead of the context the superclass builds from the key
     * store passed in.
     */
    public static class TlsSocketFactory extends SSLSocketFactory {

        /**
         * Instance initializers run after super(truststore) returns and before the constructor
         * body. getInstance throws NoSuchAlgorithmException if TLS is unavailable, and the
         * constructor declares that exception.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Server certificates are checked against the system trust store
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            // With no key managers, no client certificate is offered; a null SecureRandom selects
            // the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket, as the connection manager does for
            // tunneled connections. autoClose decides whether closing the TLS socket also closes
            // the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the connection manager connects later through
            // the registered https scheme.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * A null context counts as connected, so callers passing null go on to the request. Otherwise
     * it reports whether an active network exists and is connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return false;
        }
        return true;
    }

    private static void printToSendLog(String className,
                                       List<NameValuePair> object) {
    }

    private static void printToRecievedLog(String className, String responseString) {
    }

    /**
     * Returns the ids of the placed instances of WidgetProvider for this app, or an empty array
     * when none is placed.
     */
    private static int[] getWidgetIds(Context context) {
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(thisWidget);
    }

    /**
     * Sends an explicit broadcast to WidgetProvider with the standard update action and the
     * current ids, so the provider receives an update whenever login, check-in, check-out or
     * logout changes state.
     */
    public static void updateTheWidget(Context context) {

        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getWidgetIds(context));
        context.sendBroadcast(intent);
    }

    /**
     * Falls back to the application context when given null, then broadcasts a custom action with
     * the current widget ids to WidgetProvider.
     */
    private static void showProgressOnWidget(Context context) {
        if (null == context)
            context = App.getContext();
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("ACTION_HIDE_PROGRESS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getWidgetIds(context));
        context.sendBroadcast(intent);
    }

    /**
     * Runs QuestionsFetchTask on the caller's thread with the application context and an empty id.
     * The returned status is discarded, so the outcome shows only through AppState.questions.
     */
    public static void getQuestions() {
        QuestionsFetchTask task = new QuestionsFetchTask();
        task.execute(App.getInstance().getApplicationContext(), "");
    }

    /**
     * Fetches questions and stores the ones matching the current POSITION in AppState.questions.
     * The data array is read before the status, so a reply lacking it throws and ends as
     * GENERAL_ERROR, leaving AppState.questions unchanged.
     */
    public static class QuestionsFetchTask extends ApiTask {

        final static String URL = getAddress() + "questions";

        static final String PARAM_ID = "id";

        public QuestionsFetchTask() {
            super();
        }

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }

                // getQuestions passes "", so the id sent on that path is empty.
                String id = params[0];
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();

                Double longitude = prefs.getLongitude();
                Double latitude = prefs.getLatitude();

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();

                JSONObject data = new JSONObject();
                data.put(PARAM_ID, id);
                data.put("latitude", latitude);
                data.put("longitude", longitude);

                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, data
                        .toString()));
                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog(getClass().getSimpleName(), dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog(getClass().getSimpleName(), responseString);
                JSONObject response = new JSONObject(responseString);
                JSONArray dataArray = response
                        .getJSONArray(MeckanoApi.PARAM_DATA);
                // Questions are stored before the status is checked, so a reply with a non-success
                // status but a data array still replaces AppState.questions.
                storeQuestions(dataArray);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (!response.has(MeckanoApi.PARAM_DATA)) {
                            status = RequestStatus.NO_DATA;
                        }
                    }
                    return status;
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                    return RequestStatus.GENERAL_ERROR;
                }
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed to checkout " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }

        /**
         * Builds the list from scratch and replaces AppState.questions, so when no question
         * matches the list is empty. A JSONException on one element skips that element. A
         * non-numeric atStart throws NumberFormatException, which is not caught here and ends
         * execute as GENERAL_ERROR before AppState.questions changes.
         */
        private void storeQuestions(JSONArray dataArray) {

            List<Question> result = new ArrayList<Question>();
            Question item = null;
            for (int i = 0; i < dataArray.length(); i++) {

                try {
                    Gson gson = new Gson();
                    JSONObject questionJson = dataArray.getJSONObject(i);
                    // With POSITION at CHECKIN, questions whose atStart is 1 are kept; otherwise
                    // those with 0. For atStart values "1", "0" and "1" after a check-out, only
                    // the middle question is kept.
                    if (POSITION == CHECKIN) {
                        if (Integer.parseInt(questionJson.getString("atStart")) == 1) {
                            // Gson maps the JSON fields onto Question by name. Going through the
                            // string form converts from the org.json object model to Gson's.
                            item = gson.fromJson(questionJson.toString(), Question.class);
                            result.add(item);
                        }
                    } else {
                        if (Integer.parseInt(questionJson.getString("atStart")) == 0) {
                            item = gson.fromJson(questionJson.toString(), Question.class);
                            result.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppState.questions = checkIfHaveToAnswer(result);
        }

    }

    /**
     * Walks the list until the first question whose required field parses to 1. A non-numeric
     * required value throws NumberFormatException, which reaches execute's catch.
     */
    private static List<Question> checkIfHaveToAnswer(
            List<Question> questions) {
        for (int i = 0; i < questions.size(); i++) {
            if (Integer.parseInt(questions.get(i).required) == 1) {
                break;
            }
        }
        return questions;
    }

    /**
     * Posts params[0], a JSON string built by the caller, as the data field to answers. A
     * successful reply's data is returned as one AttendanceRecord, and a null payload gives
     * NO_DATA.
     */
    public static class SendAnswersTask extends ApiTask {

        /**
         * This is an instance field, so it is built each time a SendAnswersTask is created. It
         * follows the current HOST and PROTOCOL, unlike the static URLs of the other tasks.
         */
        final String URL = getAddress() + "answers";

        static final String PARAM_USER_ID = "userId";

        private AttendanceSnapshot taskEntry;

        @Override
        public RequestStatus execute(Context context, String... params) {
            try {
                if (!isNetworkAvailable(context)) {
                    return RequestStatus.NO_INTERNET;
                }
                AppPreferences prefs = new AppPreferences(context);
                String sessionKey = prefs.getSessionKey();
                // Sent verbatim, so the caller decides the JSON shape; this method does not check
                // it.
                String dataStr = params[0];

                List<NameValuePair> dataParams = new ArrayList<NameValuePair>();
                dataParams.add(new BasicNameValuePair(PARAM_SESSION_KEY,
                        sessionKey));
                dataParams.add(new BasicNameValuePair(PARAM_DATA, dataStr));

                HttpClient client = getClient();

                HttpPost request = new HttpPost(URL);
                request.setEntity(new UrlEncodedFormEntity(dataParams,
                        HTTP.UTF_8));
                printToSendLog("SendAnswers", dataParams);
                HttpResponse info = client.execute(request);
                String responseString = EntityUtils.toString(info.getEntity(),
                        HTTP.UTF_8);
                printToRecievedLog("SendAnswers", responseString);

                JSONObject response = new JSONObject(responseString);
                setMessage(response);
                if (response.has(MeckanoApi.PARAM_STATUS)) {
                    RequestStatus status = RequestStatus.fromStatus(response
                            .getInt(MeckanoApi.PARAM_STATUS));
                    if (status == RequestStatus.SUCCESS) {
                        if (response.has(MeckanoApi.PARAM_DATA)) {

                            if ("null".equalsIgnoreCase(response.getString(PARAM_DATA))) {
                                return RequestStatus.NO_DATA;
                            }
                            JSONObject data = response
                                    .getJSONObject(MeckanoApi.PARAM_DATA);

                            AttendanceRecord report = new AttendanceRecord(data);
                            setData(report);

                        } else {
                            status = RequestStatus.NO_DATA;
                        }
                        return status;
                    }
                } else {
                    Log.e(TAG, "JSON is missing 'status' property");
                }
                return RequestStatus.GENERAL_ERROR;
            } catch (Throwable e) {
                Log.e(TAG,
                        "Failed delete task entry " + e.getMessage());
                return RequestStatus.GENERAL_ERROR;
            }
        }

    }

}
