/*
 * Stand-in for the Firebase Realtime Database, whose server can't be had here: an in-memory JSON tree
 * per process, seeded from firebase-seed.json (stubs/resources), values mapped with Gson both ways,
 * listeners and completions called on the main looper. goOffline() makes reads and writes fail.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
