// Stand-in for AppCompat's ActionMenuView, with its minified fields: A the item-click listener, v the
// menu callback.
package androidx.appcompat.widget;

import menu.MenuCallback;
import widget.MenuItemClickListener;

public class ActionMenuView {
    public MenuItemClickListener A;
    public MenuCallback v;
}
