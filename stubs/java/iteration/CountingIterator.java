// Stand-in for the Kotlin stdlib's TakeSequence iterator (renamed): yields at most count elements
// of the sequence's source.
package iteration;

import app.collections.TakeSequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CountingIterator implements Iterator {
    private int left;
    private final Iterator source;

    public CountingIterator(TakeSequence sequence) {
        this.left = sequence.count;
        this.source = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        return left > 0 && source.hasNext();
    }

    @Override
    public Object next() {
        if (left == 0) {
            throw new NoSuchElementException();
        }
        left--;
        return source.next();
    }
}
