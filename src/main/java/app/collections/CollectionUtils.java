/*
 * Copies a Kotlin Sequence into a List by calling iterator() once and reading it to the end. The
 * result's type depends on the element count: the shared EmptyList for none, a listOf list for
 * one, and a growable ArrayList for two or more.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

public abstract class CollectionUtils extends CollectionBase {

    /**
     * Returns a {@link List} containing all elements of the specified sequence.
     */
    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        // Zero elements: the caller gets the EmptyList singleton rather than a new list.
        if (!iterator.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = iterator.next();
        // One element ends here; with two or more, the element already read is added first, so
        // ArrayList order matches sequence order.
        if (!iterator.hasNext()) {
            return CollectionsKt.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return arrayList;
    }
}
