/*
 * Shows a blur-amount slider that starts at 10, mirrors its value in a text label and reports
 * every progress change to the listener given through setListener. That listener must be set
 * before the slider can move, because onProgressChanged calls it without a null check.
 */
package com.fennolor.art.studio.sticker.blur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

public class BlurSeekFragment extends Fragment {
    SeekBar seekBar;
    TextView valueText;
    View rootView;
    OnBlurChangeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cut_blur_fragment, container, false);
        seekBar = rootView.findViewById(R.id.seekbar_blur_cut);
        valueText = rootView.findViewById(R.id.tvBlurCount);
        // Text and progress are set before the change listener is attached, so the initial value
        // of 10 triggers no callback.
        valueText.setText(String.valueOf(10));
        seekBar.setProgress(10);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress));
                // Reports user drags and programmatic changes alike, since fromUser is not
                // checked.
                listener.onBlurChanged(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return rootView;
    }

    public void setListener(OnBlurChangeListener blurChangeListener) {
        this.listener = blurChangeListener;
    }

    public void setInitialValue(int value) {
        // Not used; the seek bar always starts at 10.
    }

    public interface OnBlurChangeListener {
        public void onBlurChanged(int value);
    }
}
