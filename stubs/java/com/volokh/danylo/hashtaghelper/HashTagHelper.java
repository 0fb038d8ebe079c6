/*
 * Stand-in for danylovolokh's hashtag-helper (served only by the retired jcenter): colours the
 * #tags of a TextView as its text changes, makes them clickable when a listener is given, and
 * lists them.
 */
package com.volokh.danylo.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HashTagHelper {
    private static final Pattern TAG = Pattern.compile("#(\\w+)");

    private final int color;
    private final OnHashTagClickListener listener;
    private TextView textView;

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    public static final class Creator {
        public static HashTagHelper create(int color, OnHashTagClickListener listener) {
            return new HashTagHelper(color, listener);
        }
    }

    private HashTagHelper(int color, OnHashTagClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    public void handle(TextView view) {
        textView = view;
        if (listener != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                colour(s);
            }
        });
        if (textView.getText() instanceof Spannable) {
            colour((Spannable) textView.getText());
        }
    }

    private void colour(Spannable text) {
        for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            if (span instanceof ClickableForegroundColorSpan || span instanceof ForegroundColorSpan) {
                text.removeSpan(span);
            }
        }
        Matcher matcher = TAG.matcher(text);
        while (matcher.find()) {
            Object span = listener != null ? new ClickableForegroundColorSpan(color, matcher.group(1), listener)
                    : new ForegroundColorSpan(color);
            text.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The tags of the text, without '#'. */
    public List<String> getAllHashTags() {
        List<String> tags = new ArrayList<>();
        Matcher matcher = TAG.matcher(textView.getText());
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return tags;
    }
}
