// Stand-in for androidx.activity's ComponentActivity (minified to m_2): only the synthetic accessor
// of addObserverForBackInvoker, which hands the activity's OnBackInvokedDispatcher to the back
// dispatcher once the activity is created.
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class m_2 extends Activity {

    public static void _access$addObserverForBackInvoker(m_2 activity, u_2 dispatcher) {
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                dispatcher.setOnBackInvokedDispatcher(created.getOnBackInvokedDispatcher());
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }
}
