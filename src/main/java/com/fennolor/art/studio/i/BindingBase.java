package com.fennolor.art.studio.i;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding of the leader-board layout (generated in a real build): its user list.
 */
public abstract class BindingBase extends ViewDataBinding {
    /**
     * Final, set once by the constructor for the life of the binding.
     */
    public final RecyclerView leaderBoardList;

    /**
     * The first three arguments go straight to ViewDataBinding. The list is kept as given.
     */
    protected BindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount, RecyclerView leaderBoardList) {
        super(bindingComponent, root, localFieldCount);
        this.leaderBoardList = leaderBoardList;
    }
}
