/*
 * Builds a screen for sharing an image as a feed post. newInstance packs the image path, an
 * analytics event name and an optional starting message into arguments, and onCreateView reads
 * them back to show the image preview, the user's avatar, a horizontal category strip and the hash
 * tags of the selected category. Tapping a tag appends it to the message, and tapping a category
 * swaps the tag list through findCategoryIndex and updateHashTagList. The share button hands the
 * file, the message and the extracted tags to PostUploader, and isPosting makes confirmDiscard do
 * nothing while that upload is in flight. On success the post is stored in AppSession.pendingItem,
 * the fragment removes itself and the listener is told.
 */
package com.fennolor.art.studio.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.fennolor.art.studio.social.feed.CategoryAdapter;
import com.fennolor.art.studio.social.feed.HashTagAdapter;
import com.fennolor.art.studio.time.AppSession;
import com.fennolor.art.studio.common.analytics.Analytics;
import com.fennolor.art.studio.community.util.ImageUtils;
import com.fennolor.art.studio.community.util.LoadingIndicator;
import com.fennolor.art.studio.community.data.PostUploader;
import com.fennolor.art.studio.common.DialogHelper;
import com.fennolor.art.studio.util.ActivityUtils;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.widget.GridSpacingItemDecoration2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostShareFragment extends Fragment implements HashTagAdapter.HashTagClickListener,
        CategoryAdapter.CategoryClickListener {
    /**
     * Host activity captured in onCreateView; the click handlers, avatar loading, the overlay and
     * closeFragment all use it, so none of them can run before the view is created.
     */
    private FragmentActivity activity;

    private TextView contentView;
    /**
     * True from the moment an upload starts until one of its callbacks runs; while it is set, the
     * back button does not show the discard dialog.
     */
    private boolean isPosting;
    /**
     * Colours hash tags in contentView and is also where the tags sent with the post come from, so
     * it must be attached to contentView before sharing.
     */
    private HashTagHelper hashTagHighlighter;

    private HashTagAdapter hashTagAdapter;
    private CategoryAdapter categoryAdapter;

    /**
     * Optional; it is called only after a successful upload, with the current user as sender.
     */
    private OnPostSharedListener postListener;
    /**
     * Attached over the root view in onCreateView; shown when sharing starts and hidden by the
     * upload callbacks.
     */
    private LoadingIndicator loadingOverlay;
    private ScrollView scrollView;

    public interface OnPostSharedListener {
        void onPostShared(User sender);
    }

    public void setOnPostSharedListener(OnPostSharedListener postSharedListener) {
        this.postListener = postSharedListener;
    }

    /**
     * Any of the three values may be empty, and then onCreateView skips the message or the
     * analytics, but the image path goes straight into new File, so it must not be null.
     */
    public static PostShareFragment newInstance(String imagePath, String logEvent, String preDefinedMessage) {
        Bundle args = new Bundle();
        args.putString("PostImagePath", imagePath);
        args.putString("PostLogEvent", logEvent);
        args.putString("PostMessage", preDefinedMessage);

        PostShareFragment fragment = new PostShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_dialog_post, container, false);
        activity = getActivity();

        // Arguments only exist when the fragment was built through newInstance.
        String imagePath = this.getArguments().getString("PostImagePath");
        final String logEvent = this.getArguments().getString("PostLogEvent");
        final String preDefinedMessage = this.getArguments().getString("PostMessage");

        final File postFile;
        ImageView imageView = (ImageView) view.findViewById(R.id.imv_post_social_preview);
        final boolean isGif = ImageUtils.isGif(imagePath);

        postFile = new File(imagePath);

        // If the file is missing, the preview stays empty but the rest of the screen is still
        // built.
        if (postFile.exists()) {
            // GIFs go through Glide as a bitmap, which shows a single still frame; other images
            // are decoded synchronously with BitmapFactory on the main thread.
            if (isGif) {
                RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
                requestBuilder.load(Uri.fromFile(postFile));
                requestBuilder.into(imageView);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                imageView.setImageBitmap(bitmap);
            }
        }

        this.loadAvatar(view);

        this.loadingOverlay = new LoadingIndicator();
        // The overlay colour comes from resources and needs the activity, which is why the
        // activity is fetched first.
        this.loadingOverlay.attach(this.activity, (ViewGroup) view, ContextCompat.getColor(this.activity, R.color.loading_background));

        View btn_back = view.findViewById(R.id.menu_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.hideKeyboard(activity);
                confirmDiscard();
            }
        });

        this.scrollView = (ScrollView) view.findViewById(R.id.scv_create_post_container);
        final int categoryIndex = this.setupCategoryList(view);
        // setupHashTagList hides the tag list when it is -1.
        this.setupHashTagList(view, categoryIndex);

        final LinearLayout hashTagPanel = (LinearLayout) view.findViewById(R.id.ll_create_post_hash_tag_panel);
        // Once the tag panel has been laid out, the scroll view gets bottom padding equal to the
        // panel height plus the gradient dimension, so the end of the content can scroll clear of
        // the panel. For example, a 120 px panel and a 24 px gradient give 144 px of padding.
        hashTagPanel.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the padding is set only on the
                        // first layout and later changes to the panel height do not update it; API
                        // levels before Jelly Bean only offer the older removal method.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            hashTagPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            hashTagPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        int panelHeight = hashTagPanel.getMeasuredHeight();
                        int gradientHeight = (int) getResources().getDimension(R.dimen.create_pos_gradient_hash_tag);
                        panelHeight += gradientHeight;
                        PostShareFragment.this.scrollView.setPadding(0, 0, 0, panelHeight);
                    }
                });

        this.contentView = (TextView) view.findViewById(R.id.edt_post_dialog_content);

        // The highlight colour comes from resources and no click listener is passed for
        // highlighted tags.
        this.hashTagHighlighter = HashTagHelper.Creator.create(
                getResources().getColor(R.color.hash_tag_highlight), null);
        this.hashTagHighlighter.handle(this.contentView);

        // A preset message replaces the text only when it is non-empty; otherwise the field keeps
        // whatever the layout gives it.
        if (!TextUtils.isEmpty(preDefinedMessage)) {
            this.contentView.setText(preDefinedMessage);
        }

        View txt_send = view.findViewById(R.id.txt_create_post_share);
        txt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkPostRequirements returns false, nothing below runs: no overlay, no
                // upload and no analytics.
                if (ActivityUtils.checkPostRequirements(postFile, activity, isGif)) {
                    loadingOverlay.show();

                    ActivityUtils.hideKeyboard(PostShareFragment.this.activity);

                    String message = contentView.getText().toString();
                    // Tags come from the highlighter, which reads the current text, rather than
                    // from the tag list, so tags typed by hand are sent too.
                    List<String> hashTags = ImageUtils.extractHashTags(
                            hashTagHighlighter.getAllHashTags());

                    PostShareFragment.this.isPosting = true;
                    // The upload reads AppSession.currentUser, so a user must be signed in for
                    // sharing.
                    PostUploader.upload(postFile,
                            AppSession.currentUser,
                            message,
                            hashTags,
                            isGif,
                            new PostUploader.PostUploadCallback() {
                                @Override
                                public void onUploadFailed() {
                                    PostShareFragment.this.isPosting = false;
                                    // The callback can arrive after the fragment has been removed,
                                    // so the toast and overlay are touched only while it is still
                                    // attached; isPosting is reset either way so the back button
                                    // works again.
                                    if (PostShareFragment.this.getActivity() != null && isAdded()) {
                                        Toast.makeText(PostShareFragment.this.activity,
                                                getString(R.string.connect_internet_problem),
                                                Toast.LENGTH_LONG).show();
                                        loadingOverlay.hide();
                                    }
                                }

                                @Override
                                public void onUploadSuccess(Post feedPost) {
                                    PostShareFragment.this.isPosting = false;
                                    // The post is stored in the session before any UI work, so it
                                    // is kept even if the steps below fail.
                                    AppSession.pendingItem = feedPost;
                                    // getString throws IllegalStateException once the fragment is
                                    // detached; catching it lets closeFragment and the listener
                                    // still run.
                                    try {
                                        if (PostShareFragment.this.getActivity() != null
                                                && isAdded()) {
                                            loadingOverlay.hide();
                                        }
                                        Toast.makeText(PostShareFragment.this.activity,
                                                getString(R.string.post_feed_success),
                                                Toast.LENGTH_LONG).show();
                                    } catch (IllegalStateException ignored) {
                                    }
                                    PostShareFragment.this.closeFragment();

                                    if (postListener != null) {
                                        postListener.onPostShared(AppSession.currentUser);
                                    }
                                }
                            });

                    // Analytics run right after the upload starts, not when it finishes, so a
                    // share is logged whether or not the upload then succeeds.
                    if (!TextUtils.isEmpty(logEvent)) {
                        Analytics.logEvent(activity, "PostSocial", logEvent);
                    }

                    if (!TextUtils.isEmpty(preDefinedMessage)) {
                        // The interstitial is shown only when the preset message is exactly one of
                        // these two strings, not merely when it contains them.
                        if (preDefinedMessage.equals("#troll")
                                || preDefinedMessage.equals("#meme")) {
                            Analytics.showInterstitial(activity, false, false, true);
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Fills the category strip with every category whose type is not 0, selects the first of them,
     * and returns its index in AppSession.config.hashTagCategory, or -1 when there is no config,
     * no categories or only type 0 categories. For example, with types [0, 2, 1] the strip shows
     * two items and the method returns 1.
     */
    private int setupCategoryList(View view) {
        RecyclerView categoryList = (RecyclerView) view.findViewById(R.id.rcv_create_post_category_list);

        // index into the full category list, not into the filtered one
        int defaultCategory = -1;
        if (AppSession.config != null && AppSession.config.hashTagCategory.size() > 0) {
            // categories of type 0 are left out of this screen
            List<HashTagCategory> src = new ArrayList<>(AppSession.config.hashTagCategory);
            List<HashTagCategory> dst = new ArrayList<>();

            for (int i = 0; i < src.size(); ++i) {
                HashTagCategory cat = src.get(i);
                if (cat.type == 0) {
                    continue;
                }

                dst.add(cat);
                if (defaultCategory == -1) {
                    cat.setSelected(true);
                    defaultCategory = i;
                } else {
                    cat.setSelected(false);
                }
            }

            categoryList.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
            this.categoryAdapter = new CategoryAdapter(this.activity);
            this.categoryAdapter.setItems(dst);
            this.categoryAdapter.setClickListener(this);
            categoryList.setAdapter(this.categoryAdapter);

            // One padding dimension sets the spacing between strip items.
            int itemPadding = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_layout_padding);
            categoryList.addItemDecoration(new GridSpacingItemDecoration2(itemPadding, 1));
        } else {
            categoryList.setVisibility(View.GONE);
        }

        return defaultCategory;
    }

    /**
     * Shows the tags of the category at categoryIndex in the full session list. When the index is
     * negative the list is hidden and hashTagAdapter stays null, so later updateHashTagList calls
     * do nothing.
     */
    private void setupHashTagList(View view, int categoryIndex) {
        RecyclerView hashTagList = (RecyclerView) view.findViewById(R.id.rcv_create_post_hash_tag_list);
        if (categoryIndex >= 0) {
            hashTagList.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
            this.hashTagAdapter = new HashTagAdapter(R.layout.item_feed_hash_tag_text);
            this.hashTagAdapter.setItems(AppSession.config.hashTagCategory.get(categoryIndex).hashTagList);
            this.hashTagAdapter.setClickListener(this);
            hashTagList.setAdapter(this.hashTagAdapter);
        } else {
            hashTagList.setVisibility(View.GONE);
        }
    }

    /**
     * Picasso loads the current user's avatar scaled to fit the view, with the same default
     * drawable while loading and on failure.
     */
    private void loadAvatar(View view) {
        ImageView avatarView = (ImageView) view.findViewById(R.id.civ_create_post_avatar);

        RequestCreator requestCreator = Picasso.with(this.activity).load(AppSession.currentUser.avatarUrl);
        requestCreator.placeholder(R.drawable.ic_avatar_user_2);
        requestCreator.error(R.drawable.ic_avatar_user_2);
        requestCreator.fit();
        requestCreator.into(avatarView);
    }

    /**
     * Takes an index into the full session list, as returned by findCategoryIndex, not a position
     * in the filtered strip.
     */
    private void updateHashTagList(int categoryIndex) {
        if (AppSession.config != null) {
            List<HashTagCategory> list = AppSession.config.hashTagCategory;
            if (list != null && this.hashTagAdapter != null) {
                this.hashTagAdapter.setItems(list.get(categoryIndex).hashTagList);
                this.hashTagAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Searches the full session list by exact name; on duplicate names the first wins, and -1
     * means no match or no config.
     */
    private int findCategoryIndex(String name) {
        if (AppSession.config != null && AppSession.config.hashTagCategory != null) {
            for (int i = 0; i < AppSession.config.hashTagCategory.size(); ++i) {
                HashTagCategory e = AppSession.config.hashTagCategory.get(i);
                if (e.name.equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Asks for confirmation and closes the fragment only when the user presses the discard button.
     */
    public void confirmDiscard() {
        if (isPosting)
            return;

        String msg = getString(R.string.discard_unsave_change);
        DialogHelper.showConfirmDialog(this.activity,
                null,
                msg,
                getString(R.string.discard),
                true, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeFragment();
                    }
                });
    }

    /**
     * commitAllowingStateLoss lets this run from an upload callback even after the activity has
     * saved its state, where a plain commit would throw.
     */
    private void closeFragment() {
        FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }

    // HashTagAdapter.HashTagClickListener
    @Override
    public void onHashTagClick(String hashTag) {
        if (this.contentView != null) {
            // Each tap appends a space and a '#', so tapping "cat" on "Hi" gives "Hi #cat";
            // tapping the same tag twice adds it twice.
            this.contentView.append(" #" + hashTag);
        }
    }

    // CategoryAdapter.CategoryClickListener
    @Override
    public void onCategorySelected(HashTagCategory category, int categoryIndex) {
        // Two indexes are used: the name lookup gives the position in the full session list for
        // the tags, while categoryIndex from the adapter marks the selected item in the filtered
        // strip.
        int index = this.findCategoryIndex(category.name);
        if (index >= 0) {
            this.updateHashTagList(index);
        }
        this.categoryAdapter.setSelectedPosition(categoryIndex);
    }
}
