/*
 * Stand-in for the Firebase Realtime Database, whose server can't be had here: an in-memory JSON tree
 * per process, seeded from firebase-seed.json (stubs/resources), values mapped with Gson both ways,
 * listeners and completions called on the main looper. goOffline() makes reads and writes fail.
 */
package com.google.firebase.database;

public class DatabaseError {
    public static final int DISCONNECTED = -4;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
