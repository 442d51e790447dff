/*
 * Drives the app's network tasks directly against a stub server started before each test and
 * stopped after it, with no screens involved. The first test chains login, check-in, check-out,
 * the time-entries fetch and the attendance report, each step relying on the session key and
 * server state the step before left behind. The second shows that a wrong password and a session
 * key the server never issued both end in LOGIN_FAILED.
 */
package com.elvivik.Meckano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.elvivik.Meckano.entity.DailyAttendance;
import com.elvivik.Meckano.entity.SyncStatus;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.AppPreferences;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.host.Host;
import stubs.server.StubServer;

/** Issue 9: MeckanoApi's tasks, as the app calls them, against the server replacement that pref_host points at. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplacementTest {
    /**
     * The Robolectric application context is handed to every task and is also used to read back
     * the preferences those tasks write.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stop() {
        Host.stopServer();
    }

    @Test
    public void seededUserLogsInChecksInAndOutAndReadsTheEntriesBack() throws Exception {
        // The API address must resolve to the stub's loopback port, so the stub has to be running
        // before this check.
        assertEquals("https://127.0.0.1:" + server.port() + "/apimobile/", MeckanoApi.getAddress());
        assertEquals(RequestStatus.SUCCESS, new MeckanoApi.UserLoginTask().execute(app, "dana@example.com", "secret1"));
        AppPreferences prefs = new AppPreferences(app);
        assertTrue(prefs.hasSessionKey());
        assertEquals("dana@example.com", prefs.getLogin());

        MeckanoApi.CheckinTask checkin = new MeckanoApi.CheckinTask();
        assertEquals(RequestStatus.SUCCESS, checkin.execute(app));
        SyncStatus in = (SyncStatus) checkin.getData();
        assertFalse(in.isOut());
        // With false as the default, a missing key fails this check, so the check-in must have
        // written true.
        assertTrue(app.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getBoolean("isCheckedIn", false));
        MeckanoApi.CheckoutTask checkout = new MeckanoApi.CheckoutTask();
        assertEquals(RequestStatus.SUCCESS, checkout.execute(app));
        SyncStatus out = (SyncStatus) checkout.getData();
        assertTrue(out.isOut());
        // The default here is true, so the check passes only if the check-out explicitly wrote
        // false rather than leaving the key absent.
        assertFalse(app.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getBoolean("isCheckedIn", true));

        MeckanoApi.FetchTimeEntriesTask entries = new MeckanoApi.FetchTimeEntriesTask();
        assertEquals(RequestStatus.SUCCESS, entries.execute(app));
        // The fetch yields a single SyncStatus, and its id must equal the id of the check-out just
        // made.
        assertEquals(out.getId(), ((SyncStatus) entries.getData()).getId());
        MeckanoApi.UserReportTask report = new MeckanoApi.UserReportTask();
        // Today's date in the dd-MM-yyyy form the report task takes, used as both start and end so
        // the range covers one day.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertEquals(RequestStatus.SUCCESS, report.execute(app, today, today));
        DailyAttendance day = ((List<DailyAttendance>) report.getData()).get(0);
        // The report keeps the check-in id as text, so the numeric id is converted before
        // comparing.
        assertEquals(String.valueOf(in.getId()), day.getCheckinId());
        assertEquals(in.getTimeStr(), day.getCheckinTime());
        assertEquals(out.getTimeStr(), day.getCheckoutTime());
    }

    @Test
    public void wrongPasswordIsRefusedAndAnUnknownSessionTurnedAway() {
        MeckanoApi.UserLoginTask login = new MeckanoApi.UserLoginTask();
        assertEquals(RequestStatus.LOGIN_FAILED, login.execute(app, "dana@example.com", "wrong"));
        assertFalse(new AppPreferences(app).hasSessionKey());

        // A key the stub never issued is stored directly, so the check-in is sent as if signed in.
        new AppPreferences(app).saveSessionKey("no-such-session");
        assertEquals(RequestStatus.LOGIN_FAILED, new MeckanoApi.CheckinTask().execute(app));
        assertFalse(app.getSharedPreferences("MECKANO", Context.MODE_PRIVATE).getBoolean("isCheckedIn", false));
    }
}
