// Stand-in for AppCompat's MenuBuilder (renamed): a menu that can be closed and can perform the
// action of one of its items.
package menu;

import java.util.ArrayList;

public class MenuModel {
    /** The argument of the last close call; null while the menu has not been closed. */
    public Boolean closedAll;
    /** The items whose action was performed, in order. */
    public final ArrayList<MenuItemModel> performedItems = new ArrayList<>();

    /** A top-level menu is its own root. */
    public MenuModel getRootMenu() {
        return this;
    }

    public void close(boolean allMenusAreClosing) {
        closedAll = allMenusAreClosing;
    }

    public void performItemAction(MenuItemModel item, int flags) {
        performedItems.add(item);
    }
}
