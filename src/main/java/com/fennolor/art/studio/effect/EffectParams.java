/*
 * Five integer effect settings that can be copied, compared, reset to zero and passed as a
 * Parcelable. The Parcel constructor must read the fields in the same order that writeToParcel
 * writes them: texture, overlay, brightness, contrast, saturation.
 */
package com.fennolor.art.studio.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The chosen effect settings: light overlay and texture (0 = none), and the brightness, contrast
 * and saturation adjustments (0 = unchanged, -100..100).
 */
public class EffectParams implements Parcelable {
    public int textureIndex;
    public int overlayIndex;
    public int brightness;
    public int contrast;
    public int saturation;

    public EffectParams() {
    }

    /**
     * Copy constructor, so an editor can change its own copy without touching the caller's
     * settings.
     */
    public EffectParams(EffectParams other) {
        copyFrom(other);
    }

    /**
     * Must mirror writeToParcel's field order, or the values land in the wrong fields.
     */
    protected EffectParams(Parcel in) {
        textureIndex = in.readInt();
        overlayIndex = in.readInt();
        brightness = in.readInt();
        contrast = in.readInt();
        saturation = in.readInt();
    }

    public void copyFrom(EffectParams other) {
        textureIndex = other.textureIndex;
        overlayIndex = other.overlayIndex;
        brightness = other.brightness;
        contrast = other.contrast;
        saturation = other.saturation;
    }

    /**
     * A new EffectParams has every field at 0, so this sets "none" and "unchanged" everywhere.
     */
    public void reset() {
        copyFrom(new EffectParams());
    }

    /**
     * True when any one of the five fields differs.
     */
    public boolean differsFrom(EffectParams other) {
        return textureIndex != other.textureIndex || overlayIndex != other.overlayIndex
                || brightness != other.brightness || contrast != other.contrast || saturation != other.saturation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textureIndex);
        dest.writeInt(overlayIndex);
        dest.writeInt(brightness);
        dest.writeInt(contrast);
        dest.writeInt(saturation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel.
     */
    public static final Creator<EffectParams> CREATOR = new Creator<EffectParams>() {
        @Override
        public EffectParams createFromParcel(Parcel in) {
            return new EffectParams(in);
        }

        @Override
        public EffectParams[] newArray(int size) {
            return new EffectParams[size];
        }
    };
}
