// Stand-in for AppCompat ToolbarActionBar's menu-item click listener (renamed), which reaches the
// window callback through the action bar and its callback wrapper.
package actionbar;

import android.view.Window;

import widget.ToolbarItemClickListener;

public class ToolbarMenuCallback implements ToolbarItemClickListener {
    public final ActionBar actionBar;

    public ToolbarMenuCallback(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Stands in for ToolbarActionBar: the action bar that owns the listener. */
    public static class ActionBar {
        public final CallbackWrapper callbackWrapper;

        public ActionBar(CallbackWrapper callbackWrapper) {
            this.callbackWrapper = callbackWrapper;
        }
    }

    /** Stands in for WindowCallbackWrapper: the window callback it wraps. */
    public static class CallbackWrapper {
        public final Window.Callback callback;

        public CallbackWrapper(Window.Callback callback) {
            this.callback = callback;
        }
    }
}
