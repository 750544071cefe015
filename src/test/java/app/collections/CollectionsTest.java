/*
 * Robolectric tests that pin down how the app.collections helpers behave. They check toList's
 * result types, TakeSequence's bounds, FilteringIterator over a FilteredSequence, repeated
 * iteration of CharSequenceIterable, ViewSupplier's identity, and what ResultDispatcher returns
 * for each kind. seq wraps its varargs in a FilteredSequence, and list collects any sequence
 * through CollectionUtils.toList.
 */
package app.collections;

import static org.junit.Assert.*;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.sequences.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application context needed to build a real View.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    private static FilteredSequence seq(Object... items) {
        return new FilteredSequence(Arrays.asList(items));
    }

    private static List list(Sequence s) {
        return CollectionUtils.toList(s);
    }

    @Test
    public void toListGivesEmptySingleAndArrayLists() {
        // assertSame checks that an empty sequence yields the shared EmptyList instance, not just
        // an equal list.
        assertSame(EmptyList.INSTANCE, list(seq()));
        assertEquals(List.of("a"), list(seq("a")));
        List many = list(seq("a", "b", "c"));
        assertEquals(List.of("a", "b", "c"), many);
        // Three items must give a mutable ArrayList; a single item is only checked for equality.
        assertTrue(many instanceof ArrayList);
    }

    @Test
    public void takeSequenceStopsAtCountAndRejectsNegativeCount() {
        assertEquals(List.of(), list(new TakeSequence(seq(1, 2), 0)));
        assertEquals(List.of(1, 2), list(new TakeSequence(seq(1, 2, 3), 2)));
        // A count larger than the source simply yields every element.
        assertEquals(List.of(1, 2), list(new TakeSequence(seq(1, 2), 5)));
        Iterator it = new TakeSequence(seq(1, 2), 1).iterator();
        it.next();
        // After count elements, next throws even though the source still has more.
        assertThrows(NoSuchElementException.class, it::next);
        assertThrows(IllegalArgumentException.class, () -> new TakeSequence(seq(), -1));
    }

    @Test
    public void filteringIteratorYieldsRejectedElementsOnly() {
        // ResultDispatcher(0) returns true for null (see resultDispatcherKinds), so the iterator
        // yields the elements for which it is false: "a" and "b".
        FilteredSequence notNull = new FilteredSequence(seq(null, "a", null, "b", null), new ResultDispatcher(0));
        FilteringIterator it = new FilteringIterator(notNull);
        assertEquals("a", it.next());
        assertTrue(it.hasNext());
        assertEquals("b", it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        assertThrows(UnsupportedOperationException.class, it::remove);
        // Filtering an already filtered sequence with the same predicate leaves the result
        // unchanged.
        assertEquals(List.of("a", "b"), list(new FilteredSequence(notNull, new ResultDispatcher(0))));
    }

    @Test
    public void charSequenceIterableAndViewSupplier() {
        CharSequenceIterable chars = new CharSequenceIterable("ab");
        List<Object> seen = new ArrayList<>();
        chars.forEach(seen::add);
        // A second forEach starts again at 'a', so each pass restarts from the first character.
        chars.forEach(seen::add);
        assertEquals(List.of('a', 'b', 'a', 'b'), seen);
        View view = new View(RuntimeEnvironment.getApplication());
        ViewSupplier supplier = new ViewSupplier(view);
        assertSame(view, supplier.invoke());
        // Every invoke returns the same View it was built with.
        assertSame(view, supplier.invoke());
    }

    @Test
    public void resultDispatcherKinds() throws Exception {
        // Result is a Kotlin inline class with no usable constructor from Java, so its box-impl
        // method is called reflectively to wrap "v".
        Object ok = Result.class.getDeclaredMethod("box-impl", Object.class).invoke(null, "v");
        assertEquals(true, new ResultDispatcher(0).invoke(null));
        assertEquals(false, new ResultDispatcher(0).invoke("x"));
        for (int kind = 1; kind <= 12; kind++) {
            // Kinds 1, 2 and 4 to 10 must return Unit; kinds 3, 11 and 12 return null.
            Object expected = kind <= 2 || (kind >= 4 && kind <= 10) ? Unit.INSTANCE : null;
            ResultDispatcher d = new ResultDispatcher(kind);
            assertSame("kind " + kind, expected, d.invoke(ok));
            // Every kind from 1 to 12 casts its argument to Result, so a plain String throws.
            assertThrows(ClassCastException.class, () -> d.invoke("not a result"));
        }
    }
}
