/*
 * Stand-in for the androidx.databinding runtime: inflates a layout and hands the view to the
 * app's binder mapper, as the library's DataBindingUtil does.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    /** A real build generates the mapper under this name; the stand-in loads it the same way. */
    private static final String MAPPER_CLASS = "com.fennolor.art.studio.DataBinderMapperImpl";
    private static DataBinderMapper mapper;

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        // The component is null here; the library passes its default one, which is null unless
        // set.
        return (T) getMapper().getDataBinder(null, view, layoutId);
    }

    private static synchronized DataBinderMapper getMapper() {
        if (mapper == null) {
            try {
                mapper = (DataBinderMapper) Class.forName(MAPPER_CLASS).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No binder mapper: " + MAPPER_CLASS, e);
            }
        }
        return mapper;
    }
}
