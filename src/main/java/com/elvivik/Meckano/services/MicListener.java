/*
 * Login outcome callbacks, run on the UI thread by LoginTask.
 */
package com.elvivik.Meckano.services;

public interface MicListener {
    void onSuccess();
    void onFailed();
}
