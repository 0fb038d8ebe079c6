package com.fennolor.art.studio.social.model;

import com.fennolor.art.studio.time.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared image. dateTime is stored negated, so that an ascending sort puts the newest first.
 * Image type 1 is a gif.
 */
public class Post {
    public String postId;
    public String imagePath;
    public int imageType;
    public User author;
    public String caption;
    public List<String> hashTags = new ArrayList<>();
    public long dateTime;
    public List<String> likedList = new ArrayList<>();
    public List<String> notFunnyList = new ArrayList<>();
    public List<Comment> commentList = new ArrayList<>();
    /**
     * Transient, so it starts false on each new Post.
     */
    private transient boolean loadedGif;

    /** Whether the signed-in user likes it. */
    public boolean isLiked() {
        // Always false when nobody is signed in.
        return AppSession.currentUser != null && likedList.contains(AppSession.currentUser.userId);
    }

    /**
     * Checks the id it is given, not the signed-in user.
     */
    public boolean isNotFunnyByCurrentUser(String userId) {
        return notFunnyList.contains(userId);
    }

    /**
     * Counts entries, so an id listed twice counts twice.
     */
    public int getNotFunnyCount() {
        return notFunnyList.size();
    }

    public boolean isIsLoadedGif() {
        return loadedGif;
    }

    public void setIsLoadedGif(boolean loadedGif) {
        this.loadedGif = loadedGif;
    }
}
