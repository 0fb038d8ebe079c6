package com.fennolor.art.studio.social.feed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A spinner whose last item is a hint: shown while selected, never offered in the list.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }

    @Override
    public int getCount() {
        // This hides the last item; with an empty list, Math.max keeps the count at 0, not -1.
        return Math.max(0, super.getCount() - 1);
    }
}
