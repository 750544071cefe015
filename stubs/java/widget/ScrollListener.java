// Stand-in for a renamed AppCompat page-change listener (state, selected page, scroll offset).
package widget;

public interface ScrollListener {
    void onStateChanged(int state);

    void onSelected(int position);

    void onScrolled(int position, float offset);
}
