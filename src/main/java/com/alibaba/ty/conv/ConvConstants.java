/*
 * Maps each engine enum to an explicit int code. The three types the engine reports to the app
 * (dialog state, event type and connection state) convert back through fromInt, which returns null
 * for an unknown code. The two the app sends (actions and state queries) only have toInt. Codes
 * are fixed in the constructors rather than taken from ordinal(), so reordering constants leaves
 * the values that cross to the engine unchanged.
 */
package com.alibaba.ty.conv;

/**
 * Constants shared with the native dialog engine. The int codes are what crosses JNI, so
 * stubs/native/conversationjni_public.c mirrors them.
 */
public final class ConvConstants {

    private ConvConstants() {
    }

    /**
     * State of the dialog, reported through onConvStateChangedCallback.
     */
    public enum DialogState {
        DIALOG_IDLE(0),
        DIALOG_LISTENING(1),
        DIALOG_THINKING(2),
        DIALOG_RESPONDING(3);

        private final int code;

        DialogState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static int toInt(DialogState state) {
            return state.code;
        }

        /**
         * An unknown code gives null.
         */
        public static DialogState fromInt(int code) {
            // A linear scan over values(), which returns a new copy of the array on each call.
            for (DialogState state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            // Callers must handle null for any code outside 0 to 3.
            return null;
        }
    }

    /**
     * Actions the app reports to the engine through setAction.
     */
    public enum ConvAppAction {
        /**
         * There is no reverse lookup, because actions only travel from the app to the engine.
         */
        START_HUMAN_SPEECH(0),
        STOP_HUMAN_SPEECH(1),
        CANCEL_HUMAN_SPEECH(2),
        PLAYER_STARTED(3),
        PLAYER_STOPPED(4),
        ENABLE_MONOLOGUE_MODE(5),
        DISABLE_MONOLOGUE_MODE(6);

        private final int code;

        ConvAppAction(int code) {
            this.code = code;
        }

        /**
         * A null argument throws NullPointerException, here and in the other toInt methods.
         */
        public static int toInt(ConvAppAction action) {
            return action.code;
        }
    }

    /**
     * Types of the events carried by ConvEvent.
     */
    public enum ConvEventType {
        EVENT_CONVERSATION_CONNECTED(0),
        EVENT_CONVERSATION_STARTED(1),
        EVENT_CONVERSATION_COMPLETED(2),
        EVENT_CONVERSATION_FAILED(3),
        EVENT_SENTENCE_BEGIN(4),
        EVENT_SENTENCE_END(5),
        EVENT_HUMAN_SPEAKING_DETAIL(6),
        EVENT_RESPONDING_DETAIL(7),
        EVENT_DATA_OUTPUT_STARTED(8),
        EVENT_DATA_OUTPUT_COMPLETED(9),
        EVENT_INTERRUPT_ACCEPTED(10),
        EVENT_INTERRUPT_DENIED(11),
        EVENT_VOICE_INTERRUPT_ACCEPTED(12),
        EVENT_VOICE_INTERRUPT_DENIED(13),
        EVENT_KEYWORD_SPOTTED(14),
        EVENT_OTHER_MESSAGE(15);

        private final int code;

        ConvEventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * An unknown code gives null.
         */
        public static ConvEventType fromInt(int code) {
            for (ConvEventType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            // ConvEvent stores this null as its event type, so getEventType returns null for an
            // unknown code.
            return null;
        }
    }

    /**
     * What NativeConversation.getState asks for.
     */
    public enum ConvStateType {
        CONNECTION_STATE(0),
        DIALOG_STATE(1);

        private final int code;

        ConvStateType(int code) {
            this.code = code;
        }

        public static int toInt(ConvStateType type) {
            return type.code;
        }
    }

    /**
     * Connection to the dialog service, reported through onConvConnectionChangedCallback.
     */
    public enum ConnectionState {
        DIALOG_DISCONNECTED(0),
        DIALOG_CONNECTED(1);

        private final int code;

        ConnectionState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * An unknown code gives null.
         */
        public static ConnectionState fromInt(int code) {
            for (ConnectionState state : values()) {
                if (state.code == code) {
                    return state;
                }
            }
            // Null for any code other than 0 or 1.
            return null;
        }
    }
}
