/*
 * Compound view that loads the list of absence types from the server as soon as it is built, then
 * lets the user pick one for a day. On a successful load it fills the ListView and moves the
 * ViewSwitcher to its next child. Tapping an item sends the item's description to the listener and
 * asks the listener for the current DailyAttendance. With no report it runs SetAbsenceTask using
 * the absence id and timeInMillisec; with a report it runs UpdateAbsenceTask for that report. Both
 * tasks show a non-cancelable progress dialog, then a result dialog whose positive button asks the
 * listener to close the view. The listener and time are read only when an item is tapped, so
 * callers can set them after construction.
 */
package com.elvivik.Meckano.custom;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.entity.Absence;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;

import java.util.List;

public class AbsenseView extends LinearLayout {

    AbsenceListener mListener;
    private ListView absenseListView;
    private TextView saveTextView;
    private TextView closeTextView;
    /**
     * Stays -1 until setTimeInMillis is called; SetAbsenceTask sends it as text, for example "-1".
     */
    private long timeInMillisec = -1;
    private ViewSwitcher viewSwitcher;

    public AbsenseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_absence, this, true);

        absenseListView = (ListView) this.findViewById(R.id.absenseListView);
        saveTextView = (TextView) this.findViewById(R.id.saveTextView);
        closeTextView = (TextView) this.findViewById(R.id.closeTextView);
        viewSwitcher = (ViewSwitcher) this.findViewById(R.id.viewSwitcher);

        closeTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeListener();
            }
        });
        // Loading starts in the constructor. The listener is read only when a row is tapped, so
        // setListener may still be called afterwards.
        new LoadAbsencesTask().execute();

        saveTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Does nothing while no listener is set.
     */
    private void closeListener() {
        if (mListener != null) {
            mListener.onAbsenceViewCloseRequest();
        }
    }

    public void setListener(AbsenceListener listener) {
        mListener = listener;
    }

    public void setTimeInMillis(long timeInMillisec) {
        this.timeInMillisec = timeInMillisec;
    }

    private class LoadAbsencesTask extends AsyncTask<Void, Void, RequestStatus> {
        final Context context = getContext();
        /**
         * Kept as a field so that onPostExecute reads getData and getMessage from the same
         * instance that ran the request.
         */
        private final MeckanoApi.FetchAbsencesTask GET_ABSENCE = new MeckanoApi.FetchAbsencesTask();

        @Override
        protected RequestStatus doInBackground(Void... params) {
            return GET_ABSENCE.execute(context);
        }

        @SuppressLint("InflateParams")
        @Override
        protected void onPostExecute(RequestStatus result) {
            super.onPostExecute(result);
            String mess;
            // Only SUCCESS fills the list. Every other status, NO_DATA included, takes the error
            // branch.
            if (result == RequestStatus.SUCCESS) {

                // Unchecked cast of the data the fetch task stored.
                final List<Absence> absences = (List<Absence>) GET_ABSENCE.getData();
                absenseListView.setAdapter(new ArrayAdapter<Absence>(
                        getContext(), R.layout.adapter_absence, absences) {
                    final LayoutInflater inflater = LayoutInflater
                            .from(getContext());

                    @Override
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        // Reuses a recycled row when one is given and inflates a new one only when
                        // needed. The absence is stored as the row's tag.
                        if (convertView == null)
                            convertView = inflater.inflate(
                                    R.layout.adapter_absence, null);
                        Absence absence = getItem(position);
                        convertView.setTag(absence);
                        TextView textView = (TextView) convertView
                                .findViewById(R.id.textView);
                        textView.setText(absence.getDescription());
                        return convertView;
                    }
                });
                absenseListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                // Looks up the same list the adapter was built from, so the
                                // position matches the row that was tapped.
                                Absence absence = absences.get(position);

                                // With no listener, a tap changes nothing and no request is sent.
                                if (mListener == null)
                                    return;

                                // An absence with id -1 reports a null status, for example
                                // clearing the status; any other id reports its description.
                                String absenceMessage = absence.getId() == -1 ? null
                                        : absence.getDescription();

                                mListener.onAbsenceViewStatusUpdated(absenceMessage);

                                DailyAttendance report = mListener
                                        .onAbsenceViewCurrentReportRequest();
                                // The listener's current report decides the request: null means a
                                // new absence, otherwise the existing report is updated.
                                if (report == null) {
                                    new SetAbsenceTask().execute(absence);
                                } else {
                                    new UpdateAbsenceTask(report)
                                            .execute(absence);
                                }

                            }
                        });
                // The switch happens only after the adapter and click handler are set, so the list
                // is ready before it is shown.
                viewSwitcher.showNext();
            } else {

                // Falls back to a fixed text when the server message is empty or null.
                mess = TextUtils.isEmpty(GET_ABSENCE
                        .getMessage(App.getContext())) ? "Get absence list has failed"
                        : GET_ABSENCE.getMessage(App.getContext());

                // With no internet no dialog appears, and the view stays on its first child.
                if (result != RequestStatus.NO_INTERNET) {
                    App.getInstance().showOkDialog(getContext(), R.string.error,
                            mess, R.string.ok);
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    private class SetAbsenceTask extends AsyncTask<Absence, Void, RequestStatus> {

        final Context context = getContext();
        private ProgressDialog progressDialog = null;
        /**
         * Kept as a field so onPostExecute can read this request's message.
         */
        private final MeckanoApi.SetAbsenceTask SET_ABSENCE = new MeckanoApi.SetAbsenceTask();

        @Override
        protected RequestStatus doInBackground(Absence... param) {
            // Only the first absence passed to execute is used.
            Absence absence = param[0];
            // Both values are sent as text. For example, id 3 with no time set sends "3" and "-1".
            return SET_ABSENCE.execute(context,
                    String.valueOf(absence.getId()),
                    String.valueOf(timeInMillisec));
        }

        @Override
        protected void onPostExecute(RequestStatus result) {
            super.onPostExecute(result);

            // onPreExecute has already created and shown the dialog, since it runs before the
            // background work.
            progressDialog.dismiss();

            int title;
            String mess;
            if (result == RequestStatus.SUCCESS) {
                title = R.string.success;
                mess = TextUtils.isEmpty(SET_ABSENCE
                        .getMessage(App.getContext())) ? "Absence Updated Successfuly"
                        : SET_ABSENCE.getMessage(App.getContext());

            } else {
                title = R.string.error;
                mess = TextUtils.isEmpty(SET_ABSENCE
                        .getMessage(App.getContext())) ? "Set absence has failed"
                        : SET_ABSENCE.getMessage(App.getContext());

            }

            // Success and failure both end in a dialog whose positive click asks the listener to
            // close the view.
            App.getInstance().showOkDialog(getContext(), title, mess, 0,
                    new App.DialogCallback() {

                        @Override
                        public void onDialogPositiveClicked(
                                DialogInterface dialog) {
                            closeListener();
                        }

                        @Override
                        public void onDialogNegativeClicked(
                                DialogInterface dialog) {
                        }
                    });

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getContext());

            progressDialog.setTitle("Set Absence");
            progressDialog.setMessage("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    private class UpdateAbsenceTask extends
            AsyncTask<Absence, Void, RequestStatus> {

        final Context context = getContext();
        private ProgressDialog progressDialog = null;
        private MeckanoApi.UpdateAbsenceTask UPDATE_ABSENCE;

        /**
         * The report is captured when the row is tapped and is used for this one request.
         */
        public UpdateAbsenceTask(DailyAttendance currentReport) {
            UPDATE_ABSENCE = new MeckanoApi.UpdateAbsenceTask(currentReport);
        }

        @Override
        protected RequestStatus doInBackground(Absence... param) {
            Absence absence = param[0];
            // Id -1 becomes null here, while SetAbsenceTask sends "-1" as text.
            String id = absence.getId() == -1 ? null : String.valueOf(absence
                    .getId());
            return UPDATE_ABSENCE.execute(context, id);
        }

        @Override
        protected void onPostExecute(RequestStatus result) {
            super.onPostExecute(result);

            // Dismisses the dialog created in onPreExecute before showing the result.
            progressDialog.dismiss();

            int title;
            String mess;
            if (result == RequestStatus.SUCCESS) {
                title = R.string.success;
                mess = TextUtils
                        .isEmpty(UPDATE_ABSENCE.getMessage(App.getContext())) ? "Absence Updated Successfuly"
                        : UPDATE_ABSENCE.getMessage(App.getContext());

            } else {
                title = R.string.error;

                mess = TextUtils
                        .isEmpty(UPDATE_ABSENCE.getMessage(App.getContext())) ? "Update absence has failed"
                        : UPDATE_ABSENCE.getMessage(App.getContext());

            }

            // As in SetAbsenceTask, a positive click closes the view whatever the outcome.
            App.getInstance().showOkDialog(getContext(), title, mess, 0,
                    new App.DialogCallback() {

                        @Override
                        public void onDialogPositiveClicked(
                                DialogInterface dialog) {
                            closeListener();
                        }

                        @Override
                        public void onDialogNegativeClicked(
                                DialogInterface dialog) {
                        }
                    });

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getContext());

            progressDialog.setTitle("Update Absence");
            progressDialog.setMessage("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Implemented by the host. It supplies the current report, receives the chosen status text
     * (null for id -1), and handles close requests from the close button and from the result
     * dialogs.
     */
    public interface AbsenceListener {
        DailyAttendance onAbsenceViewCurrentReportRequest();

        void onAbsenceViewStatusUpdated(String statusMessage);

        void onAbsenceViewCloseRequest();
    }

}
