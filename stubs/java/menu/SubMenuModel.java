// Stand-in for AppCompat's SubMenuBuilder (renamed): the submenu of item, opened from parentMenu.
package menu;

public class SubMenuModel extends MenuModel {
    public final MenuModel parentMenu;
    public final MenuItemModel item;

    public SubMenuModel(MenuModel parentMenu, MenuItemModel item) {
        this.parentMenu = parentMenu;
        this.item = item;
    }

    /** The root of a submenu is the root of the menu it was opened from. */
    @Override
    public MenuModel getRootMenu() {
        return parentMenu.getRootMenu();
    }
}
