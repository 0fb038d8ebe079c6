/*
 * Stand-in for Firebase Authentication, which can't be had here: a signed-in account.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String displayName;

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The session token of the account. */
    public String getIdToken() {
        // Not a signed token here.
        return "token-" + uid;
    }
}
