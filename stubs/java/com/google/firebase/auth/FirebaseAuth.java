/*
 * Stand-in for Firebase Authentication, which can't be had here: sign-in by display name, which
 * gives the same account to the same name within the process, and sign-out. Answers come on the
 * main looper.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public interface SignInCallback {
        void onSignedIn(FirebaseUser user);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signInWithDisplayName(String displayName, final SignInCallback callback) {
        FirebaseUser user = accounts.get(displayName);
        if (user == null) {
            user = new FirebaseUser("uid" + Long.toString(System.nanoTime(), 36), displayName);
            accounts.put(displayName, user);
        }
        currentUser = user;
        final FirebaseUser signedIn = user;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSignedIn(signedIn);
            }
        });
    }

    public void signOut() {
        currentUser = null;
    }
}
