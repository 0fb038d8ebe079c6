package com.fennolor.art.studio.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fennolor.art.studio.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker or frame pack of the shop, or one sticker or frame. Types: 0 a drawable resource,
 * 1 a pack browsed by its thumbnails, 2 a file (or a pack opened directly). Status: 1 can be
 * downloaded, 2 is downloaded. A pack's path is its name; an item's path is its file.
 */
public class StickerItem implements Parcelable {
    private String name;
    private int type;
    private int status;
    private boolean premium;
    private String onlineType;
    private String preview;
    private List<String> files;
    public String path;
    public int resId;

    public StickerItem() {
    }

    /**
     * This builds an item that is already downloaded (status 2). Premium, onlineType, preview and
     * files stay unset.
     */
    public StickerItem(int type, String name, String path, int resId) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.resId = resId;
        this.status = 2;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one order without
     * the other misreads every later field.
     */
    protected StickerItem(Parcel in) {
        name = in.readString();
        type = in.readInt();
        status = in.readInt();
        premium = in.readByte() != 0;
        onlineType = in.readString();
        preview = in.readString();
        // A null list written by writeStringList comes back null; getFiles hides that.
        files = in.createStringArrayList();
        path = in.readString();
        resId = in.readInt();
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * With no path set, this falls back to the name, which is how a pack's path is its name.
     */
    public String getPath() {
        return path != null ? path : name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDownloaded() {
        return status == 2;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getOnlineType() {
        return onlineType;
    }

    /** The preview image, a path in the app's assets. */
    public String getPreview() {
        return preview;
    }

    /**
     * This is never null. When no files are set, each call returns a new empty list, so anything
     * added to it is lost.
     */
    public List<String> getFiles() {
        return files != null ? files : new ArrayList<String>();
    }

    /** The pack's folder ("/f/" or "/s/" plus its name). */
    public String getFolder(Context context, boolean isFrame) {
        return FileUtils.getPath(context, (isFrame ? "/f/" : "/s/") + name, "", false);
    }

    /** The items of a downloaded pack, as files in its folder. */
    public List<StickerItem> getItems(Context context, boolean isFrame) {
        List<StickerItem> items = new ArrayList<>();
        for (String file : getFiles()) {
            // Each item is a downloaded file (type 2) named after its file. Its path is the
            // folder, then "/", then the file name.
            items.add(new StickerItem(2, file, getFolder(context, isFrame) + "/" + file, 0));
        }
        return items;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(status);
        // The boolean goes out as one byte, 1 or 0. The reader takes any non-zero byte as true.
        dest.writeByte((byte) (premium ? 1 : 0));
        dest.writeString(onlineType);
        dest.writeString(preview);
        dest.writeStringList(files);
        dest.writeString(path);
        dest.writeInt(resId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StickerItem> CREATOR = new Creator<StickerItem>() {
        @Override
        public StickerItem createFromParcel(Parcel in) {
            return new StickerItem(in);
        }

        @Override
        public StickerItem[] newArray(int size) {
            return new StickerItem[size];
        }
    };
}
