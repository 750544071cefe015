// Stand-in for the minified Kotlin stdlib iterator of c_2: yields the characters of its text in
// order.
package kotlin.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class b_2 implements Iterator<Character> {
    private final CharSequence text;
    private int index;

    public b_2(c_2 sequence) {
        this.text = sequence.text;
    }

    @Override
    public boolean hasNext() {
        return index < text.length();
    }

    @Override
    public Character next() {
        if (index >= text.length()) {
            throw new NoSuchElementException();
        }
        return text.charAt(index++);
    }
}
