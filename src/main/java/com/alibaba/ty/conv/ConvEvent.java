package com.alibaba.ty.conv;

/**
 * An event of the dialog engine, built by the native layer (and by the SDK for synthetic events).
 */
public class ConvEvent {
    private final boolean terminate;
    private final ConvConstants.ConvEventType eventType;
    private final int statusCode;
    private final String response;
    private final String errorMessage;
    private final String dialogId;
    private final String taskId;

    /**
     * @param terminate    true when the event ends the conversation
     * @param eventType    code of a ConvConstants.ConvEventType
     * @param statusCode   0, or the service's error code
     * @param response     the service message as JSON text
     * @param errorMessage text of a failure
     * @param dialogId     id of the dialog
     * @param taskId       id of the task inside the dialog
     */
    public ConvEvent(boolean terminate, int eventType, int statusCode, String response,
                     String errorMessage, String dialogId, String taskId) {
        this.terminate = terminate;
        this.eventType = ConvConstants.ConvEventType.fromInt(eventType);
        this.statusCode = statusCode;
        this.response = response;
        this.errorMessage = errorMessage;
        this.dialogId = dialogId;
        this.taskId = taskId;
    }

    public boolean getTerminate() {
        return terminate;
    }

    public ConvConstants.ConvEventType getEventType() {
        return eventType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getTaskId() {
        return taskId;
    }
}
