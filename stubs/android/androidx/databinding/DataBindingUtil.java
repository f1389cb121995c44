/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no registry
 * serves here: hands a layout's root view to the app's DataBinderMapperImpl.
 */
package androidx.databinding;

import android.view.View;

public class DataBindingUtil {
    private static final DataBinderMapperImpl sMapper = new DataBinderMapperImpl();
    private static DataBindingComponent sDefaultComponent;

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        return (T) sMapper.getDataBinder(bindingComponent, root, layoutId);
    }
}
