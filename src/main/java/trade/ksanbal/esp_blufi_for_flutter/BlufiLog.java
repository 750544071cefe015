package trade.ksanbal.esp_blufi_for_flutter;

/**
 * The Blufi plugin's log switch: lines below its level are dropped.
 */
public final class BlufiLog {
    public enum Level { D, I, W }

    public final Level level;

    public BlufiLog(Level level) {
        this.level = level;
    }

    /**
     * Whether info lines pass this log's level.
     */
    public boolean i() {
        return level.ordinal() <= Level.I.ordinal();
    }
}
