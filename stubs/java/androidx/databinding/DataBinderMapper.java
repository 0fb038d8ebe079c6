/*
 * Stand-in for the androidx.databinding runtime: maps an inflated layout to its binding class.
 * The app's com.fennolor.art.studio.DataBinderMapperImpl (generated in a real build) extends it.
 */
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
