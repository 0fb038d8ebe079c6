/*
 * Shows one loaded photo, either alone or clipped under a decorative frame, lets the user pan,
 * pinch, rotate, flip, crop, blur and filter it, stacks sticker and text views above it, and
 * writes the result to an image file. The inner EditorView draws the photo and owns the shared
 * imageMatrix; each change to that matrix goes to the sticker and text children through
 * buildCombinedMatrix and applyMatrixToStickers, so they follow the photo. Footer clicks go
 * through myClickHandler to setFlipperPage, which switches the bottom ViewFlipper and highlights
 * the matching footer button. Those clicks also open crop, blur, effect and shop fragments, which
 * hand their results back through listeners. Frames arrive from PatternPicker through
 * PatternListener into setFrameBitmaps, and frameIndex (-1 for no frame) selects the drawing,
 * touch and export paths. Saving first obtains the storage permission, then SaveImageTask renders
 * the file and afterwards opens the save screen, shares the file or closes the editor.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.adapter.pattern.PatternPicker;
import com.fennolor.art.studio.ads.AdCallback;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.common.analytics.Analytics;
import com.fennolor.art.studio.common.prefs.Prefs;
import com.fennolor.art.studio.common.prefs.TutorialHelper;
import com.fennolor.art.studio.common.DialogHelper;
import com.fennolor.art.studio.h.CropFragment;
import com.fennolor.art.studio.data.FavoriteHolder;
import com.fennolor.art.studio.fragment.EffectFragment;
import com.fennolor.art.studio.sticker.FilterEditorFragment;
import com.fennolor.art.studio.fragment.ShopFragment;
import com.fennolor.art.studio.sticker.blur.BlurEraserFragment;
import com.fennolor.art.studio.effect.EffectParams;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.sticker.EraserView;
import com.fennolor.art.studio.sticker.ItemSelectListener;
import com.fennolor.art.studio.sticker.SliderDialog;
import com.fennolor.art.studio.sticker.StickerData;
import com.fennolor.art.studio.sticker.StickerHelper;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.task.BackgroundTask;
import com.fennolor.art.studio.text.DecorData;
import com.fennolor.art.studio.text.DecorMatrix;
import com.fennolor.art.studio.text.DecorView;
import com.fennolor.art.studio.text.TextData;
import com.fennolor.art.studio.text.TextDecorView;
import com.fennolor.art.studio.text.TextHelper;
import com.fennolor.art.studio.util.ActivityUtils;
import com.fennolor.art.studio.util.DataCache;
import com.fennolor.art.studio.widget.RotationDetector;
import com.google.android.gms.ads.AdSize;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
@RuntimePermissions
public class FrameEditorActivity extends FragmentActivity implements ItemSelectListener {

    /**
     * Footer icons for the idle state, indexed like footerButtons in selectFooterButton: 0
     * overlay, 1 frame, 2 tools, 3 sticker, 4 blend, 5 blur. Reordering this array without the
     * button array puts the wrong icon on a button.
     */
    private static final int[] PINK_ICONS = {
        R.drawable.ic_overlay,
        R.drawable.ic_frame_pink,
        R.drawable.ic_tool_pink,
        R.drawable.ic_sticker_pink,
        R.drawable.ic_blend_pink,
        R.drawable.collage_blur_pink
    };

    /**
     * Highlighted versions of PINK_ICONS at the same indices. The length of this array also bounds
     * which indices selectFooterButton highlights, so -1 only clears the current highlight.
     */
    private static final int[] WHITE_ICONS = {
        R.drawable.ic_overlay_white,
        R.drawable.ic_frame_white,
        R.drawable.ic_tool_white,
        R.drawable.ic_sticker_white,
        R.drawable.ic_blend_white,
        R.drawable.ic_blur_white
    };

    RelativeLayout mainLayout;
    // Source image loaded from disk
    Bitmap sourceBitmap;
    /**
     * Output of the blur, effect or overlay processing. When it is set and not recycled, it is
     * drawn and passed to crop and blur in place of sourceBitmap, as long as sourceMode is 0 or 2.
     */
    Bitmap editedBitmap;

    /**
     * Frame artwork drawn over the photo. setFrameBitmaps replaces it and recycles the previous
     * one.
     */
    Bitmap frameBitmap;
    /**
     * Mask under the photo in frame mode: the photo shows only where this bitmap is opaque.
     * PatternListener fills it with an all-black bitmap the size of the frame.
     */
    Bitmap backgroundBitmap;
    FrameLayout stickerContainer;
    /**
     * resetImageMatrix rebuilds frameMatrix and backgroundMatrix with the same view scale and
     * offset, so the frame and its mask stay aligned.
     */
    Matrix frameMatrix;
    Matrix backgroundMatrix;

    /**
     * Id of the footer button whose panel is open. A second click on that same id closes the panel
     * by going to page 7. The value -1 means no button owns the current page.
     */
    private int pendingButtonId;
    Matrix imageMatrix;    // Matrix for image gestures (drag, pinch, rotate)
    /**
     * Filled lazily by selectFooterButton, in the same order as PINK_ICONS and WHITE_ICONS.
     */
    Button[] footerButtons;
    /**
     * Handle icons for new sticker views. They are decoded once, on the first sticker pick, and
     * reused after that.
     */
    Bitmap scaleIcon;
    Bitmap removeIcon;
    // Combined sticker matrix for both image and sticker coordinates
    Matrix combinedMatrix = new Matrix();
    /**
     * Always identity when used: buildCombinedMatrix resets it just before concatenating, so the
     * combined matrix ends up equal to imageMatrix.
     */
    Matrix tempMatrix = new Matrix();
    EditorView editorView;
    ViewFlipper pipViewFlipper;
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Selects which bitmap is shown and handed to tools. With 0 or 2, a valid editedBitmap is
     * preferred; any other value uses sourceBitmap. It starts at 2.
     */
    int sourceMode = 2;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    /**
     * Position of the chosen frame, or -1 when there is no frame. The value -1 switches drawing,
     * touch handling and export to the plain-photo path.
     */
    int frameIndex = -1;
    private TextView blurLabel;
    private RecyclerView patternList;
    private LinearLayout colorContainer;
    private RecyclerView colorList;
    private PatternPicker patternAdapter;
    /**
     * Space kept free below the editing area. onCreate sets it to 140 dp in pixels, and
     * updateViewSize subtracts it from the screen height.
     */
    float bottomMargin;
    /**
     * Index of the highlighted footer button, or -1 when no button is highlighted.
     */
    private int footerSelection = -1;
    private ShopFragment shopFragment;
    private FilterEditorFragment overlayFragment;
    private EffectFragment effectFragment;
    TextHelper textHelper;
    private CropFragment cropFragment;
    /**
     * Measured height of the footer scroll view. It stays 0 until the first layout, and while it
     * is 0 resetImageMatrix uses the header height in its place.
     */
    private int footerHeight;
    /**
     * Pixel height of a smart banner ad. It shifts the photo's vertical centre and reduces the
     * height available for the image.
     */
    private float bannerHeight;
    private LinearLayout transparentPhotoRow;
    private TextView transparentLabel;
    private EffectParams effectSettings;
    private BlurEraserFragment blurFragment;
    private LinearLayout patternContainer;
    private ItemAdapter overlayAdapter = null;
    StickerHelper stickerHelper;
    private FrameLayout stickerEditLayer;
    private FrameLayout eraserLayer;
    private LinearLayout stickerEditOptions;
    private LinearLayout eraserOptions;
    private LinearLayout transparentOptions;
    private SeekBar opacitySeek;
    private EraserView eraserView;
    private StickerView selectedSticker;
    /**
     * Container id that the text helper receives when it opens the text editor or restores text
     * views.
     */
    int pipContainerId = R.id.pip_text_view_fragment_container;
    /**
     * Orientation value from the launching intent. It is passed with the path and MAX_SIZE to
     * BitmapLoader.loadScaled.
     */
    private int orientation;

    // Maximum dimension for loaded source images in pixels
    int maxSize = 600;
    // Action identifiers for save operations
    // Action when saving and quitting
    int saveQuitAction = 4;
    // Action when sharing
    int shareAction = 5;
    // Action for normal save
    int saveNormalAction = 3;
    // Reference to host activity
    FragmentActivity host = this;
    // Context reference for utilities
    Context context = this;

    // -------------------------------------------------- Fragment Management --------------------------------------------------

    private void showBlurFragment() {
        // Raises the blur container above the editor layers before the fragment appears in it.
        FrameLayout fmlBlur = findViewById(R.id.blur_fragment_container);
        fmlBlur.bringToFront();

        // If a fragment is already registered under the tag, for example after the activity was
        // recreated, it is reused; otherwise a new one is created and added. Both paths re-attach
        // the listener and pass the same bitmap that drawing uses: editedBitmap when it is valid
        // and sourceMode is 0 or 2, otherwise sourceBitmap.
        blurFragment = (BlurEraserFragment) getSupportFragmentManager().findFragmentByTag("blur_fragment");
        if (blurFragment == null) {
            blurFragment = BlurEraserFragment.newInstance("blur");
            blurFragment.setListener(blurListener);

            if (editedBitmap != null && !editedBitmap.isRecycled()) {
                if (sourceMode == 0 || sourceMode == 2) {
                    blurFragment.setBitmap(editedBitmap);
                } else {
                    blurFragment.setBitmap(sourceBitmap);
                }
            } else {
                blurFragment.setBitmap(sourceBitmap);
            }

            blurFragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.blur_fragment_container, blurFragment, "blur_fragment");
            // commitAllowingStateLoss lets the add go through even after the activity state was
            // saved, but then the change is not part of that saved state.
            transaction.commitAllowingStateLoss();
        } else {
            blurFragment.setListener(blurListener);
            if (editedBitmap != null && !editedBitmap.isRecycled()) {
                if (sourceMode == 0 || sourceMode == 2) {
                    blurFragment.setBitmap(editedBitmap);
                } else {
                    blurFragment.setBitmap(sourceBitmap);
                }
            } else {
                blurFragment.setBitmap(sourceBitmap);
            }
        }
    }

    /**
     * Configures the overlay filter fragment once; this method does not add it to any container.
     * Its rendered result replaces editedBitmap and triggers a redraw, so an overlay becomes the
     * shown photo whenever sourceMode is 0 or 2.
     */
    private void setupOverlayFragment() {
        if (overlayFragment == null) {
            overlayFragment = new FilterEditorFragment();
            overlayFragment.setSourceBitmap(sourceBitmap);
            overlayFragment.setForceApply(true);
            overlayFragment.setActivity(this);
            overlayFragment.setResultListener(new FilterEditorFragment.ResultListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    editedBitmap = bitmap;
                    editorView.postInvalidate();
                }
            });
        }
    }

    /**
     * Asks for confirmation before leaving. Only the positive button finishes the activity, so
     * unsaved edits are dropped only after the user confirms.
     */
    private void showDiscardDialog() {
        DialogHelper.showConfirmDialog(FrameEditorActivity.this, null, getString(R.string.discard_unsave_change), getString(R.string.discard), true, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        });
    }

    /**
     * The flag is true when no frame is shown: the transparent-photo row is hidden and the label
     * names a transparent photo. When a frame is present, the row appears and the label switches
     * to transparent frame.
     */
    private void updateTransparencyLabel(boolean showTransparencyControls) {
        if (showTransparencyControls) {
            transparentPhotoRow.setVisibility(View.GONE);
            transparentLabel.setText(getString(R.string.transparent_photo));
        } else {
            transparentPhotoRow.setVisibility(View.VISIBLE);
            transparentLabel.setText(getString(R.string.transparent_frame));
        }
    }

    /**
     * Leaves eraser mode. With applyChanges, the erased bitmap replaces the sticker's bitmap. In
     * both cases the sticker takes its alpha back from the eraser view, which replaces the zero
     * alpha set by startStickerEdit. Returns at once when no eraser view is open, so
     * myClickHandler can call it on every click.
     */
    private void finishStickerEdit(boolean applyChanges) {
        if (eraserView == null) {
            return;
        }
        if (applyChanges) {
            selectedSticker.bitmap = eraserView.getSourceBitmap();
        }
        selectedSticker.setBitmapAlpha(eraserView.getBitmapAlpha());
        eraserLayer.removeView(eraserView);
        eraserView = null;
        eraserOptions.setVisibility(View.GONE);
        stickerEditOptions.setVisibility(View.VISIBLE);
    }

    private void startStickerEdit() {
        // Places an eraser view for the selected sticker in the eraser layer. The sticker itself
        // gets alpha 0, so only the eraser view's copy is visible. Undo and redo start disabled
        // until eraserListener enables them.
        eraserView = new EraserView(this, selectedSticker);
        eraserView.setUndoRedoStageChangeListener(eraserListener);
        eraserLayer.addView(eraserView);
        selectedSticker.setBitmapAlpha(0);
        eraserOptions.setVisibility(View.VISIBLE);
        stickerEditOptions.setVisibility(View.GONE);
        findViewById(R.id.btn_eraser_undo).setEnabled(false);
        findViewById(R.id.btn_eraser_redo).setEnabled(false);
        // Keeps the header above the eraser view that was just added.
        findViewById(R.id.pip_header).bringToFront();
    }

    /**
     * Looks up the color strip on first use and hides it with INVISIBLE, which keeps its space,
     * then shows the pattern strip. patternContainer must already be set by setupPatternAdapter.
     */
    private void hideColorContainer() {
        if (colorContainer == null) {
            colorContainer = findViewById(R.id.color_container);
        }
        colorContainer.setVisibility(View.INVISIBLE);
        patternContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the frame panel and marks the frame button as pending, so clicking that button again
     * closes the panel.
     */
    private void selectPipButton() {
        pendingButtonId = R.id.button_pip;
        setFlipperPage(1);
    }

    /**
     * Moves the footer highlight: the previously highlighted button gets its idle look back, then
     * the button at selectedIndex gets the red background, white icon and light text.
     */
    private void selectFooterButton(int selectedIndex) {
        if (footerButtons == null) {
            footerButtons = new Button[6];
            footerButtons[0] = findViewById(R.id.button_frame_overlay);
            footerButtons[1] = findViewById(R.id.button_pip);
            footerButtons[2] = findViewById(R.id.button_pip_layout);
            footerButtons[3] = findViewById(R.id.button_pip_sticker);
            footerButtons[4] = findViewById(R.id.button_pip_blender);
            footerButtons[5] = findViewById(R.id.button_pip_blur);
        }

        // Restores the previous button's idle background, pink icon and dimmed text color.
        if (footerSelection >= 0) {
            Button previousButton = footerButtons[footerSelection];
            previousButton.setBackgroundResource(R.drawable.collage_footer_button);
            previousButton.setCompoundDrawablesWithIntrinsicBounds(
                    null, ContextCompat.getDrawable(this, PINK_ICONS[footerSelection]), null, null);
            previousButton.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }

        // Out-of-range indices, including the -1 that page 7 passes, only clear the old highlight.
        // footerSelection still stores the value given.
        if (selectedIndex >= 0 && selectedIndex < WHITE_ICONS.length) {
            footerButtons[selectedIndex].setBackgroundResource(R.color.red_main);
            footerButtons[selectedIndex].setCompoundDrawablesWithIntrinsicBounds(
                    null, ContextCompat.getDrawable(this, WHITE_ICONS[selectedIndex]), null, null);
            footerButtons[selectedIndex].setTextColor(ContextCompat.getColor(this, R.color.white_fa));
        }

        footerSelection = selectedIndex;
    }

    /**
     * Adds a meme caption in the bundled Impact font above or below the photo. It measures the
     * text so the top line clears the photo's upper edge, and places the bottom line from the
     * fitted image height.
     */
    private void addMemeText(String text, boolean isTopText) {
        TextData textData = new TextData(getResources().getDimension(R.dimen.frame_make_meme));
        textData.setFont("fonts/impact.ttf", this);
        textData.text = text;

        float verticalOffset = editorView.imageY;
        // Spacing is one fourteenth of the screen width; for example, 1080 px gives about 77 px.
        float textSpacing = getResources().getDisplayMetrics().widthPixels / 14.0f;
        Rect textBounds = new Rect();
        Paint textPaint = textData.paint;
        String textValue = textData.text;
        textPaint.getTextBounds(textValue, 0, textValue.length(), textBounds);

        // This simplifies to 2 × spacing + text height. With imageY 200, spacing 77 and text 60 px
        // tall, it is 214, so the top caption sits at 200 + 214 − 115.5, about 298. The bottom
        // caption sits half a spacing above the fitted image's bottom edge.
        float topPosition = (verticalOffset + textSpacing) - (verticalOffset - textBounds.height() - textSpacing);
        float yPosition;
        if (isTopText) {
            yPosition = verticalOffset + (topPosition - (textSpacing * 3.0f) / 2.0f);
        } else {
            yPosition = verticalOffset + (editorView.scaledHeight - (textSpacing / 2.0f));
        }

        textHelper.addText(host, stickerContainer, textData, pipContainerId, -1.0f, yPosition);
    }

    // -------------------------------------------------- Resource Management --------------------------------------------------

    private void setFrameBitmaps(int position, Bitmap frameBmp, Bitmap bgBmp) {
        // Applies a frame reported by the picker. A null frame or mask clears the frame
        // (frameIndex -1) and leaves the old bitmaps untouched. Otherwise the old frame and mask
        // are recycled before the new pair is stored, so nothing else may still draw them. In both
        // cases the layout and matrices are rebuilt.
        if (position < 0) {
            // Negative picker positions are stored as 0, so a set frame never takes the value -1,
            // which means "no frame".
            position = 0;
        }

        if (frameBmp == null || bgBmp == null) {
            frameIndex = -1;
            if (editorView != null) {
                editorView.resetImageMatrix();
                editorView.invalidate();
            }
        } else {
            frameIndex = position;
            if (frameBitmap != null) {
                frameBitmap.recycle();
            }
            frameBitmap = frameBmp;

            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
            }
            backgroundBitmap = bgBmp;

            if (editorView != null) {
                editorView.resetImageMatrix();
                editorView.invalidate();
            }
            // Only a real frame change is reported to markChanged; clearing the frame is not.
            ActivityUtils.markChanged(context);
        }
    }

    /**
     * Raises the crop container and shows the crop fragment. An existing fragment registered under
     * crop_fragment is reused, otherwise one is created and added. The bitmap is chosen by the
     * same rule as in drawing, and the crop results come back through cropListener.
     */
    void showCropFragment() {
        FrameLayout fmlCrop = findViewById(R.id.crop_fragment_container);
        fmlCrop.bringToFront();

        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {
            cropFragment = new CropFragment();
            cropFragment.setListener(cropListener);

            if (editedBitmap != null && !editedBitmap.isRecycled()) {
                if (sourceMode == 0 || sourceMode == 2) {
                    cropFragment.setBitmap(editedBitmap);
                } else {
                    cropFragment.setBitmap(sourceBitmap);
                }
            } else {
                cropFragment.setBitmap(sourceBitmap);
            }

            cropFragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.crop_fragment_container, cropFragment, "crop_fragment");
            transaction.commitAllowingStateLoss();
        } else {
            cropFragment.setListener(cropListener);
            if (editedBitmap != null && !editedBitmap.isRecycled()) {
                if (sourceMode == 0 || sourceMode == 2) {
                    cropFragment.setBitmap(editedBitmap);
                } else {
                    cropFragment.setBitmap(sourceBitmap);
                }
            } else {
                cropFragment.setBitmap(sourceBitmap);
            }
        }
    }

    // -------------------------------------------------- Listener Implementations --------------------------------------------------

    CropFragment.CropListener cropListener = new CropFragment.CropListener() {
        // Cancel only removes the fragment; the photo and layout stay as they were.
        @Override
        public void onCancel() {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(cropFragment);
            transaction.commit();
        }

        @Override
        public void onCrop(int left, int top, int right, int bottom) {
            // The rectangle is in source-bitmap pixels. cropImage clamps right and bottom, swaps
            // the source, and resets the layout and guides before the fragment is removed.
            editorView.cropImage(left, top, right, bottom);
            cropFragment.setBitmap(null);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(cropFragment);
            transaction.commit();
        }
    };

    /**
     * Shared by four bars. The sticker opacity bar and the photo (foreground) and mask
     * (background) alpha bars apply their values while the user drags. The blur bar applies only
     * when the drag ends, because each change blurs the whole source bitmap again.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int seekId = seekBar.getId();
            if (seekId == R.id.seekbar_sticker_opacity) {
                if (selectedSticker != null) {
                    selectedSticker.setBitmapAlpha(progress);
                }
            } else if (seekId == R.id.skb_pip_background) {
                // Both alpha values also decide the export format: if either is below 255,
                // exportImage writes PNG instead of JPEG.
                editorView.backgroundPaint.setAlpha(progress);
                editorView.postInvalidate();
            } else if (seekId == R.id.skb_pip_foreground) {
                editorView.bitmapPaint.setAlpha(progress);
                editorView.postInvalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int seekId = seekBar.getId();
            int progress = seekBar.getProgress();
            if (seekId == R.id.pip_blur_seek_bar) {
                // A quarter of the progress, clamped to 0..25 and truncated. For example, progress
                // 57 gives 14.25, which is shown and applied as radius 14.
                float blurValue = progress / 4.0f;
                if (blurValue > 25.0f) {
                    blurValue = 25.0f;
                }
                if (blurValue < 0.0f) {
                    blurValue = 0.0f;
                }
                blurLabel.setText("" + ((int) blurValue));
                editorView.applyFilter((int) blurValue);
            }
        }
    };

    /**
     * Copies the eraser view's undo and redo availability onto the two buttons.
     */
    private EraserView.UndoRedoListener eraserListener = new EraserView.UndoRedoListener() {
        @Override
        public void onRedoEnabled() {
            findViewById(R.id.btn_eraser_redo).setEnabled(true);
        }

        @Override
        public void onRedoDisabled() {
            findViewById(R.id.btn_eraser_redo).setEnabled(false);
        }

        @Override
        public void onUndoEnabled() {
            findViewById(R.id.btn_eraser_undo).setEnabled(true);
        }

        @Override
        public void onUndoDisabled() {
            findViewById(R.id.btn_eraser_undo).setEnabled(false);
        }
    };

    /**
     * onEditStart goes to page 7, clears the pending button, stores the sticker, and shows the
     * edit layer with only the main option row. onEditEnd drops the reference and hides the layer.
     */
    private StickerView.StickerEditListener stickerEditListener = new StickerView.StickerEditListener() {
        @Override
        public void onEditStart(StickerView stickerView) {
            setFlipperPage(7);
            pendingButtonId = -1;
            selectedSticker = stickerView;
            stickerEditLayer.setVisibility(View.VISIBLE);
            stickerEditOptions.setVisibility(View.VISIBLE);
            eraserOptions.setVisibility(View.GONE);
            transparentOptions.setVisibility(View.GONE);
            stickerEditLayer.bringToFront();
        }

        @Override
        public void onEditEnd(StickerView stickerView) {
            selectedSticker = null;
            stickerEditLayer.setVisibility(View.GONE);
        }
    };

    /**
     * A saved blur result becomes the new source photo through replaceSource. Closing without
     * saving only removes the fragment.
     */
    BlurEraserFragment.EditorListener blurListener = new BlurEraserFragment.EditorListener() {
        @Override
        public void onSave(Bitmap resultBitmap) {
            editorView.replaceSource(resultBitmap);
            blurFragment.setBitmap(null);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(blurFragment);
            transaction.commit();
        }

        @Override
        public void onClose(boolean confirmed) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(blurFragment);
            transaction.commit();
        }
    };

    /**
     * Turns a picked sticker into a new, selected StickerView. Type 0 loads a drawable resource
     * and type 2 a file path; any other type is ignored. If a load fails, only a toast is shown.
     */
    @Override
    public void onItemSelected(StickerItem selectedItem, int position) {
        if (removeIcon == null) {
            removeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.remove_text);
        }
        if (scaleIcon == null) {
            scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.scale_text);
        }

        if (selectedItem.getType() == 0) {
            Bitmap stickerBitmap = BitmapLoader.loadResource(getResources(), selectedItem.resId, -1);
            if (stickerBitmap != null) {
                StickerView stickerView = new StickerView(this, stickerBitmap, null, removeIcon, scaleIcon, selectedItem.resId, null);
                // Each new view gets a selection listener bound to the container and the edit
                // listener. It is selected before it is added, so the stickers already there are
                // deselected first.
                stickerView.setTextAndStickerSelectedListner(StickerHelper.createSelectListener(stickerContainer));
                stickerView.setStickerViewEditModeListener(stickerEditListener);
                selectStickerView(stickerView);
                stickerContainer.addView(stickerView);
            } else {
                Toast.makeText(this, getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG).show();
            }
        } else if (selectedItem.getType() == 2) {
            Bitmap fileBitmap = BitmapLoader.loadFile(selectedItem.path, -1);
            if (fileBitmap != null) {
                StickerView stickerView = new StickerView(this, fileBitmap, null, removeIcon, scaleIcon, selectedItem.resId, selectedItem.path);
                stickerView.setTextAndStickerSelectedListner(StickerHelper.createSelectListener(stickerContainer));
                stickerView.setStickerViewEditModeListener(stickerEditListener);
                selectStickerView(stickerView);
                stickerContainer.addView(stickerView);
            } else {
                Toast.makeText(this, getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs its body only while effectFragment is still unset. A fragment already under the tag is
     * reused and given the current source and effect settings; otherwise a new one is added. In
     * both cases it is hidden at once and shown later by showAdjustFragment. Exceptions from these
     * transactions are swallowed.
     */
    void showEffectFragment() {
        if (effectFragment == null) {
            effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                effectFragment.setArguments(getIntent().getExtras());
                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.pip_effect_fragment_container, effectFragment, "FULL_FRAGMENT");
                    transaction.commitAllowingStateLoss();
                } catch (Exception ignored) {
                }
            } else {
                effectFragment.setSource(sourceBitmap, effectSettings);
            }

            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(effectFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception ignored) {
            }

            // Applying stores the result as editedBitmap and records the parameters in
            // effectSettings, which showAdjustFragment passes back next time. Cancel only hides
            // the fragment and redraws.
            effectFragment.setApplyListener(new EffectFragment.ApplyListener() {
                @Override
                public void onCancel() {
                    toggleEffectFragment(false);
                    editorView.postInvalidate();
                }

                @Override
                public void onApply(Bitmap result, EffectParams params) {
                    editedBitmap = result;
                    editorView.setEffectData(params);
                    editorView.postInvalidate();

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.hide(effectFragment);
                    transaction.commitAllowingStateLoss();
                    editorView.postInvalidate();
                }
            });

            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * Adds the sticker shop fragment once, reusing one already under the tag. This uses plain
     * commit, so it must run before the activity state is saved, as it does from onCreate.
     */
    void showShopFragment() {
        if (shopFragment == null) {
            shopFragment = (ShopFragment) getSupportFragmentManager().findFragmentByTag("ShopFragmentTab");
            if (shopFragment == null) {
                shopFragment = new ShopFragment();
                shopFragment.setArguments(getIntent().getExtras());
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fml_sticker_shop_container, shopFragment, "ShopFragmentTab");
                transaction.commit();
            }
        }
    }

    /**
     * Deselects every StickerView child and then selects the given view; text views in the
     * container are not touched. This works whether or not the view has been added to the
     * container yet.
     */
    void selectStickerView(StickerView selectedView) {
        if (stickerContainer == null || stickerContainer.getChildCount() <= 0) {
            selectedView.setViewSelected(true);
        } else {
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                View childView = stickerContainer.getChildAt(i);
                if (childView != null && (childView instanceof StickerView)) {
                    ((StickerView) childView).setViewSelected(false);
                }
            }
            selectedView.setViewSelected(true);
        }
    }

    /**
     * Makes each decoration follow the photo: its matrix becomes its base matrix followed by
     * combinedMatrix. The argument is only checked for null; the shared combinedMatrix is used,
     * and every caller passes that same object via buildCombinedMatrix. Each child must be a
     * DecorView or the cast throws. Children without a decor matrix are skipped.
     */
    void applyMatrixToStickers(Matrix existingMatrix) {
        if (existingMatrix == null || stickerContainer == null || stickerContainer.getChildCount() <= 0) {
            return;
        }

        int childCount = stickerContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            DecorView decorView = (DecorView) stickerContainer.getChildAt(i);
            DecorData decorData = decorView.getData();
            DecorMatrix decorMatrix = decorData.getDecorMatrix();
            if (decorMatrix != null) {
                decorView.setMatrix(decorMatrix);
                DecorMatrix stickerMatrix = new DecorMatrix(decorData.getBaseMatrix());
                stickerMatrix.postConcat(combinedMatrix);
                decorView.setMatrix(stickerMatrix);
                decorView.postInvalidate();
            }
        }
    }

    /**
     * Builds an opaque black bitmap of the same size. In frame mode this is the mask, so with
     * SRC_IN the photo fills the whole frame rectangle and the frame's own pixels are drawn over
     * it.
     */
    public Bitmap createBlackBitmap(Bitmap sourceBmp) {
        int width = sourceBmp.getWidth();
        int height = sourceBmp.getHeight();
        Bitmap blackBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(blackBmp).drawColor(Color.BLACK);
        return blackBmp;
    }

    /**
     * Copies imageMatrix into the shared combinedMatrix. tempMatrix is identity after its reset,
     * so the concat leaves the copy unchanged. Each call returns the same object, so a caller
     * cannot keep a result across later calls.
     */
    Matrix buildCombinedMatrix() {
        combinedMatrix.reset();
        tempMatrix.reset();
        combinedMatrix.set(imageMatrix);
        combinedMatrix.postConcat(tempMatrix);
        return combinedMatrix;
    }

    /**
     * effectFragment must already exist; onCreate creates it through showEffectFragment. Before
     * showing, the fragment gets the current source and the last applied effect parameters.
     */
    public void showAdjustFragment() {
        effectFragment.setSource(sourceBitmap, effectSettings);
        toggleEffectFragment(true);
    }

    /**
     * Single click entry for the layout buttons. It first discards any open eraser edit and
     * deselects the selected sticker. A second click on the pending button closes its panel; panel
     * buttons switch pages and become pending; text, adjust, crop and blur go to page 7 and open
     * their tool. Rotate, flip and centre act on the photo. Unmatched ids go to a visible effect
     * fragment.
     */
    public void myClickHandler(View view) {
        finishStickerEdit(false);
        if (selectedSticker != null) {
            selectedSticker.setViewSelected(false);
        }

        int buttonId = view.getId();
        // Checked before any id, so every panel button toggles its own panel.
        if (pendingButtonId == buttonId) {
            setFlipperPage(7);
            pendingButtonId = -1;
        } else if (buttonId == R.id.button_frame_overlay) {
            setFlipperPage(0);
            pendingButtonId = buttonId;
            Analytics.logEvent(this, "Frame-Overlay");
        } else if (buttonId == R.id.button_pip_sticker) {
            setFlipperPage(3);
            pendingButtonId = buttonId;

            // The first time the sticker panel opens, waits one second for the shop list to lay
            // out, then points the tutorial at one list item. The flag is saved only when that
            // item view was found, so the tip is tried again next time otherwise.
            if (!Prefs.isStickerTutorialShown(this)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View targetView = shopFragment.findItemView(0, 6);
                        if (targetView != null) {
                            TutorialHelper.show(FrameEditorActivity.this, targetView, getString(R.string.tutorial_select_sticker_title), getString(R.string.tutorial_select_sticker), true);
                            Prefs.setStickerTutorialShown(FrameEditorActivity.this, true);
                        }
                    }
                }, 1000L);
            }
            Analytics.logEvent(this, "Frame-Sticker");
        } else if (buttonId == R.id.button_pip_text) {
            setFlipperPage(7);
            if (textHelper != null) {
                textHelper.showTextEditor(host, stickerContainer, pipContainerId);
            }
            pendingButtonId = -1;
            Analytics.logEvent(this, "Frame-Text");
        } else if (buttonId == R.id.button_pip_adj) {
            setFlipperPage(7);
            showAdjustFragment();
            pendingButtonId = -1;
            Analytics.logEvent(this, "Frame-Adjustment");
        } else if (buttonId == R.id.button_pip) {
            setFlipperPage(1);
            pendingButtonId = buttonId;
            Analytics.logEvent(this, "Frame-FrameBtn");
        } else if (buttonId == R.id.button_save_pip_image) {
            // Goes through the permission helper. saveImage runs only once storage write
            // permission is available, after the rationale dialog when one is needed.
            FrameEditorActivityPermissionsDispatcher.saveImageWithPermissionCheck(this, saveNormalAction);
        } else if (buttonId == R.id.button_cancel_pip_image) {
            showDiscardDialog();
        } else if (buttonId == R.id.button_pip_layout) {
            setFlipperPage(2);
            pendingButtonId = buttonId;
            Analytics.logEvent(this, "Frame-Tool");
        } else if (buttonId == R.id.button_straighten_rotate_left) {
            // Action codes of EditorView.transformImage: 3 rotates −90°, 2 rotates +90°, 4 and 5
            // mirror horizontally and vertically, and 0 resets the layout.
            editorView.transformImage(3);
        } else if (buttonId == R.id.button_straighten_rotate_right) {
            editorView.transformImage(2);
        } else if (buttonId == R.id.button_straighten_flip_horizontal) {
            editorView.transformImage(4);
        } else if (buttonId == R.id.button_straighten_flip_vertical) {
            editorView.transformImage(5);
        } else if (buttonId == R.id.nocrop_center) {
            editorView.transformImage(0);
        } else if (buttonId == R.id.button_pip_crop) {
            setFlipperPage(7);
            showCropFragment();
            pendingButtonId = -1;
            Analytics.logEvent(this, "Frame-Crop");
        } else if (buttonId == R.id.button_pip_blur) {
            setFlipperPage(7);
            showBlurFragment();
            pendingButtonId = -1;
            Analytics.logEvent(this, "Frame-Blur");
        } else if (buttonId == R.id.button_pip_blender) {
            setFlipperPage(4);
            pendingButtonId = buttonId;
            Analytics.logEvent(this, "Frame-Transparent");
        } else if (buttonId == R.id.button_collage_pattern_download) {
            // The shops need a network connection and loaded pack data. Their results return in
            // onActivityResult under 2312 for frames and 2311 for stickers.
            if (!ActivityUtils.isNetworkAvailable(this) || DataCache.packData == null || DataCache.packData.getFramePacks() == null) {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            } else {
                Analytics.logEvent(this, "Frame-FrameShop");
                Intent intent = new Intent(this, ShopActivity.class);
                intent.putExtra("is_frame_shop", true);
                startActivityForResult(intent, 2312);
            }
        } else if (buttonId == R.id.rlt_fragment_sticker_shop) {
            if (!ActivityUtils.isNetworkAvailable(this) || DataCache.packData == null || DataCache.packData.getStickerPacks() == null) {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            } else {
                Analytics.logEvent(this, "Frame-StickerShop");
                Intent intent = new Intent(this, ShopActivity.class);
                intent.putExtra("is_frame_shop", false);
                startActivityForResult(intent, 2311);
            }
        } else if (buttonId == R.id.hide_color_container) {
            hideColorContainer();
        } else if (effectFragment != null && effectFragment.isVisible()) {
            effectFragment.myClickHandler(view);
        }
    }

    /**
     * Builds a new PatternPicker on every call, connected to the pattern and color strips and to a
     * new PatternListener. The color list's layout manager is set only the first time. Callers
     * must then attach patternAdapter.adapter to patternList themselves, as onCreate and
     * onActivityResult do.
     */
    void setupPatternAdapter() {
        if (colorList == null) {
            colorList = findViewById(R.id.recyclerView_color);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorList.setLayoutManager(layoutManager);
        }

        int textColor = getResources().getColor(R.color.white_fa);
        int accentColor = getResources().getColor(R.color.red_main);
        patternContainer = findViewById(R.id.pattern_container);

        patternAdapter = new PatternPicker(
                this,
                new PatternListener(),
                patternContainer,
                colorContainer,
                colorList,
                textColor,
                accentColor
        );

        patternAdapter.init(this, textColor, accentColor, true);
    }

    /**
     * Runs once write permission is granted. The action code (saveNormalAction, saveQuitAction or
     * shareAction) goes to the task, which reads it back as its first parameter in doInBackground
     * and chooses the follow-up in onPostExecute.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void saveImage(int saveAction) {
        SaveImageTask saveTask = new SaveImageTask();
        saveTask.init(saveAction);

        if (saveAction == saveNormalAction) {
            Analytics.logEvent(this, "Frame-SaveNormal");
        } else if (saveAction == saveQuitAction) {
            Analytics.logEvent(this, "Frame-SaveQuit");
        }
    }

    /**
     * Handles results from the sticker shop (2311) and the frame shop (2312). Only RESULT_OK
     * results with data are used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == 2311 && resultCode == RESULT_OK) {
            if (resultData != null) {
                // A finished download refreshes the sticker list. A non-empty is_use_sticker name
                // is then placed through the shop fragment.
                if (resultData.getBooleanExtra("is_download_completed", false) && shopFragment != null) {
                    shopFragment.refreshList();
                }
                String selectedSticker = resultData.getStringExtra("is_use_sticker");
                if (selectedSticker != null && !selectedSticker.equals("") && shopFragment != null) {
                    shopFragment.useSticker(selectedSticker);
                }
            }
        } else if (requestCode == 2312 && resultCode == RESULT_OK && resultData != null) {
            // Newly downloaded frame packs need a new picker attached to the list before a frame
            // can be looked up by name.
            if (resultData.getBooleanExtra("is_download_completed", false)) {
                setupPatternAdapter();
                patternList.setAdapter(patternAdapter.adapter);
                patternAdapter.adapter.notifyDataSetChanged();
            }
            String selectedFrame = resultData.getStringExtra("is_use_sticker");
            if (selectedFrame != null && !selectedFrame.equals("")) {
                // frameIndex is cleared, so the plain-photo layout is used until the picker
                // reports the chosen frame through PatternListener.
                frameIndex = -1;
                patternAdapter.selectPattern(selectedFrame);
            }
        }
    }

    /**
     * Back is consumed by the innermost open layer, one layer per press, before the discard dialog
     * is offered.
     */
    @Override
    public void onBackPressed() {
        // While the sticker edit layer is showing, Back leaves one sub-panel: transparency returns
        // to the main options, eraser mode is discarded, and the main options deselect the
        // sticker.
        if (eraserLayer.isShown()) {
            if (transparentOptions.isShown()) {
                stickerEditOptions.setVisibility(View.VISIBLE);
                transparentOptions.setVisibility(View.GONE);
            } else if (eraserOptions.isShown()) {
                finishStickerEdit(false);
            } else if (stickerEditOptions.isShown()) {
                if (selectedSticker != null) {
                    selectedSticker.setViewSelected(false);
                }
            }
        } else {
            if (stickerHelper == null) {
                stickerHelper = new StickerHelper();
            }
            if (textHelper == null) {
                textHelper = new TextHelper();
            }

            // Otherwise the order is: cancel crop, close blur, defer to an open text editor, let
            // the effect fragment handle Back or hide it, hide the color strip on the frame page,
            // return to page 7, close the text editor, let the sticker helper handle Back, and
            // finally ask to discard. The discard dialog is skipped while the container holds text
            // views.
            if (cropFragment != null && cropFragment.isVisible()) {
                cropFragment.cancel();
            } else if (blurFragment != null && blurFragment.isVisible()) {
                blurFragment.closeEditor();
            } else if (textHelper == null || !textHelper.isTextEditing(host)) {
                if (effectFragment != null && effectFragment.isVisible()) {
                    if (!effectFragment.handleBack()) {
                        toggleEffectFragment(false);
                    }
                } else if (pipViewFlipper.getDisplayedChild() == 1 && colorContainer.getVisibility() == 0) {
                    hideColorContainer();
                } else if (pipViewFlipper.getDisplayedChild() != 7) {
                    setFlipperPage(7);
                    pendingButtonId = -1;
                } else if (textHelper == null || !textHelper.closeTextEditor(host)) {
                    if (stickerHelper == null || !stickerHelper.handleBack()) {
                        if (textHelper == null || stickerContainer == null || !TextHelper.hasTextViews(stickerContainer)) {
                            showDiscardDialog();
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------- Activity Lifecycle --------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No title bar and a fullscreen window. Both must be set before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // super.onCreate comes after the window flags and before setContentView; every view lookup
        // below depends on that layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        float density = getResources().getDisplayMetrics().density;
        // 140 dp in pixels; for example, a density of 3 gives 420.
        bottomMargin = density * 140.0f;

        Bundle args = getIntent().getExtras();
        // The extras must be present. If the image cannot be decoded, the activity ends with a
        // toast before any view is built.
        String imagePath = args.getString("selectedImagePath");
        maxSize = args.getInt("MAX_SIZE");
        orientation = args.getInt("orientationImage");

        // Loaded through BitmapLoader using the MAX_SIZE and orientation extras.
        sourceBitmap = BitmapLoader.loadScaled(imagePath, maxSize, orientation);
        if (sourceBitmap == null) {
            Toast loadErrorToast = Toast.makeText(context, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            loadErrorToast.setGravity(Gravity.CENTER, loadErrorToast.getXOffset() / 2, loadErrorToast.getYOffset() / 2);
            loadErrorToast.show();
            finish();
            return;
        }

        setSourceBitmap(sourceBitmap);

        WindowManager windowManager = getWindowManager();
        // getSize on API 13 and later; older releases fall back to the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point windowSize = new Point();
            windowManager.getDefaultDisplay().getSize(windowSize);
            screenWidth = windowSize.x;
            screenHeight = windowSize.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        mainLayout = findViewById(R.id.layout_pip_main);
        // Computed before EditorView is built, because its layout uses the banner height.
        bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        // EditorView reads sourceBitmap and the screen size in its constructor, so it is created
        // only after both are set.
        editorView = new EditorView(this);

        // Wrap-content, centred in the parent.
        RelativeLayout.LayoutParams editorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        editorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainLayout.addView(editorView, editorLayoutParams);

        pipViewFlipper = findViewById(R.id.pip_view_flipper);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        // Must run before the overlay list below, whose clicks and the _default_overlay start path
        // call overlayFragment.
        setupOverlayFragment();

        FrameLayout frameLayout = findViewById(R.id.ll_frame_sponsored);
        // Ad-free users get the sponsored slot removed; everyone else gets a banner loaded into
        // it.
        if (Prefs.isAdFree(this)) {
            frameLayout.setVisibility(View.GONE);
        } else {
            AdHelper.loadBannerAd(this, frameLayout, 1, null);
        }

        patternList = findViewById(R.id.recyclerView_pattern);
        LinearLayoutManager patternLayoutManager = new LinearLayoutManager(context);
        patternLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorContainer = findViewById(R.id.color_container);
        patternList.setLayoutManager(patternLayoutManager);

        // The picker is built before its adapter is attached, and colorContainer is looked up just
        // above so the picker receives it.
        setupPatternAdapter();
        patternList.setAdapter(patternAdapter.adapter);
        patternList.setItemAnimator(new DefaultItemAnimator());

        colorList = findViewById(R.id.recyclerView_color);
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorList.setLayoutManager(colorLayoutManager);

        stickerContainer = findViewById(R.id.sticker_view_container);
        stickerContainer.bringToFront();
        // Each view later added to the sticker container gets a touch-up listener that writes the
        // photo matrix into its data.
        stickerContainer.setOnHierarchyChangeListener(new HierarchyListener());

        // The overlay button and list appear only when favourite sticker items exist.
        boolean showOverlayButton = FavoriteHolder.stickerItems != null && FavoriteHolder.stickerItems.size() > 0;
        LinearLayoutManager overlayLayoutManager = null;

        if (showOverlayButton) {
            Button overlayButton = findViewById(R.id.button_frame_overlay);
            overlayButton.setVisibility(View.VISIBLE);

            overlayAdapter = new ItemAdapter(FavoriteHolder.stickerItems, this, R.layout.item_overlay_pattern);
            overlayAdapter.setShowNames(false);
            overlayAdapter.setSelectable(true);
            overlayAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(StickerItem clickedItem, int clickedPosition) {
                    // Clicking the selected overlay again does nothing. A new pick is rendered by
                    // the overlay fragment, and its result becomes editedBitmap.
                    if (overlayAdapter.getSelectedPosition() != clickedPosition) {
                        overlayFragment.setResourceOverlay(true, clickedItem.resId);
                        overlayFragment.startProcessing();
                        overlayAdapter.setSelectedPosition(clickedPosition);
                    }
                }
            });

            overlayLayoutManager = new LinearLayoutManager(this, 0, false);
            RecyclerView overlayRecyclerView = findViewById(R.id.rcv_frame_overlay_list);
            overlayRecyclerView.setLayoutManager(overlayLayoutManager);
            overlayRecyclerView.setAdapter(overlayAdapter);

            SeekBar transparencySeek = findViewById(R.id.skb_frame_overlay_transparent);
            ActivityUtils.styleSeekBar(this, transparencySeek);
            transparencySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // The overlay strength is applied when the drag ends, not while the thumb moves.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    overlayFragment.setFilterAlpha(progress);
                }
            });
        }

        FrameLayout shopContainer = findViewById(R.id.fml_sticker_shop_container);
        ViewGroup.LayoutParams shopParams = shopContainer.getLayoutParams();
        float gridItemSize = getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
        int statusBarHeight = ActivityUtils.getStatusBarHeight(this);
        float headerHeight = getResources().getDimension(R.dimen.height_header_sticker_frame);
        // Two and a half grid rows plus the header and status bar. With 100 px items, a 50 px
        // header and a 24 px status bar, the container is 324 px tall; width -1 is MATCH_PARENT.
        float calculatedHeight = (gridItemSize * 2.0f) + (gridItemSize / 2.0f) + headerHeight + statusBarHeight;
        shopParams.height = (int) calculatedHeight;
        shopParams.width = -1;
        shopContainer.setLayoutParams(shopParams);

        pipViewFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();

        HorizontalScrollView footerScrollView = findViewById(R.id.pip_footer);
        // Records the footer height after its first layout and then removes itself, so the height
        // is measured once. The API check uses the non-deprecated removal method on API 16 and
        // later.
        footerScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    footerScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    footerScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                footerHeight = footerScrollView.getHeight();
            }
        });

        // These bringToFront calls set the stacking from bottom to top: footer, header,
        // decoration, and the text editor container last, so it ends up on top.
        footerScrollView.bringToFront();
        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();
        findViewById(pipContainerId).bringToFront();

        textHelper = new TextHelper();
        stickerHelper = new StickerHelper();
        // After recreation, the helpers rebuild text and sticker views into the container before
        // the panel state below is set.
        if (savedInstanceState != null) {
            if (textHelper != null) {
                textHelper.restoreViews(host, stickerContainer, pipContainerId);
            }
            if (stickerHelper != null) {
                stickerHelper.restore(host, stickerContainer, stickerEditListener);
            }
        }

        SeekBar foregroundSeek = findViewById(R.id.skb_pip_foreground);
        foregroundSeek.setOnSeekBarChangeListener(seekListener);
        // Tints the foreground bar's track, and also its thumb where getThumb exists (API 16 and
        // later).
        foregroundSeek.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            foregroundSeek.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main), PorterDuff.Mode.SRC_IN);
        }

        SeekBar backgroundSeek = findViewById(R.id.skb_pip_background);
        backgroundSeek.setOnSeekBarChangeListener(seekListener);
        ActivityUtils.styleSeekBar(this, backgroundSeek);

        SeekBar blurSeek = findViewById(R.id.pip_blur_seek_bar);
        blurSeek.setOnSeekBarChangeListener(seekListener);
        ActivityUtils.styleSeekBar(this, blurSeek);

        transparentPhotoRow = findViewById(R.id.ll_frame_transparent_photo);
        transparentLabel = findViewById(R.id.txt_frame_transparent_frame);
        blurLabel = findViewById(R.id.pip_blur_text_view);
        effectSettings = new EffectParams();

        // The shop fragment is added, and the effect fragment is added and hidden, up front, so
        // later panel and adjust clicks find both in place.
        showShopFragment();
        showEffectFragment();

        // Meme mode hides the frame button. Without a preset sticker, it adds top and bottom
        // captions, then starts on page 7.
        boolean isMeme = args.getBoolean("meme", false);
        if (isMeme) {
            findViewById(R.id.button_pip).setVisibility(View.GONE);
            String memeSticker = args.getString("selectedSticker", null);
            if (TextUtils.isEmpty(memeSticker)) {
                addMemeText("TOP TEXT", true);
                addMemeText("BOTTOM TEXT", false);
            }
            setFlipperPage(7);
        } else {
            String selectedSticker = args.getString("selectedSticker", null);
            if (selectedSticker == null || selectedSticker.equals("")) {
                // selectedFrameType sets the starting state: 0 is a resource frame from a pack, 2
                // a pattern by pack name, -2 no frame with the color strip hidden, and anything
                // else the picker's default. All except -2 open the frame panel.
                int frameType = args.getInt("selectedFrameType", -1);
                String packName = args.getString("selectedPackFrame", null);
                if (frameType == 0) {
                    int frameResId = args.getInt("selectedFrameRes", 0);
                    patternAdapter.selectFrame(packName, frameResId);
                    selectPipButton();
                } else if (frameType == 2) {
                    patternAdapter.selectPattern(packName);
                    selectPipButton();
                } else if (frameType == -2) {
                    setFlipperPage(7);
                    if (colorContainer.getVisibility() == 0) {
                        hideColorContainer();
                    }
                    updateTransparencyLabel(true);
                } else {
                    patternAdapter.selectDefault(frameIndex, 0);
                    selectPipButton();
                }
            } else {
                // _default_overlay opens the overlay page. When the position extra indexes a
                // favourite, that overlay is rendered, selected and scrolled into view. Any other
                // sticker value opens the sticker page.
                if (selectedSticker.equals("_default_overlay")) {
                    setFlipperPage(0);
                    if (overlayAdapter != null) {
                        final int selectedPosition = args.getInt("selectedStickerPos", -1);
                        if (selectedPosition >= 0 && FavoriteHolder.stickerItems != null && FavoriteHolder.stickerItems.size() > selectedPosition) {
                            final StickerItem selectedItem = FavoriteHolder.stickerItems.get(selectedPosition);
                            overlayFragment.setResourceOverlay(true, selectedItem.resId);
                            overlayFragment.startProcessing();
                            overlayAdapter.setSelectedPosition(selectedPosition);
                            if (overlayLayoutManager != null) {
                                overlayLayoutManager.scrollToPosition(selectedPosition);
                            }
                        }
                    }
                } else {
                    setFlipperPage(3);
                }
                if (colorContainer.getVisibility() == 0) {
                    hideColorContainer();
                }
            }
        }

        boolean tabTutorialShown = Prefs.isTabTutorialShown(this);
        // Once the tab tutorial has been seen and the hint is enabled, the footer scrolls right by
        // the width of its first child (its second when the overlay button is hidden) after 0.5 s,
        // then back to the start at 1.5 s.
        if (Prefs.isScrollHintEnabled(this) && tabTutorialShown) {
            final LinearLayout innerContainer = findViewById(R.id.square_footer_inner_container);
            final boolean hasStickersTab = showOverlayButton;
            footerScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    footerScrollView.scrollTo(innerContainer.getChildAt(!hasStickersTab ? 1 : 0).getMeasuredWidth(), 0);
                }
            }, 500L);
            footerScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    footerScrollView.fullScroll(View.FOCUS_LEFT);
                }
            }, 1500L);
        }

        // On first launch, a tutorial points at the sticker tab after one second and records that
        // it was shown.
        if (!tabTutorialShown) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    View targetView = findViewById(R.id.button_pip_sticker);
                    TutorialHelper.show(FrameEditorActivity.this, targetView, getString(R.string.tutorial_select_sticker_tab_title), getString(R.string.tutorial_select_sticker_tab), true);
                    Prefs.setTabTutorialShown(FrameEditorActivity.this, true);
                }
            }, 1000L);
        }

        // The sticker edit views are looked up last. stickerEditListener and onBackPressed use
        // them, so these lookups must stay in onCreate.
        stickerEditLayer = findViewById(R.id.fl_sticker_edit);
        eraserLayer = findViewById(R.id.fl_eraser_sticker);
        stickerEditOptions = findViewById(R.id.ll_sticker_edit_option);
        eraserOptions = findViewById(R.id.ll_sticker_edit_eraser);
        transparentOptions = findViewById(R.id.ll_sticker_edit_transparent);

        opacitySeek = findViewById(R.id.seekbar_sticker_opacity);
        ActivityUtils.styleSeekBar(this, opacitySeek);
        opacitySeek.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * Recycles the frame, mask, source and the picker's cached bitmap, and nulls the fields,
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        frameBitmap = null;
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;

        if (patternAdapter != null && patternAdapter.bitmap != null) {
            patternAdapter.bitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Handles the sticker edit bar. Undo, redo, hardness and size assume eraser mode is open.
     * Transparent mode assumes a selected sticker, whose current alpha becomes the opacity bar's
     * starting value.
     */
    public void onEditStickerBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_eraser_redo:
                eraserView.redo();
                break;
            case R.id.btn_eraser_sticker_done:
                finishStickerEdit(true);
                break;
            case R.id.btn_eraser_undo:
                eraserView.undo();
                break;
            case R.id.btn_sticker_eraser:
                startStickerEdit();
                break;
            case R.id.btn_sticker_eraser_hardness:
                // Hardness is the eraser's blur radius; the dialog starts from the current value
                // truncated to an int.
                SliderDialog.show(this, SliderDialog.Type.HARDNESS, (int) eraserView.getBlurRadius(), new SliderDialog.ValueListener() {
                    @Override
                    public void onValueSet(int hardness) {
                        eraserView.setBlurRadius(hardness);
                    }
                });
                break;
            case R.id.btn_sticker_eraser_size:
                SliderDialog.show(this, SliderDialog.Type.SIZE, (int) eraserView.getStrokeWidth(), new SliderDialog.ValueListener() {
                    @Override
                    public void onValueSet(int width) {
                        eraserView.setStrokeWidth(width);
                    }
                });
                break;
            case R.id.btn_sticker_transparent:
                stickerEditOptions.setVisibility(View.GONE);
                transparentOptions.setVisibility(View.VISIBLE);
                opacitySeek.setProgress(selectedSticker.getBitmapAlpha());
                break;
            case R.id.btn_transparent_sticker_done:
                stickerEditOptions.setVisibility(View.VISIBLE);
                transparentOptions.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the result so the permission helper either calls saveImage or drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FrameEditorActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Recreates any missing helpers and the container reference, then restores text views from the
     * bundle. This can run after the restore in onCreate, which used the helpers created there.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (textHelper == null) {
            textHelper = new TextHelper();
        }
        if (stickerHelper == null) {
            stickerHelper = new StickerHelper();
        }
        if (stickerContainer == null) {
            stickerContainer = findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }
        if (textHelper != null) {
            textHelper.restoreState(host, savedInstanceState, stickerContainer, pipContainerId, null);
        }
    }

    /**
     * Text state is written before super, so it goes into the same bundle that super saves.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (textHelper != null) {
            textHelper.saveState(savedInstanceState, stickerContainer, null);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows an interstitial and, when it closes, opens the save screen with the file path, folder,
     * share text and an ad flag; a null path opens nothing. A non-empty saveMessage extra is
     * passed on and logged as a save event.
     */
    void startSaveActivity(final String savedFilePath) {
        AdHelper.showInterstitial(this, new AdCallback() {
            @Override
            public void onAdClosed() {
                Intent saveIntent = new Intent(context, SaveActivity.class);
                if (savedFilePath != null) {
                    saveIntent.putExtra("imagePath", savedFilePath);
                    saveIntent.putExtra("is_save_image", true);
                    saveIntent.putExtra("folder", getString(R.string.directory));
                    saveIntent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
                    saveIntent.putExtra("should_show_ads", !Prefs.isAdFree(context));
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        saveIntent.putExtra("saveMessage", getIntent().getExtras().getString("saveMessage"));
                        if (!TextUtils.isEmpty(getIntent().getExtras().getString("saveMessage"))) {
                            Analytics.logSaveEvent(FrameEditorActivity.this, false, true, false);
                        }
                    }
                    saveIntent.putExtra("show_inter_ad", true);
                    startActivity(saveIntent);
                }
            }
        });
    }

    /**
     * Switches the bottom flipper to a page and highlights the matching footer button. The
     * highlight is updated even when the page is already showing, and then the method returns
     * early. Slide direction depends on the page being left.
     */
    void setFlipperPage(int pageIndex) {
        if (pipViewFlipper != null) {
            int currentIndex = pipViewFlipper.getDisplayedChild();
            // Page 0 is the leftmost page, so it always slides in from the left.
            if (pageIndex == 0) {
                selectFooterButton(0);
                if (currentIndex == 0) {
                    return;
                }
                pipViewFlipper.setInAnimation(slideInLeft);
                pipViewFlipper.setOutAnimation(slideOutRight);
                pipViewFlipper.setDisplayedChild(0);
            } else if (pageIndex == 1) {
                selectFooterButton(1);
                if (currentIndex == 1) {
                    return;
                }
                // Page 1 slides in from the right only when it replaces page 0; otherwise it
                // slides in from the left.
                if (currentIndex == 0) {
                    pipViewFlipper.setInAnimation(slideInRight);
                    pipViewFlipper.setOutAnimation(slideOutLeft);
                } else {
                    pipViewFlipper.setInAnimation(slideInLeft);
                    pipViewFlipper.setOutAnimation(slideOutRight);
                }
                pipViewFlipper.setDisplayedChild(1);
            } else if (pageIndex == 2) {
                selectFooterButton(2);
                if (currentIndex == 2) {
                    return;
                }
                // Pages 2 to 5 slide in from the left when they replace page 7, and from the right
                // otherwise.
                if (currentIndex == 7) {
                    pipViewFlipper.setInAnimation(slideInLeft);
                    pipViewFlipper.setOutAnimation(slideOutRight);
                } else {
                    pipViewFlipper.setInAnimation(slideInRight);
                    pipViewFlipper.setOutAnimation(slideOutLeft);
                }
                pipViewFlipper.setDisplayedChild(2);
            } else if (pageIndex == 3) {
                selectFooterButton(3);
                if (currentIndex == 3) {
                    return;
                }
                if (currentIndex == 7) {
                    pipViewFlipper.setInAnimation(slideInLeft);
                    pipViewFlipper.setOutAnimation(slideOutRight);
                } else {
                    pipViewFlipper.setInAnimation(slideInRight);
                    pipViewFlipper.setOutAnimation(slideOutLeft);
                }
                pipViewFlipper.setDisplayedChild(3);
            } else if (pageIndex == 4) {
                selectFooterButton(4);
                if (currentIndex == 4) {
                    return;
                }
                if (currentIndex == 7) {
                    pipViewFlipper.setInAnimation(slideInLeft);
                    pipViewFlipper.setOutAnimation(slideOutRight);
                } else {
                    pipViewFlipper.setInAnimation(slideInRight);
                    pipViewFlipper.setOutAnimation(slideOutLeft);
                }
                pipViewFlipper.setDisplayedChild(4);
            } else if (pageIndex == 5) {
                selectFooterButton(5);
                if (currentIndex == 5) {
                    return;
                }
                if (currentIndex == 7) {
                    pipViewFlipper.setInAnimation(slideInLeft);
                    pipViewFlipper.setOutAnimation(slideOutRight);
                } else {
                    pipViewFlipper.setInAnimation(slideInRight);
                    pipViewFlipper.setOutAnimation(slideOutLeft);
                }
                pipViewFlipper.setDisplayedChild(5);
            } else if (pageIndex == 7) {
                selectFooterButton(-1);
                if (currentIndex != 7) {
                    pipViewFlipper.setInAnimation(slideInRight);
                    pipViewFlipper.setOutAnimation(slideOutLeft);
                    pipViewFlipper.setDisplayedChild(7);
                }
            }
        }
    }

    /**
     * Shows or hides the effect fragment only when that changes its state, then raises its
     * container. effectFragment must already exist.
     */
    void toggleEffectFragment(boolean showFragment) {
        if (showFragment && effectFragment.isHidden()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(effectFragment);
            transaction.commitAllowingStateLoss();
        }

        if (!showFragment && effectFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(effectFragment);
            transaction.commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Rationale for the storage permission. The dialog cannot be dismissed without choosing, and
     * each button resumes or cancels the pending save request.
     */
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void showPermissionDialog(final PermissionRequest permissionCallback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                permissionCallback.proceed();
            }
        });
        dialogBuilder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                permissionCallback.cancel();
            }
        });
        dialogBuilder.setTitle(R.string.permission_education_title);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(R.string.permission_write_storage_rationale);
        dialogBuilder.show();
    }

    public void setSourceBitmap(Bitmap bitmap) {}

    @Override
    public void onSelectionChanged(int index) {}

    @Override
    public void onStickerChanged(String message) {}

    // -------------------------------------------------- SaveImage Task --------------------------------------------------

    private class SaveImageTask extends BackgroundTask<Object, Object, Object> {
        /**
         * One-shot save. onPreExecute shows a progress dialog, doInBackground renders and writes
         * the file through exportImage, and onPostExecute closes the dialog and runs the requested
         * follow-up.
         */
        ProgressDialog progressDialog;
        int saveAction = 0;
        String savedPath = null;

        @Override
        protected Object doInBackground(Object... params) {
            if (params != null) {
                // The first parameter must be an Integer action code. With no parameters the
                // action stays 0, and none of the follow-up branches match.
                saveAction = (Integer) params[0];
            }
            savedPath = editorView.exportImage();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Cancelling can throw once the window is gone. The error is ignored so the
                    // follow-up still runs.
                    progressDialog.cancel();
                }
            } catch (Exception ignored) {
            }

            // Save and quit: shows a toast naming the folder, passes the file to the media
            // scanner, and closes the editor.
            if (saveAction == saveQuitAction) {
                super.onPostExecute(result);
                Toast successToast = Toast.makeText(
                    context,
                    String.format(getString(R.string.save_image_message), getString(R.string.directory)),
                    Toast.LENGTH_LONG
                );
                successToast.setGravity(Gravity.CENTER, successToast.getXOffset() / 2, successToast.getYOffset() / 2);
                successToast.show();
                new MediaScanClient(getApplicationContext(), new File(savedPath), null);
                finish();
            } else if (saveAction == shareAction) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    // From API 24 the share URI comes from ActivityUtils. The flag grants the
                    // receiving app read access to it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, ActivityUtils.getShareUri(FrameEditorActivity.this, new File(savedPath), false));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception shareError) {
                    Toast errorToast = Toast.makeText(context, getString(R.string.no_instagram_app_install), Toast.LENGTH_LONG);
                    errorToast.setGravity(Gravity.CENTER, errorToast.getXOffset() / 2, errorToast.getYOffset() / 2);
                    errorToast.show();
                    startSaveActivity(savedPath);
                }
            } else if (saveAction == saveNormalAction) {
                startSaveActivity(savedPath);
            }
            // Runs after every action branch, so the file is also handed to the media scanner
            // here.
            new MediaScanClient(getApplicationContext(), new File(savedPath), null);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }
    }

    // -------------------------------------------------- EditorView --------------------------------------------------

    class EditorView extends View {

        /**
         * Draws the photo alone or clipped under the frame, turns touches into changes of
         * imageMatrix, and renders the export. availableWidth and availableHeight form the fit
         * box; scale, imageX and imageY place the frame; scaledHeight is the fitted height.
         * resetImageMatrix recomputes all of them.
         */
        private float availableHeight;
        private float fitScale;
        private float translateY;
        private float translateX;
        private float scaledHeight;
        /**
         * Last position of the tracked pointer, used to compute move deltas.
         */
        float lastTouchX;
        float lastTouchY;
        float imageX;
        float imageY;
        float viewHeight;
        float viewWidth;
        private float scale;
        /**
         * Hides the activity's maxSize inside this class. exportImage passes this 1280 to
         * getTargetSize.
         */
        int maxSize = 1280;
        RectF imageBounds = new RectF();
        RectF imageBoundsMapped = new RectF();
        private int activePointerId = -1;
        RectF imageRect = new RectF();
        /**
         * Draws the photo in plain mode and the frame in frame mode; its alpha is set by the
         * foreground bar.
         */
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * SRC_IN keeps the photo only where the mask has already been drawn into the layer.
         */
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] imageCenter = new float[2];
        RectF canvasRect = new RectF();
        /**
         * True when the current touch started outside the mask's on-screen box; moves are then
         * ignored.
         */
        boolean touchBlocked = true;
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] centerPoints = new float[2];
        PointF rotationCenter = new PointF();
        Path verticalGuideMapped = new Path();
        Path horizontalGuideMapped = new Path();
        /**
         * Dashed centre lines are drawn while a rotation is snapped to a right angle, and hidden
         * when the gesture ends.
         */
        boolean guidesVisible = false;
        private RectF bounds = new RectF();
        /**
         * Gesture angle seen at the previous rotate event. Each event rotates by the difference,
         * and lifting a second pointer resets it to 0.
         */
        float rotationAngle = 0.0f;
        /**
         * Snap range in degrees.
         */
        float snapThreshold = 4.0f;

        /**
         * Rotates the photo about its centre by the change since the last event, and snaps to 0,
         * ±90 or 180 degrees, as measured by getRotationAngle, when within the threshold.
         */
        RotationDetector.Listener rotationListener = new RotationDetector.Listener() {
            @Override
            public void onRotate(RotationDetector rotationDetector) {
                float deltaAngle = rotationDetector.getAngle();
                float presentRotation = getRotationAngle(imageMatrix);
                // An axis-aligned image keeps its angle while the gesture stays within the threshold
                if (presentRotation == 0.0f || presentRotation == 90.0f || presentRotation == 180.0f || presentRotation == -180.0f || presentRotation == -90.0f) {
                    // rotationAngle is not updated on this early return, so the image stays put
                    // until the gesture moves 4 degrees away from where the hold began.
                    if (Math.abs(rotationAngle - deltaAngle) < snapThreshold) {
                        guidesVisible = true;
                        return;
                    }
                }
                // Snap to the nearest right angle and show the guides
                if (Math.abs(presentRotation - rotationAngle + deltaAngle) < snapThreshold) {
                    // Example: present 2, previous 10, now 11 gives |2 − 10 + 11| = 3, so
                    // deltaAngle becomes 8 and the step below is 10 − 8 = 2 degrees.
                    deltaAngle = rotationAngle - presentRotation;
                    guidesVisible = true;
                } else {
                    if (Math.abs(90.0f - ((presentRotation - rotationAngle) + deltaAngle)) < snapThreshold) {
                        deltaAngle = (rotationAngle + 90.0f) - presentRotation;
                        guidesVisible = true;
                    } else {
                        if (Math.abs(180.0f - ((presentRotation - rotationAngle) + deltaAngle)) < snapThreshold) {
                            deltaAngle = (rotationAngle + 180.0f) - presentRotation;
                            guidesVisible = true;
                        } else {
                            if (Math.abs(-180.0f - ((presentRotation - rotationAngle) + deltaAngle)) < snapThreshold) {
                                deltaAngle = (rotationAngle - 180.0f) - presentRotation;
                                guidesVisible = true;
                            } else {
                                if (Math.abs(-90.0f - ((presentRotation - rotationAngle) + deltaAngle)) < snapThreshold) {
                                    deltaAngle = (rotationAngle - 90.0f) - presentRotation;
                                    guidesVisible = true;
                                } else {
                                    guidesVisible = false;
                                }
                            }
                        }
                    }
                }
                // The pivot is the photo's centre mapped through imageMatrix.
                PointF center = getRotationCenter();
                imageMatrix.postRotate(rotationAngle - deltaAngle, center.x, center.y);
                rotationAngle = deltaAngle;
                invalidate();
            }
        };

        Paint guidePaint = new Paint();
        public int filterIndex = 0;
        private int rotationDegrees = 0;
        Path verticalGuide = new Path();
        Path horizontalGuide = new Path();
        float availableWidth;
        private ScaleGestureDetector scaleDetector;
        float imageWidth;
        float imageHeight;
        private RotationDetector rotateDetector;

        /**
         * The fit box and imageMatrix are computed before the detectors and size fields are set,
         * and imageWidth and imageHeight come from sourceBitmap, which must already be loaded.
         * Guide dashes are screenWidth/40 long with a stroke one sixth of that, for example 27 and
         * 4.5 px on a 1080 px screen, falling back to 5 when the width is still 0.
         */
        public EditorView(Context context) {
            super(context);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            availableWidth = screenWidth;
            updateViewSize();
            resetImageMatrix();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            rotateDetector = new RotationDetector(rotationListener);
            bounds.set(0.0f, 0.0f, imageWidth, imageHeight);
            float lineSize = screenWidth / 40.0f;
            if (lineSize <= 0.0f) {
                lineSize = 5.0f;
            }
            float lineWidth = lineSize / 6.0f;
            if (lineWidth <= 0.0f) {
                lineWidth = 5.0f;
            }
            guidePaint.setStrokeWidth(lineWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{lineSize, lineSize}, 0.0f));
            guidePaint.setStyle(Paint.Style.STROKE);
            initGuides();
        }

        /**
         * Maps the source bounds through imageMatrix and then pushes the photo matrix to the
         * decorations. Drag and pinch call it after every change.
         */
        private void updateMatrixBounds() {
            imageBounds.set(0.0f, 0.0f, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            imageMatrix.mapRect(imageBounds);
            imageBoundsMapped.set(0.0f, 0.0f, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            applyMatrixToStickers(buildCombinedMatrix());
        }

        /**
         * Shared by onDraw and exportImage. Without a frame, the chosen photo bitmap is drawn with
         * imageMatrix. With a frame, the photo is clipped by the mask in an offscreen layer and
         * the frame is drawn on top. The bitmap choice follows sourceMode.
         */
        private void drawContent(Canvas canvas) {
            if (frameIndex == -1) {
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    if (editedBitmap == null || editedBitmap.isRecycled()) {
                        canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
                    } else if (sourceMode == 0 || sourceMode == 2) {
                        canvas.drawBitmap(editedBitmap, imageMatrix, bitmapPaint);
                    } else {
                        canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
                    }
                }
            } else {
                // The layer covers the screen rectangle. On the export canvas, that canvas's own
                // matrix moves the layer.
                canvasRect.set(0.0f, 0.0f, screenWidth, screenHeight);
                if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                    // The source is drawn into an offscreen layer over the black background with
                    // an SRC_IN paint. This keeps only the image pixels that cover the
                    // background's opaque area, and the frame is drawn on top afterwards.
                    int saveCount = canvas.saveLayer(canvasRect, null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(backgroundBitmap, backgroundMatrix, backgroundPaint);
                    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        if (editedBitmap == null || editedBitmap.isRecycled()) {
                            canvas.drawBitmap(sourceBitmap, imageMatrix, maskPaint);
                        } else if (sourceMode == 0 || sourceMode == 2) {
                            canvas.drawBitmap(editedBitmap, imageMatrix, maskPaint);
                        } else {
                            canvas.drawBitmap(sourceBitmap, imageMatrix, maskPaint);
                        }
                    }
                    canvas.restoreToCount(saveCount);
                }
                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    canvas.drawBitmap(frameBitmap, frameMatrix, bitmapPaint);
                }
            }
            // Guides are lines through the photo's centre mapped with imageMatrix, so they turn
            // with the photo.
            if (guidesVisible) {
                verticalGuide.transform(imageMatrix, verticalGuideMapped);
                horizontalGuide.transform(imageMatrix, horizontalGuideMapped);
                canvas.drawPath(verticalGuideMapped, guidePaint);
                canvas.drawPath(horizontalGuideMapped, guidePaint);
            }
        }

        /**
         * Renders the photo, frame, stickers and texts into a new bitmap whose longer side matches
         * the target size, writes it under the app folder on external storage, and returns the
         * path.
         */
        private String exportImage() {
            Bitmap outputBitmap;
            Canvas exportCanvas;
            Matrix exportMatrix;
            String outputPath;
            boolean hasAlpha;
            FileOutputStream fos = null;
            float renderX;
            float renderY;
            float finalScale;

            // Target size of the longer side, in pixels, from ActivityUtils, using this class's
            // 1280.
            int targetSize = ActivityUtils.getTargetSize(context, maxSize);

            // Plain mode exports the photo's fitted screen box. Example: a 600x800 photo, a
            // 1080x1920 screen and a 1080x1400 fit box. fitsHeight is false (1440 > 1400), so
            // renderScale is 1.75, renderX 15 and the box 1050x1400. With a target of 1280,
            // finalScale is about 0.914 and the file is 960x1280.
            if (frameIndex == -1) {
                float bitmapWidth = sourceBitmap.getWidth();
                float bitmapHeight = sourceBitmap.getHeight();
                float renderScale;
                if (fitsHeight(sourceBitmap)) {
                    renderScale = availableWidth / sourceBitmap.getWidth();
                    renderX = (int) ((screenWidth - viewWidth) / 2.0f);
                } else {
                    renderScale = availableHeight / sourceBitmap.getHeight();
                    renderX = (screenWidth / 2.0f) - ((sourceBitmap.getWidth() * renderScale) / 2.0f);
                }
                renderY = ((screenHeight + bannerHeight) / 2.0f) - ((sourceBitmap.getHeight() * renderScale) / 2.0f);
                int renderWidth = (int) (bitmapWidth * renderScale);
                int renderHeight = (int) (bitmapHeight * renderScale);
                finalScale = (float) targetSize / Math.max(renderHeight, renderWidth);
                int outWidth = (int) (renderWidth * finalScale);
                int outHeight = (int) (renderHeight * finalScale);
                // If rounding gives 0, the on-screen size is used instead.
                outputBitmap = Bitmap.createBitmap(outWidth > 0 ? outWidth : renderWidth, outHeight > 0 ? outHeight : renderHeight, Bitmap.Config.ARGB_8888);
                exportCanvas = new Canvas(outputBitmap);
                exportMatrix = new Matrix();
                exportMatrix.reset();
                exportMatrix.postTranslate(-renderX, -renderY);
                exportMatrix.postScale(finalScale, finalScale);
                exportCanvas.setMatrix(exportMatrix);
            } else {
                // With a frame, the frame's on-screen box starting at imageX and imageY is
                // exported. The scale is the smaller of the two view ratios when the frame fits by
                // width, and otherwise the fit scale from resetImageMatrix.
                renderX = imageX;
                renderY = imageY;
                float frameWidth = frameBitmap.getWidth();
                float frameHeight = frameBitmap.getHeight();
                float renderScale = fitsHeight(frameBitmap) ? Math.min(viewWidth / frameWidth, viewHeight / frameHeight) : scale;
                int renderWidth = (int) (frameWidth * renderScale);
                int renderHeight = (int) (frameHeight * renderScale);
                finalScale = (float) targetSize / Math.max(renderHeight, renderWidth);
                int outWidth = (int) (renderWidth * finalScale);
                int outHeight = (int) (renderHeight * finalScale);
                outputBitmap = Bitmap.createBitmap(outWidth > 0 ? outWidth : renderWidth, outHeight > 0 ? outHeight : renderHeight, Bitmap.Config.ARGB_8888);
                exportCanvas = new Canvas(outputBitmap);
                exportMatrix = new Matrix();
                exportMatrix.reset();
                exportMatrix.postTranslate(-renderX, -renderY);
                exportMatrix.postScale(finalScale, finalScale);
                exportCanvas.setMatrix(exportMatrix);
            }
            drawContent(exportCanvas);
            // Stickers and texts are drawn through their own matrices with the same shift and
            // scale, so they keep their place relative to the photo. Other child types are
            // skipped.
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                Matrix viewMatrix = new Matrix();
                View childView = stickerContainer.getChildAt(i);
                if (childView instanceof StickerView) {
                    StickerView stickerView = (StickerView) childView;
                    StickerData stickerData = stickerView.getStickerData();
                    viewMatrix.set(stickerData.getMatrix());
                    viewMatrix.postTranslate(-renderX, -renderY);
                    viewMatrix.postScale(finalScale, finalScale);
                    exportCanvas.setMatrix(viewMatrix);
                    if (stickerView.bitmap != null && !stickerView.bitmap.isRecycled()) {
                        exportCanvas.drawBitmap(stickerView.bitmap, stickerData.left, stickerData.top, stickerView.paint);
                    }
                } else if (childView instanceof TextDecorView) {
                    TextData textData = ((TextDecorView) childView).getTextData();
                    if (!textData.isDefaultMatrix()) {
                        viewMatrix.set(textData.getMatrix());
                    }
                    viewMatrix.postTranslate(-renderX, -renderY);
                    viewMatrix.postScale(finalScale, finalScale);
                    exportCanvas.setMatrix(viewMatrix);
                    TextHelper.drawText(exportCanvas, textData, screenWidth);
                }
            }
            // Any transparency from the alpha bars selects PNG; otherwise the file is JPEG at
            // quality 90.
            if (editorView.bitmapPaint.getAlpha() < 255 || editorView.backgroundPaint.getAlpha() < 255) {
                hasAlpha = true;
            } else {
                hasAlpha = false;
            }
            // The file name is the current time in milliseconds, inside the folder from
            // R.string.directory under external storage. Parent folders are created first.
            outputPath = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + String.valueOf(System.currentTimeMillis());
            outputPath = hasAlpha ? outputPath + ".png" : outputPath + ".jpg";
            new File(outputPath).getParentFile().mkdirs();
            try {
                fos = new FileOutputStream(outputPath);
                if (hasAlpha) {
                    outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                }
                fos.flush();
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
            outputBitmap.recycle();
            return outputPath;
        }

        /**
         * Dashed centre lines in source pixels, reaching one fifth beyond each edge. For a 600x800
         * photo, the vertical line runs at x 300 from −160 to 960.
         */
        private void initGuides() {
            verticalGuide.reset();
            horizontalGuide.reset();
            verticalGuide.moveTo(imageWidth / 2.0f, (-imageHeight) / 5.0f);
            verticalGuide.lineTo(imageWidth / 2.0f, (imageHeight * 6.0f) / 5.0f);
            horizontalGuide.moveTo((-imageWidth) / 5.0f, imageHeight / 2.0f);
            horizontalGuide.lineTo((imageWidth * 6.0f) / 5.0f, imageHeight / 2.0f);
        }

        /**
         * Maps the photo's centre through imageMatrix, reusing the same point objects on every
         * call.
         */
        PointF getRotationCenter() {
            if (rotationCenter == null) {
                rotationCenter = new PointF();
            }
            if (centerPoints == null) {
                centerPoints = new float[2];
            }
            centerPoints[0] = imageWidth / 2.0f;
            centerPoints[1] = imageHeight / 2.0f;
            imageMatrix.mapPoints(centerPoints);
            rotationCenter.set(centerPoints[0], centerPoints[1]);
            return rotationCenter;
        }

        /**
         * On-screen centre of the mask bitmap, used as the pinch pivot. It needs backgroundBitmap,
         * which only frame mode sets.
         */
        float[] getImageCenter() {
            imageCenter[0] = backgroundBitmap.getWidth() / 2.0f;
            imageCenter[1] = backgroundBitmap.getHeight() / 2.0f;
            backgroundMatrix.mapPoints(imageCenter);
            return imageCenter;
        }

        /**
         * atan2 of skew-x over scale-x, converted to degrees and rounded to a whole number. For
         * example, a pure quarter turn has scale-x 0 and skew-x ±1, giving ±90.
         */
        float getRotationAngle(Matrix matrix) {
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            return (float) Math.round(Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X]) * 57.29577951308232d);
        }

        /**
         * True when scaling to availableWidth keeps the height within availableHeight. For
         * example, with a 1080x1400 box, a 600x800 bitmap would be 1440 tall, so the result is
         * false.
         */
        public boolean fitsHeight(Bitmap bitmap) {
            return availableHeight >= (availableWidth / bitmap.getWidth()) * bitmap.getHeight();
        }

        /**
         * The argument is used as the blur radius; negative values become 0, and a value equal to
         * the current one is skipped. A new blur of the whole source goes into editedBitmap, which
         * is drawn while sourceMode is 0 or 2.
         */
        public void applyFilter(int filterIndex) {
            int newFilterIndex = filterIndex < 0 ? 0 : filterIndex;
            if (this.filterIndex != newFilterIndex) {
                BlurFactor imageProcessor = new BlurFactor();
                imageProcessor.width = sourceBitmap.getWidth();
                imageProcessor.height = sourceBitmap.getHeight();
                imageProcessor.radius = newFilterIndex;
                editedBitmap = Blur.of(context, sourceBitmap, imageProcessor);
                this.filterIndex = newFilterIndex;
                postInvalidate();
            }
        }

        /**
         * Makes a new bitmap, the saved blur result, the source. The overlay fragment is re-run on
         * it, and the layout is reset through transformImage(0).
         */
        public void replaceSource(Bitmap newSource) {
            sourceBitmap = newSource;
            overlayFragment.setSourceBitmap(sourceBitmap);
            overlayFragment.startProcessing();
            imageHeight = sourceBitmap.getHeight();
            imageWidth = sourceBitmap.getWidth();
            transformImage(0);
        }

        /**
         * Cuts the source to the given rectangle. Only right and bottom are clamped to the image
         * size, and an empty or inverted rectangle does nothing. After the cut, the overlay is
         * re-run and the bounds, view size, guides and matrix are reset.
         */
        public void cropImage(int left, int top, int right, int bottom) {
            Bitmap originalBitmap = sourceBitmap;
            if (right > imageWidth) {
                right = (int) imageWidth;
            }
            if (bottom > imageHeight) {
                bottom = (int) imageHeight;
            }
            int cropWidth = right - left;
            if (cropWidth > 0) {
                int cropHeight = bottom - top;
                if (cropHeight > 0) {
                    sourceBitmap = Bitmap.createBitmap(originalBitmap, left, top, cropWidth, cropHeight);
                    overlayFragment.setSourceBitmap(sourceBitmap);
                    overlayFragment.startProcessing();
                    // createBitmap can return the same bitmap when the region covers the whole
                    // image, so the old bitmap is recycled only when a new one was made.
                    if (originalBitmap != sourceBitmap) {
                        originalBitmap.recycle();
                    }
                    imageHeight = sourceBitmap.getHeight();
                    imageWidth = sourceBitmap.getWidth();
                    bounds.set(0.0f, 0.0f, imageWidth, imageHeight);
                    updateViewSize();
                    initGuides();
                    transformImage(0);
                }
            }
        }

        /**
         * Recomputes the layout from the current bitmaps: the fit box, the frame's scale and
         * position, and all three matrices. Without a frame the photo is simply fitted; with one,
         * the frame and mask share the view scale and the photo is cover-scaled over the mask. Any
         * rotation, flip, drag or pinch is discarded. Frame mode also needs backgroundBitmap.
         */
        public void resetImageMatrix() {
            if (sourceBitmap != null) {
                updateViewSize();
                rotationDegrees = 0;
                availableWidth = screenWidth;
                float overlayBitmapWidth;
                float overlayBitmapHeight;
                if (backgroundBitmap == null) {
                    overlayBitmapWidth = sourceBitmap.getWidth();
                    overlayBitmapHeight = sourceBitmap.getHeight();
                } else {
                    overlayBitmapWidth = backgroundBitmap.getWidth();
                    overlayBitmapHeight = backgroundBitmap.getHeight();
                }
                float sourceBitmapWidth = sourceBitmap.getWidth();
                float sourceBitmapHeight = sourceBitmap.getHeight();
                // Cover scale of the photo over the mask. For example, a 1000x1000 mask and a
                // 600x800 photo give max(1.67, 1.25) = 1.67.
                float globalScale = Math.max(overlayBitmapWidth / sourceBitmapWidth, overlayBitmapHeight / sourceBitmapHeight);
                float upperYBorder;
                if (footerHeight == 0) {
                    upperYBorder = getResources().getDimension(R.dimen.header_height);
                } else {
                    upperYBorder = footerHeight;
                }
                // Height left for the image after padding, banner, header, and footer (or a second
                // header height before the footer is measured).
                availableHeight = (((screenHeight - getResources().getDimension(R.dimen.frame_editor_padding_bitmap)) - bannerHeight) - getResources().getDimension(R.dimen.header_height)) - upperYBorder;

                boolean fits;
                int fitWidth;
                int fitHeight;
                if (frameBitmap == null) {
                    fits = fitsHeight(sourceBitmap);
                    fitWidth = sourceBitmap.getWidth();
                    fitHeight = sourceBitmap.getHeight();
                } else {
                    fits = fitsHeight(frameBitmap);
                    fitWidth = frameBitmap.getWidth();
                    fitHeight = frameBitmap.getHeight();
                }
                // Fitting by width sets imageX to (screenWidth − viewWidth)/2, which is 0 because
                // updateViewSize sets viewWidth to screenWidth. Fitting by height centres the
                // scaled width.
                if (fits) {
                    scale = availableWidth / fitWidth;
                    imageX = (int) ((screenWidth - viewWidth) / 2.0f);
                } else {
                    scale = availableHeight / fitHeight;
                    imageX = (screenWidth / 2.0f) - ((fitWidth * scale) / 2.0f);
                }
                scaledHeight = fitHeight * scale;
                // Centred on the midpoint of the screen height plus the banner height.
                imageY = (screenHeight + bannerHeight) / 2.0f - scaledHeight / 2.0f;

                // Plain mode fits the photo itself with the same rule. The frame matrices below
                // are still built but are not drawn.
                if (frameIndex == -1) {
                    if (imageMatrix == null) {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    if (fitsHeight(sourceBitmap)) {
                        fitScale = availableWidth / sourceBitmap.getWidth();
                        translateX = (int) ((screenWidth - viewWidth) / 2.0f);
                    } else {
                        fitScale = availableHeight / sourceBitmap.getHeight();
                        translateX = (screenWidth / 2.0f) - ((sourceBitmap.getWidth() * fitScale) / 2.0f);
                    }
                    translateY = (screenHeight + bannerHeight) / 2.0f - (sourceBitmap.getHeight() * fitScale) / 2.0f;
                    imageMatrix.postScale(fitScale, fitScale);
                    imageMatrix.postTranslate(translateX, translateY);
                } else {
                    if (imageMatrix == null) {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    imageMatrix.postScale(globalScale, globalScale);
                }
                // Offsets, in frame pixels, that centre the cover-scaled source over the
                // background; scaled with the view below. They are negative whenever the source
                // overflows.
                float xOffset = -((sourceBitmapWidth * globalScale) - overlayBitmapWidth) / 2.0f;
                float yOffset = -((globalScale * sourceBitmapHeight) - overlayBitmapHeight) / 2.0f;
                // Continuing the 600x800 photo on a 1000x1000 mask: the cover-scaled photo is
                // 1000x1333, so xOffset is 0 and yOffset is about −167 frame pixels.
                frameMatrix = new Matrix();
                frameMatrix.reset();
                frameMatrix.postScale(scale, scale);
                frameMatrix.postTranslate(imageX, imageY);
                backgroundMatrix = new Matrix();
                backgroundMatrix.reset();
                backgroundMatrix.postScale(scale, scale);
                // In frame mode the photo ends up cover-scaled, then view-scaled, then offset to
                // centre over the mask.
                if (frameIndex != -1) {
                    imageMatrix.postScale(scale, scale);
                }
                backgroundMatrix.postTranslate(imageX, imageY);
                if (frameIndex != -1) {
                    imageMatrix.postTranslate(imageX + xOffset * scale, imageY + yOffset * scale);
                    // imageRect is the mask's on-screen box, which decides whether a touch may
                    // drag the photo.
                    imageRect.set(0.0f, 0.0f, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                    backgroundMatrix.mapRect(imageRect);
                }
                // The decorations are moved to match the new photo matrix.
                applyMatrixToStickers(buildCombinedMatrix());
            }
        }

        /**
         * Cover-fits a bitmap of the given size into the view box at imageX and imageY, centred.
         * Taking the larger ratio means the bitmap fills both dimensions and overflows one of
         * them.
         */
        void fitMatrixToView(Matrix viewMatrix, float bitmapWidth, float bitmapHeight) {
            viewMatrix.reset();
            float fitScale = Math.max(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
            float centerXOffset = imageX + ((viewWidth - (bitmapWidth * fitScale)) / 2.0f);
            float centerYOffset = imageY + ((viewHeight - (bitmapHeight * fitScale)) / 2.0f);
            viewMatrix.postScale(fitScale, fitScale);
            viewMatrix.postTranslate(centerXOffset, centerYOffset);
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        /**
         * Feeds each event to the pinch and rotation detectors, then handles single-finger drags
         * in frame mode. After each handled event the photo matrix is pushed to the decorations.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            rotateDetector.onTouch(event);
            int action = event.getAction();
            // Without a frame this returns false, including for ACTION_DOWN. By the platform's
            // touch rules, the view then gets no later events of that gesture, so the photo does
            // not move.
            if (frameIndex == -1) {
                return false;
            }
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    float y = event.getY();
                    lastTouchX = x;
                    lastTouchY = y;
                    activePointerId = event.getPointerId(0);
                    // A drag is accepted only when it starts inside the mask's on-screen box.
                    if (x >= imageRect.left && x <= imageRect.right && y >= imageRect.top && y <= imageRect.bottom) {
                        touchBlocked = false;
                    } else {
                        touchBlocked = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    guidesVisible = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchBlocked) {
                        return false;
                    }
                    // Moves follow the pointer recorded at DOWN, or the one taken over at
                    // POINTER_UP.
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    float moveX = event.getX(pointerIndex);
                    float moveY = event.getY(pointerIndex);
                    imageMatrix.postTranslate(moveX - lastTouchX, moveY - lastTouchY);
                    updateMatrixBounds();
                    lastTouchX = moveX;
                    lastTouchY = moveY;
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one finger ends the rotation gesture, so the next one starts from
                    // angle 0. If the lifted finger was the tracked one, tracking moves to the
                    // other finger at index 1 or 0.
                    rotationAngle = 0.0f;
                    guidesVisible = false;
                    int upPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if (event.getPointerId(upPointerIndex) == activePointerId) {
                        int remainingIndex = upPointerIndex == 0 ? 1 : 0;
                        lastTouchX = event.getX(remainingIndex);
                        lastTouchY = event.getY(remainingIndex);
                        activePointerId = event.getPointerId(remainingIndex);
                    }
                    break;
                default:
                    break;
            }
            // Every handled event updates the decorations with the photo matrix.
            applyMatrixToStickers(buildCombinedMatrix());
            postInvalidate();
            return true;
        }

        /**
         * Applies one photo action about the photo's current centre: 0 resets the layout, 1
         * cover-fits to the mask size, 2 and 3 rotate by +90 and −90, 4 and 5 mirror. Then the
         * decorations are updated. Code 1 needs backgroundBitmap.
         */
        public void transformImage(int actionCode) {
            PointF rotationCenter = getRotationCenter();
            if (actionCode == 0) {
                resetImageMatrix();
            } else if (actionCode == 1) {
                fitMatrixToView(imageMatrix, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
            } else if (actionCode == 3) {
                rotationDegrees -= 90;
                imageMatrix.postRotate(-90.0f, rotationCenter.x, rotationCenter.y);
            } else if (actionCode == 2) {
                rotationDegrees += 90;
                imageMatrix.postRotate(90.0f, rotationCenter.x, rotationCenter.y);
            } else if (actionCode == 4) {
                imageMatrix.postScale(-1.0f, 1.0f, rotationCenter.x, rotationCenter.y);
            } else if (actionCode == 5) {
                imageMatrix.postScale(1.0f, -1.0f, rotationCenter.x, rotationCenter.y);
            }
            applyMatrixToStickers(buildCombinedMatrix());
            postInvalidate();
        }

        /**
         * The view box is the full screen width by the screen height minus bottomMargin. The
         * guides are rebuilt for the current image size.
         */
        void updateViewSize() {
            viewWidth = screenWidth;
            viewHeight = screenHeight - bottomMargin;
            initGuides();
        }

        /**
         * Stores a new EffectParams built from the applied one; showAdjustFragment passes it to
         * the effect fragment next time.
         */
        void setEffectData(EffectParams filterParams) {
            effectSettings = new EffectParams(filterParams);
        }

        /**
         * Scales the photo by each step's factor, clamped to 0.1..5, around the mask centre; both
         * branches do the same thing. Needs frame mode, because the pivot comes from
         * backgroundBitmap.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                if (detector.isInProgress()) {
                    float[] imageCenter = getImageCenter();
                    float totalScale = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                    imageMatrix.postScale(totalScale, totalScale, imageCenter[0], imageCenter[1]);
                } else {
                    float[] imageCenter = getImageCenter();
                    float totalScale = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                    imageMatrix.postScale(totalScale, totalScale, imageCenter[0], imageCenter[1]);
                }
                updateMatrixBounds();
                invalidate();
                return true;
            }
        }
    }

    // -------------------------------------------------- Media Scanner --------------------------------------------------

    final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        /**
         * Connects to the media scanner when constructed, starts the scan once connected, and
         * disconnects when the scan completes.
         */
        private String filePath;
        private MediaScannerConnection mediaScanner;
        private String mimeType;

        public MediaScanClient(Context context, File file, String mimeType) {
            filePath = file.getAbsolutePath();
            mediaScanner = new MediaScannerConnection(context, this);
            mediaScanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mediaScanner.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mediaScanner.disconnect();
        }
    }

    // -------------------------------------------------- Listeners --------------------------------------------------

    class PatternListener implements PatternPicker.Listener {

        /**
         * A null bitmap means no frame: the frame is cleared and the label set for a transparent
         * photo. Otherwise the pattern becomes the frame, with an all-black mask of the same size.
         */
        @Override
        public void onPatternLoaded(int patternId, Bitmap patternBitmap) {
            if (patternBitmap == null) {
                setFrameBitmaps(patternId, null, null);
                updateTransparencyLabel(true);
            } else {
                setFrameBitmaps(patternId, patternBitmap, createBlackBitmap(patternBitmap));
                updateTransparencyLabel(false);
            }
        }

        @Override
        public void onColorPicked(int color) {
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onBitmapPicked(Bitmap bitmap) {
        }
    }

    /**
     * Each added child is cast to DecorView, so only decoration views may be added to the sticker
     * container. Each one gets a touch-up listener that stores the current photo matrix in its
     * data when a touch ends.
     */
    class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parentView, View childView) {
            ((DecorView) childView).setOnDecorateViewTouchUp(new TouchUpListener());
        }

        @Override
        public void onChildViewRemoved(View parentView, View childView) {
        }

        class TouchUpListener implements DecorView.OnTouchUpListener {

            @Override
            public void onTouchUp(DecorData decorData) {
                decorData.applyMatrix(buildCombinedMatrix());
            }
        }
    }
}
