/*
 * This is the task card of the clock screen: checkin stores the TaskState and flips the card to
 * show it, and checkout flips it back and clears the texts. checkoutTask chooses the route. When
 * the user clicks and automatic task notes are on, it asks the host for a note and waits for
 * noteSent. Otherwise it runs TaskCheckoutTask right away, which checks the stored entry's id out
 * on the server and, on success, saves the out state through AppPreferences. Add-manually fetches
 * the day's task report and opens either the report list or the editor for a single record. The
 * entry, helper and hasToSentNote fields are shared between these steps.
 */
package com.elvivik.Meckano.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivik.Meckano.ActivityReports;
import com.elvivik.Meckano.ActivityUpdateTaskEntry;
import com.elvivik.Meckano.AppState;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.custom.ChooseTaskView;
import com.elvivik.Meckano.entity.AttendanceRecord;
import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.entity.TaskState;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class TaskFragment extends ClockCardFragment {
    /**
     * Task notes are allowed only while a task is running (isOut false). Otherwise an explanation
     * dialog is shown, but only while the activity is alive.
     */
    private View.OnClickListener mAddNoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isOut) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                App.getInstance().showOkDialog(getContext(), 0, getString(R.string.send_comment_only_when_task_on), R.string.ok);
            } else {
                FragmentsListener listener = getFragmentsListener();
                if (listener != null) listener.onAddTaskNote();
            }
        }
    };
    private View.OnClickListener mAddMannualyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addManually();
        }
    };
    private ImageView addNoteImageView;
    private ImageView addManualyImageView;
    private TextView taskTextView;
    private TextView descriptionTextView;
    private TextView addNoteTextView;
    private TextView addManualyTextView;
    private AppPreferences helper;
    private TaskState entry;
    private ChooseTaskView.PendingAction pendingMethod = ChooseTaskView.PendingAction.None;
    /**
     * Set to true while a user checkout waits for the host to deliver a note. noteSent and every
     * direct checkout clear it.
     */
    public boolean hasToSentNote;
    /**
     * This stays null when the host activity does not implement ClockListener, and checkoutTask
     * then skips the note step.
     */
    private ClockFragment.ClockListener mListener;

    public TaskFragment() {
        // Required empty public constructor
    }

    public static TaskFragment newInstance() {
        return new TaskFragment();
    }

    @Override
    protected void addManually() {
        new TaskReportFetchTask().execute();
    }

    /**
     * This resets the card locally without any server call. Context and helper fall back step by
     * step, and every view is null-checked, so it works even before inflateView or while detached.
     */
    @Override
    public void checkOut() {
        stopCount();

        Context ctx = getContext();
        if (ctx == null) ctx = getActivity();
        if (ctx == null) ctx = App.getContext();

        // inflateView normally creates helper; this covers calls made before the view exists.
        if (helper == null) helper = new AppPreferences(ctx);

        isOut = true;
        helper.setIsTaskOut(true);
        isShowingBack = false;
        showFrontAnim.start();
        if (startedAtTextView != null) startedAtTextView.setText("");
        if (taskTextView != null) taskTextView.setText("");
        if (descriptionTextView != null) descriptionTextView.setText("");
        if (elapsedTimeTextView != null)
            elapsedTimeTextView.setText(ctx.getResources().getString(R.string.choose_task_to_start));
    }

    @Override
    public void checkin(SyncStatus entry) {
        // The cast requires a TaskState and throws ClassCastException for any other SyncStatus.
        // The stored entry supplies the id that TaskCheckoutTask sends.
        this.entry = (TaskState) entry;
        stopCount();

        Context ctx = getActivity();
        if (ctx == null) ctx = App.getContext();
        // Unlike checkOut, this path assumes the views are already inflated.
        taskTextView.setText(ctx.getResources().getString(R.string.task));
        descriptionTextView.setText(this.entry.getDescription());
        flipCard(entry);
    }

    @Override
    public void checkinTask() {
        FragmentsListener listener = getFragmentsListener();
        if (listener != null) listener.onTaskCheckIn();
    }

    @Override
    public void checkoutTask() {
        // Example: a user click, a ClockListener host and auto task notes on set hasToSentNote to
        // true and ask the host for a note, with no network call yet. Any other combination checks
        // out at once.
        if (mIsCheckoutByUserClick && mListener != null) {
            if (App.getInstance().getSettings(App.getContext()).isAutoNoteTasks()) {
                hasToSentNote = true;
                FragmentsListener listener = getFragmentsListener();
                if (listener != null) {
                    listener.onAddTaskNote();
                }
            } else {
                hasToSentNote = false;
                new TaskCheckoutTask().execute();
            }
        } else {
            hasToSentNote = false;
            new TaskCheckoutTask().execute();
        }
    }

    @Override
    public ViewGroup inflateView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_main_task, container, false);
        helper = new AppPreferences(getActivity());

        taskTextView = root.findViewById(R.id.taskTextView);
        addNoteImageView = root.findViewById(R.id.addNoteImageView);
        addNoteTextView = root.findViewById(R.id.addNoteTextView);
        descriptionTextView = root.findViewById(R.id.descriptionTextView);
        addManualyImageView = root.findViewById(R.id.addManualyImageView);
        addManualyTextView = root.findViewById(R.id.addManualyTextView);

        addNoteTextView.setOnClickListener(mAddNoteListener);
        addNoteImageView.setOnClickListener(mAddNoteListener);

        addManualyTextView.setOnClickListener(mAddMannualyListener);
        addManualyImageView.setOnClickListener(mAddMannualyListener);

        return root;
    }

    public void noteSent() {
        hasToSentNote = false;
        // executeOnExecutor on the thread pool runs this checkout in parallel instead of queuing
        // it behind other AsyncTasks on the default serial executor that execute() uses.
        new TaskCheckoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a ClockListener just leaves mListener null.
        try {
            mListener = (ClockFragment.ClockListener) context;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Missing arguments (NullPointerException) or a value of another type
            // (ClassCastException) leave user unchanged.
            user = (Employee) getArguments().getSerializable("userKey");
        } catch (NullPointerException | ClassCastException ignored) {

        }
    }

    /**
     * The context is captured when the task is constructed, and entry must already have been set
     * by checkin, because doInBackground reads its id.
     */
    class TaskCheckoutTask extends AsyncTask<Void, Void, RequestStatus> {
        private final MeckanoApi.TaskCheckoutTask TASK_CHECKOUT = new MeckanoApi.TaskCheckoutTask();
        final Context context = getContext();
        private ProgressDialog progressDialog = null;

        @Override
        protected RequestStatus doInBackground(Void... params) {
            return TASK_CHECKOUT.execute(context, String.valueOf(entry.getId()));
        }

        @Override
        protected void onPostExecute(RequestStatus status) {
            super.onPostExecute(status);

            if (progressDialog != null) progressDialog.dismiss();

            // On success the card is reset the same way checkOut does it, and the out state is
            // saved so it outlives the fragment.
            if (status == RequestStatus.SUCCESS) {
                taskTextView.setText("");
                descriptionTextView.setText("");
                isOut = true;
                helper.setIsTaskOut(isOut);
                isShowingBack = false;
                showFrontAnim.start();
                startedAtTextView.setText("");
                elapsedTimeTextView.setText(getResources().getString(R.string.choose_task_to_start));
            } else {
                // Leaving early here also skips resetLastLocation at the end.
                if (getActivity() == null || getActivity().isFinishing()) return;

                // NO_INTERNET gets a title built from the status name, for example "NO INTERNET",
                // plus a retry-later text, with callbacks that do nothing. Any other failure shows
                // the API's own message.
                if (status != RequestStatus.NO_INTERNET) {
                    App.getInstance().showOkDialog(context, R.string.error, TASK_CHECKOUT.getMessage(App.getContext()), R.string.ok);
                } else {
                    App.getInstance().showOkDialog(getContext(), status.name().replace("_", " "), getString(R.string.tryAgainLater), R.string.ok, new App.DialogCallback() {

                        @Override
                        public void onDialogNegativeClicked(DialogInterface dialog) {

                        }

                        @Override
                        public void onDialogPositiveClicked(DialogInterface dialog) {

                        }
                    });
                }
            }
            // This runs after a success and after any failure that was reported to the user.
            new AppPreferences(getContext()).resetLastLocation();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The count stops before the activity check, so it stops even when no progress dialog
            // can be shown.
            stopCount();
            if (getActivity() == null || getActivity().isFinishing()) return;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getResources().getString(R.string.task_checkout));
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private class TaskReportFetchTask extends AsyncTask<Void, Void, RequestStatus> {
        private final MeckanoApi.UserTaskReportTask USER_TASK_REPORT = new MeckanoApi.UserTaskReportTask();
        final Context context = getContext();
        private ProgressDialog progressDialog = null;

        @Override
        protected RequestStatus doInBackground(Void... params) {
            // The range sent to the server runs from the truncated current time to the same time
            // one day later, and both ends are formatted with the inherited FORMAT.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            String startDate = FORMAT.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String endDate = FORMAT.format(calendar.getTime());

            return USER_TASK_REPORT.execute(context, startDate, endDate);
        }

        @Override
        protected void onPostExecute(RequestStatus status) {
            super.onPostExecute(status);

            if (progressDialog != null) progressDialog.dismiss();

            if (status == RequestStatus.SUCCESS) {
                List<AttendanceRecord> data = (List<AttendanceRecord>) USER_TASK_REPORT.getData();
                // Example: two or more records open the reports screen on its tasks list. One
                // record opens the editor with data.get(0). Zero records open it with a new, empty
                // AttendanceRecord.
                if (data.size() > 1) {
                    Intent intent = new Intent(context, ActivityReports.class);
                    intent.putExtra("tasks", true);
                    startActivity(intent);
                } else try {
                    AttendanceRecord currentRecord = data.isEmpty() ? new AttendanceRecord() : data.get(0);
                    // The chosen record is saved to preferences before the editor starts.
                    helper.saveTaskReport(currentRecord);
                    // The editor's task chooser loads only on the tasks tab, as the reports screen sets it.
                    AppState.TAB = AppState.Tab.TASKS;
                    Intent intent = new Intent(context, ActivityUpdateTaskEntry.class);
                    // The editor receives the record as a JSON string together with its day. If
                    // toJSON fails, the error is only logged and no screen opens.
                    intent.putExtra("data", currentRecord.toJSON().toString());
                    intent.putExtra("day", currentRecord.getDay());
                    getActivity().startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (getActivity() == null || getActivity().isFinishing()) return;

                // When the API gives no message, a generic "search failed" string is used instead.
                String message = TextUtils.isEmpty(USER_TASK_REPORT.getMessage(App.getContext())) ? getString(R.string.search_task_report_failed) : USER_TASK_REPORT.getMessage(App.getContext());

                if (status != RequestStatus.NO_INTERNET) {
                    App.getInstance().showOkDialog(getContext(), R.string.error, message, R.string.ok);
                } else {
                    App.getInstance().showOkDialog(getContext(), status.name().replace("_", " "), getString(R.string.tryAgainLater), R.string.ok, new App.DialogCallback() {

                        @Override
                        public void onDialogNegativeClicked(DialogInterface dialog) {

                        }

                        @Override
                        public void onDialogPositiveClicked(DialogInterface dialog) {

                        }
                    });
                }
            }
            new AppPreferences(getContext()).resetLastLocation();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The request still runs without a dialog when the activity is gone, and onPostExecute
            // then skips its error dialogs.
            if (getActivity() == null || getActivity().isFinishing()) return;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.search_task_report));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
