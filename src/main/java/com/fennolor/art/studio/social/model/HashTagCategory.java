package com.fennolor.art.studio.social.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of hash tags offered when sharing a post; type 0 is not offered there.
 */
public class HashTagCategory {
    public int type;
    public String name;
    /**
     * Starts empty rather than null; selected is transient and starts false.
     */
    public List<String> hashTagList = new ArrayList<>();
    private transient boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
