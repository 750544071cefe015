// Stand-in for AppCompat's Toolbar.OnMenuItemClickListener (renamed); callers only hold it.
package widget;

public interface ToolbarItemClickListener {
}
