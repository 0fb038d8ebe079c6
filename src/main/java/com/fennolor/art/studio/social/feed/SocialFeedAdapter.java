/*
 * Binds a mixed feed list into a RecyclerView. Each element is classed by its runtime type into a
 * view-type id: a Post, a nested list of tags or categories, one of several ad objects, or null
 * for an ad slot. onCreateViewHolder and onBindViewHolder switch on that id to build and fill the
 * matching holder. Post rows load their image with Picasso, and a tapped GIF post is replaced in
 * place by a Glide-loaded animation; user actions go to one PostActionListener. Display flags are
 * changed by setters that never notify the view, and the optional footer row adds one to the count
 * and sits last.
 */
package com.fennolor.art.studio.social.feed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.fennolor.art.studio.ads.RewardManager;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.time.TimeUtils;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration2;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.startapp.sdk.ads.banner.Mrec;
import com.startapp.sdk.ads.nativead.NativeAdDetails;

import com.volokh.danylo.hashtaghelper.HashTagHelper;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.List;

public class SocialFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType; they only need to be distinct, and
     * ADMOB_RECTANGLE_ADS_TYPE and START_APP_RECTANGLE_ADS_TYPE share RectangleAdHolder and its
     * layout.
     */
    private static final int POST_TYPE = 1;
    private static final int LOADING_TYPE = 2;
    private static final int FACEBOOK_ADS_TYPE = 3;
    private static final int GOOGLE_ADS_TYPE = 4;
    private static final int ADMOB_RECTANGLE_ADS_TYPE = 5;
    private static final int START_APP_RECTANGLE_ADS_TYPE = 6;
    private static final int HASH_TAG_LIST_TYPE = 7;
    private static final int CATEGORY_LIST_TYPE = 8;
    private static final int START_APP_ADS_TYPE = 9;
    /**
     * The feed list, held by reference, so removeItem also removes from the caller's list;
     * elements may be null, which resolveViewType treats as an ad slot.
     */
    private List<Object> items;
    /**
     * Read at click time by each anonymous click listener, so a later setListener reaches rows
     * already bound; PostHolder's hashtag callback instead keeps the instance passed when that
     * holder was created.
     */
    private PostActionListener listener;
    /**
     * When true, getItemCount adds one footer row after the items and getItemViewType reports it
     * as LOADING_TYPE.
     */
    private boolean showLoadingFooter;
    /**
     * When true, post image views also get the chosen placeholder as their background, not only as
     * Picasso's loading and error image.
     */
    private boolean showPlaceholderBackground = true;
    /**
     * When true, Picasso requests call fit(), which defers the load until the view is measured and
     * scales the image to that size.
     */
    private boolean crossFade = true;
    /**
     * When true, post images get a RoundedCornersTransformation with cornerRadius pixels.
     */
    private boolean roundedCorners = true;
    private boolean showEditButton;
    private int cornerRadius;
    /**
     * Switches post rows between the like wording and icons and the haha and not-funny set; read
     * on each bind.
     */
    private boolean hahaMode;
    /**
     * With useLightPlaceholder true, makes odd positions use place_holder_odd instead of
     * place_holder_even.
     */
    private boolean alternateRows = true;
    /**
     * Bind position that shows selectedIcon; -1 matches no row.
     */
    private int selectedPosition = -1;
    /**
     * Chooses colour placeholders (true) or the place_holder_item drawables (false) when a post
     * row is bound.
     */
    private boolean useLightPlaceholder = true;
    /**
     * Used for Picasso and Glide requests, string resources and relative time text while binding.
     */
    public Context context;
    /**
     * Set once by markReachedEnd; after that the footer's progress bar is bound as GONE.
     */
    private boolean reachedEnd;

    /**
     * Callbacks for post-row actions. The int argument is holder.getAdapterPosition() read when
     * the tap happens, which RecyclerView reports as -1 (NO_POSITION) while the row has no settled
     * position; onNoAuthorPost is the exception and gets the bind position.
     */
    public interface PostActionListener {
        void onLikeClicked(Post post, int selectedPosition);

        void onAuthorClicked(Post post, int selectedPosition);

        void onCommentClicked(Post post, int selectedPosition);

        void onFollowClicked(Post post, int selectedPosition);

        void onNoAuthorPost(Post post, int selectedPosition);

        /**
         * category is a tag tapped in a horizontal hashtag-list row.
         */
        void onHashTagClicked(String category);

        /**
         * hashTags are the tags the row's HashTagHelper finds in the caption text at tap time.
         */
        void onNotFunnyClicked(List<String> hashTags, Post post, int selectedPosition);

        /**
         * view is the tapped edit button; selectedTags are the caption's hashtags.
         */
        void onEditPost(View view, Post post, int selectedPosition, List<String> selectedTags);

        void onPostClicked(Post post, int selectedPosition);

        void onLikesClicked(Post post, int selectedPosition);

        /**
         * item is a hashtag tapped inside a post caption; it is delivered through the listener
         * that PostHolder kept at creation.
         */
        void onHashTagSelected(String item);
    }

    /**
     * The list is kept, not copied. The radius dimension is read once as float pixels and
     * truncated, so 7.5 becomes 7.
     */
    public SocialFeedAdapter(List<Object> items, Context context) {
        this.items = items;
        this.context = context;
        cornerRadius = (int) context.getResources().getDimension(R.dimen.radius_item_main_list);
    }


    /**
     * Removes the element and rebinds rows from position on, because binding uses the bind
     * position for placeholder parity, the selected icon and onNoAuthorPost. Example: removing
     * index 2 of 6 moves the old index-3 row to index 2, which now takes the even placeholder.
     * position must index items, not the footer.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    /**
     * Keeps the loading footer's progress bar hidden from now on. The footer row stays, so the
     * refresh targets it as the last row.
     */
    public void markReachedEnd() {
        // The footer is rebound through lastIndex; with showLoadingFooter false that index is the
        // last item instead, which is simply rebound unchanged.
        reachedEnd = true;
        notifyItemChanged(lastIndex());
    }

    /**
     * Hashtag taps inside captions reach only the listener that was set when each PostHolder was
     * created, so this is called before rows are created for those taps to arrive here.
     */
    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    public void setShowPlaceholderBackground(boolean showPlaceholderBackground) {
        this.showPlaceholderBackground = showPlaceholderBackground;
    }


    public void setCrossFade(boolean crossFade) {
        this.crossFade = crossFade;
    }

    /**
     * Swaps the list reference with no notify call; the RecyclerView sees the new data only after
     * a later notify from the caller.
     */
    public void setItems(List<Object> data) {
        items = data;
    }

    /**
     * Takes effect on each post row's next bind; no notify is made here.
     */
    public void setHahaMode(boolean hahaMode) {
        this.hahaMode = hahaMode;
    }

    public void setAlternateRows(boolean alternateRows) {
        this.alternateRows = alternateRows;
    }

    public void setRoundedCorners(boolean roundedCorners) {
        this.roundedCorners = roundedCorners;
    }

    public void setShowEditButton(boolean showEditButton) {
        this.showEditButton = showEditButton;
    }

    /**
     * Changes getItemCount by one without notifying, so a notify call has to follow for the footer
     * row to appear or vanish.
     */
    public void setShowLoadingFooter(boolean show) {
        showLoadingFooter = show;
    }

    /**
     * Stops a playing GIF and shows the GIF marker again so a tap can resume it. Nothing happens
     * unless the post is flagged as loaded, the holder is a PostHolder and its image drawable is a
     * running GifDrawable.
     */
    public void pauseGif(Post post, RecyclerView.ViewHolder holder) {
        if (post.isIsLoadedGif()) {
            if (holder != null) {
                if (holder instanceof PostHolder) {
                    PostHolder postHolder = (PostHolder) holder;
                    Drawable d = postHolder.imagePreview.getDrawable();
                    if (d != null && d instanceof GifDrawable) {
                        GifDrawable gifDrawable = (GifDrawable) d;
                        if (gifDrawable.isRunning()) {
                            gifDrawable.stop();
                            postHolder.gifLoadingView.setVisibility(View.VISIBLE); // show the gif indicator again
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with the footer give 11 rows, and row 10 is the footer.
        if (showLoadingFooter) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    /**
     * Returns -1 when there are no items and no footer.
     */
    private int lastIndex() {
        return getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer test comes first, so the footer position, equal to items.size(), is never
        // passed to items.get.
        if (showLoadingFooter) {
            if (position == getItemCount() - 1) {
                return LOADING_TYPE;
            } else {
                return resolveViewType(position);
            }
        } else {
            return resolveViewType(position);
        }
    }

    /**
     * Maps an element to a view-type id by runtime type. The specific ad classes are tested before
     * List, and anything unmatched falls to POST_TYPE, where onBindViewHolder casts it to Post, so
     * any other object type fails there.
     */
    private int resolveViewType(int position) {
        Object item = items.get(position);
        if (item == null) {
            // A null element is an ad slot with no ad object; RewardManager's setting picks which
            // native-ad layout it gets, and binding leaves that layout unfilled because every ad
            // branch skips null.
            if (RewardManager.getInstance().useAdmobNative()) {
                return GOOGLE_ADS_TYPE;
            } else {
                return FACEBOOK_ADS_TYPE;
            }
        } else {
            if (item instanceof AdView) {
                return ADMOB_RECTANGLE_ADS_TYPE;
            } else if (item instanceof Mrec) {
                return START_APP_RECTANGLE_ADS_TYPE;
            } else if (item instanceof NativeAdDetails) {
                return START_APP_ADS_TYPE;
            } else if (item instanceof UnifiedNativeAd) {
                return GOOGLE_ADS_TYPE;
            } else if (item instanceof NativeAd) {
                return FACEBOOK_ADS_TYPE;
            } else if (item instanceof List) {
                // A list becomes a horizontal strip whose first element picks the kind: a
                // HashTagCategory gives CATEGORY_LIST_TYPE, while any other first element or an
                // empty list gives HASH_TAG_LIST_TYPE.
                List<Object> listItem = (List<Object>) item;
                if (listItem != null && listItem.size() > 0) {
                    Object itemObject = listItem.get(0);
                    if (itemObject instanceof HashTagCategory) {
                        return CATEGORY_LIST_TYPE;
                    } else {
                        return HASH_TAG_LIST_TYPE;
                    }
                } else {
                    return HASH_TAG_LIST_TYPE;
                }
            } else {
                return POST_TYPE;
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed from the position with the same rules that chose the holder in
        // onCreateViewHolder, so each cast below matches the holder class.
        int type = getItemViewType(position);
        if (type == LOADING_TYPE) {
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            // Set on every bind because a recycled footer keeps whatever visibility it had last.
            loadingHolder.progressBar.setVisibility(reachedEnd ? View.GONE : View.VISIBLE);
        } else if (type == FACEBOOK_ADS_TYPE) {
            // Null ad slots are skipped in this and the following ad branches, leaving the
            // inflated layout as it was.
            if (items.get(position) != null) {
                NativeAd ad = (NativeAd) items.get(position);
                FacebookAdHolder adHolder = (FacebookAdHolder) holder;
                bindFacebookAd(adHolder, ad);
            }
        } else if (type == GOOGLE_ADS_TYPE) {
            if (items.get(position) != null) {
                UnifiedNativeAd ad = (UnifiedNativeAd) items.get(position);
                AdmobAdHolder adHolder = (AdmobAdHolder) holder;
                bindAdmobAd(ad, adHolder.getAdView(), adHolder);
            }
        } else if (type == START_APP_RECTANGLE_ADS_TYPE) {
            if (items.get(position) != null) {
                Mrec ad = (Mrec) items.get(position);
                RectangleAdHolder adHolder = (RectangleAdHolder) holder;
                // A recycled container may still hold the view of an earlier ad, so it is cleared
                // before the new one goes in.
                if (adHolder.adContainer.getChildCount() > 0) {
                    adHolder.adContainer.removeAllViews();
                }
                // The ad view may still sit in an earlier holder, and a view can have only one
                // parent, so it is removed from there first.
                if (ad.getParent() != null) {
                    ((ViewGroup) ad.getParent()).removeView(ad);
                }
                adHolder.adContainer.addView(ad);
            }
        } else if (type == START_APP_ADS_TYPE) {
            if (items.get(position) != null) {
                NativeAdDetails ad = (NativeAdDetails) items.get(position);
                StartAppAdHolder adHolder = (StartAppAdHolder) holder;
                bindStartAppAd(context, ad, adHolder);
            }
        } else if (type == ADMOB_RECTANGLE_ADS_TYPE) {
            if (items.get(position) != null) {
                AdView ad = (AdView) items.get(position);
                RectangleAdHolder adHolder = (RectangleAdHolder) holder;
                if (adHolder.adContainer.getChildCount() > 0) {
                    adHolder.adContainer.removeAllViews();
                }
                // Same detach step as the Mrec branch, since the AdView object lives in the list
                // and may still sit in another container.
                if (ad.getParent() != null) {
                    ((ViewGroup) ad.getParent()).removeView(ad);
                }
                adHolder.adContainer.addView(ad);
                // A fresh AdRequest is built and loaded on every bind of this row, including
                // rebinds after scrolling back to it.
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.loadAd(adRequest);
            }
        } else if (type == CATEGORY_LIST_TYPE) {
            if (items.get(position) != null) {
                StickerGalleryHolder stickerHolder = (StickerGalleryHolder) holder;
                List<Object> stickerList = (List<Object>) items.get(position);
                // The nested list element is passed whole to the row's CategoryAdapter, which the
                // holder created once.
                stickerHolder.stickerAdapter.setItems(stickerList);
            }
        } else if (type == HASH_TAG_LIST_TYPE) {
            if (items.get(position) != null) {
                HashTagHolder hashTagHolder = (HashTagHolder) holder;
                List<Object> categoryList = (List<Object>) items.get(position);
                // Set on each bind; the callback reads listener when a tag is tapped, so with no
                // listener taps are ignored.
                hashTagHolder.tagAdapter.setClickListener(new HashTagAdapter.HashTagClickListener() {
                    @Override
                    public void onHashTagClick(String item) {
                        if (listener != null) {
                            listener.onHashTagClicked(item);
                        }
                    }
                });
                hashTagHolder.tagAdapter.setItems(categoryList);
            }
        } else if (type == POST_TYPE) {
            final PostHolder postHolder = (PostHolder) holder;
            final Post post = (Post) items.get(position);
            // Two placeholders are picked: backgroundPlaceholderItem for even positions and
            // backgroundPlaceholderColor for odd ones. Trace with useLightPlaceholder and
            // alternateRows true: position 4 gets place_holder_even, position 5 place_holder_odd;
            // with alternateRows false both get place_holder_even. With useLightPlaceholder false,
            // even rows keep place_holder_item_even and odd rows get place_holder_item_odd or
            // place_holder_item_even.
            int backgroundPlaceholderColor = R.color.place_holder_even;
            int backgroundPlaceholderItem = R.drawable.place_holder_item_even;
            if (useLightPlaceholder) {
                backgroundPlaceholderItem = R.color.place_holder_even;
                if (alternateRows) {
                    backgroundPlaceholderColor = R.color.place_holder_odd;
                }
            } else {
                if (alternateRows) {
                    backgroundPlaceholderColor = R.drawable.place_holder_item_odd;
                } else {
                    backgroundPlaceholderColor = R.drawable.place_holder_item_even;
                }
            }
            // imageType 1 marks a GIF post: Picasso loads the file as a still image here, and the
            // animated version is fetched with Glide only when the image is tapped, through
            // toggleGif.
            if (post.imageType == 1) {//gif
                // Resetting the flag sends the first tap after a rebind down toggleGif's
                // fresh-load path, since the Picasso image now in the view is not a GifDrawable.
                post.setIsLoadedGif(false);
                postHolder.gifLoadingView.setVisibility(View.VISIBLE); // show gif indicator until the gif is played
                RequestCreator rc = Picasso.with(context).load(post.imagePath);
                if (rc != null) {
                    // Tagging with the context lets Picasso pause, resume or cancel this screen's
                    // requests as a group by that tag.
                    rc.tag(context);
                    // The placeholder serves as both loading and error image, picked by position
                    // parity.
                    if (position % 2 == 0) {
                        rc.placeholder(backgroundPlaceholderItem);
                        rc.error(backgroundPlaceholderItem);
                        if (showPlaceholderBackground) {
                            int temp = backgroundPlaceholderItem;
                            postHolder.imagePreview.setBackgroundResource(temp);
                        }
                    } else {
                        rc.placeholder(backgroundPlaceholderColor);
                        rc.error(backgroundPlaceholderColor);
                        if (showPlaceholderBackground) {
                            int temp = backgroundPlaceholderColor;
                            postHolder.imagePreview.setBackgroundResource(temp);
                        }
                    }
                    if (roundedCorners) {
                        // The second argument is the margin, 0, so corners are cut right at the
                        // image edge.
                        rc.transform(new RoundedCornersTransformation(cornerRadius, 0));
                    }
                    if (crossFade) {
                        rc.fit();
                    }

                    rc.into(postHolder.imagePreview);
                }
            } else {
                //stop loading indicator for gif item
                stopLoading(postHolder.loadingAnimation);
                // A recycled holder may last have shown a GIF post, so its Lottie animation is
                // cancelled and the GIF marker hidden before the still image loads.
                postHolder.gifLoadingView.setVisibility(View.GONE); // not a gif: hide gif indicator
                RequestCreator rc = Picasso.with(context).load(post.imagePath);
                if (rc != null) {
                    rc.tag(context);
                    if (position % 2 == 0) {
                        rc.placeholder(backgroundPlaceholderItem);
                        rc.error(backgroundPlaceholderItem);
                        if (showPlaceholderBackground) {
                            int temp = backgroundPlaceholderItem;
                            postHolder.imagePreview.setBackgroundResource(temp);
                        }
                    } else {
                        rc.placeholder(backgroundPlaceholderColor);
                        rc.error(backgroundPlaceholderColor);
                        if (showPlaceholderBackground) {
                            int temp = backgroundPlaceholderColor;
                            postHolder.imagePreview.setBackgroundResource(temp);
                        }
                    }
                    if (roundedCorners) {
                        rc.transform(new RoundedCornersTransformation(cornerRadius, 0));
                    }
                    if (crossFade) {
                        rc.fit();
                    }

                    rc.into(postHolder.imagePreview);
                }
            }


            if (post.author != null) {

                // Null and empty URLs both fall to the default avatar.
                if (post.author.avatarUrl != null && !post.author.avatarUrl.equals("")) {
                    RequestCreator rc = Picasso.with(context).load(post.author.avatarUrl);
                    rc.placeholder(R.drawable.ic_avatar_user_2);
                    rc.error(R.drawable.ic_avatar_user_2);
                    rc.fit();
                    rc.into(postHolder.avatarView);
                } else {
                    // Cancelling first stops a pending load from a previous post in this recycled
                    // holder from replacing the default avatar later.
                    Picasso.with(context).cancelRequest(postHolder.avatarView);
                    postHolder.avatarView.setImageResource(R.drawable.ic_avatar_user_2);
                }

                if (post.author.getDisplayName() != null) {
                    postHolder.titleView.setText(post.author.getDisplayName());
                    postHolder.titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onAuthorClicked(post, postHolder.getAdapterPosition());
                            }
                        }
                    });
                }

                // Clicks read getAdapterPosition when tapped rather than the bind position, so
                // they stay right after inserts or removals without a rebind.
                postHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAuthorClicked(post, postHolder.getAdapterPosition());
                        }
                    }
                });
            } else {
                // Called during binding with the bind position, every time a post without an
                // author is bound, including rebinds after scrolling.
                if (listener != null) {
                    listener.onNoAuthorPost(post, position);
                }
            }


            if (post.caption != null && !post.caption.equals("")) {
                postHolder.captionView.setVisibility(View.VISIBLE);
                postHolder.captionView.setText(post.caption);
            } else {
                postHolder.captionView.setVisibility(View.GONE);
            }

            // A non-negative dateTime hides the time label; a negative one is negated before
            // formatting, so -90000 is passed as 90000.
            if (post.dateTime >= 0) {
                postHolder.dateTimeView.setVisibility(View.GONE);
            } else {
                postHolder.dateTimeView.setVisibility(View.VISIBLE);
                postHolder.dateTimeView.setText(TimeUtils.formatRelativeTime(context, -post.dateTime));
            }

            // Taps on a GIF post toggle its playback in place; other posts go to onPostClicked.
            postHolder.imagePreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post.imageType == 1) {
                        toggleGif(post, postHolder, true);
                    } else {
                        if (listener != null) {
                            listener.onPostClicked(post, postHolder.getAdapterPosition());
                        }
                    }
                }
            });

            // selectedIcon may be absent from the row layout, in which case findViewById left it
            // null.
            if (postHolder.selectedIcon != null) {
                if (position == selectedPosition) {
                    postHolder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    postHolder.selectedIcon.setVisibility(View.GONE);
                }
            }

            postHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLikeClicked(post, postHolder.getAdapterPosition());
                    }
                }
            });

            postHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommentClicked(post, postHolder.getAdapterPosition());
                    }
                }
            });

            postHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFollowClicked(post, postHolder.getAdapterPosition());
                    }
                }
            });

            // The count is the size of likedList: 1 shows "1 like", 3 shows "3 likes", and haha
            // mode shows the number alone. A null or empty list hides both count and icon, and
            // their click listeners are set only when they are shown.
            if (post.likedList != null && post.likedList.size() > 0) {

                postHolder.likeCountView.setVisibility(View.VISIBLE); // show like total count
                postHolder.likeIconView.setVisibility(View.VISIBLE);
                if (hahaMode) {

                    postHolder.likeIconView.setImageResource(R.drawable.ic_haha_total);
                    postHolder.likeCountView.setText("" + post.likedList.size());
                } else {
                    postHolder.likeIconView.setImageResource(R.drawable.ic_love_press);

                    postHolder.likeCountView.setText("" + post.likedList.size() + (post.likedList.size() > 1 ? " likes" : " like"));
                }

                postHolder.likeCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLikesClicked(post, postHolder.getAdapterPosition());
                        }
                    }
                });
                postHolder.likeIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLikesClicked(post, postHolder.getAdapterPosition());
                        }
                    }
                });
            } else {

                postHolder.likeCountView.setVisibility(View.GONE); // hide like total count
                postHolder.likeIconView.setVisibility(View.GONE);
            }

            // hahaMode swaps the like label and icons and shows the not-funny controls; the else
            // branch hides those controls so a recycled row does not keep them.
            if (hahaMode) {
                postHolder.likeLabelView.setText("Haha");
                if (post.isLiked()) {
                    postHolder.likeButtonIcon.setImageResource(R.drawable.ic_haha_pressed);
                } else {
                    postHolder.likeButtonIcon.setImageResource(R.drawable.ic_haha);
                }

                postHolder.notFunnyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Passes the caption's hashtags as found by the row's HashTagHelper at
                            // tap time.
                            listener.onNotFunnyClicked(postHolder.hashTagView.getAllHashTags(), post, postHolder.getAdapterPosition());
                        }
                    }
                });
                // The pressed icon appears only when a user is signed in, the post has an author
                // and isNotFunnyByCurrentUser accepts that user's id; every other case gets the
                // plain icon.
                User u = AppSession.currentUser;
                if (u == null) {
                    postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny);
                } else {
                    if (post.author == null) {
                        postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny);
                    } else {
                        if (post.isNotFunnyByCurrentUser(u.userId)) {
                            postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny_pressed);
                        } else {
                            postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny);
                        }
                    }
                }


                postHolder.notFunnyButton.setVisibility(View.VISIBLE);


                // The total layout shows only for a positive count, e.g. 2 shows "2" and 0 hides
                // it.
                int notFunnyCount = post.getNotFunnyCount();
                if (notFunnyCount > 0) {
                    postHolder.notFunnyCountView.setText("" + notFunnyCount);
                    postHolder.notFunnyTotalLayout.setVisibility(View.VISIBLE);
                } else {
                    postHolder.notFunnyTotalLayout.setVisibility(View.GONE);
                }
            } else {
                postHolder.notFunnyTotalLayout.setVisibility(View.GONE);
                postHolder.notFunnyButton.setVisibility(View.GONE);
                if (post.isLiked()) {
                    postHolder.likeButtonIcon.setImageResource(R.drawable.ic_loved);
                    postHolder.likeLabelView.setText("Unlike");
                } else {
                    postHolder.likeButtonIcon.setImageResource(R.drawable.ic_love);
                    postHolder.likeLabelView.setText("Like");
                }
            }

            // Same pattern as likes: 1 gives "1 comment", 2 gives "2 comments"; the dot separator
            // is shown and hidden together with the comment count.
            if (post.commentList != null && post.commentList.size() > 0) {
                postHolder.commentCountView.setVisibility(View.VISIBLE); // show comment total count
                postHolder.dotView.setVisibility(View.VISIBLE);
                postHolder.commentCountView.setText(post.commentList.size() + (post.commentList.size() <= 1 ? " comment" : " comments"));

                postHolder.commentCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCommentClicked(post, postHolder.getAdapterPosition());
                        }
                    }
                });
            } else {

                postHolder.commentCountView.setVisibility(View.GONE); // hide comment total count
                postHolder.dotView.setVisibility(View.GONE);//hide dot icon
            }

            // Guests see Follow; signed-in users see no button on authorless posts or their own,
            // and Following or Follow on other users' posts as isFollowedByUser decides.
            if (AppSession.currentUser == null) {//guest user
                postHolder.followButton.setVisibility(View.VISIBLE);
                postHolder.followButton.setText(context.getResources().getString(R.string.follow));
            } else {//login user

                if (post.author == null) {//don't have author of post
                    postHolder.followButton.setVisibility(View.GONE);
                } else {//have author of post
                    // equals is called on the author's userId, so it must not be null here.
                    if (post.author.userId.equals(AppSession.currentUser.userId)) {//own post
                        postHolder.followButton.setVisibility(View.GONE);
                    } else {//another user's post
                        if (post.author.isFollowedByUser(AppSession.currentUser.userId)) {
                            postHolder.followButton.setVisibility(View.VISIBLE); // show follow button
                            postHolder.followButton.setText(context.getResources().getString(R.string.following));
                        } else {
                            postHolder.followButton.setVisibility(View.VISIBLE); // show follow button
                            postHolder.followButton.setText(context.getResources().getString(R.string.follow));
                        }
                    }
                }
            }


            // The edit button needs a signed-in user, an author with that same userId and
            // showEditButton; the short-circuit order keeps userId from being read on a null user
            // or author.
            if (AppSession.currentUser != null && post.author != null && AppSession.currentUser.userId.equals(post.author.userId) && showEditButton) {
                postHolder.editButton.setVisibility(View.VISIBLE); //show edit button
                postHolder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEditPost(v, post, postHolder.getAdapterPosition(), postHolder.getSelectedTags());
                        }
                    }
                });
            } else {
                postHolder.editButton.setVisibility(View.GONE); //hide edit button
            }

            // The in-row ad area is hidden on every post bind.
            postHolder.adLayout.setVisibility(View.GONE); //hide ad layout

        }
    }

    /**
     * Only hides the view, while stopLoading also cancels the animation.
     */
    private void hideLoading(LottieAnimationView animationView) {
        if (animationView != null) {
            animationView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the looping loading.json asset and restarts it on each call, then shows the view.
     */
    private void showLoading(LottieAnimationView animationView) {
        if (animationView != null) {
            animationView.setAnimation("loading.json");
            animationView.loop(true);
            animationView.playAnimation();
            animationView.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoading(LottieAnimationView animationView) {
        if (animationView != null) {
            animationView.setVisibility(View.GONE);
            animationView.cancelAnimation();
        }
    }

    // Loads the gif on first use, afterwards starts or (if stopIfRunning) stops it.
    private void toggleGif(final Post post, final PostHolder postHolder, boolean stopIfRunning) {
        // The flag is set before each Glide load, so a second tap while that load is still pending
        // also reaches this branch.
        if (post.isIsLoadedGif()) {
            Drawable drawable = postHolder.imagePreview.getDrawable();
            // A null drawable means the view shows nothing, so the GIF is requested again, this
            // time with a placeholder colour as well as an error colour.
            if (drawable == null) {
                post.setIsLoadedGif(true);
                postHolder.gifLoadingView.setVisibility(View.GONE);
                showLoading(postHolder.loadingAnimation);
                RequestBuilder<GifDrawable> request = Glide.with(context).asGif();
                request.load(post.imagePath);
                request.apply(new RequestOptions().placeholder(R.color.place_holder_even)
                        .error(R.color.place_holder_even));
                request.listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model,
                            Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        stopLoading(postHolder.loadingAnimation);
                        // Returning false lets Glide put the GIF into the view as usual; this
                        // listener only stops the spinner.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                            Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                });
                request.into(postHolder.imagePreview);
            } else if (drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                if (gifDrawable.isRunning()) {
                    // Only calls with stopIfRunning true stop a running GIF; the click path passes
                    // true, so successive taps alternate stop and start, with the marker shown
                    // while stopped.
                    if (stopIfRunning) {
                        gifDrawable.stop();
                        hideLoading(postHolder.loadingAnimation);
                        postHolder.gifLoadingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    gifDrawable.start();
                    hideLoading(postHolder.loadingAnimation);
                    postHolder.gifLoadingView.setVisibility(View.GONE);
                }
            }
        } else {
            // First tap after binding: flags the post, swaps the GIF marker for the Lottie spinner
            // and asks Glide for the animated version of the same imagePath; onResourceReady stops
            // the spinner once it arrives.
            post.setIsLoadedGif(true);
            showLoading(postHolder.loadingAnimation);
            postHolder.gifLoadingView.setVisibility(View.GONE);
            RequestBuilder<GifDrawable> request = Glide.with(context).asGif();
            request.load(post.imagePath);
            request.apply(new RequestOptions().error(R.color.place_holder_even));
            request.listener(new RequestListener<GifDrawable>() {
                @Override
                public boolean onResourceReady(GifDrawable resource, Object model,
                        Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                    stopLoading(postHolder.loadingAnimation);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                        Target<GifDrawable> target, boolean isFirstResource) {
                    // Returning false lets Glide set the error colour on the view itself.
                    return false;
                }
            });
            request.into(postHolder.imagePreview);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view-type id inflates its own layout. Both rectangle types share one container
        // layout, and both list types inflate item_social_hash_tag_text, whose root has to be a
        // RecyclerView because those holders cast itemView to it. Any other id, POST_TYPE
        // included, builds a PostHolder.
        if (viewType == LOADING_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_bottom, parent, false);
            return new LoadingHolder(view);
        } else if (viewType == FACEBOOK_ADS_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads, parent, false);
            return new FacebookAdHolder(view);
        } else if (viewType == GOOGLE_ADS_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads_admob_unified, parent, false);
            return new AdmobAdHolder(view);
        } else if (viewType == ADMOB_RECTANGLE_ADS_TYPE || viewType == START_APP_RECTANGLE_ADS_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads_rectangle, parent, false);
            return new RectangleAdHolder(view);
        } else if (viewType == START_APP_ADS_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads_startapp, parent, false);
            return new StartAppAdHolder(view);
        } else if (viewType == CATEGORY_LIST_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_hash_tag_text, parent, false);
            return new StickerGalleryHolder(view);
        } else if (viewType == HASH_TAG_LIST_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_hash_tag_text, parent, false);
            return new HashTagHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social, parent, false);
            // The current listener is passed in and kept for good by the holder's hashtag
            // callback.
            return new PostHolder(view, listener);
        }
    }

    /**
     * Copies the ad's assets into the views that AdmobAdHolder registered with the
     * UnifiedNativeAdView, hiding each optional view whose asset is null; the casts assume those
     * registered views are a TextView, Button, ImageView or RatingBar as used here.
     */
    private void bindAdmobAd(UnifiedNativeAd nativeAd,
                            UnifiedNativeAdView adView,
                            AdmobAdHolder adHolder) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        com.google.android.gms.ads.formats.NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // With neither price nor store, the dot, price and store become INVISIBLE and keep their
        // space; with only one, the dot and the missing view are GONE. Example: price set and
        // store null shows the price alone, with no dot.
        if (nativeAd.getPrice() == null && nativeAd.getStore() == null) {
            adHolder.dotView.setVisibility(View.INVISIBLE);
            adView.getPriceView().setVisibility(View.INVISIBLE);
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            if (nativeAd.getPrice() != null && nativeAd.getStore() != null) {
                adHolder.dotView.setVisibility(View.VISIBLE);
            } else {
                adHolder.dotView.setVisibility(View.GONE);
            }
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        // The rating is a Double and is passed as a float, e.g. 4.5 stays 4.5.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after the asset views are filled; it links this ad to the view that holds them.
        adView.setNativeAd(nativeAd);
    }

    private void bindFacebookAd(FacebookAdHolder holder, NativeAd nativeAd) {
        // The NativeAd objects stay in the list and are bound again on scroll, so the ad's earlier
        // view registration is dropped before this one.
        nativeAd.unregisterView();
        holder.titleView.setText(nativeAd.getAdvertiserName());
        // bodyView may be absent from the layout, so it is checked before use.
        if (holder.bodyView != null) {
            holder.bodyView.setText(nativeAd.getAdBodyText());
        }
        holder.socialContextView.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space when there is no call to action.
        holder.callToActionButton.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE
                : View.INVISIBLE);
        holder.callToActionButton.setText(nativeAd.getAdCallToAction());
        holder.sponsoredView.setText(nativeAd.getSponsoredTranslation());
        // A recycled holder may still show the choices of an earlier ad, so they are replaced.
        holder.adChoicesContainer.removeAllViews();
        AdChoicesView adChoicesView = new AdChoicesView(holder.itemView.getContext(),
                nativeAd, true);
        holder.adChoicesContainer.addView(adChoicesView, 0);

        // Title and call to action are the clickable areas.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(holder.titleView);
        clickableViews.add(holder.callToActionButton);
        nativeAd.registerViewForInteraction(
                holder.itemView,
                holder.mediaView,
                holder.iconView,
                clickableViews);
    }

    /**
     * Holds a post row's views, found once when the holder is created, plus a HashTagHelper
     * attached to the caption.
     */
    public static class PostHolder extends RecyclerView.ViewHolder {
        private ImageView imagePreview;
        private TextView titleView, captionView, dateTimeView;
        private RelativeLayout likeButton;
        private RelativeLayout commentButton;
        private TextView likeCountView;
        private TextView commentCountView;
        private Button followButton;
        private ImageView avatarView;
        private TextView dotView, likeLabelView;
        private ImageView likeButtonIcon;
        private ImageView likeIconView;
        private ImageButton editButton;
        private ImageView selectedIcon;
        private Switch hideSwitch;
        private ImageView gifLoadingView;
        private LottieAnimationView loadingAnimation;
        private RelativeLayout notFunnyButton;
        private ImageView notFunnyIcon;
        private LinearLayout notFunnyTotalLayout;
        private TextView notFunnyCountView;
        private LinearLayout adLayout;
        private Button addMoreLikeButton;
        private Switch hideCategorySwitch;
        private LinearLayout hideCategoryLayout;
        private HashTagHelper hashTagView;

        public PostHolder(View itemView, final PostActionListener listener) {
            super(itemView);
            imagePreview = itemView.findViewById(R.id.imv_item_social_preview);
            titleView = itemView.findViewById(R.id.txt_item_social_title);
            captionView = itemView.findViewById(R.id.txt_item_social_caption);
            dateTimeView = itemView.findViewById(R.id.txt_social_date_time);
            likeButton = itemView.findViewById(R.id.btn_item_social_like);
            commentButton = itemView.findViewById(R.id.btn_item_social_comment);
            likeCountView = itemView.findViewById(R.id.txt_item_social_like_total);
            commentCountView = itemView.findViewById(R.id.txt_item_social_comment);
            followButton = itemView.findViewById(R.id.btn_item_social_follow);
            avatarView = itemView.findViewById(R.id.imv_social_avatar);
            likeIconView = itemView.findViewById(R.id.imv_item_social_like_total);
            likeLabelView = itemView.findViewById(R.id.txt_item_social_like_btn);
            likeButtonIcon = itemView.findViewById(R.id.imv_item_social_like_btn);
            dotView = itemView.findViewById(R.id.txt_item_social_dot);
            editButton = itemView.findViewById(R.id.imv_item_social_edit_post);
            selectedIcon = itemView.findViewById(R.id.imv_item_selected);
            hideSwitch = itemView.findViewById(R.id.swc_item_social_hide);
            gifLoadingView = itemView.findViewById(R.id.imv_item_social_gif_loading);
            loadingAnimation = itemView.findViewById(R.id.lav_item_social_loading);
            notFunnyButton = itemView.findViewById(R.id.btn_item_social_not_funny);
            notFunnyIcon = itemView.findViewById(R.id.imv_item_social_not_funny);
            notFunnyTotalLayout = itemView.findViewById(R.id.ll_item_social_not_funny_total);
            notFunnyCountView = itemView.findViewById(R.id.txt_item_social_not_funny_total);
            adLayout = itemView.findViewById(R.id.ll_item_social_ad);
            addMoreLikeButton = itemView.findViewById(R.id.btn_item_social_add_more_like);
            hideCategorySwitch = itemView.findViewById(R.id.swc_item_social_hide_category);
            hideCategoryLayout = itemView.findViewById(R.id.ll_item_social_hide_category);
            int color = ContextCompat.getColor(itemView.getContext(), R.color.hash_tag_highlight);
            // HashTagHelper highlights tags in captionView with the hash_tag_highlight colour and
            // reports taps to the listener given at creation, which stays fixed for this holder's
            // life.
            hashTagView = HashTagHelper.Creator.create(color, new HashTagHelper.OnHashTagClickListener() {
                @Override
                public void onHashTagClicked(String item) {
                    if (listener != null) {
                        listener.onHashTagSelected(item);
                    }
                }
            });
            // From here the helper tracks the caption's text, so tags set on later binds are also
            // highlighted.
            hashTagView.handle(captionView);
        }

        /**
         * Returns the tags found in the caption's current text, i.e. those of the post last bound
         * to this holder.
         */
        private List<String> getSelectedTags() {
            return hashTagView.getAllHashTags();
        }
    }

    /**
     * Footer row; only its progress bar is touched, on each bind.
     */
    public static class LoadingHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.pgb_item_social_bottom);
        }
    }

    /**
     * Fields are package-private and filled in by bindFacebookAd; mediaView and iconView are
     * handed to the ad at registration rather than set directly.
     */
    public static class FacebookAdHolder extends RecyclerView.ViewHolder {

        LinearLayout adChoicesContainer;
        ImageView iconView;
        TextView titleView;
        com.facebook.ads.MediaView mediaView;
        TextView socialContextView;
        TextView bodyView;
        TextView sponsoredView;
        Button callToActionButton;

        public FacebookAdHolder(View itemView) {
            super(itemView);
            adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
            iconView = itemView.findViewById(R.id.native_ad_icon);
            titleView = itemView.findViewById(R.id.native_ad_title);
            mediaView = itemView.findViewById(R.id.native_ad_media);
            socialContextView = itemView.findViewById(R.id.native_ad_social_context);
            bodyView = itemView.findViewById(R.id.native_ad_body);
            sponsoredView = itemView.findViewById(R.id.native_ad_sponsored_label);
            callToActionButton = itemView.findViewById(R.id.native_ad_call_to_action);
        }
    }

    /**
     * Registers each asset view with the UnifiedNativeAdView once at creation, so bindAdmobAd only
     * has to fill them.
     */
    public static class AdmobAdHolder extends RecyclerView.ViewHolder {
        private UnifiedNativeAdView adView;
        private TextView dotView;

        public AdmobAdHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);

            // Image children of the media view are limited in height and center-cropped.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        // The new height is written into the child's existing layout params and
                        // takes effect only after requestLayout.
                        child.getLayoutParams().height = (int) parent.getContext().getResources().getDimension(R.dimen.max_height_media_view_admob);
                        ImageView image = (ImageView) child;
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        child.requestLayout();
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
            // Looked up from the row root rather than from adView.
            dotView = view.findViewById(R.id.txt_item_social_ad_dot);
        }

        public UnifiedNativeAdView getAdView() {
            return adView;
        }
    }

    /**
     * Static, so it uses only its arguments. Icon and media load from two image URLs through
     * Picasso, the button reads "Install" for app ads and "Open" otherwise, and any exception is
     * printed and leaves the row partly filled.
     */
    private static void bindStartAppAd(Context ctx, NativeAdDetails ad, StartAppAdHolder holder) {
        if (ad != null) {
            try {
                Picasso.with(ctx).load(ad.getSecondaryImageUrl()).into(holder.iconView);
                Picasso.with(ctx).load(ad.getImageUrl()).into(holder.mediaView);
                holder.headlineView.setText(ad.getTitle());
                holder.bodyView.setText(ad.getDescription());
                holder.callToActionButton.setText(ad.isApp() ? "Install" : "Open");
                // Hands the ad layout to the ad object, which then handles its interaction.
                ad.registerViewForInteraction(holder.adView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Child views are looked up inside adView, so the layout nests them under R.id.ad_view.
     */
    public static class StartAppAdHolder extends RecyclerView.ViewHolder {
        private LinearLayout adView;
        private ImageView iconView;
        private TextView headlineView;
        private TextView bodyView;
        private ImageView mediaView;
        private Button callToActionButton;

        public StartAppAdHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);
            iconView = adView.findViewById(R.id.ad_app_icon);
            headlineView = adView.findViewById(R.id.ad_headline);
            bodyView = adView.findViewById(R.id.ad_body);
            mediaView = adView.findViewById(R.id.ad_media);
            callToActionButton = adView.findViewById(R.id.ad_call_to_action);

        }
    }

    /**
     * Only a container; the ad view itself comes from the list and is moved into it on bind.
     */
    public static class RectangleAdHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;

        public RectangleAdHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ll_item_social_ad_rectangle);
        }
    }

    /**
     * The row's root view is itself a horizontal RecyclerView; its HashTagAdapter is made once per
     * holder and refilled on each bind.
     */
    public static class HashTagHolder extends RecyclerView.ViewHolder {
        RecyclerView tagList;
        HashTagAdapter tagAdapter;

        public HashTagHolder(View itemView) {
            super(itemView);
            tagList = (RecyclerView) itemView;
            tagList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            tagAdapter = new HashTagAdapter(R.layout.item_feed_hash_tag_text);
            tagList.setAdapter(tagAdapter);
        }
    }

    /**
     * Same setup for category strips, with the spacing decoration added once in the constructor so
     * rebinds do not stack spacing.
     */
    public static class StickerGalleryHolder extends RecyclerView.ViewHolder {
        RecyclerView stickerList;
        CategoryAdapter stickerAdapter;

        public StickerGalleryHolder(View itemView) {
            super(itemView);
            stickerList = (RecyclerView) itemView;
            stickerList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            stickerAdapter = new CategoryAdapter(itemView.getContext());
            stickerList.setAdapter(stickerAdapter);
            int spacePixel = (int) itemView.getContext().getResources().getDimension(R.dimen.sticker_gllery_grid_item_layout_padding);
            stickerList.addItemDecoration(new GridSpacingItemDecoration2(spacePixel, 1));
        }
    }
}
