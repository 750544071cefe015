package app.collections;

import iteration.CountingIterator;

import java.util.Iterator;

public final class TakeSequence implements ElementSequence {
    public final ElementSequence source;
    public final int count;

    public TakeSequence(ElementSequence source, int count) {
        this.source = source;
        this.count = count;
        // A negative count throws IllegalArgumentException at construction; zero passes the check.
        if (count < 0) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + count + '.').toString());
        }
    }

    @Override
    public Iterator iterator() {
        CountingIterator iter_obj = new CountingIterator(this);
        return iter_obj;
    }
}
