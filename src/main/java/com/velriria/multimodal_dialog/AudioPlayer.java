package com.velriria.multimodal_dialog;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays 16-bit mono PCM chunks on an AudioTrack from its own thread. play() opens a response;
 * setAudioData queues its audio; isFinishSend(true) says no more audio will come, and the response
 * ends with playOver(false, REASON_FINISHED) once the queue has drained. The first chunk written
 * reports playStart, and each chunk written goes to onPlayerData (the reference for echo
 * cancellation). stop and pause(true) drop what is queued.
 */
public class AudioPlayer {
    public static final int REASON_FINISHED = 0;

    private final AudioPlayerCallback callback;
    private final int sampleRate;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final Object lock = new Object();
    private AudioTrack audioTrack;
    private Thread playThread;
    private volatile boolean running;
    private boolean playing;
    private boolean started;
    private boolean finishSend;

    public AudioPlayer(AudioPlayerCallback callback, int sampleRate) {
        this.callback = callback;
        this.sampleRate = sampleRate;
    }

    /**
     * Opens a response (or resumes a paused one) and starts the track and the play thread.
     */
    public void play() {
        synchronized (lock) {
            if (audioTrack == null) {
                audioTrack = createAudioTrack();
            }
            audioTrack.play();
            if (!playing) {
                finishSend = false;
            }
            playing = true;
            lock.notifyAll();
            if (playThread == null) {
                running = true;
                playThread = new Thread(this::playLoop, "TYAudioPlayer");
                playThread.setDaemon(true);
                playThread.start();
            }
        }
    }

    public void setAudioData(byte[] data) {
        if (data != null && data.length > 0) {
            queue.offer(data);
        }
    }

    /**
     * true: all audio of the current response has been given; false: more will follow.
     */
    public void isFinishSend(boolean finish) {
        synchronized (lock) {
            finishSend = finish;
        }
    }

    /**
     * Pauses output; with flush the queued audio is dropped and the response closed without a
     * playOver, so the next play() starts a new one.
     */
    public void pause(boolean flush) {
        synchronized (lock) {
            if (audioTrack != null) {
                audioTrack.pause();
                if (flush) {
                    audioTrack.flush();
                }
            }
            if (flush) {
                queue.clear();
                playing = false;
                started = false;
            }
        }
    }

    /**
     * Stops output; with flush the queued audio is dropped. No caller asks for a playOver
     * (notifyOver is always false), so none is reported.
     */
    public void stop(boolean flush, boolean notifyOver) {
        synchronized (lock) {
            if (flush) {
                queue.clear();
            }
            if (audioTrack != null) {
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            }
            playing = false;
            started = false;
        }
    }

    /**
     * Releases the track; with stopThread the play thread ends too. A later play() makes new ones.
     */
    public void releaseAudioTrack(boolean stopThread) {
        Thread thread = null;
        synchronized (lock) {
            if (stopThread) {
                running = false;
                thread = playThread;
                playThread = null;
            }
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            playing = false;
            started = false;
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private AudioTrack createAudioTrack() {
        int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minBuffer, sampleRate / 5))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    private void playLoop() {
        while (running) {
            try {
                synchronized (lock) {
                    if (!playing || audioTrack == null) {
                        lock.wait(20);
                        continue;
                    }
                }
                byte[] chunk = queue.poll(20, TimeUnit.MILLISECONDS);
                boolean begin = false;
                boolean report = false;
                synchronized (lock) {
                    if (!playing || audioTrack == null) {
                        // Paused or released meanwhile: the chunk belongs to a dropped response.
                        chunk = null;
                    } else if (chunk != null) {
                        begin = !started;
                        started = true;
                        audioTrack.write(chunk, 0, chunk.length);
                    } else if (started && finishSend) {
                        playing = false;
                        started = false;
                        report = true;
                    }
                }
                if (begin) {
                    callback.playStart();
                }
                if (chunk != null) {
                    callback.onPlayerData(chunk, chunk.length);
                }
                if (report) {
                    callback.playOver(false, REASON_FINISHED);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
