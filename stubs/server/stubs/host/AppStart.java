package stubs.host;

import android.app.Activity;
import com.elvivik.Meckano.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher under its host (Robolectric), against the server
 * replacement. With -Dlogin="email password" it signs in through the login screen's own fields
 * and button. Prints each screen's class and visible texts and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.startServer();
        try {
            Activity screen = Host.launch();
            show(screen);
            String login = System.getProperty("login", "").trim();
            Activity routed = Host.next(3000);
            if (routed != null) {
                screen = routed;
            } else {
                screen.findViewById(R.id.loginTextView).performClick();
                screen = Host.next(5000);
            }
            show(screen);
            if (!login.isEmpty() && screen.findViewById(R.id.signTextView) != null) {
                String[] credentials = login.split("\\s+", 2);
                screen = Host.signIn(screen, credentials[0], credentials[1]);
                if (screen == null) {
                    throw new AssertionError("no screen followed the login");
                }
                show(screen);
            }
        } finally {
            Host.stopServer();
        }
    }

    private static void show(Activity screen) throws Exception {
        File png = Host.screenshot(screen, new File("target/start/" + screen.getClass().getSimpleName() + ".png"));
        System.out.println("SCREEN " + screen.getClass().getName());
        for (String text : Host.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("  PNG " + png.getAbsolutePath());
    }
}
