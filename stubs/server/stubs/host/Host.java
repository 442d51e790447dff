package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StubServer;

/**
 * The host's part, as Android would do it, for the start command and the tests: the server
 * replacement on a local port, the app's "pref_host" setting pointed at it, launching the
 * activities the app asks for, and reading what a screen shows.
 */
public final class Host {
    private static StubServer server;
    private static int port;

    private Host() {
    }

    /** Starts the server replacement afresh with its seed data (the same port for the whole JVM) and points the app at it. */
    public static StubServer startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new StubServer(port, Paths.get(System.getProperty("stubs.dir", "stubs"), "server", "seed.json"));
        server.start();
        port = server.port();
        RuntimeEnvironment.getApplication().getSharedPreferences("general", Context.MODE_PRIVATE)
                .edit().putString("pref_host", "127.0.0.1:" + port).commit();
        return server;
    }

    /**
     * Ends a run as the end of the app's process would: the work it started in the background is
     * let finish (so no reply reaches the next run's screens), and the image loader's singleton,
     * set up with this run's Application, goes with it.
     */
    public static void stopServer() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ) {
            quiet = idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 20000) ? quiet + 1 : 3;
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper while background work finishes, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the app to ask for an activity, then starts it as Android would; null when none was asked for. */
    public static Activity next(long millis) {
        final Intent[] started = new Intent[1];
        idleUntil(() -> {
            // A request that names no activity (a permission request) is Android's own, not a screen of the app.
            while ((started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (started[0].getComponent() != null) {
                    return true;
                }
            }
            return false;
        }, millis);
        if (started[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, started[0]).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown TextViews (buttons and fields included) of a screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Launches the app as Android would: the Application, then the launcher activity. */
    public static Activity launch() {
        Activity splash = Robolectric.buildActivity(com.elvivik.Meckano.ActivitySplash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    /** On the login screen, types the email and password into its fields and taps its sign button; returns the screen that follows. */
    public static Activity signIn(Activity login, String email, String password) {
        ((android.widget.EditText) login.findViewById(com.elvivik.Meckano.R.id.emailEditText)).setText(email);
        ((android.widget.EditText) login.findViewById(com.elvivik.Meckano.R.id.passwordEditText)).setText(password);
        login.findViewById(com.elvivik.Meckano.R.id.signTextView).performClick();
        Activity next = next(15000);
        idleUntil(() -> false, 1500);
        return next;
    }

    /** From the launcher through the intro's login link and the login screen to the screen after signing in. */
    public static Activity launchSignedIn(String email, String password) {
        Activity splash = launch();
        splash.findViewById(com.elvivik.Meckano.R.id.loginTextView).performClick();
        return signIn(next(5000), email, password);
    }

    /** Draws the screen (Robolectric's native graphics) into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
