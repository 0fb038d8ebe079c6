/*
 * Hosts a blur brush editor for a bitmap given through setBitmap before the view is created.
 * onCreateView wires views and listeners, then scales the bitmap to the window width and adds a
 * BlurDrawView over it. A TabLayout swaps between BlurCanvasFragment (brush size, hardness,
 * erase/restore, zoom, undo) and BlurSeekFragment (blur amount) in the content frame. Brush size
 * and hardness are stored in the "setting" preferences and read back when the tabs and draw view
 * are set up. Slider changes show a temporary preview circle. Save hands the draw view's bitmap to
 * EditorListener; back and closeEditor call onClose.
 */
package com.fennolor.art.studio.sticker.blur;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import cas.car.photo.frames.R;

public class BlurEraserFragment extends Fragment {
    private EditorListener listener;
    /**
     * Cached on attach and create; it is used only to send the toggle broadcast.
     */
    private FragmentActivity activity;

    TabLayout tabLayout;
    private BlurSeekFragment seekFragment;
    private BlurCanvasFragment canvasFragment;

    private ImageView croppedImage;
    private BlurDrawView drawView;

    private ImageButton backButton;
    private ImageButton saveButton;
    private Context context;
    private RelativeLayout editorLayout;

    FrameLayout contentFrame;

    /**
     * sourceBitmap must be set through setBitmap before onCreateView, where scaleBitmaps replaces
     * it with a copy scaled to window width.
     */
    private Bitmap sourceBitmap;
    private Bitmap previewBitmap;
    private TextView headerText;
    private View rootView;

    private BlurCanvasFragment.OnBlurCanvasListener canvasListener;
    BlurSeekFragment.OnBlurChangeListener seekListener;

    /**
     * Set when the blur tab is chosen. Each flag is consumed by its own handler: the next matching
     * callback clears the flag instead of updating brush, settings and preview.
     */
    boolean ignoreSizeChange = false;
    boolean ignoreBlurChange = false;
    private LinearLayout toggleButton;

