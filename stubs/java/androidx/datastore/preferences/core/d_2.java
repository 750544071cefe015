// Stand-in for DataStore's Preferences.Key (minified to d_2): a preference name; keys with the same
// name are equal, so a key finds its value in the preferences map wherever it was built.
package androidx.datastore.preferences.core;

public final class d_2 {
    public final String name;

    public d_2(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof d_2 && ((d_2) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
