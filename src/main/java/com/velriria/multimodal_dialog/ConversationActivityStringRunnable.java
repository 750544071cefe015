/*
 * Hands a string to one of four static text methods of MultimodalConversationActivity, picked by
 * an int code fixed at construction. Codes 0, 1 and 2 show a toast, append to the log or set the
 * speaking text; the activity and text go through unchanged.
 */
package com.velriria.multimodal_dialog;

public final class ConversationActivityStringRunnable implements Runnable {
    public ConversationActivityStringRunnable(MultimodalConversationActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    public void run() {
        int action = this.action;
        MultimodalConversationActivity activity = this.activity;
        String text = this.text;
        switch (action) {
            case 0:
                MultimodalConversationActivity.showToast(activity, text);
                return;
            case 1:
                MultimodalConversationActivity.appendLog(activity, text);
                return;
            case 2:
                MultimodalConversationActivity.updateSpeakingText(activity, text);
                return;
        }
        // Any code other than 0, 1 or 2 sets the responding text, so a mistyped code still shows
        // the text but in the wrong place.
        MultimodalConversationActivity.updateRespondingText(activity, text);
    }

    private final int action;
    private final MultimodalConversationActivity activity;
    private final String text;
}
