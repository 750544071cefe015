package app.collections;

import android.view.View;

import functions.NoArgFunction;

/**
 * Returns the same View on every call, without creating or looking it up.
 */
public final class ViewSupplier implements NoArgFunction {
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
