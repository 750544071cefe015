/*
 * Carries a text string to one of two static MultimodalConversation handlers, and the handler is
 * chosen by index when the Runnable runs.
 */
package com.calvito;

public final class ConversationTextRunnable
implements Runnable {
    public final int actionIndex;
    public final MultimodalConversation conversation;
    public final String text;

    public ConversationTextRunnable(int actionIndex, MultimodalConversation conversation, String text) {
        this.actionIndex = actionIndex;
        this.conversation = conversation;
        this.text = text;
    }

    @Override
    public final void run() {
        // Index 0 displays the text; every other value, including negative ones, sends it to
        // processText.
        switch (this.actionIndex) {
            case 0: {
                MultimodalConversation.displayText(this.conversation, this.text);
                return;
            }
            default: {
                MultimodalConversation.processText(this.conversation, this.text);
                return;
            }
        }
    }
}
