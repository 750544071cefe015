// Stand-in for AppCompat's BaseMenuPresenter (renamed): the menu it presents and the callback it
// reports to.
package widget;

import menu.MenuModel;
import menu.MenuPresenterCallback;

public class ActionPresenter {
    public MenuModel menu;
    public MenuPresenterCallback callback;
}
