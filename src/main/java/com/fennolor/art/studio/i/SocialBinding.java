/*
 * Keeps the 28 views of one post row in fixed fields, each set once by the constructor. Callers
 * reach the row's buttons, counters, switches and media through these fields instead of looking
 * views up by id. The data-binding base receives the root view and the local field count before
 * any field is set.
 */
package com.fennolor.art.studio.i;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of item_social, the feed post row (generated in a real build), fields in the id order.
 */
public abstract class SocialBinding extends ViewDataBinding {
    public final Button addMoreLikeButton;
    /**
     * The comment, like and not-funny buttons are typed as RelativeLayout, so each takes clicks as
     * a whole area rather than as a Button widget.
     */
    public final RelativeLayout commentButton;
    public final Button followButton;
    public final RelativeLayout likeButton;
    public final RelativeLayout notFunnyButton;
    public final ImageButton editPostButton;
    public final ImageView gifLoadingView;
    public final ImageView likeButtonIcon;
    public final ImageView likeTotalIcon;
    public final ImageView notFunnyIcon;
    public final ImageView previewView;
    public final CircleImageView avatarView;
    public final LottieAnimationView loadingAnimation;
    public final LinearLayout adLayout;
    public final LinearLayout hideCategoryLayout;
    public final LinearLayout notFunnyTotalLayout;
    /**
     * These two layouts are protected, unlike the other views, so only subclasses and this package
     * can use them.
     */
    protected final LinearLayout itemRootLayout;
    protected final RelativeLayout itemContentLayout;
    /**
     * Both switches share a type, so which one is hideSwitch depends only on the position at which
     * the constructor receives it.
     */
    public final Switch hideSwitch;
    public final Switch hideCategorySwitch;
    /**
     * Eight text views of one type. Which counter or label a field holds is fixed only by the
     * argument order.
     */
    public final TextView captionView;
    public final TextView commentCountView;
    public final TextView dotView;
    public final TextView likeLabelView;
    public final TextView likeCountView;
    public final TextView notFunnyCountView;
    public final TextView titleView;
    public final TextView dateTimeView;

    /**
     * Each argument goes to the field of the same name. Many share a type: eight TextViews, five
     * ImageViews, four RelativeLayouts and four LinearLayouts. A swapped argument therefore
     * compiles but binds the wrong view, so subclass calls must follow this exact order.
     */
    protected SocialBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                            Button addMoreLikeButton, RelativeLayout commentButton, Button followButton,
                            RelativeLayout likeButton, RelativeLayout notFunnyButton, ImageButton editPostButton,
                            ImageView gifLoadingView, ImageView likeButtonIcon, ImageView likeTotalIcon,
                            ImageView notFunnyIcon, ImageView previewView, CircleImageView avatarView,
                            LottieAnimationView loadingAnimation, LinearLayout adLayout, LinearLayout hideCategoryLayout,
                            LinearLayout notFunnyTotalLayout, LinearLayout itemRootLayout, RelativeLayout itemContentLayout,
                            Switch hideSwitch, Switch hideCategorySwitch, TextView captionView, TextView commentCountView,
                            TextView dotView, TextView likeLabelView, TextView likeCountView, TextView notFunnyCountView,
                            TextView titleView, TextView dateTimeView) {
        super(bindingComponent, root, localFieldCount);
        this.addMoreLikeButton = addMoreLikeButton;
        this.commentButton = commentButton;
        this.followButton = followButton;
        this.likeButton = likeButton;
        this.notFunnyButton = notFunnyButton;
        this.editPostButton = editPostButton;
        this.gifLoadingView = gifLoadingView;
        this.likeButtonIcon = likeButtonIcon;
        this.likeTotalIcon = likeTotalIcon;
        this.notFunnyIcon = notFunnyIcon;
        this.previewView = previewView;
        this.avatarView = avatarView;
        this.loadingAnimation = loadingAnimation;
        this.adLayout = adLayout;
        this.hideCategoryLayout = hideCategoryLayout;
        this.notFunnyTotalLayout = notFunnyTotalLayout;
        this.itemRootLayout = itemRootLayout;
        this.itemContentLayout = itemContentLayout;
        this.hideSwitch = hideSwitch;
        this.hideCategorySwitch = hideCategorySwitch;
        this.captionView = captionView;
        this.commentCountView = commentCountView;
        this.dotView = dotView;
        this.likeLabelView = likeLabelView;
        this.likeCountView = likeCountView;
        this.notFunnyCountView = notFunnyCountView;
        this.titleView = titleView;
        this.dateTimeView = dateTimeView;
    }
}
