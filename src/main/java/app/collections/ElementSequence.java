package app.collections;

import java.util.Iterator;

/**
 * A lazily evaluated series of elements; each call to iterator starts a new pass over them.
 */
public interface ElementSequence {
    Iterator iterator();
}
