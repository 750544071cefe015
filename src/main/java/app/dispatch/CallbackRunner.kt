/*
 * Packs a deferred callback into a Runnable. Each instance carries an integer kind, a target and
 * an argument, and run() switches on the kind to cast both objects and pass them to the matching
 * handler. Most kinds simply forward the pair to a method of a platform, media, Flutter plugin or
 * Tika class. A few do their work inline: finishing a pending task, finishing it within its queue,
 * compressing an image for a Flutter call, running a sequenced task, posting a JavaScript channel
 * message and forwarding BLE data. The caller must pair each kind with the target and argument
 * types its branch casts to, because a mismatch only fails with a ClassCastException when run()
 * executes, not at construction.
 */
package app.dispatch

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.DispatchQueue
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpResult
import com.fluttercandies.flutter_image_compress.exception.CompressError
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.llfbandit.record.record.RecordState
import com.llfbandit.record.record.recorder.RecordThread
import com.llfbandit.record.record.stream.RecorderRecordStreamHandler
import com.llfbandit.record.record.stream.RecorderStateStreamHandler
import com.calvito.app.BaiLianUtil
import app.collections.ResultDispatcher
import ble.BlePeripheral
import compress.CompressRequest
import exif.ExifReader
import formats.FormatRegistry
import logging.LogConfig
import sequencing.TaskSequencer
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.X_2
import io.flutter.plugins.webviewflutter.y_2
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

/**
 * Runs one of several deferred callbacks: [kind] selects the handler, [target] is the object it
 * acts on and [argument] is its payload.
 */
