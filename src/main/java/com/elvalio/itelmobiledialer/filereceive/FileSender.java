/*
 * Holds the state of one outgoing transfer, shared by the ChunkSender and AckReceiver threads that
 * startSending launches through SocketCreator. The constructor fixes the segment sizes and the
 * first sequence window. AckReceiver then advances segmentIndex, counts acknowledged chunks and
 * sets finished. stop clears running and interrupts the receiver thread.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public class FileSender extends FileProcessor {
	public boolean finished = false;
	boolean segmentConfirmed = false;
	/**
	 * A double, so the division in updateProgress is not integer division.
	 */
	double chunksAcked = 0;
	private int lastPercent = 0;
	
	FileSendListener callback = null;
	private byte[] packetBuffer = new byte[1400];
	
	long lastActivity = 0;
	
	Thread receiverThread = null;
	
	/**
	 * Lowercase hex MD5 of a constant string, so it has the same value for every sender.
	 */
	String checksum;
	
	public FileSender(String filePath, int port, InetSocketAddress address, FileSendListener callback) throws FileNotFoundException {
		
		this.fileName = filePath;
		this.port = port;
		this.remoteAddress = address;
		this.file = new File(fileName);
		this.callback = callback;
		
		if(!file.exists()) {
			// A missing file fails here, before any socket or thread exists.
			throw new FileNotFoundException();
		}
        segmentSizes = computeSegmentSizes(file.length());

    
	    window = new SequenceWindow(segmentIndex, segmentSizes[segmentIndex]);

	    MessageDigest digest = null;
	    try{
    		digest = MessageDigest.getInstance("MD5");
		    digest.update("yeah sure data".getBytes("UTF-8"));
	    }
	    catch (Exception e) {
			e.printStackTrace();
		}
	    byte[] md5 = digest.digest();
	    
	    Log.d("FileSender", "filesender bound port " + port + " dest address " + address);
	    ackPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
	   	StringBuffer retVal = new StringBuffer();
		for(int i=0; i< md5.length;++i)
		{
			retVal.append(Integer.toString( ((int)md5[i]&0xff) + 0x100, 16).substring(1));
	    }
		checksum = retVal.toString();
		

	}
	
	public void startSending() {
		new Thread(new SocketCreator(this)).start();
	}

	/**
	 * chunksAcked counts acknowledged chunks, so it is divided by the chunk count and not by the
	 * byte length. A log line is written only when progress rises by more than 5 points or reaches
	 * 100.
	 */
	public void updateProgress() {
		// Example: with 40 chunks and 3 acknowledged, ceil(7.5) gives 8. From lastPercent 0 that
		// is a rise of more than 5, so it is logged and stored.
		double percent = Math.ceil((chunksAcked / toChunkCount(file.length())) * 100);
		if(percent-lastPercent > 5 || percent == 100)
		{
			Log.d("FileSender", "progress percentage " + percent);
			lastPercent = (int) percent;
		}
	}
	
	@Override
	public void stop()
	{
		super.stop();
		running = false;
		
		// receiverThread is null until SocketCreator has bound a socket, so a stop before that
		// only clears running.
		if(receiverThread != null)
			receiverThread.interrupt();
	}
}
