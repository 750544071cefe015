// Stand-in for androidx.core's ResourcesCompat font callback: receives a loaded typeface.
package fonts;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void deliver(Typeface typeface);
}
