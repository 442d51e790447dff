package com.elvivik.Meckano.util;

/**
 * Callbacks handed to the helpers in this package.
 */
public class Listeners {

    /**
     * Called with whatever the caller passes, e.g. AlertHelper passes the clicked dialog.
     */
    public interface ResultCallback2 {
        public void result(Object... params);
    }

    /**
     * Called once a background job has finished.
     */
    public interface JobListener {
        public void onJobDone();
    }
}
