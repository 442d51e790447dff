/*
 * Shows the signed-in employee's stored profile for editing, lets the user pick a country and a
 * new picture, and saves the changes with a background request. initViews loads the Employee from
 * AppPreferences once and binds it to the views. The save button validates the form, copies the
 * field texts back into that same Employee, then starts UpdateUserTask. The task sends the object
 * and, only on SUCCESS, stores it in preferences and closes the screen; otherwise it shows an
 * error dialog. Each of the three paths that finish the screen first passes this activity to
 * AppState.setCurrentActivity.
 */
package com.elvivik.Meckano;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.fragments.ChangePasswordDialog;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppHelper;
import com.elvivik.Meckano.util.AppPreferences;

import java.io.File;

public class ActivityProfile extends ImagePickerActivity {

    /**
     * Shared by the form and UpdateUserTask. The save handler writes the edits into this object
     * before creating the task, and the task sends and later stores this same reference. A failed
     * save leaves the edits in memory but not stored.
     */
    private Employee user;

    private ImageView profilePicture;
    private EditText email;
    private EditText firstName;
    private EditText lastName;
    private TextView country;
    private EditText city;

    private void initViews(final Bundle savedInstanceState) {

        user = new AppPreferences(this).getUser();

        TextView headerTitle = ((TextView) findViewById(R.id.headerTitle));
        headerTitle.setText(getString(R.string.title_activity_profile));

        View btnHeaderBack = findViewById(R.id.headerBack);
        btnHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.setCurrentActivity(ActivityProfile.this);
                finish();
            }
        });

        email = ((EditText) findViewById(R.id.email));
        email.setText(user.getEmail());

        findViewById(R.id.password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog.openDialog(ActivityProfile.this, null, null);
            }
        });

        firstName = ((EditText) findViewById(R.id.firstName));
        firstName.setText(user.getFirstName());
        // The names are read-only here, but save still copies their text back and isValidInput
        // still checks them.
        firstName.setEnabled(false);

        lastName = ((EditText) findViewById(R.id.lastName));
        lastName.setText(user.getLastName());
        lastName.setEnabled(false);

        country = ((TextView) findViewById(R.id.country));
        country.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener keeps only the country name. The code, dial code and flag are
                // dropped, so the label text is what gets saved.
                final com.mukesh.countrypicker.CountryPicker picker = com.mukesh.countrypicker.CountryPicker.newInstance("Select Country");

                picker.setListener(new com.mukesh.countrypicker.CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                        country.setText(name);
                        picker.dismiss();
                    }

                });

                picker.show(getSupportFragmentManager(), "countryPickerTag");
            }
        });

        // The stored value may be the literal text "null" in any case. Skipping it leaves the
        // field blank instead of showing that word.
        if (user.getCountry() != null && !user.getCountry().equalsIgnoreCase("null"))
            country.setText(user.getCountry());

        city = ((EditText) findViewById(R.id.city));
        if (user.getCity() != null && !user.getCity().equalsIgnoreCase("null"))
            city.setText(user.getCity());

        TextView btnSave = (TextView) findViewById(R.id.headerButton);
        btnSave.setText(R.string.save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When validation fails, nothing is copied into user and no request is made.
                if (!isValidInput())
                    return;

                user.setEmail(email.getText().toString());
                user.setFirstName(firstName.getText().toString());
                user.setLastName(lastName.getText().toString());
                // The full name joins the two parts with one space, so "Ana" and "Lee" give "Ana
                // Lee".
                user.setFullName(user.getFirstName() + " " + user.getLastName());
                user.setCountry(country.getText().toString());
                user.setCity(city.getText().toString());

                // The empty string becomes values[0] in doInBackground and is passed on to the API
                // call.
                new UpdateUserTask().execute("");
            }
        });

        profilePicture = (ImageView) findViewById(R.id.profilePicture);
        setProfileImage();
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen file comes back through onImageSelected.
                getPictureFromGallery(true, -1);
            }
        });
    }

    /**
     * Checks email, first name and last name in that order and stops at the first empty one, so at
     * most one toast appears. A field holding only spaces passes, because only length is tested.
     */
    private boolean isValidInput() {
        boolean isValid = true;

        if (email != null && email.getText().length() < 1) {
            isValid = false;
            Toast.makeText(this, getString(R.string.missing_email), Toast.LENGTH_SHORT).show();
        } else if (firstName != null && firstName.getText().length() < 1) {
            isValid = false;
            Toast.makeText(this, getString(R.string.missing_firstname), Toast.LENGTH_SHORT).show();
        } else if (lastName != null && lastName.getText().length() < 1) {
            isValid = false;
            Toast.makeText(this, getString(R.string.missing_lastname), Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    private void setProfileImage() {
        AppHelper.setProfileImage(profilePicture, true, -1, -1);
    }

    @Override
    public void onBackPressed() {
        AppState.setCurrentActivity(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initViews(savedInstanceState);
    }

    // When Image is Selected from Gallery
    @Override
    protected void onImageSelected(File image) {
        // The view is refreshed after the helper has handled the selected file.
        AppHelper.handleSelectedImage(this, image);
        setProfileImage();
    }

    private class UpdateUserTask extends AsyncTask<String, Void, RequestStatus> {

        /**
         * Built when the task is constructed, which happens after the save handler has updated
         * user, so it carries the edited values. It is kept as a field so onPostExecute can read
         * its message.
         */
        private final MeckanoApi.UpdateUserDetailsTask UPDATE_USER_DETAILS = new MeckanoApi.UpdateUserDetailsTask(user);
        private ProgressDialog progressDialog = null;

        @Override
        protected RequestStatus doInBackground(String... values) {
            return UPDATE_USER_DETAILS.execute(ActivityProfile.this, values[0]);
        }

        @Override
        protected void onPostExecute(RequestStatus result) {
            super.onPostExecute(result);
            // No dialog was made when the save started on a closing screen.
            if (progressDialog != null)
                progressDialog.dismiss();
            // Success stores the user and closes the screen even when the activity is already
            // finishing.
            if (result == RequestStatus.SUCCESS) {
                new AppPreferences(ActivityProfile.this).saveUser(user, true);
                AppState.setCurrentActivity(ActivityProfile.this);
                finish();
            } else {
                // No error dialog is shown on a screen that is already closing.
                if (isFinishing()) {
                    return;
                }
                // A null result gets a fixed text; any other failure uses the message from the API
                // task.
                String message = result == null ? "Update Comment Failed" :
                        UPDATE_USER_DETAILS.getMessage(App.getContext());
                App.getInstance()
                   .showOkDialog(ActivityProfile.this, R.string.error, message, R.string.ok);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is skipped on a closing screen, which is why onPostExecute
            // checks it for null.
            if (isFinishing()) {
                return;
            }
            progressDialog = new ProgressDialog(ActivityProfile.this);
            progressDialog.setTitle(getString(R.string.saving_user_details_title));
            progressDialog.setMessage(getString(R.string.saving_user_details_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
