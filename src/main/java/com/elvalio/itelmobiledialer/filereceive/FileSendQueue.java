/*
 * Queues outgoing file messages and sends them one at a time through a QueueWorker thread. Each
 * enqueue stores the entry with delivery status -1 and wakes the worker, which offers the head
 * entry over SIP and then waits while sending is true. startFileSending creates the FileSender for
 * a call id, sets status 100 and takes a Wi-Fi lock. The sent and failed callbacks stop that
 * sender, set status 200 or 404, drop the entry and call processNextFile, which clears sending,
 * wakes the worker and releases the Wi-Fi lock.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry2;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FileSendQueue
{
    /**
     * Set by the worker when it offers an entry, and cleared only by processNextFile. While it is
     * true, the worker takes no other entry.
     */
    volatile boolean sending;
    final ArrayList<CallLogEntry2> queue;
    String activeCallId;
    SIPProvider sipProvider;
    /**
     * Live senders keyed by call id; there is at most one per id, because startFileSending skips
     * an id already present.
     */
    private HashMap<String, FileSender> activeTransfers;
    private DataHelper messageStore;
    volatile boolean running;
    private WifiManager.WifiLock wifiLock;
    /**
     * The monitor the worker waits on; notify wakes it early instead of letting its timed wait run
     * out.
     */
    Object lock;
    private QueueWorker worker;

    public FileSendQueue(SIPProvider sipProvider) {
        super();
        this.sending = false;
        this.running = false;
        this.activeCallId = "";
        this.sipProvider = sipProvider;
        this.lock = new Object();
        this.queue = new ArrayList<CallLogEntry2>();
        this.activeTransfers = new HashMap<String, FileSender>();
        this.messageStore = DataHelper.getInstance(this.sipProvider.getService());
        // running must be true before the worker starts, or its loop would exit at once.
        this.running = true;
        this.worker = new QueueWorker(this);
        this.worker.start();
        this.wifiLock = ((WifiManager) this.sipProvider.getService().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
    }

    public void enqueue(CallLogEntry2 entry) {
        entry.deliveryStatus  = -1;
        this.messageStore.insertMessage(entry);
        // The same lock as removeFromQueue, which iterates the list on a sender's thread.
        synchronized (this) {
            this.queue.add(entry);
        }
        Log.i("FileSenderQueue", "file added: " + entry.number + " " + entry.messageContent.substring("[file]:".length()) + " " + entry.callerId);
        try {
            // A worker that has exited is replaced, so the new entry is still picked up.
            if ((this.worker == null) || (!this.worker.isAlive())) {
                this.worker = new QueueWorker(this);
                this.worker.start();
            }

            synchronized (this.lock) {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueueFile(String number, String filePath) {
        CallLogEntry2 entry = new CallLogEntry2();
        entry.date = System.currentTimeMillis();
        entry.number = number;
        //info part
        entry.info = "";
        entry.messageType = 0;
        entry.messageContent = "[file]:" + filePath;
        entry.notification = 0;
        // The call id joins the number, the time, a random int and the path's hash into one
        // string. It keys the stored message, the transfer map and removal from the queue.
        entry.callerId = number + System.currentTimeMillis() + RandomUtil.randomInt() + filePath.hashCode();
        entry.deliveryStatus  = -1;
        this.messageStore.insertMessage(entry);
        // The same lock as removeFromQueue, which iterates the list on a sender's thread.
        synchronized (this) {
            this.queue.add(entry);
        }
        Log.i("FileSenderQueue", "file added: " + entry.number + " " + entry.messageContent.substring("[file]:".length()) + " " + entry.callerId);
        try {
            if ((this.worker == null) || (!this.worker.isAlive())) {
                this.worker = new QueueWorker(this);
                this.worker.start();
            }

            synchronized (this.lock) {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first entry with the given call id; an unknown id leaves the queue
     * unchanged.
     */
    private synchronized void removeFromQueue(String callId) {
        Log.i("FileSenderQueue", "removeFromFileQueue: " + callId);
        CallLogEntry2 found = null;
        Iterator<CallLogEntry2> iterator = this.queue.iterator();
        while (iterator.hasNext()) {
            CallLogEntry2 entry = iterator.next();
            if (entry.callerId.equals(callId)) {
                found = entry;
                break;
            }
        }

        if (found != null)
            this.queue.remove(found);

    }

    public String getActiveCallId() {
        Log.i("FileSenderQueue", "activeCallID : " + this.activeCallId);
        return this.activeCallId;
    }

    public void processNextFile() {
        Log.i("FileSenderQueue", "processNextFile : ");
        // Clearing sending ends the worker's wait after its offer; notify makes that happen now
        // rather than at the next 1000 ms timeout.
        this.sending = false;
        this.activeCallId = "";
        try {
            synchronized (this.lock) {
                this.lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((this.wifiLock != null) && (this.wifiLock.isHeld())) {
            this.wifiLock.release();
        }
    }

    public void sendStatus(String callId, int status) {
        this.messageStore.updateMessageDeliveryStatus(callId, ((short) status));
    }

    public void startFileSending(int port, InetSocketAddress address, String filePath, String number, String callId) {
        try {
            Log.i("FileSenderQueue", "startFileSending : callID: " + callId + " path: " + filePath);
            // A null address, or a call id that already has a sender, makes this a no-op. A
            // missing file throws from the FileSender constructor and is caught below, so nothing
            // is stored and no status is written.
            if ((address != null) && (this.activeTransfers.get(callId) == null)) {
                this.activeTransfers.put(callId, new FileSender(filePath, port, address, new FileSenderCallback(this, number, callId)));
                this.activeTransfers.get(callId).startSending();
                this.messageStore.updateMessageDeliveryStatus(callId, ((short) 100));
                try {
                    // The lock is taken only after the sender has started; processNextFile
                    // releases it if it is held.
                    wifiLock.acquire();
                }
                catch (Exception e) {
                    Log.e("MobileDialer", "WifiLock: ", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFileSent(String number, String callId) {
        Log.i("FileSenderQueue", "onFileSent : callID: " + callId);

        try {
            FileSender sender = this.activeTransfers.get(callId);
            if (sender != null) {
                sender.stop();
                this.activeTransfers.remove(callId);
            }

            this.messageStore.updateMessageDeliveryStatus(callId, ((short) 200));
            // The entry must be removed before processNextFile wakes the worker, or the worker
            // would offer the same head entry again.
            this.removeFromQueue(callId);
            this.processNextFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFileSendingFailed(String number, String callId) {
        Log.e("FileSenderQueue", "onFileSendingFailed : callID: " + callId);

        try {
            FileSender sender = this.activeTransfers.get(callId);
            if (sender != null) {
                sender.stop();
                this.activeTransfers.remove(callId);
                // The SIP session is ended only when a sender existed for the call.
                this.sipProvider.endSession(callId);
            }

            this.messageStore.updateMessageDeliveryStatus(callId, ((short) 404));
            this.removeFromQueue(callId);
            this.processNextFile();
            this.sipProvider.getService().onFileSendFailed(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFileSendingFailedForErrorMessage(int errorCode, String number, String reason, String callId) {
        Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : callID: " + callId + " reason: " + reason);
        // No sender is stopped here; only the queue entry, the status and the service notice are
        // handled before the next file.
        this.removeFromQueue(callId);
        this.messageStore.updateMessageDeliveryStatus(callId, ((short) 404));
        this.sipProvider.getService().onFileSendError(errorCode, number, reason, callId);
        this.processNextFile();
    }

    public void stopThread() {
        Log.i("FileSenderQueue", "stopThread");
        this.running = false;
        // The interrupt cuts short the worker's timed wait; with running false, its loops then
        // exit.
        this.worker.interrupt();
    }
}
