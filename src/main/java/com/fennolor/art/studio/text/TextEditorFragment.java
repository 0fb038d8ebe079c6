/*
 * Shows a text field with OK and cancel buttons and reports the typed text, or the cancel, to a
 * listener. The starting text travels in the fragment's arguments, so it outlives a recreate, but
 * the listener does not. After a recreate the listener is null until TextHelper.restoreViews sets
 * it again, and until then both buttons do nothing.
 */
package com.fennolor.art.studio.text;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

/**
 * The text editor: a text field with OK and cancel, reporting to its listener.
 */
public class TextEditorFragment extends Fragment {
    /**
     * TextHelper finds the open editor by this tag, to close it or to reconnect it.
     */
    static final String TAG = "text_editor";
    private static final String ARG_TEXT = "text";
    /**
     * Not kept in the arguments or saved state, so it must be set again after each recreate.
     */
    private Listener listener;

    interface Listener {
        void onTextDone(String text);

        void onTextCancelled();
    }

    static TextEditorFragment newInstance(String text) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        TextEditorFragment fragment = new TextEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_editor, container, false);
        final EditText input = view.findViewById(R.id.edt_text_editor);
        // When restoring, the starting text is not set again, so it does not overwrite the field's
        // restored contents.
        if (savedInstanceState == null && getArguments() != null) {
            input.setText(getArguments().getString(ARG_TEXT));
        }
        view.findViewById(R.id.btn_text_editor_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the text as typed, even when empty; TextHelper ignores empty text.
                    listener.onTextDone(input.getText().toString());
                }
            }
        });
        view.findViewById(R.id.btn_text_editor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTextCancelled();
                }
            }
        });
        return view;
    }
}
