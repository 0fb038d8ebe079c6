/*
 * Stand-in for the Firebase Realtime Database, whose server can't be had here: an in-memory JSON tree
 * per process, seeded from firebase-seed.json (stubs/resources), values mapped with Gson both ways,
 * listeners and completions called on the main looper. goOffline() makes reads and writes fail.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new Gson();
    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null && !value.isJsonNull();
    }

    public <T> T getValue(Class<T> type) {
        return exists() ? GSON.fromJson(value, type) : null;
    }

    /** The value as maps, lists, strings, numbers and booleans. */
    public Object getValue() {
        // Gson gives every number as a Double; the SDK gives whole numbers as Long.
        return exists() ? GSON.fromJson(value, Object.class) : null;
    }

    public DataSnapshot child(String path) {
        JsonElement child = value;
        for (String part : path.split("/")) {
            child = child != null && child.isJsonObject() ? ((JsonObject) child).get(part) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), child);
    }

    public long getChildrenCount() {
        return exists() && value.isJsonObject() ? ((JsonObject) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (exists() && value.isJsonObject()) {
            // Insertion order here; the SDK orders children by key.
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