class CallbackRunner private constructor(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    /**
     * Used for kind 1: the task goes in target and the queue in argument, the reverse of this
     * constructor's parameter order.
     */
    constructor(queue: TaskQueue, task: PendingTask) : this(1, task, queue)
    /**
     * Takes target before kind and only reorders the parameters, so CallbackRunner(t, 3, a) has
     * kind 3.
     */
    constructor(target: Any?, kind: Int, argument: Any?) : this(kind, target, argument)

    override fun run() {
        // Kinds 0 through 25 have their own branches; any other value, including a negative one,
        // falls to the BLE branch at the end.
        when (kind) {
            0 -> {
                val task = target as PendingTask
                val holder = argument as TaskHolder
                // The action runs before the holder is stored on the task, so if it throws,
                // task.holder keeps its old value and onFinished never runs.
                holder.action.run()
                task.holder = holder
                task.onFinished.run()
            }

            1 -> {
                val queue = argument as TaskQueue
                val task = target as PendingTask
                // Locking on the queue makes the move from active to completed, the key cleanup
                // and both processing passes atomic with respect to other code synchronized on the
                // same queue.
                synchronized(queue) {
                    // The copy is taken before this task is added, so the loop below reprocesses
                    // only tasks completed earlier, and iterating the copy is unaffected if
                    // process changes queue.completed.
                    val snapshot = HashSet(queue.completed)
                    queue.active.remove(task)
                    queue.completed.add(task)
                    val holder = task.holder
                    val stateRef = holder?.stateRef
                    // Drop the key mapping unless the task's state is still active.
                    if (holder == null || stateRef == null || !stateRef.value.isActive()) {
                        // The key is read through task.holder, so when holder is null nothing is
                        // removed even though the condition above holds.
                        if (task.holder?.key() != null) {
                            queue.tasksByKey.remove(task.holder?.key())
                        }
                    }
                    // This task is processed first, then each earlier completed task in the
                    // snapshot's iteration order, which HashSet leaves unspecified.
                    queue.process(task)
                    for (other in snapshot) {
                        queue.process(other)
                    }
                }
            }

            2 -> (target as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)
            3 -> {
                val context = argument as Context
                val request = target as CompressRequest
                // Arguments are positional: 0 bytes, 1 width, 2 height, 3 quality, 4 rotate, 5
                // auto-correction flag, 6 format, 7 keep-EXIF flag, 8 sample size. A shorter list
                // or a wrong element type throws here before any reply is sent.
                val list = request.call.arguments as List<*>
                val width = list[1] as Int
                val bytes = list[0] as ByteArray
                val height = list[2] as Int
                val quality = list[3] as Int
                val rotate = list[4] as Int
                val autoCorrectionAngle = list[5] as Boolean
                val format = list[6] as Int
                val keepExif = list[7] as Boolean
                val inSampleSize = list[8] as Int
                var angle = 0
                if (autoCorrectionAngle) {
                    try {
                        // Any failure while reading EXIF is swallowed and leaves angle at 0, which
                        // means no size swap and no extra rotation.
                        angle = ExifReader(ByteArrayInputStream(bytes)).readRotation()
                    } catch (e: Exception) {
                    }
                }
                // A quarter turn swaps the target width and height.
                val targetWidth = if (angle == 90 || angle == 270) height else width
                // For example, width 800, height 600 and an EXIF angle of 90 give targetWidth 600
                // and targetHeight 800.
                val targetHeight = if (angle == 90 || angle == 270) width else height
                // A format index with no registered handler yields null, and the call is answered
                // with null without compressing.
                val handler = FormatRegistry.handlers[format]
                if (handler == null) {
                    request.reply(null)
                } else {
                    val stream = ByteArrayOutputStream()
                    try {
                        // The requested rotation and the EXIF angle are added, so rotate 90 with
                        // EXIF 270 passes 360; nothing here normalizes the sum.
                        handler.compress(context, bytes, stream, targetWidth, targetHeight, quality, rotate + angle, keepExif, inSampleSize)
                        request.reply(stream.toByteArray())
                    } catch (error: CompressError) {
                        if (LogConfig.enabled) {
                            error.printStackTrace()
                        }
                        request.reply(null)
                    } catch (e: Exception) {
                        if (LogConfig.enabled) {
                            e.printStackTrace()
                        }
                        request.reply(null)
                    } finally {
                        stream.close()
                    }
                }
            }

            // A null target makes the safe call skip the reply; an argument that is not
            // Serializable throws.
            4 -> (target as MethodChannel.Result?)?.success(argument as Serializable?)
            // Kinds 5 through 16 and 19 through 25 only cast target and argument and forward them
            // unchanged to the named method.
            5 -> androidx.activity.m_2.`_access$addObserverForBackInvoker`(
                target as androidx.activity.m_2,
                argument as androidx.activity.u_2
            )

            6 -> DispatchQueue.a(target as DispatchQueue, argument as Runnable)
            7 -> SimpleBasePlayer.p(target as SimpleBasePlayer, argument as ListenableFuture<*>)
            8 -> NetworkTypeObserver.a(target as NetworkTypeObserver, argument as NetworkTypeObserver.Listener)
            9 -> Util.b(target as SettableFuture<Any?>, argument as ListenableFuture<*>)
            10 -> AudioRendererEventListener.EventDispatcher.l(
                target as AudioRendererEventListener.EventDispatcher,
                argument as String
            )

            11 -> DefaultAudioSink.b(target as AudioSink.Listener, argument as AudioSink.AudioTrackConfig)
            12 -> SphericalGLSurfaceView.b(target as SphericalGLSurfaceView, argument as SurfaceTexture)
            13 -> WebViewCompat.d(target as WebViewCompat.WebViewStartUpCallback, argument as WebViewStartUpResult)
            // The a field of the file-picker object is used as the result, and argument is passed
            // to its success.
            14 -> (target as com.mr.flutter.plugin.filepicker.g_2).a.success(argument)
            15 -> BaiLianUtil.notifySink(target as BaiLianUtil, argument as EventChannel.EventSink)
            16 -> BaiLianUtil.notifyError(target as EventChannel.EventSink, argument as Exception)
            17 -> {
                val task = argument as Runnable
                val sequencer = target as TaskSequencer
                try {
                    // scheduleNext runs in finally, so the sequencer moves on even when the task
                    // throws; the exception still propagates out of run().
                    task.run()
                } finally {
                    sequencer.scheduleNext()
                }
            }

            18 -> {
                val replyHandler = ResultDispatcher(3)
                val channel = target as y_2
                val handle: X_2 = channel.b
                // The payload sent is a two-element list: the y_2 instance itself, followed by the
                // message string.
                val message = arrayOf<Any?>(channel, argument as String)
                val registrar = handle.a
                // A new BasicMessageChannel is built on every run from the registrar's messenger
                // and codec, using the fixed postMessage channel name.
                val instance = BasicMessageChannel<Any?>(
                    registrar.binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                    registrar.codec,
                )
                instance.send(message.asList(), androidx.media3.extractor.text.a_2(replyHandler, 17))
            }

            19 -> ExternalParser.b(target as Process, argument as InputStream)
            20 -> AsyncProcessor.b(target as AsyncProcessor, argument as TotalCounter)
            21 -> ExternalEmbedder.a(target as InputStream, argument as OutputStream)
            22 -> {
                val latch = argument as CountDownLatch
                RecordThread.a(target as RecordThread, latch)
            }

            23 -> RecorderRecordStreamHandler.a(target as RecorderRecordStreamHandler, argument as ByteArray)
            24 -> RecorderStateStreamHandler.a(target as RecorderStateStreamHandler, argument as Exception)
            25 -> RecorderStateStreamHandler.b(target as RecorderStateStreamHandler, argument as RecordState)
            else -> {
                val data = argument as ByteArray
                val peripheral = target as BlePeripheral
                val connection = peripheral.connection
                // Without a connection the received bytes are dropped.
                if (connection != null) {
                    val handler = connection.handler
                    // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                    val text = String(data)
                    // Only double quotes are escaped, each gaining a backslash, so a"b becomes
                    // a\"b; backslashes already in the text are left unchanged.
                    handler.sendEvent(handler.buildEvent("receive_device_custom_data", text.replace("\"", "\\\"")))
                }
            }
        }
    }
}
