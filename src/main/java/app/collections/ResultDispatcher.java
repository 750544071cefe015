/*
 * One Function1 class whose behaviour is picked by the kind fixed at construction, with invoke
 * switching on it. Kind 0 is a null test returning a Boolean, which FilteringIterator casts and
 * uses as its predicate. Every other kind casts the argument to kotlin.Result, so a non-null
 * argument of another type throws ClassCastException. Null casts without error.
 */
package app.collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import io.flutter.plugins.webviewflutter.N0_2;
import io.flutter.plugins.webviewflutter.W0_2;
import io.flutter.plugins.webviewflutter.c1;

import kotlin.Result;

public final class ResultDispatcher implements Function1 {
    public final int kind;

    public ResultDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object result) {
        Unit unit = Unit.INSTANCE;

        switch (this.kind) {
            case 0:
                // Autoboxed to Boolean; for example, invoke(null) gives true, so FilteringIterator
                // drops null items and keeps the rest.
                return result == null;
            case 1:
                {
                    Result success = (Result) result;
                    int state = io.flutter.plugins.webviewflutter.e_2.c;
                    // Kinds 1 and 2 return Unit.INSTANCE, while kinds 3 and 11 and any unlisted
                    // kind return null.
                    return unit;
                }
            case 2:
                {
                    Result failure = (Result) result;
                    return unit;
                }
            case 3:
                {
                    Result value = (Result) result;
                    return null;
                }
            case 4:
                // Kinds 4 to 10 each return whatever the matching static method of N0_2 returns
                // for the same Result.
                return N0_2.i((Result) result);
            case 5:
                return N0_2.d((Result) result);
            case 6:
                return N0_2.e((Result) result);
            case 7:
                return N0_2.j((Result) result);
            case 8:
                return N0_2.c((Result) result);
            case 9:
                return N0_2.g((Result) result);
            case 10:
                return N0_2.h((Result) result);
            case 11:
                {
                    Result value = (Result) result;
                    int state = W0_2.c;
                    return null;
                }
            // Any kind outside 0 to 11, negatives included, ends up here and returns null.
            default:
                {
                    Result value = (Result) result;
                    int state = c1.d;
                    return null;
                }
        }
    }
}
