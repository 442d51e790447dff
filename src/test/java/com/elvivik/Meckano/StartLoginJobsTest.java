/*
 * Exercises the app's entry flow through its real screens on Robolectric, against the stub server
 * each test starts and stops: splash and intro pager, session check, email login and its field
 * checks, third-party sign-ins, forgotten password, sign-up and its legal links. Helpers chain the
 * screens: loginScreen launches the splash and follows its login link, signUpScreen builds on it,
 * and signIn fills and submits the login form. Third-party sign-ins are finished by capturing the
 * intent a button started and feeding a result back to the screen, or, for the Microsoft flow, by
 * sending a broadcast. Outcomes are read from the next started activity, the latest alert dialog
 * and stored preferences.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.host.Host;

/** Issue 11: start-up, session check, intro, login (email, Google, Facebook, Microsoft), forgot password, sign-up. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginJobsTest {
    /**
     * Set after the server starts and used for the started-activity queue and for reading
     * preferences.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server, so seeded users such as Dana exist and no session is
        // carried over from an earlier test.
        Host.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    // ---- helpers ----

    private static Activity loginScreen() {
        // Host.launch hands back the splash, and the login link's tap starts the next screen,
        // which Host.next then returns.
        Activity splash = Host.launch();
        splash.findViewById(R.id.loginTextView).performClick();
        return Host.next(5000);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Fills both fields and taps sign-in; the server's answer comes later, so callers wait through
     * dialogMessage or Host.next.
     */
    private static void signIn(Activity login, String email, String password) {
        type(login, R.id.emailEditText, email);
        type(login, R.id.passwordEditText, password);
        login.findViewById(R.id.signTextView).performClick();
    }

    private static String dialogMessage() {
        // Answers arrive asynchronously, so this idles up to 15000 ms for any alert; it returns
        // null when none appeared, which lets callers check that no message was shown.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Takes the intent a sign-in button started (the library's sign-in screen) off the host's list. */
    private Intent startedSignIn() {
        // Peeking first means the wait does not use up the intent; the get below then removes it
        // from the queue.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertMainFor(Activity main, String name) {
        assertTrue(String.valueOf(main), main instanceof ActivityMain);
        // A substring match, because the name appears inside a longer greeting.
        assertTrue(Host.visibleTexts(main).toString(), Host.visibleTexts(main).stream().anyMatch(t -> t.contains(name)));
    }

    // ---- J1 ----

    @Test
    public void startUpInitialisesAndAppliesTheChosenLanguage() {
        App.getInstance().getSettings(app).setLanguageByIndex(1); // "iw"
        // Saved before the launch, so start-up reads the stored language.
        App.getInstance().saveSettings();

        Activity splash = Host.launch();

        // Start-up has to initialise the image loader before any screen loads images.
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(Host.visibleTexts(splash).toString(), Host.visibleTexts(splash).contains("ברוכים הבאים"));
        splash.findViewById(R.id.loginTextView).performClick();
        Activity login = Host.next(5000);
        // The sign-in button is also in Hebrew, so the language holds on a second screen too.
        assertEquals("כניסה", ((TextView) login.findViewById(R.id.signTextView)).getText().toString());
    }

    // ---- J2 ----

    @Test
    public void storedSessionOpensTheMainScreen() {
        Host.launchSignedIn("dana@example.com", "secret1");
        // Drops the activities queued by the sign-in, so Host.next below returns the screen opened
        // by the new launch.
        shadowOf(app).clearNextStartedActivities();

        Host.launch();
        Activity main = Host.next(10000);

        assertMainFor(main, "Dana");
        // No "title" extra means the main screen was opened normally, not to report an error.
        assertNull(main.getIntent().getStringExtra("title"));
    }

    @Test
    public void sessionCheckRoutesToLoginOrReportsTheError() throws Exception {
        Host.launchSignedIn("dana@example.com", "secret1");
        shadowOf(app).clearNextStartedActivities();

        // the password at every opening
        App.getInstance().getSettings(app).setRequirePasswordEveryOpening(true);
        // Saved so the next launch reads the setting and asks for the password despite the valid
        // session.
        App.getInstance().saveSettings();
        Host.launch();
        Activity login = Host.next(10000);
        assertTrue(String.valueOf(login), login instanceof ActivityLogin);
        // The stored login fills in the email field, so only the password is asked for.
        assertEquals("dana@example.com", ((EditText) login.findViewById(R.id.emailEditText)).getText().toString());
        App.getInstance().getSettings(app).setRequirePasswordEveryOpening(false);
        // Switched off again so the two later launches test the session check itself.
        App.getInstance().saveSettings();

        // a server that no longer knows the session: LOGIN_FAILED
        Host.startServer();
        Host.launch();
        assertTrue(Host.next(10000) instanceof ActivityLogin);

        // no answer at all: the main screen with the error
        Host.stopServer();
        Host.launch();
        Activity main = Host.next(10000);
        assertTrue(String.valueOf(main), main instanceof ActivityMain);
        // With no server answering, the main screen still opens and carries the error in its
        // "title" extra.
        assertEquals("GENERAL ERROR", main.getIntent().getStringExtra("title"));
    }

    // ---- J3 ----

    @Test
    public void introPagesDotsAndLoginLink() {
        Activity splash = Host.launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.silderFrameLayout).getVisibility());
        // Five intro pages, each with its own dot, and the first dot starts out active.
        ViewPager pager = splash.findViewById(R.id.viewPager);
        LinearLayout dots = splash.findViewById(R.id.buttonsLinearLayout);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        assertDot(dots, 0);

        // Tapping the fourth dot moves the pager to index 3; the 300 ms idle lets the page change
        // settle.
        dots.getChildAt(3).findViewById(R.id.imageView).performClick();
        Host.idleUntil(() -> false, 300);
        assertEquals(3, pager.getCurrentItem());
        assertDot(dots, 3);
        assertTrue(Host.visibleTexts(splash).contains(splash.getResources().getStringArray(R.array.intros)[3]));

        // The dots also follow page changes that do not come from a dot tap.
        pager.setCurrentItem(1); // a swipe
        assertDot(dots, 1);

        splash.findViewById(R.id.loginTextView).performClick();
        assertTrue(Host.next(5000) instanceof ActivityLogin);
        // Following the login link finishes the splash, so going back does not return to it.
        assertTrue(splash.isFinishing());

        // A page the system recreates (a rotation) keeps its texts.
        Activity turned = Robolectric.buildActivity(ActivitySplash.class).setup().recreate().get();
        Host.idleUntil(() -> false, 300);
        assertTrue(Host.visibleTexts(turned).toString(), Host.visibleTexts(turned).contains(turned.getResources().getStringArray(R.array.intros)[0]));
    }

    private static void assertDot(LinearLayout dots, int active) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ImageView dot = dots.getChildAt(i).findViewById(R.id.imageView);
            // Dots are compared by the drawable resource they were created from: active_screen for
            // the current page, another_screen for every other.
            assertEquals("dot " + i, i == active ? R.drawable.active_screen : R.drawable.another_screen,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    // ---- J4 ----

    @Test
    public void emailLoginOpensTheMainScreen() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        assertMainFor(main, "Dana");
        // A successful sign-in stores the session key that later launches check.
        assertTrue(new AppPreferences(app).hasSessionKey());
    }

    @Test
    public void loginChecksItsFieldsBeforeSending() {
        Activity login = loginScreen();
        // The error colour is read from resources so the hint colour can be compared exactly.
        int red = ContextCompat.getColor(login, R.color.error_red);

        // empty email: marked, nothing sent (the server would answer with a refusal)
        type(login, R.id.passwordEditText, "secret1");
        // With the email empty, the sign-in tap must only colour the email hint; the 800 ms idle
        // gives any wrong request time to show an alert.
        login.findViewById(R.id.signTextView).performClick();
        Host.idleUntil(() -> false, 800);
        assertEquals(red, ((EditText) login.findViewById(R.id.emailEditText)).getCurrentHintTextColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // malformed email (a trailing space, which the server would forgive): the screen's own message, nothing sent
        type(login, R.id.emailEditText, "dana@example.com ");
        login.findViewById(R.id.signTextView).performClick();
        // The screen's own message ends with a newline after the error text.
        assertEquals(login.getString(R.string.error_invalid_email) + "\n", dialogMessage());
        Host.idleUntil(() -> false, 800);
        // No screen was started and no session was saved, so nothing got past the screen's own
        // check.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new AppPreferences(app).hasSessionKey());
    }

    @Test
    public void serverRefusalsShowTheServersMessage() {
        Activity login = loginScreen();
        signIn(login, "dana@example.com", "wrong1");
        // The dialog shows the server's refusal text word for word, and the login screen stays
        // open.
        assertEquals("Wrong email or password", dialogMessage());
        assertFalse(login.isFinishing());
        // Dismissing the refusal first means the forgot-password dialogs below become the latest
        // ones.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // forgot password for an unknown address
        type(login, R.id.emailEditText, "nobody@example.com");
        // Forgot-password first asks for confirmation; its positive button sends the request.
        login.findViewById(R.id.forgotTextView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation dialog stays the latest until the answer arrives, so this waits for the
        // server's text.
        Host.idleUntil(() -> "No account was found for this email".equals(dialogMessage()), 10000);
        assertEquals("No account was found for this email", dialogMessage());
    }

    // A message left open on a screen that closed does not hold back the next screen's messages.
    @Test
    public void messageLeftOnAClosedScreenDoesNotBlockLaterOnes() {
        Activity login = loginScreen();
        signIn(login, "dana@example.com", "wrong1");
        assertEquals("Wrong email or password", dialogMessage());
        // Kept to compare by identity, since the second refusal has the same text.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The login screen closes while its refusal is still showing.
        login.finish();

        Activity again = loginScreen();
        signIn(again, "dana@example.com", "wrong2");
        // Waiting for a different dialog object makes sure the message read next is the second
        // refusal, not the one left behind.
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first, 10000));
        assertEquals("Wrong email or password", dialogMessage());
    }

    // ---- J5 ----

    @Test
    public void googleSignInOpensTheMainScreen() {
        Activity login = loginScreen();
        login.findViewById(R.id.login_button_google_custom).performClick();
        // The intent is captured only to pass back as the request this result answers.
        Intent signIn = startedSignIn();

        // A complete result carries an idToken and names, and the main screen greets the user by
        // the given name.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("email", "gali@example.com")
                .putExtra("idToken", "google-token-1").putExtra("givenName", "Gali").putExtra("familyName", "Levi"));

        assertMainFor(Host.next(15000), "Gali");
    }

    // ---- J6 ----

    @Test
    public void facebookLoginOpensTheMainScreen() {
        Activity login = loginScreen();
        login.findViewById(R.id.login_button_custom).performClick();
        Intent signIn = startedSignIn();
        // The Facebook button starts an activity with this action.
        assertEquals("com.facebook.login.LOGIN", signIn.getAction());

        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-1")
                .putExtra("id", "fb-4711").putExtra("email", "tal@example.com").putExtra("first_name", "Tal")
                .putExtra("last_name", "Cohen"));

        assertMainFor(Host.next(15000), "Tal");
        // The Facebook id from the result is kept under "facebookId" in the "MECKANO" preferences.
        assertEquals("fb-4711", app.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getString("facebookId", null));
    }

    // ---- J7 ----

    @Test
    public void microsoftSignInOpensTheMainScreen() {
        Activity login = loginScreen();
        login.findViewById(R.id.loginMicBtn).performClick();
        // The Microsoft flow also starts an activity, but its result comes back as a broadcast.
        assertEquals("com.microsoft.identity.client.SIGN_IN", startedSignIn().getAction());

        // The broadcast is limited to the app's own package.
        app.sendBroadcast(new Intent("com.microsoft.identity.client.SIGN_IN_RESULT").setPackage(app.getPackageName())
                .putExtra("username", "yael@example.com").putExtra("access_token", "ms-token-1"));

        // No name is given, so the main screen shows the username.
        assertMainFor(Host.next(15000), "yael@example.com");
    }

    // ---- J8 ----

    @Test
    public void forgotPasswordSendsAndShowsTheAnswer() {
        Activity login = loginScreen();
        type(login, R.id.emailEditText, "omer@example.com");
        login.findViewById(R.id.forgotTextView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Before sending, the dialog shows the enter_email text.
        assertEquals(login.getString(R.string.enter_email), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // email_sent holds an "X" that is replaced with the address entered, and the dialog must
        // show the filled-in text.
        String sent = login.getString(R.string.email_sent).replace("X", "omer@example.com");
        Host.idleUntil(() -> sent.equals(dialogMessage()), 10000);
        assertEquals(sent, dialogMessage());
    }

    // ---- J9 ----

    private static Activity signUpScreen() {
        // The join link leads from login to the sign-up screen.
        Activity login = loginScreen();
        login.findViewById(R.id.joinTextView).performClick();
        Activity signUp = Host.next(5000);
        // This tap opens the manual field set.
        signUp.findViewById(R.id.manualSignIn).performClick();
        return signUp;
    }

    @Test
    public void signUpRegistersAndOpensTheMainScreen() {
        Activity signUp = signUpScreen();
        // Two more taps close and reopen the fields, with a 300 ms idle between them; afterwards
        // the join button must be visible.
        signUp.findViewById(R.id.manualSignIn).performClick(); // the fields closed and opened again
        Host.idleUntil(() -> false, 300);
        signUp.findViewById(R.id.manualSignIn).performClick();
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.joinTextView).getVisibility());
        type(signUp, R.id.firstNameEditText, "Rina");
        type(signUp, R.id.lastNameEditText, "Golan");
        type(signUp, R.id.emailEditText, "rina@example.com");
        type(signUp, R.id.passwordEditText, "rina123");
        signUp.findViewById(R.id.joinTextView).performClick();

        assertMainFor(Host.next(15000), "Rina");
        // The registered address becomes the stored login.
        assertEquals("rina@example.com", new AppPreferences(app).getLogin());
    }

    @Test
    public void signUpChecksItsFields() {
        Activity signUp = signUpScreen();
        int red = ContextCompat.getColor(signUp, R.color.error_red);
        type(signUp, R.id.lastNameEditText, "Golan");
        type(signUp, R.id.emailEditText, "rina@example.com");
        type(signUp, R.id.passwordEditText, "rina123");
        signUp.findViewById(R.id.joinTextView).performClick();
        // With the first name missing, its hint turns red and no alert appears and no screen opens
        // within the 800 ms idle.
        Host.idleUntil(() -> false, 800);
        assertEquals(red, ((EditText) signUp.findViewById(R.id.firstNameEditText)).getCurrentHintTextColor());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        type(signUp, R.id.firstNameEditText, "Rina");
        // A three-character password is refused with the screen's short-password message.
        type(signUp, R.id.passwordEditText, "abc");
        signUp.findViewById(R.id.joinTextView).performClick();
        assertEquals(signUp.getString(R.string.error_short_password) + "\n", dialogMessage());
    }

    @Test
    public void signUpScreenGoogleAndFacebookButtonsSignIn() {
        Activity signUp = signUpScreen();
        signUp.findViewById(R.id.login_button_google_custom).performClick();
        // A Google result without an idToken cannot be confirmed.
        shadowOf(signUp).receiveResult(startedSignIn(), Activity.RESULT_OK, new Intent().putExtra("email", "gali@example.com"));
        String refused = "The sign-in could not be confirmed"; // the message, then the login screen
        Host.idleUntil(() -> refused.equals(dialogMessage()), 10000);
        assertEquals(refused, dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the message is acknowledged, the login screen opens and the sign-up screen
        // finishes.
        assertTrue(Host.next(10000) instanceof ActivityLogin);
        assertTrue(signUp.isFinishing());

        signUp = signUpScreen();
        signUp.findViewById(R.id.login_button_google_custom).performClick();
        shadowOf(signUp).receiveResult(startedSignIn(), Activity.RESULT_OK, new Intent().putExtra("email", "gali@example.com")
                .putExtra("idToken", "google-token-2").putExtra("givenName", "Gali").putExtra("familyName", "Levi"));
        assertMainFor(Host.next(15000), "Gali");

        // Clears the session key left by the Google sign-in before the Facebook attempt.
        new AppPreferences(app).removeSessionKey(app);
        signUp = signUpScreen();
        signUp.findViewById(R.id.login_button_custom).performClick();
        shadowOf(signUp).receiveResult(startedSignIn(), Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-2")
                .putExtra("id", "fb-4712").putExtra("email", "tal@example.com").putExtra("first_name", "Tal")
                .putExtra("last_name", "Cohen"));
        assertMainFor(Host.next(15000), "Tal");
        assertEquals("fb-4712", app.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getString("facebookId", null));
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        Activity signUp = signUpScreen();
        TextView privacy = signUp.findViewById(R.id.privacyTextView2);
        // Both links are clickable spans in one text, the user agreement first and the privacy
        // policy second.
        ClickableSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The expected addresses come from string resources, in the same order as the spans.
        String[] urls = {signUp.getString(R.string.url_user_agreement), signUp.getString(R.string.url_privacy_policy)};
        for (int i = 0; i < 2; i++) {
            // Each click opens a web view screen, so Host.next returns a new page on every pass of
            // the loop.
            links[i].onClick(privacy);
            Activity page = Host.next(5000);
            assertTrue(String.valueOf(page), page instanceof ActivityWebView);
            // The content root's first child is the WebView, and its last loaded address must be
            // the link's address.
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
        }
    }
}
