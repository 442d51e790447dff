/*
 * Shows a non-cancelable, untitled dialog where the user types the current and a new password,
 * then sends both through the Meckano API on a background task. openDialog creates and shows the
 * fragment, and onCreateView wires the cancel and confirm buttons and keeps confirm disabled until
 * both fields hold text. Confirm starts a PasswordUpdateTask, which captures both fields, shows a
 * progress dialog and runs the request off the main thread. It then either closes the dialog with
 * a toast or shows an error dialog, and onResume sizes the window each time it resumes.
 */
package com.elvivik.Meckano.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvivik.Meckano.R;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;

public class ChangePasswordDialog extends DialogFragment {

    private EditText oldPass;
    private EditText newPass;

    public static ChangePasswordDialog newInstance() {
        return new ChangePasswordDialog();
    }


    /**
     * Returns without showing anything when the activity is null or finishing. When given, the
     * target fragment is attached with request code 0.
     */
    public static void openDialog(Activity activity, Fragment targetFragment, final String dialogTag) {

        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();

        DialogFragment dialogFragment = ChangePasswordDialog.newInstance();
        if (null != targetFragment) {
            dialogFragment.setTargetFragment(targetFragment, 0);
        }
        try {
            dialogFragment.show(fragmentManager, dialogTag);
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature has to be requested before the dialog gets its content, so this comes
        // ahead of inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Back presses and outside taps are ignored, so only the cancel button or a successful
        // update closes the dialog.
        setCancelable(false);
        View view;
        view = inflater.inflate(R.layout.fragment_change_password, container);

        //Cancel button
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        //Confirm button
        final Button okButton = (Button) view.findViewById(R.id.ok);
        // Starts disabled because both fields begin empty; the text watcher below turns it on.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a new task, whose field initializers read the text at this
                // moment; the single empty-string argument becomes params[0] in doInBackground.
                new PasswordUpdateTask().execute("");
            }
        });

        //Text fields
        oldPass = (EditText) view.findViewById(R.id.oldPassword);
        newPass = (EditText) view.findViewById(R.id.newPassword);

        // Enable the confirm button only while both fields are filled in
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both fields are checked after an edit to either one. For example, old "abc" with
                // an empty new field keeps the button disabled.
                okButton.setEnabled((oldPass.getText().length() > 0) && (newPass.getText().length() > 0));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };


        oldPass.addTextChangedListener(textWatcher);
        newPass.addTextChangedListener(textWatcher);

        return view;
    }

    private class PasswordUpdateTask extends AsyncTask<String, Void, RequestStatus> {

        /**
         * Stays null when the activity was already gone in onPreExecute, which is why
         * onPostExecute checks it before dismissing.
         */
        private ProgressDialog progressDialog = null;

        /**
         * These initializers run when the task is constructed on the main thread, so edits made
         * after the click do not change what is sent.
         */
        String old = oldPass.getText().toString();
        String newP = newPass.getText().toString();

        private final MeckanoApi.UpdatePasswordTask UPDATE_USER_PASSWORD = new MeckanoApi.UpdatePasswordTask(old, newP);

        @Override
        protected RequestStatus doInBackground(String... params) {
            // Runs on a worker thread, and the status it returns is passed to onPostExecute on the
            // main thread.
            return UPDATE_USER_PASSWORD.execute(getActivity(), params[0]);
        }

        @Override
        protected void onPostExecute(RequestStatus requestStatus) {
            super.onPostExecute(requestStatus);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (requestStatus == RequestStatus.SUCCESS) {
                Toast.makeText(getActivity(), getText(R.string.password_successfully_changed), Toast.LENGTH_SHORT).show();
                getDialog().dismiss();
            } else if ((getActivity() != null) && !getActivity().isFinishing()) {
                String msg = requestStatus == null ? "Update Comment Failed" : UPDATE_USER_PASSWORD.getMessage(App.getContext());
                (App.getInstance()).showOkDialog(getActivity(), R.string.error, msg, 0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if ((getActivity() != null) && !getActivity().isFinishing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getString(R.string.saving_user_details_title));
                progressDialog.setMessage(getString(R.string.saving_user_details_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The window takes the full display width and half its height, so a 1080x1920 display
        // gives a 1080x960 window, centred by the next line.
        window.setLayout(window.getWindowManager().getDefaultDisplay().getWidth(), window.getWindowManager().getDefaultDisplay().getHeight() / 2);
        window.setGravity(Gravity.CENTER);
    }
}
