/*
 * Runs doWork and prints, rather than propagates, any Exception it throws.
 */
package ble;

public abstract class SafeRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            doWork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void doWork();
}
