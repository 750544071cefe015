/*
 * Holds shared constants for the dialog code: endpoint strings, small enums for chain, message,
 * chat, debug and volume-source kinds, two enums that carry a lowercase wire string, and nested
 * holder classes of int codes for network quality and errors. Every holder, Constant included, is
 * a final class with a private constructor and one INSTANCE built in a static initializer, so its
 * fields are read through the class name and no other instance can exist. The nested holders group
 * codes by where they come from rather than by number.
 */
package com.velriria.multimodal_dialog;

public final class Constant {

    /**
     * Assigned only in the static block at the end of the class, once, when the class loads.
     */
    public static final Constant INSTANCE;

    public static final String VOICE_INITIALIZED_URL = "https://dialog.example/v2/api/videochat/initialize";

    private static final String BASE_URL = "https://dialog.example";

    public static final String REFERER_HEADER_PRE = "https://referer-pre.example";

    public enum ChainMode {
        WEBSOCKET, RTC
    }

    public enum ChatMessageType {
        SPEAKING, RESPONDING
    }

    public enum TYChatType {
        AUDIO, AUDIO_AND_VIDEO
    }

    /**
     * getValue returns the lowercase form, while name() and toString() return the constant name,
     * e.g. DUPLEX.getValue() is "duplex" but DUPLEX.name() is "DUPLEX".
     */
    public enum DialogMode {
        TAP2TALK("tap2talk"),
        PUSH2TALK("push2talk"),
        DUPLEX("duplex");

        private final String value;

        DialogMode(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    }

    /**
     * Same pattern as DialogMode: MAIN.getValue() gives "main_keyword", not "MAIN".
     */
    public enum KeyWordsType {
        MAIN("main_keyword"),
        OTHER("other_keyword");

        private final String value;

        KeyWordsType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    }

    /**
     * Plain int codes 0 to 4 rather than an enum, so the compiler accepts any int where one is
     * expected; each value must stay distinct for callers that compare against them.
     */
    public static final class NetworkQuality {

        public static final NetworkQuality INSTANCE;

        public static final int NETWORK_UNKNOWN = 0;
        public static final int NETWORK_GOOD = 1;
        public static final int NETWORK_POOR = 2;
        public static final int NETWORK_BAD = 3;
        public static final int NETWORK_DISCONNECT = 4;

        private NetworkQuality() {
        }

        static {
            INSTANCE = new NetworkQuality();
        }

    }

    /**
     * Two success values sit side by side: 0 for the dialog's own result codes and 200 for an HTTP
     * status, so check which kind of code a response carries before comparing.
     */
    public static final class TYErrorKey {

        public static final TYErrorKey INSTANCE;

        public static final int ERROR_CODE_SUCCESS = 0;
        public static final int HTTP_ERROR_CODE_SUCCESS = 200;

        private TYErrorKey() {
        }

        static {
            INSTANCE = new TYErrorKey();
        }

        public static final class VoiceChat {

            public static final VoiceChat INSTANCE;

            public static final int ERROR_CODE_CONNECT_FAILED = 40000004;
            public static final int ERROR_CODE_GREEN_NET_FAILED = 40020000;
            public static final int ERROR_CODE_CONVERSATION_IDLE_TOO_LONG = 40030000;

            private VoiceChat() {
            }

            static {
                INSTANCE = new VoiceChat();
            }
        }

        public static final class Gateway {

            public static final Gateway INSTANCE;

            /**
             * These three lie in the HTTP 4xx range, next to HTTP_ERROR_CODE_SUCCESS of 200.
             */
            public static final int ERROR_QUOTA_EXCEEDED = 431;
            public static final int ERROR_UNAUTHORIZED_USER = 401;
            public static final int ERROR_INITIALIZED_LIMIT = 422;

            private Gateway() {
            }

            static {
                INSTANCE = new Gateway();
            }
        }

        public static final class RTC {

            public static final RTC INSTANCE;

            public static final int ERROR_CODE_AUTH_FAILED = 1001;
            public static final int ERROR_CODE_JOIN_CHANNEL_FAILED = 1002;
            public static final int ERROR_CODE_NETWORK_DISCONNECT = 1003;
            public static final int ERROR_CODE_CHANNEL_ERROR = 1004;

            private RTC() {
            }

            static {
                INSTANCE = new RTC();
            }
        }

        /**
         * Inside TYErrorKey and its nested classes the simple name System means this class, so
         * java.lang.System has to be written out in full there.
         */
        public static final class System {

            public static final System INSTANCE;

            public static final int ERROR_CODE_UNKNOWN = 9999;

            private System() {
            }

            static {
                INSTANCE = new System();
            }
        }
    }

    public enum TYDebugInfoType {
        PERFORMANCE_MONITOR, NETWORK_MONITOR, NETWORK_STATISTICS, WS_NETWORK_MONITOR, COMMON
    }

    public enum TYVolumeSourceType {
        MIC, PLAYER
    }

    /**
     * Private, so INSTANCE is the only Constant object.
     */
    private Constant() {
    }

    static {
        INSTANCE = new Constant();
    }
}
