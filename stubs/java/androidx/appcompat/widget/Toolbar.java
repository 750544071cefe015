// Stand-in for AppCompat's Toolbar, with its minified fields: O the menu host, Q_3 the item-click
// listener.
package androidx.appcompat.widget;

import android.view.MenuItem;

import java.util.ArrayList;

import widget.ToolbarItemClickListener;

public class Toolbar {
    public final MenuHost O = new MenuHost();
    public ToolbarItemClickListener Q_3;

    /** Stands in for MenuHostHelper: offers a selected item to each provider until one handles it. */
    public static class MenuHost {
        public final ArrayList<MenuItem.OnMenuItemClickListener> providers = new ArrayList<>();

        public boolean a(MenuItem item) {
            for (MenuItem.OnMenuItemClickListener provider : providers) {
                if (provider.onMenuItemClick(item)) {
                    return true;
                }
            }
            return false;
        }
    }
}
