// Stand-in for androidx.activity's OnBackPressedDispatcher (minified to u_2): it takes the
// platform OnBackInvokedDispatcher of the activity it serves.
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

public class u_2 {
    OnBackInvokedDispatcher invoker;

    public void setOnBackInvokedDispatcher(OnBackInvokedDispatcher invoker) {
        this.invoker = invoker;
    }
}
