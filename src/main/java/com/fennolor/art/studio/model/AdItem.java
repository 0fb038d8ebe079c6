package com.fennolor.art.studio.model;

/**
 * One entry of the ad list: an app (by package name) or a web page (by url) to promote.
 */
public class AdItem {
    /**
     * Gson fills these fields from list.json by field name, so renaming a field breaks parsing. A
     * key missing from the JSON leaves its field null.
     */
    private String packageName;
    private String iconUrl;
    private String coverUrl;
    private String title;
    private String description;
    private String callToAction;
    private String url;

    public String getPackageName() {
        return packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getUrl() {
        return url;
    }
}
