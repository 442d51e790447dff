/*
 * Callback an asynchronously created helper, such as MicrosoftAuthHelper, calls once it can be
 * used.
 */
package com.elvivik.Meckano.util;

public interface ReadyListener {
    public void onReady();
}
