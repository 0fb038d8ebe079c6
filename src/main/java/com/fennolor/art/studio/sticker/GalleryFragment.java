/*
 * Hosts the gallery header and the area where its pages go, and closes them. The album and photo
 * pages are added to the parent fragment manager under TAG_ALBUMS and TAG_PHOTOS. That makes them
 * siblings of this fragment, so they have to be removed by tag along with it.
 */
package com.fennolor.art.studio.sticker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cas.car.photo.frames.R;

/**
 * The gallery overlay: its header and a page area that shows the albums, then an album's photos.
 */
public class GalleryFragment extends Fragment {
    public static final String TAG = "gallery";
    public static final String TAG_ALBUMS = "gallery_albums";
    public static final String TAG_PHOTOS = "gallery_photos";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGallery();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the fragment manager restores the album page itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getParentFragmentManager().beginTransaction()
                    .add(R.id.fml_gallery_pages, new GalleryAlbumFragment(), TAG_ALBUMS).commitAllowingStateLoss();
        }
    }

    /** From an album's photos goes back to the album list, else closes the gallery with its pages. */
    public void closeGallery() {
        FragmentManager manager = getParentFragmentManager();
        // With a photo page open, back only returns to the albums and the gallery stays open.
        if (manager.findFragmentByTag(TAG_PHOTOS) instanceof GalleryPhotoFragment) {
            ((GalleryPhotoFragment) manager.findFragmentByTag(TAG_PHOTOS)).closePhotos();
            return;
        }
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        for (String tag : new String[]{TAG_PHOTOS, TAG_ALBUMS}) {
            Fragment page = manager.findFragmentByTag(tag);
            if (page != null) {
                transaction.remove(page);
            }
        }
        // The pages and this fragment go in one transaction so none is left behind.
        transaction.remove(this).commitAllowingStateLoss();
    }
}
