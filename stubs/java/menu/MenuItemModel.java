// Stand-in for AppCompat's MenuItemImpl (renamed); callers only pass it along.
package menu;

public class MenuItemModel {
}
