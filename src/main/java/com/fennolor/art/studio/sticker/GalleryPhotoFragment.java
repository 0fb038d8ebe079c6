/*
 * Shows the pictures of one folder in a three-column grid of square cells and opens a tapped
 * picture in SaveActivity. The folder path travels in the fragment arguments from newInstance to
 * onCreateView. The picture list comes from GalleryAlbumFragment.images, so it is newest first.
 * closePhotos undoes what GalleryAlbumFragment.openAlbum did.
 */
package com.fennolor.art.studio.sticker;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.activity.SaveActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * The photos of one album; a tap opens the photo in the save screen to view and share it.
 */
public class GalleryPhotoFragment extends Fragment {

    static GalleryPhotoFragment newInstance(File album) {
        Bundle args = new Bundle();
        // The path is kept in the arguments, which survive the fragment being recreated, rather
        // than in a field.
        args.putString("album", album.getAbsolutePath());
        GalleryPhotoFragment fragment = new GalleryPhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_list, container, false);
        // This page shares the album list's layout; its empty notice is not used here.
        view.findViewById(R.id.txt_gallery_empty).setVisibility(View.GONE);
        final List<File> photos = GalleryAlbumFragment.images(new File(getArguments().getString("album")));
        // Each cell is a third of the screen width, for example 360 pixels on a 1080-pixel screen,
        // and images are loaded at that size.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        RecyclerView list = view.findViewById(R.id.rcv_gallery_list);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
                // Two pixels of padding on each side leave a gap between neighbouring photos.
                image.setPadding(2, 2, 2, 2);
                return new RecyclerView.ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                Picasso.with(getActivity()).load(photos.get(position)).placeholder(R.color.place_holder_even).resize(size, size).centerCrop().into((ImageView) holder.itemView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SaveActivity.class);
                        // Read at click time so a recycled holder opens the photo it now shows.
                        intent.putExtra("imagePath", photos.get(holder.getAdapterPosition()).getAbsolutePath());
                        // The message handed over is the hashtag_twitter string followed by a
                        // space.
                        intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
                        startActivity(intent);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        });
        return view;
    }

    /** Back to the album list. */
    public void closePhotos() {
        Fragment albums = getParentFragmentManager().findFragmentByTag(GalleryFragment.TAG_ALBUMS);
        // Removing this page and showing the album list happen in one commit; if the list is gone,
        // only the removal is done.
        androidx.fragment.app.FragmentTransaction transaction = getParentFragmentManager().beginTransaction().remove(this);
        if (albums != null) {
            transaction.show(albums);
        }
        transaction.commitAllowingStateLoss();
    }
}
