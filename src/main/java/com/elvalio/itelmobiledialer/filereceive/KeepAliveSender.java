/*
 * Sends the keep-alive packet every 50 ms until the receiver's receiving flag is cleared. Errors
 * are logged and sending continues.
 */
package com.elvalio.itelmobiledialer.filereceive;

class KeepAliveSender implements Runnable {

	final FileReceiver receiver;

	KeepAliveSender(FileReceiver rcv) {
		receiver = rcv;
	}

	@Override
	public void run() {
		while (receiver.receiving) {
			try {
				receiver.sendPacket(receiver.keepAlivePacket);
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
