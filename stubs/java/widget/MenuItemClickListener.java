// Stand-in for AppCompat's ActionMenuView.OnMenuItemClickListener (renamed); callers only hold it.
package widget;

public interface MenuItemClickListener {
}
