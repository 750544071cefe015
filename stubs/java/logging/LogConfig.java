// Stand-in for flutter_image_compress's log switch: when enabled, compression failures are printed.
package logging;

public final class LogConfig {
    public static volatile boolean enabled;
}
