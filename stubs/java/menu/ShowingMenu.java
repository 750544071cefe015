// Stand-in for AppCompat's CascadingMenuPopup.CascadingMenuInfo (renamed): one menu the popup shows.
package menu;

public class ShowingMenu {
    public final MenuModel menu;

    public ShowingMenu(MenuModel menu) {
        this.menu = menu;
    }
}
