package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * A text decoration: its lines, paint and font. Its own coordinates start at the top-left of the
 * text.
 */
public class TextData extends DecorData {
    public String text = "";
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String fontPath;

    public TextData(float textSize) {
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);
    }

    /** Uses the font at assetPath in the app's assets. */
    public void setFont(String assetPath, Context context) {
        // Kept so saveState can store the font and restoreState can load it again.
        fontPath = assetPath;
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath));
    }

    public String getFontPath() {
        return fontPath;
    }

    String[] getLines() {
        // The -1 limit keeps trailing empty lines, so "a\n" gives two lines and "" gives one empty
        // line that still takes up a line of height.
        return text.split("\n", -1);
    }

    float getLineHeight() {
        return paint.getFontSpacing();
    }

    /** The rectangle the text covers, widest line by all lines. */
    RectF getBounds() {
        float width = 0;
        for (String line : getLines()) {
            width = Math.max(width, paint.measureText(line));
        }
        // Height is line count times font spacing: 3 lines at a spacing of 20 px give 60 px.
        return new RectF(0, 0, width, getLines().length * getLineHeight());
    }
}
