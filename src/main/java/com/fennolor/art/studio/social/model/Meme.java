package com.fennolor.art.studio.social.model;

import android.content.Context;

import com.fennolor.art.studio.network.ApiConfig;

import java.io.File;

/**
 * A meme (a picture to caption) or a troll face (a sticker), downloaded from the content server
 * into the app's files. Download type: 0 not on disk, 1 downloading, 2 on disk.
 */
public class Meme {
    private String fileName;
    private boolean meme;
    /**
     * Transient and 0 on every new object, so whether a file is on disk has to be set again after
     * loading.
     */
    private transient int downloadType;

    public Meme() {
    }

    public Meme(String fileName, boolean meme) {
        this.fileName = fileName;
        this.meme = meme;
    }

    /**
     * The folders match the server's paths. For example, meme "cat.jpg" is
     * files/memes/meme/cat.jpg on disk and content URL + memes/meme/cat.jpg on the server.
     */
    public static File storageFile(Context context, boolean meme, String fileName) {
        return new File(new File(context.getFilesDir(), meme ? "memes/meme" : "memes/troll"), fileName);
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isMeme() {
        return meme;
    }

    public File getStorageFile(Context context) {
        return storageFile(context, meme, fileName);
    }

    public String getUrl(Context context, boolean meme) {
        return ApiConfig.getContentUrl() + (meme ? "memes/meme/" : "memes/troll/") + fileName;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }
}
