/*
 * Function0 that returns, on every invoke, the View captured at construction, with no null check.
 */
package app.collections;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ViewSupplier implements Function0 {
    public final View view;

    public ViewSupplier(View view) {
        this.view = view;
    }

    @Override
    public Object invoke()
    {
        return view;
    }
}
