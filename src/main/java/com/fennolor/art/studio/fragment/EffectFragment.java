/*
 * Fragment that previews and applies brightness, contrast and saturation changes to a source
 * bitmap. setSource supplies the bitmap and a private copy of the starting settings. A button
 * picks which setting the single shared SeekBar edits. Each bar move updates params and redraws
 * the preview through a colour matrix. Apply renders the result once more and passes it with a
 * copy of params; cancel reports only that it was cancelled.
 */
package com.fennolor.art.studio.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.effect.EffectParams;
import com.fennolor.art.studio.util.ActivityUtils;

/**
 * Adjusts the brightness, contrast and saturation of a bitmap. Each button opens a panel with one
 * bar; apply hands the adjusted bitmap and its settings to the listener, cancel hands back nothing.
 * Its buttons call the host's myClickHandler, which passes them on to this fragment's.
 */
public class EffectFragment extends Fragment {
    private Bitmap source;
    /**
     * The working settings, a copy owned by this fragment; the caller's object changes only when
     * apply hands out a copy.
     */
    private EffectParams params = new EffectParams();
    private ApplyListener applyListener;
    private ImageView preview;
    private View panel;
    private TextView panelTitle;
    private SeekBar valueBar;
    /**
     * Id of the button whose setting the bar edits now; any id other than brightness or contrast,
     * including the initial 0, edits saturation.
     */
    private int panelButtonId;

    public interface ApplyListener {
        void onCancel();

        void onApply(Bitmap bitmap, EffectParams params);
    }

    /** The bitmap to adjust and the settings to start from. */
    public void setSource(Bitmap bitmap, EffectParams current) {
        source = bitmap;
        // Copies current so that edits before apply or cancel leave the caller's settings
        // unchanged.
        params = current == null ? new EffectParams() : new EffectParams(current);
        // panel is set only once the view exists; before that, onCreateView draws the first
        // preview.
        if (panel != null) {
            panel.setVisibility(View.GONE);
            updatePreview();
        }
    }

    public void setApplyListener(ApplyListener listener) {
        applyListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_effect, container, false);
        preview = view.findViewById(R.id.imv_effect_preview);
        panel = view.findViewById(R.id.ll_effect_panel);
        panelTitle = view.findViewById(R.id.txt_effect_panel_title);
        valueBar = view.findViewById(R.id.skb_effect_value);
        ActivityUtils.styleSeekBar(inflater.getContext(), valueBar);
        valueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's progress 0..200 maps to -100..100, so progress 100 means unchanged.
                int value = progress - 100;
                if (panelButtonId == R.id.btn_effect_brightness) {
                    params.brightness = value;
                } else if (panelButtonId == R.id.btn_effect_contrast) {
                    params.contrast = value;
                } else {
                    params.saturation = value;
                }
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePreview();
        return view;
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.btn_effect_brightness || id == R.id.btn_effect_contrast || id == R.id.btn_effect_saturation) {
            // Must be set before setProgress below, because setProgress fires onProgressChanged,
            // which writes to the setting this id names.
            panelButtonId = id;
            panelTitle.setText(((TextView) view).getText());
            int value = id == R.id.btn_effect_brightness ? params.brightness
                    : id == R.id.btn_effect_contrast ? params.contrast : params.saturation;
            panel.setVisibility(View.VISIBLE);
            // If the progress actually changes, this triggers onProgressChanged, which writes the
            // same value back and redraws the preview.
            valueBar.setProgress(value + 100);
        } else if (id == R.id.btn_effect_apply) {
            panel.setVisibility(View.GONE);
            if (applyListener != null) {
                // Passes a copy so that later bar moves don't change the settings the listener
                // received.
                applyListener.onApply(render(), new EffectParams(params));
            }
        } else if (id == R.id.btn_effect_cancel) {
            panel.setVisibility(View.GONE);
            if (applyListener != null) {
                applyListener.onCancel();
            }
        }
    }

    /** Closes an open panel; false when none was open. */
    public boolean handleBack() {
        // Returns true when it consumed the back press; the host handles it otherwise.
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void updatePreview() {
        // Nothing is drawn until both the view and the source bitmap exist.
        if (preview != null && source != null) {
            preview.setImageBitmap(render());
        }
    }

    /** The source drawn through the colour matrix of the current settings. */
    private Bitmap render() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation -100 gives 0 (grey), 0 gives 1 (unchanged), and 100 gives 2.
        matrix.setSaturation((params.saturation + 100) / 100f);
        float contrast = (params.contrast + 100) / 100f;
        // The 128 term keeps mid-grey fixed as contrast scales: contrast 50 gives 1.5 and a shift
        // of -64, so 128 maps to 192 - 64 = 128. Brightness 20 adds 20 * 255 / 100 = 51 to each
        // channel.
        float shift = 128 * (1 - contrast) + params.brightness * 255 / 100f;
        // postConcat applies this contrast and brightness step after the saturation step.
        matrix.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, shift,
                0, contrast, 0, 0, shift,
                0, 0, contrast, 0, shift,
                0, 0, 0, 1, 0}));
        // Each call allocates a full-size ARGB_8888 bitmap, so every bar move creates a new one.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
