/*
 * Shows one page of sticker or frame items in a list, built once from fragment arguments. The full
 * list is picked by the is_frame flag, then narrowed by type: 0 keeps all, 1 keeps status 2, 2
 * keeps downloaded items, 3 keeps items matching online_type. The result goes to
 * StickerShopAdapter. Item clicks and removals are forwarded to the hosting context when it
 * implements OnStickerActionListener. The host can later call refreshItem, refreshAll or
 * refreshUsedItems to resync rows, and updateEmptyView switches the empty animation after each
 * change.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fennolor.art.studio.adapter.StickerShopAdapter;
import com.fennolor.art.studio.ads.VideoAdManager;
import com.fennolor.art.studio.databinding.FragmentStickerFramePagerBinding;
import com.fennolor.art.studio.model.OnStickerActionListener;
import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.FileUtils;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration2;

import java.util.ArrayList;
import java.util.List;

import cas.car.photo.frames.R;

public class StickerFrameFragment extends Fragment {
    /**
     * Page filter read from the "type" argument; any value other than 0 to 3 leaves items as a new
     * empty list.
     */
    private int type;
    private boolean isFrame;
    private StickerShopAdapter adapter;
    /**
     * items is what the adapter shows, while frameList and stickerList keep the full argument
     * lists so refreshUsedItems can rebuild items from scratch. For type 0, items is the same list
     * object as the argument list.
     */
    private List<StickerItem> items, frameList, stickerList;
    private FragmentStickerFramePagerBinding binding;
    /**
     * Stays null when the host context does not implement OnStickerActionListener, so every
     * callback checks it before use.
     */
    private OnStickerActionListener listener;

    // Helper method: Filter stickers by online type
    private List<StickerItem> filterByOnlineType(List<StickerItem> list, String onlineType) {
        // Builds a new list in input order; each item's online type must be non-null because
        // equals is called on it.
        List<StickerItem> result = new ArrayList<>();
        for (StickerItem item : list) {
            if (item.getOnlineType().equals(onlineType)) {
                result.add(item);
            }
        }
        return result;
    }

    // Helper method: Filter downloaded stickers
    private List<StickerItem> filterDownloaded(List<StickerItem> list) {
        // Keeps input order and leaves the source list unchanged.
        List<StickerItem> result = new ArrayList<>();
        for (StickerItem item : list) {
            if (item.isDownloaded()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Runs after the adapter is set and after every removal or rebuild. When no rows remain it
     * reloads and restarts the looping animation at 1.8x scale; otherwise it hides the view and
     * cancels the animation so it does not keep running while hidden.
     */
    private void updateEmptyView() {
        if (adapter.getItemCount() <= 0) {
            binding.emptyView.setVisibility(View.VISIBLE);
            binding.emptyAnimation.setAnimation("em.json");
            binding.emptyAnimation.loop(true);
            binding.emptyAnimation.setScale(1.8F);
            binding.emptyAnimation.playAnimation();
        } else {
            binding.emptyView.setVisibility(View.GONE);
            binding.emptyAnimation.cancelAnimation();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface leaves listener null instead of failing
            // the attach.
            listener = (OnStickerActionListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept across view recreations, so the list, adapter and listeners are set
        // up only on the first call, and later calls return the same root view.
        if (binding == null) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_sticker_frame_pager, container, false);

            // Without arguments nothing is set up: adapter and items stay null and the empty view
            // is never updated.
            if (getArguments() != null) {
                type = getArguments().getInt("type", 0);
                isFrame = getArguments().getBoolean("is_frame", false);
                frameList = getArguments().getParcelableArrayList("frame_list");
                stickerList = getArguments().getParcelableArrayList("sticker_list");

                // The list chosen here must be present in the arguments for types 1 to 3, which
                // iterate over it.
                List<StickerItem> tmp = isFrame ? frameList : stickerList;
                items = new ArrayList<>();

                if (type == 0) {
                    items = tmp;
                } else if (type == 1) {
                    // Example: statuses [2, 1, 2] keep the first and third items, in that order.
                    for (StickerItem item : tmp) {
                        if (item.getStatus() == 2) {
                            items.add(item);
                        }
                    }
                    items.size();
                } else if (type == 2) {
                    items = filterDownloaded(tmp);
                } else if (type == 3) {
                    items = filterByOnlineType(tmp, getArguments().getString("online_type", ""));
                }

                adapter = new StickerShopAdapter(items, getActivity(), R.layout.item_sticker_shop);
                if (type == 1) {
                    // Only the in-use page (type 1) offers delete.
                    adapter.setDeleteEnabled(true);
                    adapter.setOnDeleteListener(new StickerShopAdapter.OnDeleteListener() {
                        @Override
                        public void onDelete(StickerItem item, int pos) {
                            // The file path uses "/f/" for frames and "/s/" for stickers followed
                            // by the item name. Setting status 1 makes onBind label the item with
                            // the download text on other pages that share the object. The file is
                            // deleted before the row is removed, and the listener is told the
                            // name.
                            FileUtils.delete(FileUtils.getPath(getActivity(), (isFrame ? "/f/" : "/s/") + item.getName(), "", false));
                            item.setStatus(1);
                            adapter.removeItem(pos);
                            updateEmptyView();
                            if (listener != null) {
                                listener.onItemRemoved(item.getName());
                            }
                        }
                    });
                }
                // Rows are not selectable; a click passes the item and its adapter position
                // straight to the host.
                adapter.setSelectionEnabled(false);
                adapter.setOnItemClickListener(new StickerShopAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(StickerItem item, int pos) {
                        if (listener != null) {
                            listener.onItemClick(item, pos);
                        }
                    }
                });
                adapter.setOnBindListener(new StickerShopAdapter.OnBindListener() {
                    @Override
                    public void onBind(StickerItem item, StickerShopAdapter.ViewHolder holder) {
                        // Label rules: status 2 shows use. Status 1 shows download, or
                        // download_watch_video for a premium item when either video ad is ready.
                        // Any other status shows use.
                        if (item.getStatus() == 2) {
                            holder.getActionButton().setText(getString(R.string.use));
                        } else if (item.getStatus() == 1) {
                            if (item.isPremium()) {
                                if (VideoAdManager.getInstance().isVideoAdReady() || VideoAdManager.getInstance().isFallbackVideoAdReady()) {
                                    holder.getActionButton().setText(getString(R.string.download_watch_video));
                                } else {
                                    holder.getActionButton().setText(getString(R.string.download));
                                }
                            } else {
                                holder.getActionButton().setText(getString(R.string.download));
                            }
                        } else {
                            holder.getActionButton().setText(getString(R.string.use));
                        }
                    }
                });
                // Item spacing comes from padding_main_frame_list, passed to the decoration with a
                // span of 2 and no edge spacing.
                int paddingFrame = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
                binding.recyclerView.setHasFixedSize(true);
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                GridSpacingItemDecoration2 dec = new GridSpacingItemDecoration2(paddingFrame, 2);
                dec.setIncludeEdge(false);
                binding.recyclerView.addItemDecoration(dec);
                binding.recyclerView.setAdapter(adapter);
                updateEmptyView();
            }
        }
        return binding.getRoot();
    }

    public List<StickerItem> getItems() {
        // Before onCreateView fills items, this returns a new empty list, so callers never receive
        // null.
        return items == null ? new ArrayList<StickerItem>() : items;
    }

    public int getType() {
        return type;
    }

    public void refreshItem(int position) {
        // Does nothing when the view was never built.
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public void refreshAll() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the in-use selection (status 2) from the full list chosen by isFrame and replaces
     * the adapter's data. This needs both the adapter and that list, so it may only run after
     * onCreateView built them from arguments.
     */
    public void refreshUsedItems() {
        List<StickerItem> listAll = isFrame ? frameList : stickerList;
        List<StickerItem> select = new ArrayList<>();
        for (StickerItem item : listAll) {
            if (item.getStatus() == 2) {
                select.add(item);
            }
        }
        items = select;
        adapter.setItems(select);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }
}
