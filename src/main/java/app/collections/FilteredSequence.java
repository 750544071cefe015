package app.collections;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/**
 * A sequence of the elements of source that predicate rejects. A root sequence has no predicate
 * and its source is the Iterable it walks; every other one filters another FilteredSequence.
 */
public final class FilteredSequence implements Sequence {
    public final Object source;
    public final Object predicate;

    public FilteredSequence(Iterable elements) {
        this.source = elements;
        this.predicate = null;
    }

    public FilteredSequence(FilteredSequence source, ResultDispatcher predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return new SourceIterator(this);
    }
}
