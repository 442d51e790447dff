package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivik.Meckano.entity.Employee;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.AppPreferences;
import com.mukesh.countrypicker.CountryPicker;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** Issue 15, profile jobs: edit the profile (J32), the profile picture (J33), change the password (J34). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /** Picks a row of the main screen's drawer (0 Settings, 1 My profile, 2 Reports) and starts the screen it asks for. */
    static Activity openFromDrawer(Activity main, int item) {
        ListView drawer = main.findViewById(R.id.drawerListView);
        drawer.performItemClick(null, item, item);
        return Host.next(5000);
    }

    /** Signs Dana in and opens "My profile" from the drawer. */
    private static Activity openProfile() {
        return openFromDrawer(Host.launchSignedIn("dana@example.com", "secret1"), 1);
    }

    private static RequestStatus login(String email, String password) {
        return new MeckanoApi.UserLoginTask().execute(RuntimeEnvironment.getApplication(), email, password);
    }

    /** Waits for the app's message dialog (not a progress dialog) and returns its message. */
    static String alertMessage() {
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000);
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    // J32: country from the picker, city and email; save sends /updateUserDetails and stores the user.
    @Test
    public void editProfileSavesOnServerAndStoresUser() {
        Activity profile = openProfile();
        profile.findViewById(R.id.country).performClick();
        Host.idleUntil(() -> false, 200);
        CountryPicker picker = (CountryPicker) ((androidx.fragment.app.FragmentActivity) profile)
                .getSupportFragmentManager().findFragmentByTag("countryPickerTag");
        ListView countries = ((AlertDialog) picker.getDialog()).getListView();
        int israel = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Israel".equals(countries.getItemAtPosition(i))) israel = i;
        }
        countries.performItemClick(null, israel, israel);
        Host.idleUntil(() -> false, 200);
        assertEquals("Israel", ((TextView) profile.findViewById(R.id.country)).getText().toString());
        ((EditText) profile.findViewById(R.id.city)).setText("Haifa");
        ((EditText) profile.findViewById(R.id.email)).setText("dana.levi@example.com");
        profile.findViewById(R.id.headerButton).performClick();

        assertTrue(Host.idleUntil(profile::isFinishing, 10000));
        Employee stored = new AppPreferences(profile).getUser();
        assertEquals("Israel", stored.getCountry());
        assertEquals("Haifa", stored.getCity());
        assertEquals(RequestStatus.SUCCESS, login("dana.levi@example.com", "secret1"));
    }

    // J32 rules: an empty email gets the screen's message and sends nothing; the server's refusal shows its message.
    @Test
    public void invalidOrRefusedProfileIsNotStored() {
        Activity profile = openProfile();
        EditText email = profile.findViewById(R.id.email);
        Dialog before = ShadowDialog.getLatestDialog();
        email.setText("");
        profile.findViewById(R.id.headerButton).performClick();
        Host.idleUntil(() -> false, 300);
        assertEquals(profile.getString(R.string.missing_email), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(profile.isFinishing());

        email.setText("noa@example.com");
        profile.findViewById(R.id.headerButton).performClick();
        assertEquals("This email is already registered", alertMessage());
        assertEquals("dana@example.com", new AppPreferences(profile).getUser().getEmail());
        assertFalse(profile.isFinishing());
    }

    // J32: a save started as the screen closes (so without its progress dialog) still stores the user.
    @Test
    public void saveStartedWhileClosingStillStoresUser() {
        Activity profile = openProfile();
        ((EditText) profile.findViewById(R.id.city)).setText("Eilat");
        profile.finish();
        profile.findViewById(R.id.headerButton).performClick();
        assertTrue(Host.idleUntil(() -> "Eilat".equals(new AppPreferences(profile).getUser().getCity()), 10000));
    }

    /** What an ImageView shows: Robolectric's description of its bitmap ("" when it shows none). */
    private static String shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                ? shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription() : "";
    }

    // J33: a gallery picture is picked and cropped, saved as profile2.png and shown on the profile and in the drawer header.
    @Test
    public void pickedPictureShowsOnProfileAndInDrawer() throws Exception {
        Activity profile = openProfile();
        File gallery = new File(profile.getCacheDir(), "gallery.png");
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(red, "png", gallery);
        // Storage access was granted earlier, so the tap goes straight to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView picture = profile.findViewById(R.id.profilePicture);
        picture.performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));

        assertTrue(Host.idleUntil(() -> !shown(picture).isEmpty(), 10000));
        File saved = new File(profile.getFilesDir(), "profile2.png");
        // The profile shows the saved file, the gallery picture scaled to 350 on its longer side.
        assertTrue(shown(picture).contains("file:" + saved.getPath() + " at (0,0) with height=350 and width=350 taken from Rect(0, 0 - 350, 262)"));

        Host.launch();
        Activity main = Host.next(10000);
        assertTrue(shown(main.findViewById(R.id.profileImageView)).contains("file:" + saved.getPath()));
    }

    private static DialogFragment openPasswordDialog(Activity profile) {
        profile.findViewById(R.id.password).performClick();
        Host.idleUntil(() -> false, 200);
        for (android.app.Fragment f : profile.getFragmentManager().getFragments()) {
            if (f instanceof com.elvivik.Meckano.fragments.ChangePasswordDialog) return (DialogFragment) f;
        }
        return null;
    }

    // J34: OK stays disabled until both passwords are filled; /updateUserPassword changes the password.
    @Test
    public void changePasswordSendsBothPasswords() {
        Activity profile = openProfile();
        DialogFragment dialog = openPasswordDialog(profile);
        Button ok = dialog.getView().findViewById(R.id.ok);
        assertFalse(ok.isEnabled());
        ((EditText) dialog.getView().findViewById(R.id.oldPassword)).setText("secret1");
        assertFalse(ok.isEnabled());
        ((EditText) dialog.getView().findViewById(R.id.newPassword)).setText("secret9");
        assertTrue(ok.isEnabled());
        ok.performClick();

        assertTrue(Host.idleUntil(() -> !dialog.isAdded(), 10000));
        assertEquals(profile.getString(R.string.password_successfully_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(RequestStatus.SUCCESS, login("dana@example.com", "secret9"));
        assertEquals(RequestStatus.LOGIN_FAILED, login("dana@example.com", "secret1"));
    }

    // J34 error path: the server's refusal (wrong current password) shows its message and keeps the dialog.
    @Test
    public void refusedPasswordShowsServerMessage() {
        Activity profile = openProfile();
        DialogFragment dialog = openPasswordDialog(profile);
        ((EditText) dialog.getView().findViewById(R.id.oldPassword)).setText("wrong1");
        ((EditText) dialog.getView().findViewById(R.id.newPassword)).setText("secret9");
        dialog.getView().findViewById(R.id.ok).performClick();

        assertEquals("The current password is incorrect", alertMessage());
        assertTrue(dialog.isAdded());
        assertEquals(RequestStatus.SUCCESS, login("dana@example.com", "secret1"));
    }
}
