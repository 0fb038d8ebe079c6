/*
 * Fills the cells of a grid with photos and combines them into one square JPEG. A mode fixes the
 * columns and rows and resets the cells array. pick records pickedCell and starts the camera or
 * the gallery; fill later loads the result into that cell and rebuilds the grid. Cells are
 * numbered row by row in both buildGrid and save, so cell i sits in column i % columns and row i /
 * columns. openCamera and openGallery are read only in onCreateView, so they must be set before
 * the view is created.
 */
package com.fennolor.art.studio.l;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.SaveActivity;
import com.fennolor.art.studio.common.AppUtils;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.m.g.ImagePicker;
import com.fennolor.art.studio.util.ActivityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A collage of photos in a grid of cells. A tap on a cell picks its photo; with select-after the
 * next empty cell is picked right after. Save draws the cells into one image in the save folder
 * and opens it in the save screen.
 */
public class CollageFragment extends Fragment {
    /** Columns and rows of each mode. */
    private static final int[][] MODES = {{2, 1}, {1, 2}, {2, 2}, {3, 1}};
    /**
     * Read by the mode field's initialiser, so a change affects only fragments created afterwards.
     * Its 2x2 grid matches the four cells allocated below.
     */
    public static int DEFAULT_MODE = 2;
    private static final int PICK = 3101;
    private static final int CAPTURE = 3102;
    /**
     * Longest side in pixels of each loaded photo, and the side of the saved square.
     */
    private static final int SIZE = 1080;

    private int mode = DEFAULT_MODE;
    private boolean openCamera;
    private boolean openGallery;
    private boolean selectAfter;
    private Bitmap[] cells = new Bitmap[4];
    /**
     * Index that the next fill writes into. pick sets it before the gallery or camera starts.
     */
    private int pickedCell;
    private LinearLayout grid;
    private ImagePicker picker;

    public void setMode(int mode) {
        this.mode = mode;
        // Replaces the array, so photos already chosen are dropped. If the view does not exist
        // yet, onCreateView builds the grid later.
        cells = new Bitmap[MODES[mode][0] * MODES[mode][1]];
        if (grid != null) {
            buildGrid();
        }
    }

    public void setOpenCamera(boolean openCamera) {
        this.openCamera = openCamera;
    }

    public void setOpenGallery(boolean openGallery) {
        this.openGallery = openGallery;
    }

