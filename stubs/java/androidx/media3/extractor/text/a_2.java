// Stand-in for an R8 class of merged lambdas that the app's shrinker parked in
// androidx.media3.extractor.text (it is not Media3's): kind 17, the only one used here, is the
// reply lambda of the webview plugin's JavaScriptChannel.postMessage, which turns Dart's answer
// into a kotlin.Result and hands it to the wrapped callback.
package androidx.media3.extractor.text;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class a_2 implements BasicMessageChannel.Reply<Object> {
    private static final String CHANNEL = "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage";

    @SuppressWarnings("rawtypes")
    private final Function1 callback;

    @SuppressWarnings("rawtypes")
    public a_2(Function1 callback, int kind) {
        this.callback = callback;
    }

    /**
     * Dart answers [] or [null] on success and [code, message, details] on error; anything else
     * means the channel had no listener.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void reply(Object reply) {
        Object outcome;
        if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            outcome = list.size() > 1
                    ? ResultKt.createFailure(new IllegalStateException(list.get(0) + ": " + list.get(1)))
                    : Unit.INSTANCE;
        } else {
            outcome = ResultKt.createFailure(new IllegalStateException("Unable to establish connection on channel: " + CHANNEL));
        }
        callback.invoke(box(outcome));
    }

    /** Result.box-impl: the boxed kotlin.Result that Kotlin passes to a (Result) -> R function. */
    private static Result<?> box(Object outcome) {
        try {
            return (Result<?>) Result.class.getMethod("box-impl", Object.class).invoke(null, outcome);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
