// Stand-in for a minified Kotlin stdlib sequence over a CharSequence (kotlin.text); b_2 walks its
// characters.
package kotlin.text;

public final class c_2 {
    public final CharSequence text;

    public c_2(CharSequence text) {
        this.text = text;
    }
}