    public void setSelectAfter(boolean selectAfter) {
        this.selectAfter = selectAfter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collage, container, false);
        grid = view.findViewById(R.id.ll_collage_grid);
        picker = new ImagePicker(getActivity());
        picker.setCallback(new ImagePicker.PickCallback() {
            @Override
            public void onImagePicked() {
                // Loads the path the picker holds into the cell that pick recorded.
                fill(picker.imagePath);
            }
        });
        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCollage();
            }
        });
        view.findViewById(R.id.btn_collage_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Button i selects mode i, so this array must follow the order of MODES.
        int[] modeButtons = {R.id.btn_collage_mode_0, R.id.btn_collage_mode_1, R.id.btn_collage_mode_2, R.id.btn_collage_mode_3};
        for (int i = 0; i < modeButtons.length; i++) {
            final int chosen = i;
            view.findViewById(modeButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMode(chosen);
                }
            });
        }
        buildGrid();
        // Runs only on a fresh start, so restoring after a configuration change does not open the
        // picker again. openCamera wins when both flags are set.
        if (savedInstanceState == null && (openGallery || openCamera)) {
            pick(0, openCamera);
        }
        return view;
    }

    private void buildGrid() {
        grid.removeAllViews();
        int columns = MODES[mode][0];
        for (int row = 0; row < MODES[mode][1]; row++) {
            LinearLayout line = new LinearLayout(getActivity());
            // Height 0 with weight 1 gives each row an equal share of the grid, as width 0 with
            // weight 1 does for the cells in a row.
            grid.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int column = 0; column < columns; column++) {
                // Row-major index. For example, in a 2x2 grid, row 1, column 0 is cell 2.
                final int cell = row * columns + column;
                ImageView image = new ImageView(getActivity());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(Color.LTGRAY);
                image.setPadding(2, 2, 2, 2);
                if (cells[cell] != null) {
                    image.setImageBitmap(cells[cell]);
                } else {
                    image.setImageResource(R.drawable.ic_add_photo);
                    image.setScaleType(ImageView.ScaleType.CENTER);
                }
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pick(cell, false);
                    }
                });
                line.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    private void pick(int cell, boolean camera) {
        pickedCell = cell;
        try {
            if (camera) {
                File capture = captureFile();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The camera writes to the URI of captureFile, and onActivityResult calls
                // captureFile again to read the photo, so it must return the same path each time.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ActivityUtils.getShareUri(getActivity(), capture, false));
                startActivityForResult(intent, CAPTURE);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.save_image_lib_no_gallery, Toast.LENGTH_SHORT).show();
        }
    }

    private File captureFile() {
        return AppUtils.getOutputFile("collage_capture", getActivity(), "", ".jpg");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture leaves every cell as it was.
        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PICK) {
            picker.handleResult(data);
        } else if (requestCode == CAPTURE) {
            fill(captureFile().getAbsolutePath());
        }
    }

    private void fill(String path) {
        Bitmap bitmap = BitmapLoader.loadFile(path, SIZE);
        if (bitmap == null) {
            return;
        }
        cells[pickedCell] = bitmap;
        buildGrid();
        // Continues with the first empty cell counting from 0, not from the cell just filled, and
        // always uses the gallery. For example, with cells 0 and 2 filled out of four, cell 1 is
        // picked next. Once every cell is filled, nothing more opens.
        if (selectAfter) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == null) {
                    pick(i, false);
                    return;
                }
            }
        }
    }

    /** Every cell needs a photo; each is drawn centre-cropped into its part of a square image. */
    private void save() {
        for (Bitmap cell : cells) {
            if (cell == null) {
                Toast.makeText(getActivity(), R.string.collage_empty_cell, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        int columns = MODES[mode][0];
        int rows = MODES[mode][1];
        Bitmap output = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < cells.length; i++) {
            // Integer division splits SIZE evenly. For example, with three columns and one row,
            // cell 1 covers x 360 to 720 and the full height 0 to 1080.
            Rect target = new Rect(i % columns * SIZE / columns, i / columns * SIZE / rows,
                    (i % columns + 1) * SIZE / columns, (i / columns + 1) * SIZE / rows);
            canvas.drawBitmap(cells[i], centreCrop(cells[i], target), target, null);
        }
        String folder = getString(R.string.directory);
        // The folder string is joined directly between the storage path and the file name, so it
        // must bring its own separators. The time in milliseconds keeps file names apart.
        File file = new File(Environment.getExternalStorageDirectory() + folder + "collage_" + System.currentTimeMillis() + ".jpg");
        // The result of mkdirs is not checked. If the folder is still missing, opening the stream
        // below throws and the save-failed toast shows.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            output.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getActivity(), SaveActivity.class);
        // The receiving screen looks these extras up by their key strings, so renaming a key
        // breaks the link.
        intent.putExtra("imagePath", file.getAbsolutePath());
        intent.putExtra("is_save_image", true);
        intent.putExtra("folder", folder);
        intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
        startActivity(intent);
    }

    /** The part of the bitmap with the target's aspect, centred. */
    private static Rect centreCrop(Bitmap bitmap, Rect target) {
        // The larger ratio makes the source cover the whole target. For example, a 1080x720 photo
        // into a 540x1080 target gives scale 1.5, which yields a 360x720 source at left 360, top
        // 0.
        float scale = Math.max(target.width() / (float) bitmap.getWidth(), target.height() / (float) bitmap.getHeight());
        int width = Math.round(target.width() / scale);
        int height = Math.round(target.height() / scale);
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    public void closeCollage() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets this run after the activity has saved its state. With
            // no activity attached, nothing is done.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
