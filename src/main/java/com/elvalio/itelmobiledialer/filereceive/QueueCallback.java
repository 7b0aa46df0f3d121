/*
 * Listener that binds one receiver to its queue, username and call id. The end of the transfer
 * therefore reaches the queue's success or failure handler for that call.
 */
package com.elvalio.itelmobiledialer.filereceive;

import java.io.File;

class QueueCallback implements ReceiverListener
{
	final FileReceiverQueue queue;
	final String remoteId;
	final String callId;	
	
	QueueCallback(FileReceiverQueue queue, String remoteId, String callId){
		this.queue = queue;
		this.remoteId = remoteId;
		this.callId = callId;
	}
	
	@Override
	public void onTransferComplete(File file){
		queue.onFileReceived(remoteId, callId);
	}
	@Override
	public void onTransferFailed(){
		queue.onFileTransferFailed(remoteId, callId);
	}
}
