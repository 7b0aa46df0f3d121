/*
 * Sends queued files one at a time. It waits on the queue's lock until an entry exists, offers the
 * head entry over SIP with a descriptor built from its path, and then waits until processNextFile
 * clears sending.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry2;
import com.elvalio.itelmobiledialer.util.ByteArray;

class QueueWorker extends Thread {

    final FileSendQueue owner;

    QueueWorker(FileSendQueue owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        while (true) {
            if (!owner.running)
                break;

            synchronized (owner.lock) {
                while (owner.queue.size() == 0 && owner.running) {
                    try {
                        owner.lock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If it wakes with nothing queued, as after stopThread, it loops back to the running
            // check.
            if (owner.queue.size() <= 0)
                continue;

            // The head entry stays in the queue; only the sent and failed callbacks remove it.
            CallLogEntry2 msgEntry = owner.queue.get(0);
            owner.sending = true;
            owner.activeCallId = msgEntry.callerId;
            Log.i("FileSenderQueue", "Sending invite message to: " + msgEntry.number + " " + msgEntry.messageContent.substring("[file]:".length()) + " " + msgEntry.callerId);

            // Building the descriptor reads the whole file for its MD5, on this thread, before the
            // invite is sent.
            owner.sipProvider.sendFileInvite(new ByteArray(msgEntry.number), 
            		new FileSdpDescriptor(msgEntry.messageContent.substring("[file]:".length())), msgEntry.callerId);

            synchronized (owner.lock) {
                while (owner.sending) {
                    if (!owner.running) break;

                    try {
                        owner.lock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
