// Stand-in for AppCompat CascadingMenuPopup's delayed hover runnable (renamed): closes the menu shown
// after the hovered one, if any, then performs the hovered item's action, which opens its submenu.
package menu;

import io.flutter.plugins.sharedpreferences.BlufiCallbackHandler;

public class HoverAction implements Runnable {
    private final ShowingMenu nextMenu;
    private final MenuItemModel item;
    private final MenuModel menu;

    /** owner is the hover listener that scheduled the action; the action needs nothing from it. */
    public HoverAction(BlufiCallbackHandler owner, ShowingMenu nextMenu, MenuItemModel item, MenuModel menu) {
        this.nextMenu = nextMenu;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (nextMenu != null) {
            nextMenu.menu.close(false);
        }
        menu.performItemAction(item, 0);
    }
}
