// Stand-in for AppCompat Toolbar's internal ActionMenuView click forwarder (renamed): the toolbar it
// forwards to.
package widget;

import androidx.appcompat.widget.Toolbar;

public class ToolbarMenuClickListener implements MenuItemClickListener {
    public final Toolbar toolbar;

    public ToolbarMenuClickListener(Toolbar toolbar) {
        this.toolbar = toolbar;
    }
}
