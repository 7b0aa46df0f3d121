/*
 * Binds one transfer's number and call id to the queue, so that a sender's success or failure
 * reaches onFileSent or onFileSendingFailed for that call.
 */
package com.elvalio.itelmobiledialer.filereceive;

class FileSenderCallback implements FileSendListener
{
    final FileSendQueue queue;
    final String number;
    final String callId;

    FileSenderCallback(FileSendQueue queue, String number, String callId) {
        super();
        this.queue = queue;
        this.number = number;
        this.callId = callId;
    }

    @Override
    public void onSent() {
        this.queue.onFileSent(this.number, this.callId);
    }

    @Override
    public void onFailed() {
        this.queue.onFileSendingFailed(this.number, this.callId);
    }
}
