/*
 * Reads the pack lists with Gson from a bundled JSON file on a background thread, then publishes
 * them in packData on the main thread and broadcasts the outcome. Each pack gets status 2 when its
 * folder exists on disk, and 1 otherwise. download copies a pack's bundled files into that folder
 * and sets status 2. Listeners wait for the broadcast, then read packData.
 */
package com.fennolor.art.studio.util;

import android.content.Context;
import android.content.Intent;

import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.task.BackgroundTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker and frame packs of assets/packs.json. load() reads them on a background thread,
 * marks the packs found on disk as downloaded, and broadcasts PROCESS_RESPONSE with status 1, or 2
 * when the file can't be read.
 */
public class DataCache {
    public static final String ACTION_PROCESS_RESPONSE = "com.fennolor.art.studio.PROCESS_RESPONSE";
    /**
     * The name of the file within the app's assets.
     */
    static String packsFile = "packs.json";

    /**
     * Null until a load succeeds; a failed load keeps the previous value.
     */
    public static PackData packData;

    public static class PackData {
        /**
         * Gson fills these fields by their names from the JSON.
         */
        private ArrayList<StickerItem> stickers;
        private ArrayList<StickerItem> frames;

        public ArrayList<StickerItem> getStickerPacks() {
            return stickers;
        }

        public ArrayList<StickerItem> getFramePacks() {
            return frames;
        }
    }

    public static void load(Context context) {
        // The background task keeps only the application context, not the caller's.
        final Context app = context.getApplicationContext();
        new BackgroundTask<Void, Void, PackData>() {
            @Override
            protected PackData doInBackground(Void... params) {
                // Any failure, such as a missing file or bad JSON, returns null and is reported as
                // status 2.
                try (Reader reader = new InputStreamReader(app.getAssets().open(packsFile), "UTF-8")) {
                    PackData data = new Gson().fromJson(reader, PackData.class);
                    markDownloaded(app, data.stickers, false);
                    markDownloaded(app, data.frames, true);
                    return data;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(PackData data) {
                if (data != null) {
                    packData = data;
                }
                Intent intent = new Intent(ACTION_PROCESS_RESPONSE);
                // Limits the broadcast to receivers in this app.
                intent.setPackage(app.getPackageName());
                intent.putExtra("status", data != null ? 1 : 2);
                app.sendBroadcast(intent);
            }
        }.execute();
    }

    private static void markDownloaded(Context context, List<StickerItem> packs, boolean isFrame) {
        for (StickerItem pack : packs) {
            // For example, a sticker pack whose folder already exists is marked 2, and one without
            // a folder is marked 1.
            pack.setStatus(new File(pack.getFolder(context, isFrame)).isDirectory() ? 2 : 1);
        }
    }

    /** "Downloads" a pack: copies its bundled files (assets packs/s|f/<name>) into its folder. */
    public static void download(Context context, StickerItem pack, boolean isFrame) throws java.io.IOException {
        // For example, the frame pack "neon" is copied from assets "packs/f/neon". If the copy
        // throws, the status is left unchanged.
        FileUtils.copyAssets(context, "packs" + (isFrame ? "/f/" : "/s/") + pack.getName(), pack.getFolder(context, isFrame));
        pack.setStatus(2);
    }
}
