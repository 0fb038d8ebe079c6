package com.fennolor.art.studio.social.model;

/**
 * A comment on a post; dateTime is the time it was written.
 */
public class Comment {
    public String commentId;
    public String text;
    public long dateTime;
    public User user;
    /**
     * Transient, so Java serialization skips it; a new Comment starts with it false.
     */
    private transient boolean highlight;

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isHighlight() {
        return highlight;
    }
}
