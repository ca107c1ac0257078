/*
 * Maps a layout resource id to the binding class for that layout, so DataBindingUtil can build a
 * binding over an inflated view. Only four layouts are known; any other id gets null. The tag and
 * BR-name lookups always answer 0 and null.
 */
package androidx.databinding;

import android.view.View;
import com.renrenex.taxi.rider.R;
import com.renrenex.taxi.rider.databinding.ActivityFindPlacesBinding;
import com.renrenex.taxi.rider.databinding.ActivityHomeBinding;
import com.renrenex.taxi.rider.databinding.ItemFindPlacesBinding;
import com.renrenex.taxi.rider.databinding.ItemGoHistoryBinding;

/**
 * DataBindingUtil's static initializer does {@code new androidx.databinding.DataBinderMapperImpl()}:
 * the data binding compiler normally generates this class. Hand-written here: layout id -> binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // The checks run in order and the first matching id wins; the binding is built over the
        // given root view.
        if (layoutId == R.layout.activity_find_places) return new ActivityFindPlacesBinding(component, view);
        if (layoutId == R.layout.item_find_places) return new ItemFindPlacesBinding(component, view);
        if (layoutId == R.layout.item_go_history) return new ItemGoHistoryBinding(component, view);
        if (layoutId == R.layout.activity_home) return new ActivityHomeBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Only a single root view is handled: a one-view array goes to the view overload, while an
        // empty or multi-view array yields null.
        return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Every tag maps to 0.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // No BR id has a name here; each lookup gives null.
        return null;
    }
}
