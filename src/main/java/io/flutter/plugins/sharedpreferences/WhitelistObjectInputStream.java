/*
 * Reads Java-serialized objects but refuses any class outside a fixed set of four:
 * Arrays$ArrayList, ArrayList, String and String[]. resolveClass runs for each class descriptor in
 * the stream, so a list holding elements of any other type fails with ClassNotFoundException.
 */
package io.flutter.plugins.sharedpreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedHashSet;

public final class WhitelistObjectInputStream extends ObjectInputStream {
    public WhitelistObjectInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override // java.io.ObjectInputStream
    public final Class resolveClass(ObjectStreamClass objectStreamClass) throws IOException, ClassNotFoundException {
        // Only these classes may be deserialized.
        String[] allowedClassNames = {"java.util.Arrays$ArrayList", "java.util.ArrayList", "java.lang.String", "[Ljava.lang.String;"};
        // The set is rebuilt on every call, and mapCapacity(4) sizes it to hold the four names.
        LinkedHashSet allowed = new LinkedHashSet(kotlin.collections.MapsKt.mapCapacity(4));
        for (int i = 0; i < 4; i++) {
            allowed.add(allowedClassNames[i]);
        }
        String name;
        if (objectStreamClass != null) {
            name = objectStreamClass.getName();
        } else {
            name = null;
        }
        // A null descriptor skips the name check and goes straight to the superclass.
        if (name != null && !allowed.contains(name)) {
            throw new ClassNotFoundException(objectStreamClass.getName());
        }
        return super.resolveClass(objectStreamClass);
    }
}
