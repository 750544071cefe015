// Stand-in for AppCompat's CascadingMenuPopup (renamed): the menus it shows, outermost first, and the
// handler that runs delayed submenu opens on the creating thread's looper.
package menu;

import android.os.Handler;

import java.util.ArrayList;

public class CascadingPopup {
    public final Handler hoverHandler = new Handler();
    public final ArrayList showingMenus = new ArrayList();
}
