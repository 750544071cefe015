/*
 * Runs one fixed refresh step of a MultimodalConversationActivity, chosen by an int code given
 * when the runnable is built. Codes 0 to 7 each call one static refresh method of the activity,
 * passing the stored activity in; any other code ends the conversation. Both fields are final, so
 * one runnable always does the same step on the same activity.
 */
package com.velriria.multimodal_dialog;

public final class ConversationActivityRunnable implements Runnable {
    public ConversationActivityRunnable(MultimodalConversationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public void run() {
        int action = this.action;
        MultimodalConversationActivity activity = this.activity;
        switch (action) {
            case 0:
                MultimodalConversationActivity.refreshConnectedState(activity);
                return;
            case 1:
                MultimodalConversationActivity.refreshDisconnectedState(activity);
                return;
            case 2:
                MultimodalConversationActivity.refreshListeningState(activity);
                return;
            case 3:
                MultimodalConversationActivity.refreshThinkingState(activity);
                return;
            case 4:
                MultimodalConversationActivity.refreshRespondingState(activity);
                return;
            case 5:
                MultimodalConversationActivity.refreshIdleState(activity);
                return;
            case 6:
                MultimodalConversationActivity.refreshInterruptedState(activity);
                return;
            case 7:
                MultimodalConversationActivity.refreshStoppedState(activity);
                return;
        }
        // Every code outside 0 to 7 reaches this call, so a new state added without its own case
        // would end the conversation instead of refreshing the view.
        MultimodalConversationActivity.finishConversation(activity);
    }

    private final int action;
    private final MultimodalConversationActivity activity;
}
