/*
 * Shows one pack's items in a four-column grid with names hidden; the pack comes from the list and
 * index given through setItems. A tap on an item passes it to the host activity, when that
 * implements ItemSelectListener, and then removes this fragment. The back button removes the
 * fragment as well. setItems must be called before the view is made, or the view comes up with no
 * header text and an empty grid.
 */
package com.fennolor.art.studio.sticker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.r.ItemSelectListener;

import java.util.List;

/**
 * The thumbnails of one pack; a tap hands the item to the host and closes.
 */
public class ThumbFragment extends Fragment {
    private List<StickerItem> packs;
    private int position;
    private boolean isFrame;

    /**
     * The position must be a valid index into the list at the time onCreateView runs.
     */
    public void setItems(List<StickerItem> packs, int position, boolean isFrame) {
        this.packs = packs;
        this.position = position;
        this.isFrame = isFrame;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thumb, container, false);
        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeThumbs();
            }
        });
        // Without items only the back button is wired.
        if (packs == null) {
            return view;
        }
        StickerItem pack = packs.get(position);
        ((TextView) view.findViewById(R.id.textView_header)).setText(pack.getName());
        RecyclerView list = view.findViewById(R.id.rcv_thumb_list);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        ItemAdapter adapter = new ItemAdapter(pack.getItems(getActivity(), isFrame), getActivity(), R.layout.item_overlay_pattern);
        adapter.setShowNames(false);
        adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerItem item, int index) {
                // A host that does not implement the interface gets nothing, but the thumbnails
                // still close.
                if (getActivity() instanceof ItemSelectListener) {
                    ((ItemSelectListener) getActivity()).onFrameSelected(item, index);
                }
                closeThumbs();
            }
        });
        list.setAdapter(adapter);
        return view;
    }

    public void closeThumbs() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the removal go through after the activity has saved its
            // state, where commit would throw.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
