package app.collections;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;

/**
 * Exposes a c_2 as an Iterable; every iterator call builds a new b_2 over the stored sequence.
 */
public final class CharSequenceIterable implements Iterable, KMappedMarker {
    public final kotlin.text.c_2 sequence;

    public CharSequenceIterable(kotlin.text.c_2 charSequence) {
        sequence = charSequence;
    }

    @Override
    public Iterator iterator() {
        kotlin.text.b_2 iterS = new kotlin.text.b_2(sequence);
        return iterS;
    }
}
