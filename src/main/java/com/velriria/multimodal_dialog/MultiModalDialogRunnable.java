/*
 * Lets one Runnable class stand for seven MultiModalDialog tasks, codes 0 to 6, plus one
 * ConversationDialogCallback event for any other code. The code and target are fixed at
 * construction and run casts the target to match the code before calling the static task method.
 */
package com.velriria.multimodal_dialog;

public final class MultiModalDialogRunnable implements Runnable {
    /**
     * The constructor accepts any code and any Object, so the caller must pair each code with its
     * matching target type.
     */
    public MultiModalDialogRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    public void run() {
        int action = this.action;
        Object target = this.target;
        // The codes do not follow call order: 0 stops, 1 starts speech, 5 stops speech, 3 cancels
        // it, so read this table rather than infer a code from its neighbours.
        switch (action) {
            case 0:
                MultiModalDialog.runStopTask((MultiModalDialog) target);
                return;
            case 1:
                MultiModalDialog.runStartSpeechTask((MultiModalDialog) target);
                return;
            case 2:
                MultiModalDialog.runSendResponseStartedTask((MultiModalDialog) target);
                return;
            case 3:
                MultiModalDialog.runCancelSpeechTask((MultiModalDialog) target);
                return;
            case 4:
                MultiModalDialog.runInterruptTask((MultiModalDialog) target);
                return;
            case 5:
                MultiModalDialog.runStopSpeechTask((MultiModalDialog) target);
                return;
            case 6:
                MultiModalDialog.runSendResponseEndedTask((MultiModalDialog) target);
                return;
        }
        // Any action other than 0–6 ends up here and casts target to
        // ConversationDialogCallback. The target type must match the action code, or run
        // throws ClassCastException.
        ConversationDialogCallback.handleDialogEvent((ConversationDialogCallback) target);
    }

    private final int action;
    private final Object target;
}
