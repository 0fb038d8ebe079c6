/*
 * Robolectric tests that drive the home screen's overlay fragments (sticker thumbnails, photo
 * gallery, collage and meme chooser) inside a small host activity. Each test adds a fragment to
 * the host's container with show, which commits at once, drains the main looper and lays the views
 * out so RecyclerView rows exist. Rows are then clicked through row, and the outcome is read from
 * the host's picks list, the next started activity's intent, the latest toast or files on disk.
 * Inputs are solid-colour PNGs written by image, so pixel colours in the output can be checked.
 */
package com.fennolor.art.studio.sticker;

import static com.fennolor.art.studio.TestUtil.layout;
import static com.fennolor.art.studio.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.activity.SaveActivity;
import com.fennolor.art.studio.fragments.MakeMemeFragment;
import com.fennolor.art.studio.l.CollageFragment;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.r.ItemSelectListener;
import com.fennolor.art.studio.social.model.Meme;
import com.fennolor.art.studio.util.DataCache;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeOverlaysTest {
    /**
     * Id given to the host's FrameLayout and used by show as the transaction's container; the two
     * must match, or adding a fragment finds no view for the id and fails.
     */
    private static final int CONTAINER = 0x7f0f0002;
    private Host host;

    /** Hosts the overlays as the home screen does. */
    public static class Host extends FragmentActivity implements ItemSelectListener {
        /**
         * Each selection is stored as the file name of the item's path, a space and the position,
         * so a test can compare the whole list as one string, e.g. "[3.png 2]" after a click on
         * row 2.
         */
        final List<String> picks = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }

        @Override
        public void onFrameSelected(StickerItem item, int position) {
            picks.add(new File(item.getPath()).getName() + " " + position);
        }

        /**
         * ItemSelectListener requires the progress and status callbacks, but no test here checks
         * them, so they do nothing.
         */
        @Override
        public void onProgressUpdate(int status) {
        }

        @Override
        public void onStatusMessage(String message) {
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the container view
        // exists before any fragment is added.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, so a server started by a meme test does not carry over into the
        // next test.
        ContentServer.stop();
    }

    private void show(Fragment fragment, String tag) {
        // commitNow makes the fragment's view exist before this returns; idling the looper then
        // runs work the fragment posted while starting, and layout gives RecyclerViews a size so
        // they create view holders for row to find.
        host.getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment, tag).commitNow();
        ShadowLooper.idleMainLooper();
        layout(host);
    }

    private static View row(View root, int listId, int position) {
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so
        // callers must lay out after the data changes or this throws NullPointerException.
        return ((RecyclerView) root.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static File image(File folder, String name, int color) throws Exception {
        // mkdirs' result is ignored because the folder may already exist from an earlier call.
        folder.mkdirs();
        File file = new File(folder, name);
        // A 60 by 40 bitmap filled with one colour; PNG is lossless, so the written file decodes
        // back to exactly that colour.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void thumbnailPickReachesTheListenerAndCloses() throws Exception {
        // Clearing packData first makes the wait below hold until this load finishes, rather than
        // pass on data left by another test.
        DataCache.packData = null;
        DataCache.load(host);
        waitUntil(() -> DataCache.packData != null);
        StickerItem emoji = DataCache.packData.getStickerPacks().get(0);
        // The first sticker pack's files are fetched before the fragment lists them, so its grid
        // has rows to click.
        DataCache.download(host, emoji, false);
        ThumbFragment thumbs = new ThumbFragment();
        List<StickerItem> packs = new ArrayList<>();
        packs.add(emoji);
        thumbs.setItems(packs, 0, false);
        show(thumbs, "thumbs");
        assertEquals("Emoji", ((TextView) thumbs.getView().findViewById(R.id.textView_header)).getText().toString());

        // Row 2 must reach the listener as the pack's 3.png with position 2, and the fragment must
        // remove itself afterwards.
        row(thumbs.getView(), R.id.rcv_thumb_list, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[3.png 2]", host.picks.toString());
        assertFalse(thumbs.isAdded());
    }

    @Test
    public void galleryListsTheAlbumsWithTheSaveFolderFirstAndOpensAPhoto() throws Exception {
        // The save folder is the external storage root plus the app's directory string; two images
        // go there and one into DCIM/Camera, so the album list has two albums with known counts.
        File saves = new File(Environment.getExternalStorageDirectory() + host.getString(R.string.directory));
        image(saves, "a.png", Color.RED);
        image(saves, "b.png", Color.BLUE);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        image(camera, "c.png", Color.GREEN);
        show(new GalleryFragment(), GalleryFragment.TAG);
        // The album list is looked up by tag in the host's fragment manager; the second layout
        // gives that list's rows a size.
        GalleryAlbumFragment albums = (GalleryAlbumFragment) host.getSupportFragmentManager().findFragmentByTag("gallery_albums");
        layout(host);
        View first = row(albums.getView(), R.id.rcv_gallery_list, 0);
        // Row 0 must be the save-folder album with its two images, ahead of the Camera album in
        // row 1.
        assertEquals("PhotoFrames", ((TextView) first.findViewById(R.id.txt_item_gallery_album_name)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.txt_item_gallery_album_count)).getText().toString());
        assertEquals("Camera", ((TextView) row(albums.getView(), R.id.rcv_gallery_list, 1).findViewById(R.id.txt_item_gallery_album_name)).getText().toString());

        // Opening an album adds the photo list and hides the album list instead of removing it,
        // which is why closing the photos can show the albums again.
        first.performClick();
        ShadowLooper.idleMainLooper();
        layout(host);
        GalleryPhotoFragment photos = (GalleryPhotoFragment) host.getSupportFragmentManager().findFragmentByTag("gallery_photos");
        assertTrue(albums.isHidden());
        assertEquals(2, ((RecyclerView) photos.getView().findViewById(R.id.rcv_gallery_list)).getAdapter().getItemCount());
        // Clicking a photo starts SaveActivity with the file's path in the "imagePath" extra.
        row(photos.getView(), R.id.rcv_gallery_list, 0).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("imagePath").endsWith(".png"));

        // The two close calls unwind in reverse order; after the second, the whole gallery
        // fragment is gone from the host.
        photos.closePhotos();
        ShadowLooper.idleMainLooper();
        assertFalse(albums.isHidden());
        albums.closeAlbums();
        ShadowLooper.idleMainLooper();
        assertNull(host.getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG));
    }

    @Test
    public void galleryWithoutPhotosSaysSo() {
        show(new GalleryFragment(), GalleryFragment.TAG);
        Fragment albums = host.getSupportFragmentManager().findFragmentByTag("gallery_albums");
        // No images are written in this test, so the album list must show its empty-state text.
        assertEquals(View.VISIBLE, albums.getView().findViewById(R.id.txt_gallery_empty).getVisibility());
    }

    @Test
    public void collageFillsItsCellsInTurnAndSavesOneImageOfThem() throws Exception {
        File red = image(host.getCacheDir(), "red.png", Color.RED);
        File blue = image(host.getCacheDir(), "blue.png", Color.BLUE);
        CollageFragment collage = new CollageFragment();
        // With these settings the fragment requests a picked image for each cell; each
        // receiveResult answers the next pending request, red then blue, filling the cells in
        // turn.
        collage.setMode(0);
        collage.setOpenGallery(true);
        collage.setSelectAfter(true);
        show(collage, "collage");
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));

        collage.getView().findViewById(R.id.btn_collage_save).performClick();
        Intent save = shadowOf(host).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(save.getStringExtra("imagePath"));
        // The saved image is 1080 wide, with red at x=100 and blue at x=900 on row 540, so the
        // first cell lies left of the second. The 200 and 50 bounds leave room for scaling to
        // blend colours.
        assertEquals(1080, saved.getWidth());
        assertTrue(Color.red(saved.getPixel(100, 540)) > 200 && Color.blue(saved.getPixel(100, 540)) < 50);
        assertTrue(Color.blue(saved.getPixel(900, 540)) > 200 && Color.red(saved.getPixel(900, 540)) < 50);
    }

    @Test
    public void collageWithAnEmptyCellIsNotSaved() {
        CollageFragment collage = new CollageFragment();
        // No image is picked, so saving must stop at the collage_empty_cell toast and start no
        // activity.
        collage.setMode(CollageFragment.DEFAULT_MODE);
        show(collage, "collage");
        collage.getView().findViewById(R.id.btn_collage_save).performClick();
        assertEquals(host.getString(R.string.collage_empty_cell), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        collage.closeCollage();
        ShadowLooper.idleMainLooper();
        assertFalse(collage.isAdded());
    }

    /**
     * Shows the make-meme prompt and clicks one of its buttons, which adds the chooser under
     * TAG_CHOOSER; the caller then clicks rows in that chooser.
     */
    private Fragment openChooser(int button) {
        MakeMemeFragment prompt = new MakeMemeFragment();
        show(prompt, "make_meme");
        prompt.getView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        layout(host);
        return host.getSupportFragmentManager().findFragmentByTag(MakeMemeFragment.TAG_CHOOSER);
    }

    @Test
    public void memeDownloadsFromTheContentServerThenOpensTheEditor() throws Exception {
        // Starts the content server that the chooser downloads meme files from.
        ContentServer.start();
        Fragment chooser = openChooser(R.id.btn_make_meme_meme);
        // A first click on a row whose file is absent downloads meme1.png to the path
        // Meme.storageFile gives; the test waits for a non-empty file and for the row's progress
        // bar to be hidden.
        row(chooser.getView(), R.id.rcv_collection, 1).performClick();
        File meme = Meme.storageFile(host, true, "meme1.png");
        waitUntil(() -> meme.isFile() && meme.length() > 0);
        waitUntil(() -> row(chooser.getView(), R.id.rcv_collection, 1).findViewById(R.id.pgb_item_make_meme_choose).getVisibility() == View.GONE);

        // The second click on the same row finds the file and opens the editor. It opens after the
        // click returns, hence the wait before taking the intent.
        row(chooser.getView(), R.id.rcv_collection, 1).performClick();
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals(FrameEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(meme.getAbsolutePath(), editor.getStringExtra("selectedImagePath"));
        assertTrue(editor.getBooleanExtra("meme", false));
        assertEquals("#meme", editor.getStringExtra("saveMessage"));
    }

    @Test
    public void aFailedDownloadSaysSoAndLeavesNoFile() throws Exception {
        // Points the "content.url" property at a path under the server for which the test expects
        // the download of row 2 to fail, with a download_failure toast and no file left behind.
        System.setProperty("content.url", ContentServer.start() + "none/");
        Fragment chooser = openChooser(R.id.btn_make_meme_meme);
        row(chooser.getView(), R.id.rcv_collection, 2).performClick();
        waitUntil(() -> host.getString(R.string.download_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Meme.storageFile(host, true, "meme2.png").exists());
    }

    @Test
    public void aTrollAsksForAPhotoThenOpensTheEditorWithIt() throws Exception {
        // Writes troll1.png into the folder Meme.storageFile gives for this flag, so row 1's file
        // exists without any download.
        image(Meme.storageFile(host, false, "troll1.png").getParentFile(), "troll1.png", Color.GRAY);
        File photo = image(host.getCacheDir(), "photo.png", Color.RED);
        Fragment chooser = openChooser(R.id.btn_make_meme_troll);
        row(chooser.getView(), R.id.rcv_collection, 1).performClick();
        // Answers the photo request with photo.png; the editor must get that photo as its image,
        // "Troll" as the sticker and the troll's file name.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent editor = shadowOf(host).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), editor.getStringExtra("selectedImagePath"));
        assertEquals("Troll", editor.getStringExtra("selectedSticker"));
        assertEquals("troll1.png", editor.getStringExtra("name"));
        assertEquals("#troll", editor.getStringExtra("saveMessage"));
    }
}
