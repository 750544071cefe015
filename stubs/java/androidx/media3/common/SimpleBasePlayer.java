// Stand-in for Media3's SimpleBasePlayer: only its pending operations, and p, the minified lambda
// that runs when one of them finishes.
package androidx.media3.common;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.Set;

public class SimpleBasePlayer {
    final Set<ListenableFuture<?>> pendingOperations = new HashSet<>();

    /** The operation is done: it is no longer pending. */
    public static void p(SimpleBasePlayer player, ListenableFuture<?> operation) {
        player.pendingOperations.remove(operation);
    }
}
