package app.collections;

import java.util.Iterator;

/**
 * Walks the elements of a FilteredSequence: the Iterable of a root sequence as it is, any other
 * sequence through its filter.
 */
public final class SourceIterator implements Iterator {
    public final Iterator elements;

    public SourceIterator(FilteredSequence sequence) {
        this.elements = sequence.predicate == null
                ? ((Iterable) sequence.source).iterator()
                : new FilteringIterator(sequence);
    }

    @Override
    public boolean hasNext() {
        return elements.hasNext();
    }

    @Override
    public Object next() {
        return elements.next();
    }
}
