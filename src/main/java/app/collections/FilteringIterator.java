/*
 * Lazily walks a filtered sequence, yielding only the items for which the sequence's predicate
 * returns false. hasNext and next share a one-item lookahead held in nextItem and state. Either
 * call runs computeNext when state is -1, and next sets state back to -1 so that the following
 * call looks ahead again. Calling hasNext repeatedly therefore consumes at most one source item.
 */
package app.collections;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator implements Iterator, KMappedMarker {
    public final FilteredSequence filter;
    public final Iterator sourceIterator;

    public Object nextItem;

    // -1: not yet computed, 0: exhausted, 1: nextItem holds the next element
    public int state;

    public FilteringIterator(FilteredSequence filter) {
        this.filter = filter;
        FilteredSequence source = (FilteredSequence) filter.source;
        this.sourceIterator = new SourceIterator(source);

        this.state = -1;
    }

    public final void computeNext() {
        while (sourceIterator.hasNext()) {
            Object item = sourceIterator.next();
            // An item is kept when the predicate returns false; with a kind-0 ResultDispatcher,
            // which tests for null, only non-null items pass.
            if (!((Boolean) ((ResultDispatcher) filter.predicate).invoke(item)).booleanValue()) {
                nextItem = item;
                this.state = 1;
                return;
            }
        }
        // Once the source is exhausted, state 0 sticks, because computeNext only runs from state
        // -1.
        this.state = 0;
    }

    @Override
    public boolean hasNext() {
        if (state == -1) {
            computeNext();
        }
        return this.state == 1;
    }

    @Override
    public Object next() {
        Object result;

        if (this.state == -1) {
            computeNext();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }

        result = nextItem;
        // Clearing the slot drops this iterator's reference to an element already returned.
        nextItem = null;

        this.state = -1;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
