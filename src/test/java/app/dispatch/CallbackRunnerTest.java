/*
 * Exercises the dispatch layer under Robolectric. It covers a task queue whose executor is a list
 * the test drains by hand, and a runner that routes a payload to a Flutter result, sink or helper
 * according to an integer kind. It also covers a sequencer that hands out one task at a time.
 * Recorder turns every success and error into one list entry, so a test can compare a whole reply
 * sequence. The image tests build real JPEG bytes with an EXIF orientation, compress them through
 * kind 3 and decode the reply to read its size. The last test sends a webview JavaScript message
 * through a DartExecutor, and the message only arrives after the main looper is idled.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.calvito.app.BaiLianUtil;
import com.fluttercandies.flutter_image_compress.exception.CompressError;
import com.mr.flutter.plugin.filepicker.g_2;

import compress.CompressRequest;
import formats.FormatRegistry;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.ProxyApiRegistrar;
import io.flutter.plugins.webviewflutter.X_2;
import io.flutter.plugins.webviewflutter.y_2;
import sequencing.TaskSequencer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallbackRunnerTest {

    /** Plays a Flutter result or event sink: successes as they are, errors as "code|message". */
    static class Recorder implements MethodChannel.Result, EventChannel.EventSink {
        /**
         * Every success value and formatted error, in arrival order; notImplemented adds nothing,
         * so size checks count only the other two calls.
         */
        final List<Object> values = new ArrayList<>();

        @Override
        public void success(Object value) {
            values.add(value);
        }

        @Override
        public void error(String code, String message, Object details) {
            values.add(code + "|" + message);
        }

        @Override
        public void notImplemented() {
        }
    }

    @Test
    public void finishedTaskMovesToCompletedAndKeepsItsKeyOnlyWhileActive() {
        // Serves as the queue's executor: submitted work waits here until the test runs it, so the
        // queue can be inspected between submission and completion.
        List<Runnable> pending = new ArrayList<>();
        TaskQueue queue = new TaskQueue(pending::add);
        List<String> ran = new ArrayList<>();
        AtomicBoolean aActive = new AtomicBoolean(true);
        // The StateRef reads aActive, so flipping the flag later ends a's state without touching
        // the queue.
        TaskHolder holderA = new TaskHolder("a", () -> ran.add("a"), new StateRef(aActive::get));
        PendingTask a = queue.submit(holderA);
        assertEquals(Set.of(a), queue.active);
        assertSame(a, queue.tasksByKey.get("a"));
        // Running a moves it from active to completed and sets its holder, while its key stays
        // mapped because its state is still active.
        pending.remove(0).run();
        assertEquals(List.of("a"), ran);
        assertSame(holderA, a.holder);
        assertTrue(queue.active.isEmpty());
        assertEquals(Set.of(a), queue.completed);
        assertSame(a, queue.tasksByKey.get("a"));

        // a's state ends; b's completion settles b, then reprocesses a.
        aActive.set(false);
        // b has no state; running it empties both completed and the key map, which drops a as well
        // now that its flag is false.
        PendingTask b = queue.submit(new TaskHolder("b", () -> ran.add("b"), null));
        pending.remove(0).run();
        assertEquals(List.of("a", "b"), ran);
        assertTrue(queue.completed.isEmpty());
        assertTrue(queue.tasksByKey.isEmpty());

        // A throwing action leaves the holder unset and the task active.
        PendingTask c = queue.submit(new TaskHolder("c", () -> {
            throw new IllegalStateException("boom");
        }, null));
        // The exception escapes the runnable to the caller, so the queue never records completion
        // for c.
        assertThrows(IllegalStateException.class, () -> pending.remove(0).run());
        assertNull(c.holder);
        assertEquals(Set.of(c), queue.active);
        assertSame(c, queue.tasksByKey.get("c"));
        // b was removed when it completed and c's failure does not bring it back.
        assertFalse(queue.completed.contains(b));
    }

    /**
     * Writes a blank width x height JPEG to a temp file in the cache dir so ExifInterface can
     * stamp the orientation tag, then returns the rewritten bytes; "1" leaves the image upright
     * and "6" marks it as turned 90 degrees.
     */
    private static byte[] jpeg(int width, int height, String orientation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        File file = File.createTempFile("src", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), out.toByteArray());
        ExifInterface exif = new ExifInterface(file);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** Runs kind 3 with the plugin's positional arguments and returns the reply. */
    private static Object compress(byte[] bytes, int width, int height, int rotate, boolean auto, int format,
                                   int inSampleSize) {
        Recorder reply = new Recorder();
        // Quality stays at 80 and the eighth argument at false; only the size, rotation, auto
        // flag, format and sample size vary between cases.
        List<Object> args = Arrays.asList(bytes, width, height, 80, rotate, auto, format, false, inSampleSize);
        new CallbackRunner(new CompressRequest(new MethodCall("compressWithList", args), reply), 3,
                RuntimeEnvironment.getApplication()).run();
        // Exactly one reply per run is required; two replies or none fail here.
        assertEquals(1, reply.values.size());
        return reply.values.get(0);
    }

    private static String size(Object reply) {
        byte[] bytes = (byte[]) reply;
        // Decodes the reply back to a bitmap, so this helper is only used where the reply is
        // expected to hold bytes.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void compressRepliesScaledRotatedJpegOrNull() throws Exception {
        byte[] plain = jpeg(40, 20, "1");
        byte[] turned = jpeg(40, 20, "6");
        // 40x20 against a 20x5 minimum shrinks by 2, the smaller of 40/20 and 20/5, so neither
        // side falls below its minimum and the result is 20x10; the next case adds a 90 degree
        // turn and gets 10x20.
        assertEquals("20x10", size(compress(plain, 20, 5, 0, true, 0, 1)));
        assertEquals("10x20", size(compress(plain, 20, 5, 90, true, 0, 1)));
        // Sample size 2 halves the decode to 20x10 even though the targets equal the source size.
        assertEquals("20x10", size(compress(plain, 40, 20, 0, false, 0, 2)));
        // EXIF 90°: width and height swap, so 40x20 is not scaled and then turned.
        assertEquals("20x40", size(compress(turned, 20, 5, 0, true, 0, 1)));
        // With the auto flag off the EXIF tag is ignored and the result matches the upright image.
        assertEquals("20x10", size(compress(turned, 20, 5, 0, false, 0, 1)));
        // Format 2 replies null instead of bytes.
        assertNull(compress(plain, 20, 5, 0, true, 2, 1));
        // Both a CompressError and an unrelated runtime exception thrown by a registered handler
        // end in a null reply rather than an exception out of run.
        for (Exception failure : List.of(new CompressError("bad"), new IllegalStateException("bad"))) {
            FormatRegistry.handlers.put(9, (c, b, o, w, h, q, r, k, s) -> {
                throw failure;
            });
            assertNull(compress(plain, 20, 5, 0, true, 9, 1));
        }
        // The registry is a static map, so the throwing handler is removed to keep it out of other
        // tests.
        FormatRegistry.handlers.remove(9);
    }

    @Test
    public void resultAndSinkKindsDeliverTheirValues() {
        Recorder flutter = new Recorder();
        // Kind 4 hands the value straight to the result.
        new CallbackRunner(flutter, 4, "done").run();
        // A null target is tolerated and records nothing, which the count of four below confirms.
        new CallbackRunner(null, 4, "dropped").run();
        // Kind 14 passes the path list through g_2 to the same recorder.
        new CallbackRunner(new g_2(flutter), 14, List.of("/tmp/a.txt")).run();
        // Kind 15 sends a JSON string whose code field is "1".
        new CallbackRunner(BaiLianUtil.getInstance(), 15, flutter).run();
        // Kind 16 turns an exception into an error code plus a message prefixed to its text, which
        // Recorder joins with a bar.
        new CallbackRunner(flutter, 16, new Exception("boom")).run();
        assertEquals(4, flutter.values.size());
        assertEquals("done", flutter.values.get(0));
        assertEquals(List.of("/tmp/a.txt"), flutter.values.get(1));
        assertEquals("1", JSON.parseObject((String) flutter.values.get(2)).getString("code"));
        assertEquals("CHANNEL_SOCKET_ERROR|Failed to setup channel: boom", flutter.values.get(3));
    }

    @Test
    public void sequencerGoesOnAfterFailureAndJavaScriptMessageReachesDart() {
        List<Runnable> pending = new ArrayList<>();
        TaskSequencer sequencer = new TaskSequencer(pending::add);
        List<String> ran = new ArrayList<>();
        // The sequencer gives its executor one runnable at a time; the second task waits until the
        // first has finished.
        sequencer.execute(() -> {
            ran.add("1");
            throw new IllegalStateException("boom");
        });
        sequencer.execute(() -> ran.add("2"));
        assertEquals(1, pending.size());
        // The first task's exception reaches the caller, yet the second task is still handed to
        // the executor afterwards.
        assertThrows(IllegalStateException.class, () -> pending.remove(0).run());
        pending.remove(0).run();
        assertEquals(List.of("1", "2"), ran);
        assertTrue(pending.isEmpty());

        DartExecutor messenger = new DartExecutor();
        List<Object> received = new ArrayList<>();
        // Handler on the Dart side: it answers with a one-element list holding null, then records
        // the incoming message.
        messenger.setDartHandler("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                (message, reply) -> {
                    reply.reply(Collections.singletonList(null));
                    received.add(message);
                });
        y_2 channel = new y_2(new X_2(new ProxyApiRegistrar(messenger)));
        channel.postMessage("hi");
        // Nothing arrives until the main looper runs its queued work.
        assertTrue(received.isEmpty());
        // The reply reaches ResultDispatcher(3), which fails unless handed a kotlin.Result.
        shadowOf(Looper.getMainLooper()).idle();
        // The message arrives as the channel instance followed by the text.
        assertEquals(List.of(Arrays.asList(channel, "hi")), received);
    }
}
