/*
 * Holds the views of one inflated layout as fixed fields. The constructor sets each field once,
 * after the data-binding base receives the root and the count of local fields.
 */
package com.fennolor.art.studio.i;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Binding of the notification layout (generated in a real build), fields in the id order.
 */
public abstract class ContentBinding extends ViewDataBinding {
    public final LottieAnimationView emptyAnimation;
    public final ImageButton backButton;
    public final ProgressBar progressBar;
    public final RecyclerView notificationList;
    /**
     * Protected, unlike the other views, so only subclasses and this package can reach it.
     */
    protected final RelativeLayout contentLayout;
    public final RelativeLayout emptyView;
    public final TextView headerText;
    public final FrameLayout toolBar;

    /**
     * Arguments are assigned by position. emptyView and contentLayout share a type, so swapping
     * them would compile but bind the wrong view, and a subclass must pass them in exactly this
     * order.
     */
    protected ContentBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                             LottieAnimationView emptyAnimation, ImageButton backButton, ProgressBar progressBar,
                             RecyclerView notificationList, RelativeLayout contentLayout, RelativeLayout emptyView,
                             TextView headerText, FrameLayout toolBar) {
        super(bindingComponent, root, localFieldCount);
        this.emptyAnimation = emptyAnimation;
        this.backButton = backButton;
        this.progressBar = progressBar;
        this.notificationList = notificationList;
        this.contentLayout = contentLayout;
        this.emptyView = emptyView;
        this.headerText = headerText;
        this.toolBar = toolBar;
    }
}
