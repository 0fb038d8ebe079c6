package com.fennolor.art.studio.social.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A member of the feed. Gender: 0 unset, 1 male, 2 female. The lists hold user ids; postIdList
 * indexes the user's posts by id.
 */
public class User {
    public String userId;
    public String displayName;
    public String avatarUrl;
    public int gender;
    /**
     * The lists and map start empty rather than null on a new object.
     */
    public List<String> followerList = new ArrayList<>();
    public List<String> followingList = new ArrayList<>();
    public int postCount;
    public Map<String, Boolean> postIdList = new HashMap<>();
    public List<Notification> notificationsList = new ArrayList<>();

    public String getDisplayName() {
        return displayName;
    }

    /**
     * True when the given user is among this user's followers, that is, follows this user.
     */
    public boolean isFollowedByUser(String userId) {
        return followerList.contains(userId);
    }
}
