/*
 * The editor's sticker picker. A horizontal list shows the downloaded packs from
 * DataCache.packData, and a four-column grid shows the stickers of the chosen pack. Choosing a
 * pack or a sticker is reported to the host activity only when it implements ItemSelectListener.
 * packIndex is the shared state between refreshList, showPack and findItemView: it records which
 * pack's stickers are in the grid. On first creation, the arguments can preselect a pack and
 * position, or a sticker file or troll face to add at once.
 */
package com.fennolor.art.studio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.social.model.Meme;
import com.fennolor.art.studio.sticker.ItemSelectListener;
import com.fennolor.art.studio.util.DataCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's sticker picker: the downloaded sticker packs and the stickers of the chosen one. A
 * tap hands the sticker to the host. Its arguments are the editor's extras: "selectedSticker" (a
 * pack, a sticker file, or "Troll" with the troll's "name") with "selectedStickerPos" pick what to
 * show and add first.
 */
public class ShopFragment extends Fragment {
    /**
     * Only packs that report themselves downloaded; the pack adapter is rebuilt over this list on
     * each refresh.
     */
    private final List<StickerItem> packs = new ArrayList<>();
    private final List<StickerItem> stickers = new ArrayList<>();
    private RecyclerView packList;
    private RecyclerView stickerList;
    /**
     * Index of the pack shown; showPack keeps it at 0 or above, and refreshList clamps it.
     */
    private int packIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_shop, container, false);
        packList = view.findViewById(R.id.rcv_fragment_sticker_shop_packs);
        packList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        stickerList = view.findViewById(R.id.rcv_fragment_sticker_shop_stickers);
        stickerList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        ItemAdapter stickerAdapter = new ItemAdapter(stickers, getActivity(), R.layout.item_overlay_pattern);
        stickerAdapter.setShowNames(false);
        stickerAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerItem item, int position) {
                add(item, position);
            }
        });
        stickerList.setAdapter(stickerAdapter);
        // Must follow setting the sticker adapter, because showPack notifies stickerList's
        // adapter.
        refreshList();
        // Arguments apply only on first creation, so a restored fragment doesn't add the sticker
        // again.
        if (savedInstanceState == null && getArguments() != null) {
            openFromArguments(getArguments());
        }
        return view;
    }

    private void openFromArguments(Bundle args) {
        String selected = args.getString("selectedSticker");
        if (selected == null) {
            return;
        }
        // A troll name gives the troll's storage file, added as a file sticker (type 2) at
        // position 0.
        if (selected.equals("Troll") && args.getString("name") != null) {
            File troll = Meme.storageFile(getActivity(), false, args.getString("name"));
            add(new StickerItem(2, troll.getName(), troll.getAbsolutePath(), 0), 0);
        } else if (new File(selected).isFile()) {
            add(new StickerItem(2, new File(selected).getName(), selected, 0), 0);
        } else {
            useSticker(selected);
            int position = args.getInt("selectedStickerPos", -1);
            // An out-of-range or missing position (-1) shows the pack without adding a sticker.
            if (position >= 0 && position < stickers.size()) {
                add(stickers.get(position), position);
            }
        }
    }

    private void add(StickerItem sticker, int position) {
        // Without an ItemSelectListener host, the choice is dropped.
        if (getActivity() instanceof ItemSelectListener) {
            ((ItemSelectListener) getActivity()).onItemSelected(sticker, position);
        }
    }

    /** Reloads the downloaded packs, keeping the chosen one when it is still there. */
    public void refreshList() {
        packs.clear();
        if (DataCache.packData != null) {
            for (StickerItem pack : DataCache.packData.getStickerPacks()) {
                if (pack.isDownloaded()) {
                    packs.add(pack);
                }
            }
        }
        ItemAdapter packAdapter = new ItemAdapter(packs, getActivity(), R.layout.item_overlay_pattern);
        packAdapter.setSelectable(true);
        packAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerItem item, int position) {
                showPack(position);
            }
        });
        packList.setAdapter(packAdapter);
        // Keeps the earlier pack when it still exists: packIndex 3 with two packs shows index 1,
        // and with no packs the index is -1, which clears the grid.
        showPack(Math.min(packIndex, packs.size() - 1));
    }

    /** Shows the downloaded pack of that name. */
    public void useSticker(String name) {
        // There is no break, so when names repeat, the last match ends up shown; an unknown name
        // changes nothing.
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getName().equals(name)) {
                showPack(i);
            }
        }
    }

    private void showPack(int index) {
        // A -1 is stored as 0, so packIndex is never negative even when no pack is shown.
        packIndex = Math.max(0, index);
        stickers.clear();
        if (index >= 0) {
            stickers.addAll(packs.get(index).getItems(getActivity(), false));
            ((ItemAdapter) packList.getAdapter()).setSelectedPosition(index);
            if (getActivity() instanceof ItemSelectListener) {
                ((ItemSelectListener) getActivity()).onSelectionChanged(index);
                ((ItemSelectListener) getActivity()).onStickerChanged(packs.get(index).getName());
            }
        }
        // Runs even when no pack was shown, so the grid is emptied.
        stickerList.getAdapter().notifyDataSetChanged();
    }

    /** The view of the sticker at position when pack is the one shown and laid out, else null. */
    public View findItemView(int pack, int position) {
        // Null when the grid shows another pack or the view doesn't exist yet.
        if (pack != packIndex || stickerList == null) {
            return null;
        }
        // Null too when that position isn't laid out, for example when it is scrolled off screen.
        RecyclerView.ViewHolder holder = stickerList.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