    /**
     * createListeners must run before setupTabs, because setupTabs hands canvasListener and
     * seekListener to the child fragments; reversing the order would give the children null
     * listeners.
     */
    private void initViews() {
        headerText = rootView.findViewById(R.id.textView_header);
        contentFrame = rootView.findViewById(R.id.content);
        backButton = rootView.findViewById(R.id.btnBack);
        saveButton = rootView.findViewById(R.id.btnSave);
        editorLayout = rootView.findViewById(R.id.linear);
        croppedImage = rootView.findViewById(R.id.copedImage);
        tabLayout = rootView.findViewById(R.id.tablayout_cut);
        toggleButton = rootView.findViewById(R.id.btn_toggle);
        createListeners();
        setupTabs(tabLayout);
        // The fit runs once, after the first layout when view heights are known. The listener
        // removes itself so later layouts do not rescale.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int availableHeight;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            contentFrame.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            contentFrame.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                        Display display = getActivity().getWindowManager()
                                .getDefaultDisplay();
                        int width = display.getWidth();
                        // Screen height left after the content frame, tabs and header. Example:
                        // display height 1920 minus heights 300, 120 and 150 leaves 1350. A
                        // 1500-high bitmap then gets scale 0.9 and is centred horizontally by dx =
                        // (width - bitmapWidth * 0.9) / 2.
                        availableHeight = getActivity().getWindowManager()
                                .getDefaultDisplay().getHeight()
                                - contentFrame.getHeight() - tabLayout.getHeight() - headerText.getHeight();

                        int height1 = sourceBitmap.getHeight();
                        if (height1 > availableHeight) {
                            float xScale = (availableHeight / (float) height1);
                            float dx = (width - sourceBitmap.getWidth() * xScale) / 2.0F;
                            drawView.setScale(xScale);
                            drawView.setTranslate(dx);
                        } else {
                            // A bitmap that already fits is not scaled; instead the vertical
                            // offset from computeFitScale goes to the draw view.
                            drawView.setCavasMatrix(computeFitScale());
                        }
                    }
                });
    }

    public static BlurEraserFragment newInstance(String mode) {
        BlurEraserFragment fragment = new BlurEraserFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    private void removeView(View v) {
        editorLayout.removeView(v);
    }

    /**
     * Key 0 writes "size" and any other key writes "hardness"; apply stores the value
     * asynchronously.
     */
    private void saveSetting(int key, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        if (key == 0) edit.putInt("size", value);
        else edit.putInt("hardness", value);

        edit.apply();
    }

    private void setupTabs(TabLayout tabLayout) {
        // Both child fragments are recreated on each call. The canvas tab is seeded from the saved
        // size and hardness, which default to 50 when unset.
        canvasFragment = BlurCanvasFragment.newInstance(getSetting(0), getSetting(1));
        canvasFragment.setOnBlurCanvasListener(canvasListener);
        seekFragment = new BlurSeekFragment();
        seekFragment.setInitialValue(100);
        seekFragment.setListener(seekListener);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tabs) {
                // Position 0 is the brush tab and puts the draw view back into erase mode; any
                // other position shows the blur slider. Either way the preview circle is cleared.
                if (tabs.getPosition() == 0) {
                    drawView.setRestore(false);
                    showFragment(canvasFragment);

                } else {
                    showFragment(seekFragment);

                    ignoreSizeChange = true;
                    ignoreBlurChange = true;
                }
                removePreviewImage();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tabs) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tabs) {
            }
        });
        // The canvas tab is shown first, before any tab event fires.
        showFragment(canvasFragment);
    }

    private void updatePreview(int type, int progress) {
        // Removing before adding keeps croppedImage in the layout at most once, since adding a
        // view that already has a parent throws. Type 0 draws a size preview; any other type draws
        // a hardness preview.
        removeView(croppedImage);
        Bitmap bit = (type == 0) ? createPreviewCircle(progress) : createBlurredCircle(progress);
        croppedImage.setImageBitmap(bit);
        addView(croppedImage);
    }

    private void addView(View v) {
        editorLayout.addView(v);
    }

    private void removePreviewImage() {
        // Removes the preview only when it is currently a child of the editor layout.
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View view = editorLayout.getChildAt(i);
            if (view == croppedImage) {
                removeView(croppedImage);
            }
        }
    }

    /**
     * Returns half the screen height left after the tabs, content frame, pip_header_cut view and
     * bitmap, truncated to an int. Example: 1920 - 120 - 300 - 150 - 1000 leaves 350, which gives
     * 175.
     */
    private float computeFitScale() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int result = (int) ((screenHeight - tabLayout.getHeight() - contentFrame.getHeight() - rootView.findViewById(R.id.pip_header_cut).getHeight() - sourceBitmap.getHeight()) / 2);

        return result;
    }

    /**
     * Builds the paint that softens the preview circle's edge. Stroke width is the saved brush
     * size, and DST_IN keeps only destination pixels under the stroke. Values strictly between 0
     * and 100 get a blur radius of size * (100 - value) * 1.8 / 200; for example, size 50 and
     * value 60 give 18. A value of 0, 100 or beyond gets no blur.
     */
    private Paint createBlurPaint(int value) {
        int eraserStrokeWidth = getSetting(0);
        Paint paint = new Paint();
        paint.setAlpha(0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(eraserStrokeWidth);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        if (value < 100 && value > 0) {

            if (value <= 0) {
                paint.setMaskFilter(new BlurMaskFilter(1.8f * (float) eraserStrokeWidth / 2.0f + 0.0f, BlurMaskFilter.Blur.NORMAL));
            } else {
                paint.setMaskFilter(new BlurMaskFilter(eraserStrokeWidth * (100 - value) * 1.8f / 200.0f, BlurMaskFilter.Blur.NORMAL));

            }
        } else {
            paint.setMaskFilter(null);
        }

        return paint;
    }

    private void setupDrawView() {
        // Built from the scaled bitmap. It needs canvasFragment to exist already, because it
        // registers the fragment for undo state and routes the fragment's undo button to this
        // view. The starting stroke width and blur radius come from the saved settings.
        drawView = new BlurDrawView(getContext(), sourceBitmap, true);
        drawView.setOnUndoStateListener(canvasFragment);
        drawView.setStrokeWidth(getSetting(0));
        drawView.setBlurRadius(getSetting(1));
        canvasFragment.setOnUndoClick(drawView.getOnUndoClick());
        addView(drawView);
    }

    /**
     * Scales to window width while keeping the aspect ratio, with the height truncated. Example:
     * 1000x500 on a 1080-wide window becomes 1080x540. The draw view is created only after
     * scaling, so it works on the window-sized bitmap.
     */
    private void scaleBitmaps() {
        int imgWidth = sourceBitmap.getWidth();
        int imgHeight = sourceBitmap.getHeight();
        double imgRatio = (double) imgWidth / (double) imgHeight;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int windowWidth = display.getWidth();
        sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, windowWidth, (int) ((double) windowWidth / imgRatio), false);


        if (previewBitmap != null) {
            int imgWidth1 = previewBitmap.getWidth();
            int imgHeight1 = previewBitmap.getHeight();
            double imgRatio1 = (double) imgWidth1 / (double) imgHeight1;
            Display display1 = getActivity().getWindowManager().getDefaultDisplay();
            int windowWidth1 = display1.getWidth();
            previewBitmap = Bitmap.createScaledBitmap(previewBitmap, windowWidth1, (int) ((double) windowWidth1 / imgRatio1), false);

        }
        setupDrawView();
    }

    /**
     * Key 0 reads "size" and any other key reads "hardness"; each defaults to 50.
     */
    private int getSetting(int key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        if (key == 0)
            return sharedPreferences.getInt("size", 50);
        else return sharedPreferences.getInt("hardness", 50);
    }

    private void setupClickListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must be set before save is tapped, because it is called directly
                // here.
                Bitmap bitmap = drawView.getOriginalBitmap();
                listener.onSave(bitmap);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClose(false);
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the draw view between modes 1 and 2, with any mode other than 1 going to
                // 1. The new state is broadcast locally under "toggle-broadcastintent", with
                // isToggle true when switching to mode 2.
                Intent intent = new Intent("toggle-broadcastintent");
                intent.setAction("toggle-broadcastintent");
                if (drawView.getMode() == 1) {
                    drawView.setMode(2);
                    intent.putExtra("isToggle", true);
                } else {
                    drawView.setMode(1);
                    intent.putExtra("isToggle", false);
                }
                if (activity != null) {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            }
        });
    }

    private void createListeners() {
        canvasListener = new BlurCanvasFragment.OnBlurCanvasListener() {
            @Override
            public void onSizeTrackingStopped() {
                // Lifting off a slider hides the preview circle.
                removeView(croppedImage);
            }

            @Override
            public void onHardnessTrackingStopped() {
                removeView(croppedImage);
            }

            @Override
            public void onRestoreSelected() {
                drawView.setRestore(true);
            }

            @Override
            public void onZoomChanged(boolean enabled) {
                drawView.setStateZoom(enabled);
            }

            @Override
            public void onHardnessChanged(int value) {
                // The first change after switching tabs is skipped
                if (!ignoreBlurChange) {
                    // Updates the brush, stores the hardness and shows a blurred-circle preview.
                    drawView.setBlurRadius(value);
                    saveSetting(1, value);
                    updatePreview(1, value);
                } else {
                    ignoreBlurChange = false;
                }
            }

            @Override
            public void onEraseSelected() {
                drawView.setRestore(false);
            }

            @Override
            public void onSizeChanged(int value) {
                // The first change after switching tabs is skipped
                if (!ignoreSizeChange) {
                    drawView.setStrokeWidth(value);
                    saveSetting(0, value);
                    updatePreview(0, value);
                } else {
                    ignoreSizeChange = false;
                }
            }

            @Override
            public void onOptionSelected(EraserOption option) {
            }
        };
        seekListener = new BlurSeekFragment.OnBlurChangeListener() {
            @Override
            public void onBlurChanged(int value) {
                // Blur slider values go straight to the draw view and are not saved.
                drawView.setBlurBitmap(value);
            }
        };
    }

    /**
     * Uses the activity's fragment manager, not a child manager, and replaces whatever sits in
     * R.id.content under the tag "fragmentBlur". Because commit is asynchronous, the new child
     * appears only after the transaction runs.
     */
    public void showFragment(Fragment f) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content, f, "fragmentBlur");
        transaction.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (activity == null) {
            activity = getActivity();
        }
    }

    public void closeEditor() {
        if (listener != null)
            listener.onClose(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            getArguments().getString("mode", "null");
        }

        if (activity == null) {
            activity = getActivity();
        }
    }

    public void setBitmap(Bitmap bit) {
        this.sourceBitmap = bit;
    }

    public void setListener(EditorListener editorListener) {
        this.listener = editorListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_blur_eraser_new, container, false);
        // context comes from the container, so a non-null container is required. It must be set
        // before initViews, whose setupTabs reads preferences through it. initViews must also
        // precede scaleBitmaps, which needs canvasFragment and editorLayout.
        context = container.getContext();
        initViews();
        setupClickListeners();
        scaleBitmaps();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        rootView = null;
        // Releases the draw view on detach, so the view must have been created by then.
        drawView.release();
    }

    /**
     * Draws a filled circle whose diameter is twice the saved brush size, then draws its edge with
     * createBlurPaint. progress maps to value = progress / 2 + 50, using 4 in place of the halved
     * value when it is below 1, so progress 0 or 1 gives 54. border shrinks the radius by (100 -
     * value) / 1000. Example: progress 60 gives value 80 and border 0.02; with size 50 that is a
     * 100px bitmap with radius 49.
     */
    public Bitmap createBlurredCircle(int progress) {
        int value = (progress / 2 < 1) ? 5 - 1 : progress / 2;
        value += 50;
        float border = (100 - value) * 0.001F;
        int erase = getSetting(0);
        int size = erase * 2;
        float p = (float) size / 2;
        float cx = (p);
        float cy = (p);
        float radius = p - border * p;
        Bitmap myBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(1);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);
        Bitmap result = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), myBitmap.getConfig());
        Canvas tempCanvas = new Canvas(result);
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        tempCanvas.drawBitmap(myBitmap, 0, 0, null);
        tempCanvas.drawPath(path, createBlurPaint(value));
        // Saves the slider's hardness as it was applied.
        saveSetting(1, progress);

        return result;
    }

    /**
     * Saves the raw progress as brush size, then clamps it to at least 5. The bitmap is progress +
     * 10 pixels square, with a centred circle of diameter progress. Example: progress 40 gives a
     * 50px bitmap with radius 20, and progress 3 gives 15px with radius 2.5.
     */
    public Bitmap createPreviewCircle(int progress) {
        saveSetting(0, progress);
        progress = (progress <= 5) ? 5 : progress;
        int erase = progress + 10;
        Bitmap myBitmap = Bitmap.createBitmap(erase, erase, Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(myBitmap);

        Paint paint = new Paint();
        paint.setStrokeWidth(5);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) myBitmap.getWidth() / 2, (float) myBitmap.getHeight() / 2, (float) progress / 2, paint);

        return myBitmap;
    }

    /**
     * onClose receives true from closeEditor and false from the back button.
     */
    public interface EditorListener {
        void onSave(Bitmap bitmap);

        void onClose(boolean isCloseEditor);
    }
}
