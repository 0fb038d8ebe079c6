package com.fennolor.art.studio.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The downloaded packs live under the app's files, in packs/ plus "/s/<name>" (stickers) or
 * "/f/<name>" (frames).
 */
public class FileUtils {

    /** The path of relativePath plus extension under the packs folder; create makes its folders. */
    public static String getPath(Context context, String relativePath, String extension, boolean create) {
        // The extension is appended as given. For example, "s/cars" with "" gives
        // files/packs/s/cars.
        File file = new File(new File(context.getFilesDir(), "packs"), relativePath + extension);
        if (create) {
            // Makes the whole path a folder, not only its parents.
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /** Deletes the file or folder at path with all it holds. */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // Null for a plain file or an unreadable folder. Then only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Child results are ignored. This fails if any child could not be removed.
        return file.delete();
    }

    /** Copies the files of an assets folder into a folder. */
    public static void copyAssets(Context context, String assetFolder, String targetFolder) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list(assetFolder);
        // The folder is made even when the asset listing is empty. Existing files of the same name
        // are overwritten.
        new File(targetFolder).mkdirs();
        for (String name : names) {
            try (InputStream in = assets.open(assetFolder + "/" + name);
                 OutputStream out = new FileOutputStream(new File(targetFolder, name))) {
                byte[] buffer = new byte[8192];
                int read;
                // read() returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }
}
