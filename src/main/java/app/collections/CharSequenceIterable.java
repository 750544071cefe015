package app.collections;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.text.StringsKt;

import java.util.Iterator;

/**
 * Exposes a CharSequence as an Iterable; every iterator call builds a new iterator over the stored
 * sequence.
 */
public final class CharSequenceIterable implements Iterable, KMappedMarker {
    public final CharSequence sequence;

    public CharSequenceIterable(CharSequence charSequence) {
        sequence = charSequence;
    }

    @Override
    public Iterator iterator() {
        return StringsKt.iterator(sequence);
    }
}
