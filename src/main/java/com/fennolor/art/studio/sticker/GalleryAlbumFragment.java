/*
 * Scans external storage for folders that contain images, lists them as albums, and switches to an
 * album's photo page on a tap. images lists and sorts the pictures of one folder and is also used
 * by the photo page. albums gathers candidate folders and keeps those with at least one picture.
 * Pages are added, hidden and removed through the parent fragment manager, the same one
 * GalleryFragment uses, and are looked up there by their tags.
 */
package com.fennolor.art.studio.sticker;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The folders on external storage that hold images: the app's save folder first, then the
 * folders of DCIM and Pictures, each with its cover, name and count. A tap shows its photos.
 */
public class GalleryAlbumFragment extends Fragment {

    /** The images of a folder, newest first. */
    static List<File> images(File folder) {
        List<File> images = new ArrayList<>();
        // listFiles gives null when the folder can't be listed, and that ends in an empty list.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Lower-casing in a fixed locale makes the extension check case-insensitive, so
                // IMG.JPG counts.
                String name = file.getName().toLowerCase(Locale.US);
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".webp"))) {
                    images.add(file);
                }
            }
        }
        java.util.Collections.sort(images, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return images;
    }

    private List<File> albums() {
        List<File> candidates = new ArrayList<>();
        // The save folder is put first, so it heads the album list when it has images.
        candidates.add(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)));
        for (String root : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            File dir = Environment.getExternalStoragePublicDirectory(root);
            candidates.add(dir);
            File[] children = dir.listFiles();
            if (children != null) {
                // File sorts by path name, so subfolders appear in alphabetical order.
                Arrays.sort(children);
                candidates.addAll(Arrays.asList(children));
            }
        }
        List<File> albums = new ArrayList<>();
        for (File candidate : candidates) {
            // Only one level below DCIM and Pictures is looked at. A folder met twice, for
            // instance the save folder if it lies directly under Pictures, is kept once at its
            // first place.
            if (candidate.isDirectory() && !images(candidate).isEmpty() && !albums.contains(candidate.getAbsoluteFile())) {
                albums.add(candidate.getAbsoluteFile());
            }
        }
        return albums;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_list, container, false);
        final List<File> albums = albums();
        view.findViewById(R.id.txt_gallery_empty).setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = view.findViewById(R.id.rcv_gallery_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_album, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                File album = albums.get(position);
                List<File> images = images(album);
                ((TextView) holder.itemView.findViewById(R.id.txt_item_gallery_album_name)).setText(album.getName());
                ((TextView) holder.itemView.findViewById(R.id.txt_item_gallery_album_count)).setText(String.valueOf(images.size()));
                // The first image is the newest, so it becomes the cover; albums holds only
                // folders that had an image when they were listed.
                Picasso.with(getActivity()).load(images.get(0)).placeholder(R.color.place_holder_even).resize(120, 120).centerCrop()
                        .into((ImageView) holder.itemView.findViewById(R.id.imv_item_gallery_album_cover));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so a recycled holder opens the album
                        // it shows now.
                        openAlbum(albums.get(holder.getAdapterPosition()));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return albums.size();
            }
        });
        return view;
    }

    private void openAlbum(File album) {
        // The list is hidden rather than removed so closePhotos can show it again; the photos page
        // gets TAG_PHOTOS so closeGallery can find it.
        getParentFragmentManager().beginTransaction()
                .hide(this)
                .add(R.id.fml_gallery_pages, GalleryPhotoFragment.newInstance(album), GalleryFragment.TAG_PHOTOS)
                .commitAllowingStateLoss();
    }

    /** Closes the album list, and with it the gallery it fills. */
    public void closeAlbums() {
        Fragment gallery = getParentFragmentManager().findFragmentByTag(GalleryFragment.TAG);
        // When the gallery host can't be found, only this page is removed.
        if (gallery instanceof GalleryFragment) {
            ((GalleryFragment) gallery).closeGallery();
        } else {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
