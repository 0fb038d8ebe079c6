/*
 * Stand-in for the Firebase Realtime Database, whose server can't be had here: an in-memory JSON tree
 * per process, seeded from firebase-seed.json (stubs/resources), values mapped with Gson both ways,
 * listeners and completions called on the main looper. goOffline() makes reads and writes fail.
 */
package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    static String normalize(String path) {
        return path.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String childPath) {
        // Unlike the real client, which throws on paths holding '.', '#', '$', '[' or ']', this
        // stub takes any text and only trims and merges slashes.
        String child = normalize(childPath);
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /** A child with a new unique key. */
    public DatabaseReference push() {
        return child(database.nextPushId());
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        // Offline, this stub drops the write and completes with DISCONNECTED, while the real
        // database applies it locally and completes once the server has it.
        boolean online = database.isOnline();
        if (online) {
            database.write(path, value == null ? null : database.gson.toJsonTree(value));
        }
        complete(online, listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    /** Sets each child path of the map. */
    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        boolean online = database.isOnline();
        if (online) {
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                JsonElement value = entry.getValue() == null ? null : database.gson.toJsonTree(entry.getValue());
                database.write(child(entry.getKey()).path, value);
            }
        }
        complete(online, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        database.deliver(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    private void complete(final boolean online, final CompletionListener listener) {
        if (listener == null) {
            return;
        }
        database.main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(online ? null : new DatabaseError(DatabaseError.DISCONNECTED, "The database is offline"), DatabaseReference.this);
            }
        });
    }
}
