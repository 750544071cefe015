/*
 * Holds a source Sequence and a count; each iterator() call builds a new CountingIterator that is
 * handed this object.
 */
package app.collections;

import iteration.CountingIterator;

import kotlin.sequences.Sequence;

import java.util.Iterator;

public final class TakeSequence implements Sequence {
    public final Sequence source;
    public final int count;

    public TakeSequence(Sequence source, int count) {
        this.source = source;
        this.count = count;
        // The check runs after the fields are assigned, so a negative count still throws before
        // construction completes; zero is accepted.
        if (count < 0) {
            throw new IllegalArgumentException("count must be non-negative, but was " + count + '.');
        }
    }

    @Override
    public Iterator iterator() {
        return new CountingIterator(this);
    }
}
