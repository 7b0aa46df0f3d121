/*
 * Keeps one FileReceiver per SIP call id and ties each transfer to the call log, notifications and
 * the SIP session. startFileReceive creates and starts a receiver, records an incoming file
 * message and takes a Wi-Fi lock. The receiver's QueueCallback later calls onFileReceived or
 * onFileTransferFailed from the receive thread. Those handlers stop the receiver, update the
 * message, drop the receiver from the map, end the session and release the lock.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry2;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

public class FileReceiverQueue
{			
	private SIPProvider sipProvider;
	private DataHelper callLog;
	private boolean receiving = false;
	/**
	 * Keyed by SIP call id. An entry exists from the start of a receive until one of the two end
	 * handlers removes it.
	 */
	private HashMap<String, FileReceiver> receiversByCallId;
	private WifiManager.WifiLock wifiLock;
	
	public FileReceiverQueue(SIPProvider sipProvider){
		
		receiversByCallId = new HashMap<String, FileReceiver>();
		this.sipProvider = sipProvider;
		callLog = DataHelper.getInstance(sipProvider.getService());
		WifiManager wm = (WifiManager) this.sipProvider.getService().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
	}
	
	public boolean hasReceiver(String callId)
	{
		return receiversByCallId.containsKey(callId);
	}
	
	/**
	 * Does nothing when the remote address is null or the call id already has a receiver, so a
	 * repeated offer for the same call starts no second transfer.
	 */
	public void startFileReceive(FileSdpDescriptor fileinfo, int destPort, InetSocketAddress remoteAddress, String username, String callId)
	{
		if(remoteAddress != null){
			if(receiversByCallId.get(callId) == null)
			{
				Log.i("FileReceiverQueue", "File receiving started :  CallID: "+callId);
				receiving = true;
				try 
				{
					receiversByCallId.put(callId, new FileReceiver(fileinfo, destPort, remoteAddress, new QueueCallback(this, username, callId)));
					
					FileReceiver rcv = receiversByCallId.get(callId);
					
					// Construction errors land in the catch below. Errors after this point happen
					// on the receiver's own threads and do not come back here.
					rcv.startReceiving();
	
					CallLogEntry2 call = new CallLogEntry2();
			      	call.date = System.currentTimeMillis();
			      	call.number = username;
			      	call.groupId = "";
		  	      	try{
		  	      		// already read when the chat with this user is open
		  	      		if((SendMessageActivity.isVisible && call.groupId.length()==0 && call.number.equalsIgnoreCase(SendMessageActivity.currentNumber)) || (SendMessageActivity.isVisible && call.groupId.equalsIgnoreCase(SendMessageActivity.currentGroupId)))
		  	      		{
		  	      			call.notification = 1;
		  	      		}
		  	      	else{
		  	      		call.notification = 0;
		  	      	}
		  	      	}
		  	      	catch(Exception e){
		  	      		call.notification = 1;
		  	      	}
			      	
		  	      	// The stored content points at the destination path, so the message refers to
		  	      	// the file being written.
		  	      	call.messageContent = "[file]:"+ rcv.getFilePath();
		  	      	call.messageType = 1;
		  	      	call.callerId = callId;
		  	      	// Starting delivery status, which the end handlers replace with 200 or 404.
		  	      	call.deliveryStatus = 1000;
			      	callLog.insertMessage(call);
			      	// A failure to take the lock is only logged, and the receive goes on without
			      	// it.
			      	try{ wifiLock.acquire(); }
			      	catch(Exception e){ Log.e("MobileDialer", "WifiLock: ", e); }
				} catch (Exception e) {
					e.printStackTrace();
					// a receiver that failed to start is not kept, so the offer is refused; the user is told
					FileReceiver rcv = receiversByCallId.remove(callId);
					if(rcv != null)
						rcv.stop();
					receiving = false;
					sipProvider.getService().showFileNotification(username, "File receiving failed.", new File(fileinfo.getName()));
				}
			}
		}
	}	
	
	/**
	 * Reached through QueueCallback when the receive loop ends with complete set. Any exception is
	 * printed and swallowed.
	 */
	public void onFileReceived(String username, String callId)
	{
		Log.i("FileReceiverQueue", "onFileReceived :  CallID: "+callId);
		try
		{
			receiving = false;
			FileReceiver rcv = receiversByCallId.get(callId);
			if(rcv != null)
			{
				rcv.stop();
				
				sipProvider.getService().showFileNotification(username, "You have received a file.", new File(rcv.getFilePath()));
				callLog.updateMessageDeliveryStatus(callId, (short) 200);
				
				receiversByCallId.remove(callId);
				sipProvider.endSession(callId);
				sipProvider.getService().showMessageNotification(username, "You have received a file.", "");
			}
			
			// Released even when no receiver was found for the call id, so a stray callback still
			// frees the lock.
			if(wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same steps as onFileReceived, but it records a failure status and calls deleteFailedFile for
	 * this user and call.
	 */
	public void onFileTransferFailed(String username, String callId)
	{
		Log.i("FileReceiverQueue", "onFileTransferFailed :  CallID: "+callId);
		try
		{
			receiving = false;
			FileReceiver rcv = receiversByCallId.get(callId);
			if(rcv != null)
			{
				rcv.stop();
				
				sipProvider.getService().showFileNotification(username, "File receiving failed.", new File(rcv.getFilePath()));
				callLog.updateMessageDeliveryStatus(callId, (short) 404);
				callLog.deleteFailedFile(username, callId);
				
				receiversByCallId.remove(callId);
				sipProvider.endSession(callId);
			}
			if(wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
