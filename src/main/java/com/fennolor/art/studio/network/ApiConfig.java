package com.fennolor.art.studio.network;

/**
 * Where the content server is. The system property "content.url", when set, names the server's
 * root and wins over the configured address.
 */
public class ApiConfig {
    private static final String CONTENT_URL = "https://content.example/";
    /**
     * Retrofit needs a trailing '/', so a url given to setBaseUrl must end in one.
     */
    private static String baseUrl = CONTENT_URL + "ads/";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** Base of the ad list. */
    public static String getBaseUrl() {
        String contentUrl = System.getProperty("content.url");
        // While content.url is set, setBaseUrl has no effect. "ads/" is appended directly, so a
        // root "x/" gives "x/ads/".
        return contentUrl != null ? contentUrl + "ads/" : baseUrl;
    }

    /** Root of the content server, which also serves the meme files. */
    public static String getContentUrl() {
        String contentUrl = System.getProperty("content.url");
        return contentUrl != null ? contentUrl : CONTENT_URL;
    }
}
