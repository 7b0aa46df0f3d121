/*
 * Timer task that ends the keep-alive burst. startKeepAlive schedules it 5000 ms after starting.
 */
package com.elvalio.itelmobiledialer.filereceive;

import java.util.TimerTask;

class StopTask extends TimerTask {
	
	final FileReceiver receiver;
	
	StopTask(FileReceiver rcv){
		this.receiver = rcv;
	}
	@Override
	public void run() {
		receiver.stopKeepAlive();
	}

}
