package session;

/**
 * Holds the session key of the signed-in user for the running process.
 */
public class SessionManager {

    private static SessionManager instance;

    private String sessionKey;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void clearSessionKey() {
        sessionKey = null;
    }
}
