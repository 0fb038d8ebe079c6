/*
 * Holds the brush settings and toggles of the blur editor and reports each change to one listener.
 * Size and hardness live in fields, so a bar's last value survives the view being destroyed and
 * made again. The zoom toggle and undo enablement are kept the same way and applied to freshly
 * made buttons. Erase, restore and zoom each fire their own callback and then onOptionSelected.
 * The undo button carries only a click handler set from outside and an enabled state pushed in
 * through onUndoStateChanged.
 */
package com.fennolor.art.studio.sticker.blur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

/**
 * The brush tab of the blur editor: size and hardness bars, erase, restore, zoom and undo. The
 * undo action and its state may arrive before the view exists and are applied when it is made.
 * A view made again (back on this tab) reports the current size and hardness once.
 */
public class BlurCanvasFragment extends Fragment implements BlurDrawView.OnUndoStateListener {
    private OnBlurCanvasListener listener;
    private View.OnClickListener undoClick;
    /**
     * This is the last state pushed by the draw view, kept so a button made later starts right.
     */
    private boolean undoEnabled;
    private Button undoButton;
    private Button zoomButton;
    /**
     * These start with the values from newInstance and are then updated by every bar change.
     */
    private int size;
    private int hardness;
    private boolean zoom;
    /**
     * This is false for the first view, so that view does not report back the values set through
     * newInstance.
     */
    private boolean viewMadeBefore;

    public interface OnBlurCanvasListener {
        void onSizeChanged(int value);

        void onHardnessChanged(int value);

        void onSizeTrackingStopped();

        void onHardnessTrackingStopped();

        void onEraseSelected();

        void onRestoreSelected();

        void onZoomChanged(boolean enabled);

        void onOptionSelected(EraserOption option);
    }

    public static BlurCanvasFragment newInstance(int size, int hardness) {
        BlurCanvasFragment fragment = new BlurCanvasFragment();
        fragment.size = size;
        fragment.hardness = hardness;
        return fragment;
    }

    public void setOnBlurCanvasListener(OnBlurCanvasListener listener) {
        this.listener = listener;
    }

    /**
     * This may come before or after onCreateView: the handler is stored for a later view and
     * applied at once to an existing button.
     */
    public void setOnUndoClick(View.OnClickListener undoClick) {
        this.undoClick = undoClick;
        if (undoButton != null) {
            undoButton.setOnClickListener(undoClick);
        }
    }

    @Override
    public void onUndoStateChanged(boolean canUndo) {
        undoEnabled = canUndo;
        if (undoButton != null) {
            undoButton.setEnabled(canUndo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blur_canvas_fragment, container, false);
        SeekBar sizeBar = view.findViewById(R.id.skb_blur_canvas_size);
        SeekBar hardnessBar = view.findViewById(R.id.skb_blur_canvas_hardness);
        // Progress is set before the change listeners are attached, so these starting values fire
        // no callbacks.
        sizeBar.setProgress(size);
        hardnessBar.setProgress(hardness);
        sizeBar.setOnSeekBarChangeListener(new BarListener(true));
        hardnessBar.setOnSeekBarChangeListener(new BarListener(false));

        undoButton = view.findViewById(R.id.btn_blur_canvas_undo);
        undoButton.setEnabled(undoEnabled);
        undoButton.setOnClickListener(undoClick);
        view.findViewById(R.id.btn_blur_canvas_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEraseSelected();
                    listener.onOptionSelected(EraserOption.ERASE);
                }
            }
        });
        view.findViewById(R.id.btn_blur_canvas_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRestoreSelected();
                    listener.onOptionSelected(EraserOption.RESTORE);
                }
            }
        });
        zoomButton = view.findViewById(R.id.btn_blur_canvas_zoom);
        zoomButton.setSelected(zoom);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom state lives in the fragment, so it stays toggled across a recreated
                // view.
                zoom = !zoom;
                zoomButton.setSelected(zoom);
                if (listener != null) {
                    listener.onZoomChanged(zoom);
                    listener.onOptionSelected(EraserOption.ZOOM);
                }
            }
        });

        // A remade view reports the stored values once, because the bars, set before their
        // listeners, stayed silent.
        if (viewMadeBefore && listener != null) {
            listener.onSizeChanged(size);
            listener.onHardnessChanged(hardness);
        }
        viewMadeBefore = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The buttons are dropped with the view, so later undo or click updates only touch the
        // fields until a new view exists.
        undoButton = null;
        zoomButton = null;
    }

    private class BarListener implements SeekBar.OnSeekBarChangeListener {
        private final boolean sizeBar;

        BarListener(boolean sizeBar) {
            this.sizeBar = sizeBar;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Both bars share this class, and the flag picks which field and callback a change
            // goes to. Changes not made by the user are stored and reported too.
            if (sizeBar) {
                size = progress;
            } else {
                hardness = progress;
            }
            if (listener != null) {
                if (sizeBar) {
                    listener.onSizeChanged(progress);
                } else {
                    listener.onHardnessChanged(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // These fire on release, after the last onProgressChanged of the drag.
            if (listener != null) {
                if (sizeBar) {
                    listener.onSizeTrackingStopped();
                } else {
                    listener.onHardnessTrackingStopped();
                }
            }
        }
    }
}
