package app.collections;

import markers.ReadOnlyMarker;

import java.util.Iterator;

/**
 * Exposes a c_2 as an Iterable; every iterator call builds a new b_2 over the stored sequence.
 */
public final class CharSequenceIterable implements Iterable, ReadOnlyMarker {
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
