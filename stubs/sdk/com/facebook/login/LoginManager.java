// Stand-in for the Facebook SDK's LoginManager (facebook-login, not resolvable here). Login goes
// the library's way: the login activity (action "com.facebook.login.LOGIN" in the app's package,
// string-list extra "permissions") is started for a result with request code 64206 (the SDK's
// 0xface login offset), and the activity hands that result to its CallbackManager. A result with
// an "error" extra is an error; RESULT_OK with an "access_token" extra is a login, whose other
// string extras ("id", "email", "first_name", "last_name", ...) are the user's Graph fields; any
// other result is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.login.LOGIN").setPackage(activity.getPackageName())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null && extras.getString("error") != null) {
            callback.onError(new FacebookException(extras.getString("error")));
        } else if (resultCode == Activity.RESULT_OK && extras != null && extras.getString("access_token") != null) {
            Map<String, Object> user = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!key.equals("access_token")) user.put(key, extras.getString(key));
            }
            callback.onSuccess(new LoginResult(new AccessToken(extras.getString("access_token"),
                    extras.getString("id"), new JSONObject(user))));
        } else {
            callback.onCancel();
        }
    }
}
