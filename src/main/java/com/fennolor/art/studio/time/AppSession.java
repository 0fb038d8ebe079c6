package com.fennolor.art.studio.time;

import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user (null for a guest), the app's configuration from the database, and a post
 * just shared that the profile has yet to show.
 */
public class AppSession {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L keeps the product in long.
     */
    private static final long NOTIFICATION_EXPIRY = 7L * 24 * 60 * 60 * 1000;

    /**
     * Static, so it is shared by the whole process and lost when the process ends.
     */
    public static User currentUser;
    public static Config config;
    public static Post pendingItem;

    public static class Config {
        public List<HashTagCategory> hashTagCategory = new ArrayList<>();
        public boolean leaderBoardActive;
        public String leaderBoardMaintenanceMessage;
    }

    /** How long a notification is kept, in milliseconds. */
    public static long getNotificationExpiry() {
        return NOTIFICATION_EXPIRY;
    }

    /** Reads the configuration from the database; it stays null until that answers. */
    public static void loadConfig() {
        // Reads once. Later changes in the database are not picked up.
        FirebaseDatabase.getInstance().getReference("config").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Config loaded = snapshot.getValue(Config.class);
                // A missing node or a cancelled read keeps the previous config.
                if (loaded != null) {
                    config = loaded;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }
}
