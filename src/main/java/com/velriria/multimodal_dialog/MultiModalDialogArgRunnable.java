/*
 * Runs one of three deferred calls chosen by an int code, with the target and argument held as
 * plain Object. Codes 0 and 1 treat the target as a MultiModalDialog and the argument as a String
 * to run the connect or start-with-auth task.
 */
package com.velriria.multimodal_dialog;

import com.alibaba.ty.conv.ConvConstants;

public final class MultiModalDialogArgRunnable implements Runnable {
    /**
     * Nothing checks the code against the types here; a mismatch only shows when run performs its
     * casts and throws ClassCastException.
     */
    public MultiModalDialogArgRunnable(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    public void run() {
        int action = this.action;
        Object target = this.target;
        Object argument = this.argument;
        switch (action) {
            case 0:
                MultiModalDialog.runConnectTask((MultiModalDialog) target, (String) argument);
                return;
            case 1:
                MultiModalDialog.runStartWithAuthTask((MultiModalDialog) target, (String) argument);
                return;
        }
        // Any action besides 0 and 1 lands here. The target must then be
        // ConversationDialogCallback, and the argument a DialogState.
        ConversationDialogCallback.handleDialogStateChanged((ConversationDialogCallback) target, (ConvConstants.DialogState) argument);
    }

    private final int action;
    private final Object target;
    private final Object argument;
}
