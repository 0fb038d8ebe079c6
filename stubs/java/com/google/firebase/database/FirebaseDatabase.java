/*
 * Stand-in for the Firebase Realtime Database, whose server can't be had here: an in-memory JSON tree
 * per process, seeded from firebase-seed.json (stubs/resources), values mapped with Gson both ways,
 * listeners and completions called on the main looper. goOffline() makes reads and writes fail.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    private static final String SEED = "/firebase-seed.json";
    private static FirebaseDatabase instance;

    final Gson gson = new Gson();
    final Handler main = new Handler(Looper.getMainLooper());
    private final JsonObject root;
    private final List<Registration> registrations = new ArrayList<>();
    private boolean online = true;
    private long lastPushId;

    private static class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
        JsonObject seed = new JsonObject();
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream(SEED)) {
            if (in != null) {
                seed = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            }
        } catch (Exception e) {
            seed = new JsonObject();
        }
        root = seed;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    public synchronized void goOffline() {
        online = false;
    }

    public synchronized void goOnline() {
        online = true;
    }

    synchronized boolean isOnline() {
        return online;
    }

    /**
     * Keys here are '-' and a base-36 millisecond count raised by at least one per call, not the
     * SDK's 20-character keys with a random tail.
     */
    synchronized String nextPushId() {
        lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis());
        return "-" + Long.toString(lastPushId, 36);
    }

    synchronized JsonElement read(String path) {
        JsonElement node = root;
        if (!path.isEmpty()) {
            for (String part : path.split("/")) {
                node = node != null && node.isJsonObject() ? ((JsonObject) node).get(part) : null;
            }
        }
        return node == null ? null : node.deepCopy();
    }

    /** Sets (or with a null value removes) the node at path, then tells the listeners it touches. */
    synchronized void write(String path, JsonElement value) {
        String[] parts = path.split("/");
        JsonObject parent = root;
        for (int i = 0; i < parts.length - 1; i++) {
            JsonElement next = parent.get(parts[i]);
            if (next == null || !next.isJsonObject()) {
                if (value == null) {
                    return;
                }
                next = new JsonObject();
                parent.add(parts[i], next);
            }
            parent = (JsonObject) next;
        }
        if (value == null || value.isJsonNull()) {
            parent.remove(parts[parts.length - 1]);
        } else {
            parent.add(parts[parts.length - 1], value);
        }
        // Every listener on, above or below the written path is called again even when its data is
        // unchanged, whereas the SDK raises value events only on a change.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.path.isEmpty() || path.equals(registration.path)
                    || path.startsWith(registration.path + "/") || registration.path.startsWith(path + "/")) {
                deliver(registration.path, registration.listener);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        registrations.add(new Registration(path, listener));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).listener == listener && registrations.get(i).path.equals(path)) {
                registrations.remove(i);
            }
        }
    }

    /** Posts the node at path to the listener, or a disconnected error while offline. */
    void deliver(final String path, final ValueEventListener listener) {
        // While offline this cancels the listener with DISCONNECTED, where the SDK keeps the
        // listener attached and serves its local cache.
        final boolean connected = isOnline();
        final JsonElement value = read(path);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onDataChange(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), value));
                } else {
                    listener.onCancelled(new DatabaseError(DatabaseError.DISCONNECTED, "The database is offline"));
                }
            }
        });
    }
}
