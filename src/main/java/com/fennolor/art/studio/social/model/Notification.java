package com.fennolor.art.studio.social.model;

/**
 * Tells a user that someone liked or commented on a post of theirs, or followed them.
 */
public class Notification {
    /**
     * The values of type. A new type needs a number not used here.
     */
    public static final int TYPE_LIKE = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_FOLLOW = 3;

    public int type;
    public String fromUserId;
    public String fromUserName;
    public String postId;
    public long dateTime;

    public long getDateTime() {
        return dateTime;
    }
}
