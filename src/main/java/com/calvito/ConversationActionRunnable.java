/*
 * Wraps one of four static MultimodalConversation actions in a Runnable, chosen by an integer
 * index. Index 0 pauses and stops playback, 1 requests a VQA response, 2 resumes the recorder, and
 * any other index streams video frames.
 */
package com.calvito;

public final class ConversationActionRunnable
implements Runnable {
    public final int actionIndex;
    public final MultimodalConversation conversation;

    public ConversationActionRunnable(MultimodalConversation conversation, int actionIndex) {
        this.actionIndex = actionIndex;
        this.conversation = conversation;
    }

    @Override
    public final void run() {
        // Indices outside 0 to 2, including negative ones, fall through to streamVideoFrames.
        switch (this.actionIndex) {
            case 0: {
                MultimodalConversation.pauseAndStopPlayback(this.conversation);
                return;
            }
            case 1: {
                MultimodalConversation.requestVqaResponse(this.conversation);
                return;
            }
            case 2: {
                MultimodalConversation.resumeRecorder(this.conversation);
                return;
            }
        }
        MultimodalConversation.streamVideoFrames(this.conversation);
    }
}
