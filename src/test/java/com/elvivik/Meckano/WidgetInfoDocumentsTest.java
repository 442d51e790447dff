/*
 * Tests the home-screen widget, the three info screens opened from the drawer, and the shift
 * editor's document attachments under Robolectric, against a Host server started before each test.
 * The ProviderWideUpdate shadow is registered through @Config, so a provider-wide update also
 * reaches every placed widget id, and getViewFor(id) shows what the app pushed. Location fixes are
 * fed in through the shadow LocationManager. today() reads the server's record for the current day
 * through the app's own MeckanoApi.UserReportTask, so a test can confirm what a UI action stored.
 * fromDrawer and shiftEditor open their screens from a signed-in main activity.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.elvivik.Meckano.com.kfir.Meckano.Widget.WidgetProvider;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.fragments.ClockFragment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import stubs.host.Host;

/** Issue 16: the home-screen widget, the info screens and documents, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetInfoDocumentsTest.ProviderWideUpdate.class)
public class WidgetInfoDocumentsTest {

    /**
     * The host's part Robolectric lacks: Android applies a provider-wide updateAppWidget to every
     * placed widget of that provider.
     */
    @Implements(AppWidgetManager.class)
    public static class ProviderWideUpdate extends ShadowAppWidgetManager {
        /**
         * The update is forwarded to the id-array overload with the ids placed for that provider,
         * so a test that reads a widget by id sees it.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * This is the application context from Robolectric, used for strings, the widget manager and
     * the location service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Host.startServer();
    }

    @After
    public void stop() {
        Host.stopServer();
    }

    /** Taps the drawer row with this label on the main screen; returns the screen it opens. */
    static Activity fromDrawer(Activity main, int label) {
        ListView list = main.findViewById(R.id.drawerListView);
        // Each drawer row is built through the adapter and compared on its actionTextView text
        // against the label string.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (main.getString(label).equals(((TextView) row.findViewById(R.id.actionTextView)).getText().toString())) {
                list.performItemClick(row, i, i);
                // The activity the row starts is returned, so callers can check its type.
                return Host.next(5000);
            }
        }
        // This fails the test when no row carries the label.
        throw new AssertionError("no drawer row " + main.getString(label));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void sendFix(double latitude, double longitude) {
        // The fix is stamped with the current time, and simulateLocation hands it to the app's
        // location listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Today's DailyAttendance as the server reports it, read through the app's report task. */
    /** Dana's shift editor, opened from the clock page's "Add manually". */
    private static Activity shiftEditor() {
        Activity main = Host.launchSignedIn("dana@example.com", "secret1");
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // Every ClockFragment found gets the click, and instanceof also accepts subclasses; no
            // settle follows before Host.next.
            if (f instanceof ClockFragment) f.getView().findViewById(R.id.addManualyTextView).performClick();
        }
        return Host.next(15000);
    }

    private DailyAttendance today() {
        MeckanoApi.UserReportTask report = new MeckanoApi.UserReportTask();
        // The same day is sent as both bounds, so the report covers today alone and get(0) is
        // today's entry.
        String day = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // execute returns an enum whose name must be SUCCESS before its data is read.
        assertEquals("SUCCESS", report.execute(app, day, day).name());
        return ((List<DailyAttendance>) report.getData()).get(0);
    }

    @Test
    public void widgetButtonTakesAFixThenChecksInAndOut() {
        Host.launchSignedIn("dana@example.com", "secret1");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget places one widget of the provider and returns the id used to read its
        // current view.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.punchIn), text(widget, R.id.logIv_Widget_login));
        assertEquals(app.getString(R.string.newShift), text(widget, R.id.widTv));

        widget.findViewById(R.id.logIv_Widget_login).performClick();
        // idleUntil with a condition that is never true just runs the looper for 500 ms.
        Host.idleUntil(() -> false, 500);
        // A tap with no location fix yet must leave the button on punch-in.
        assertEquals("no punch before a fix", app.getString(R.string.punchIn), text(widgets.getViewFor(id), R.id.logIv_Widget_login));
        sendFix(32.1, 34.8);
        // The fix lets the pending punch go out, and the button turns to punch-out once the server
        // has answered.
        assertTrue(Host.idleUntil(() -> app.getString(R.string.punchOut).equals(text(widgets.getViewFor(id), R.id.logIv_Widget_login)), 10000));
        assertTrue(text(widgets.getViewFor(id), R.id.widTv).startsWith(app.getString(R.string.running)));
        // The server stores the fix with five decimals, so 32.1 is read back as 32.10000.
        assertEquals("32.10000, 34.80000", today().getCheckinLocationText());

        widgets.getViewFor(id).findViewById(R.id.logIv_Widget_login).performClick();
        Host.idleUntil(() -> false, 300);
        sendFix(32.2, 34.9);
        // The second tap waits for its own fix too, and the button returns to punch-in once the
        // check-out is stored.
        assertTrue(Host.idleUntil(() -> app.getString(R.string.punchIn).equals(text(widgets.getViewFor(id), R.id.logIv_Widget_login)), 10000));
        assertEquals("32.20000, 34.90000", today().getCheckoutLocationText());
    }

    @Test
    public void widgetLoggedOutShowsLoginAndItsButtonOpensTheSplash() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Without a sign-in the widget shows the not-logged-in button and the login caption.
        assertEquals(app.getString(R.string.notLogedIn), text(widgets.getViewFor(id), R.id.logIv_Widget_login));
        assertEquals(app.getString(R.string.login), text(widgets.getViewFor(id), R.id.widTv));

        widgets.getViewFor(id).findViewById(R.id.logIv_Widget_login).performClick();
        Activity splash = Host.next(3000);
        // The button of a signed-out widget leads to the splash screen.
        assertTrue(splash instanceof ActivitySplash);
    }

    @Test
    public void needHelpComposesAnEmailToTheHelpAddress() {
        Activity help = fromDrawer(Host.launchSignedIn("dana@example.com", "secret1"), R.string.need_help);
        assertTrue(help instanceof ActivityNeedHelp);
        // The version label is the version_format string filled with 1.0.
        assertEquals(help.getString(R.string.version_format, "1.0"), text(help.getWindow().getDecorView(), R.id.appVersion));

        help.findViewById(R.id.actionButton).performClick();
        // The button starts a mail intent, read here from the shadow instead of resolving it.
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is a bare mailto URI, and the address goes in EXTRA_EMAIL.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(help.getString(R.string.help_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tellAFriendOpensTheShareChooserWithTheAppsText() {
        Activity tell = fromDrawer(Host.launchSignedIn("dana@example.com", "secret1"), R.string.tell_friend);
        assertTrue(tell instanceof ActivityTellFriend);
        assertEquals(View.GONE, tell.findViewById(R.id.appVersion).getVisibility());

        tell.findViewById(R.id.actionButton).performClick();
        Intent chooser = shadowOf(tell).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(tell.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        // The body is checked only at its start, at one middle pair and at its end, each built
        // from the share strings.
        assertTrue(body, body.startsWith(tell.getString(R.string.share_body_1)));
        assertTrue(body, body.contains(tell.getString(R.string.share_body_7) + ": " + tell.getString(R.string.share_body_6)));
        assertTrue(body, body.endsWith(tell.getString(R.string.share_body_10) + ": " + tell.getString(R.string.share_body_9)));
    }

    @Test
    public void whoWeAreLoadsItsPageInTheWebView() {
        Activity who = fromDrawer(Host.launchSignedIn("dana@example.com", "secret1"), R.string.who_we_are);
        assertTrue(who instanceof ActivityWhoWeAre);
        WebView web = who.findViewById(R.id.web);
        assertEquals("https://www.example.com/about", shadowOf(web).getLastLoadedUrl());
        // The page needs JavaScript enabled in the WebView settings.
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // A download that no installed app can open leaves the page as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The download listener gets a URL with a scheme no installed app handles, and the screen
        // must not finish.
        shadowOf(web).getDownloadListener().onDownloadStart("noapp://example.com/a.pdf", "", "", "application/pdf", 10);
        assertFalse(who.isFinishing());
    }

    /** The shift editor's gallery pick and camera shot upload the picture for the day; its remove takes it off. */
    @Test
    public void shiftEditorAttachesAndRemovesADocument() throws Exception {
        Activity editor = shiftEditor();
        TextView document = editor.findViewById(R.id.documentTextView);
        assertEquals(editor.getString(R.string.no_document), document.getText().toString());

        editor.findViewById(R.id.galleryTextView).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 bitmap compressed to PNG gives real image bytes for the picked URI.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(editor.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // The result is delivered as the gallery would return it, with the picture's URI as data.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        String attached = editor.getString(R.string.document_attached);
        assertTrue(Host.idleUntil(() -> attached.equals(document.getText().toString()), 15000));
        // The server keeps the upload under the name image.png.
        assertEquals("image.png", today().getFileData());

        editor.findViewById(R.id.removeDocumentTextView).performClick();
        String none = editor.getString(R.string.no_document);
        assertTrue(Host.idleUntil(() -> none.equals(document.getText().toString()), 10000));
        // After the removal the server's file field is an empty string.
        assertEquals("", today().getFileData());

        // The camera app gets a content URI of the app's own to write its shot into.
        editor.findViewById(R.id.cameraTextView).performClick();
        Intent shot = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The test writes the PNG into the app's output URI itself, in place of the camera app.
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            out.write(png.toByteArray());
        }
        // The camera result carries no data, so the app must read the picture from the URI it
        // handed out.
        shadowOf(editor).receiveResult(shot, Activity.RESULT_OK, new Intent());
        assertTrue(Host.idleUntil(() -> attached.equals(document.getText().toString()), 15000));
        assertEquals("image.png", today().getFileData());
    }

    /** A picked file that is no picture is not uploaded: the editor says so instead of reading the day back as done. */
    @Test
    public void shiftEditorReportsAFailedUpload() {
        Activity editor = shiftEditor();
        editor.findViewById(R.id.galleryTextView).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/8");
        // The factory must fail on bytes that are not an image, so the upload cannot go on.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no bitmap from bytes that are no image
        shadowOf(editor.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream("not a picture".getBytes()));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The wait ends on the first alert that is not a ProgressDialog, which is the failure
        // message.
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
        assertEquals(editor.getString(R.string.tryAgainLater), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
