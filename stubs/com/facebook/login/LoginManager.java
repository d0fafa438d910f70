// Stand-in for the Facebook SDK's LoginManager (no Facebook sign-in service here): logging in
// succeeds at once, on the main looper, with the token "fb:" + the user's name, the name being
// the system property facebook.user (default "Facebook User").
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String name = System.getProperty("facebook.user", "Facebook User");
        final AccessToken token = new AccessToken("fb:" + name, String.valueOf(name.hashCode() & 0xffffffffL));
        final FacebookCallback<LoginResult> target = callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                currentToken = token;
                if (target != null) {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
