/*
 * Shows a grid of memes or troll stickers and opens the frame editor with the chosen image once an
 * interstitial ad closes. setMemeMode and setMemes must be called before the view is created,
 * since onCreateView reads both to pick the column count and fill the adapter. Each meme's
 * download type tracks its file: 0 means not on disk, 1 downloading, 2 on disk. Tapping a
 * downloaded meme opens it directly, while a downloaded troll is kept in selectedMeme and the user
 * first picks a gallery photo, which reaches the ImagePicker through onActivityResult.
 */
package com.fennolor.art.studio.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.ads.AdCallback;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.common.AppUtils;
import com.fennolor.art.studio.common.prefs.Prefs;
import com.fennolor.art.studio.network.HttpHelper;
import com.fennolor.art.studio.social.feed.MemeAdapter;
import com.fennolor.art.studio.social.model.Meme;
import com.fennolor.art.studio.m.g.ImagePicker;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

public class MemeChooserFragment extends Fragment implements MemeAdapter.MemeItemListener {

    private FragmentActivity activity;
    private RecyclerView recyclerView;
    private MemeAdapter adapter;
    private List<Meme> memes;
    private ImagePicker galleryPicker;
    /**
     * The troll whose file name is passed to the editor once the gallery photo comes back.
     */
    private Meme selectedMeme;



    /**
     * True gives a 3-column meme grid, false a 4-column troll grid, each with its own spacing
     * dimension.
     */
    private boolean memeMode;

    /**
     * The pick callback opens the editor with the picked image as a non-meme, so the troll extras
     * are added.
     */
    private void initPicker() {
        galleryPicker = new ImagePicker(activity);
        galleryPicker.setCallback(new ImagePicker.PickCallback() {
            @Override
            public void onImagePicked() {
                openEditor(galleryPicker.imagePath, false);
            }
        });
    }

    /**
     * The editor starts only in the ad's close callback, so the user sees the interstitial first.
     */
    private void openEditor(final String path, final boolean isMeme) {
        AdHelper.showInterstitial(activity, new AdCallback() {
            @Override
            public void onAdClosed() {
                int MAX_SIZE = AppUtils.getMaxImageSize(activity, 1, 1500.0F);
                Intent intent = new Intent(activity, FrameEditorActivity.class);
                intent.putExtra("selectedImagePath", path);
                intent.putExtra("isSession", false);
                intent.putExtra("MAX_SIZE", MAX_SIZE);
                intent.putExtra("meme", true);
                // For a troll the gallery image is the photo and selectedMeme supplies the sticker
                // name; for a meme only the save tag differs.
                if (!isMeme) {
                    intent.putExtra("selectedSticker", "Troll");
                    intent.putExtra("name", selectedMeme.getFileName());
                    intent.putExtra("saveMessage", "#troll");
                }else
                    intent.putExtra("saveMessage", "#meme");
                startActivity(intent);
            }
        });

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1609 matches the request code used in pickFromGallery; other results and cancelled picks
        // are ignored.
        if (requestCode == 1609 && resultCode == Activity.RESULT_OK) {
            galleryPicker.handleResult(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_view, container, false);
        activity = getActivity();

        view.findViewById(R.id.gallery_header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        ((TextView)view.findViewById(R.id.textView_header)).setText("Choose photo");
        recyclerView = (RecyclerView) view.findViewById(R.id.rcv_collection);

        int numColumn;
        float decoration;
        if (memeMode) {
            numColumn = 3;
            decoration = getResources().getDimension(R.dimen.item_make_meme_choose_meme_decoration);
        } else {
            numColumn = 4;
            decoration = getResources().getDimension(R.dimen.item_make_meme_choose_troll_decoration);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), numColumn);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(numColumn,
                (int) decoration, true));
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Init picker
        initPicker();

        // Screen width minus the spacing around and between columns, split evenly: a 1080 px
        // screen, 12 px spacing and 4 columns give (1080 - 12 * 5) / 4 = 255 px per item.
        float itemSize = (getResources().getDisplayMetrics().widthPixels - decoration * (numColumn + 1)) / numColumn;

        adapter = new MemeAdapter(activity, R.layout.item_make_meme_title, R.layout.item_make_meme_choose);
        adapter.setItemSize((int) itemSize);
        adapter.setHasStableIds(true);
        adapter.setMemes(memes);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        FrameLayout adViewContainer = (FrameLayout) view.findViewById(R.id.ll_collection_sponsored);
        // Ad-free users get the banner container hidden instead of loaded.
        if (Prefs.isAdFree(activity))
            adViewContainer.setVisibility(View.GONE);
        else
        AdHelper.loadBannerAd(activity, adViewContainer, 1, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSelectionChanged(boolean itemSelected, int count) {

    }

    @Override
    public void onMemeClick(final Meme meme, final int position) {
        // State 1 falls through both branches, so taps on an item that is still downloading do
        // nothing.
        if (meme.getDownloadType() == 2) {
            if (meme.isMeme()) {
                openEditor(meme.getStorageFile(activity).getAbsolutePath(), true);
            }else {
                selectedMeme = meme;
                pickFromGallery();
            }
        } else if (meme.getDownloadType() == 0) {
            // The parent folder is created first, so the download handler has a place to write the
            // file.
            if (!meme.getStorageFile(activity).getParentFile().isDirectory()) {
                meme.getStorageFile(activity).getParentFile().mkdirs();
            }
            // Marking the item as downloading and refreshing its row before the request blocks
            // repeat taps from starting a second download.
            meme.setDownloadType(1);
            adapter.notifyItemChanged(position);
            HttpHelper.get(activity, meme.getUrl(activity, meme.isMeme()), null, new FileAsyncHttpResponseHandler(meme.getStorageFile(activity)) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Toast.makeText(activity, R.string.download_failure, Toast.LENGTH_SHORT).show();
                    // On failure the partial file is deleted and the state goes back to 0 so a later
                    // tap can retry.
                    deleteTargetFile();
                    meme.setDownloadType(0);
                    adapter.notifyItemChanged(position);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // The item is only marked as on disk; the user taps again to open it.
                    meme.setDownloadType(2);
                    adapter.notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Removes this fragment through the activity's fragment manager and always returns true.
     */
    public boolean closeFragment() {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();

        return true;
    }

    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // The request code must match the one checked in onActivityResult; with no app to
            // handle the intent a toast is shown instead.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1609);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_LONG).show();
        }
    }
    public void setMemeMode(boolean memeMode) {
        this.memeMode = memeMode;
    }
    public void setMemes(List<Meme> memes) {
        this.memes = memes;
    }
}
