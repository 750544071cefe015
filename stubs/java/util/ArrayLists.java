// Stand-in for kotlin.collections' array-as-list helper (ArraysUtilJVM.asList, renamed): a
// fixed-size list view of the array.
package util;

import java.util.Arrays;
import java.util.List;

public final class ArrayLists {

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
