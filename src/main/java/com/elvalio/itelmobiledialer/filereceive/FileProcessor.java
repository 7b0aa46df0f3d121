/*
 * Base state and helpers for the receiving side of a chunked UDP file transfer. A file is cut into
 * chunks of CHUNK_SIZE bytes, and the chunks are grouped into segments of up to 32768 each.
 * Subclasses follow the current segment through segmentIndex, segmentSizes and a SequenceWindow.
 * The socket, remote address and prepared packets are held here so that the receive, keep-alive
 * and acknowledgement code all send through sendPacket. stop clears running, which ends the work
 * loop.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public abstract class FileProcessor
{
	protected final static int CHUNK_SIZE = (1024);
	protected DatagramSocket socket;
	protected int port;
	protected File file;
	protected String fileName;
	protected SequenceWindow window;

	protected int[] segmentSizes;
	protected int segmentIndex = 0;
	
	protected DatagramPacket ackPacket;
	protected InetSocketAddress remoteAddress;
	protected DatagramPacket keepAlivePacket;
	
	public boolean running = true;
	
	/**
	 * Rounds up, so 2049 bytes need 3 chunks, and an empty file still counts as one chunk.
	 */
	protected double toChunkCount(long fileSize){
		
		double chunkCount = Math.ceil(fileSize/ (double) CHUNK_SIZE);
		if(chunkCount == 0) {chunkCount = 1;} // at least one chunk
		return chunkCount;
	}
	
	/**
	 * For 40000 chunks this gives two segments of 32768 and 40000 % 32768 = 7232. For 3000 bytes
	 * it gives ceil(3000/1024) = 3 chunks in one segment of size 3.
	 */
	protected int[] computeSegmentSizes(long fileSize){
		Log.d( "FileProcessor", "Length " + fileSize);
		double chunkCount = toChunkCount(fileSize);
		Log.d( "FileProcessor", "Number of total chunks " + chunkCount);
		
		// a segment holds up to 32768 chunks
		double segmentCount = Math.ceil(chunkCount / 32768);
		if(segmentCount == 0) {segmentCount = 1;}
		int[] segmentSizes = new int[(int) segmentCount];

		for(int i = 0; i < segmentSizes.length; i++){
			if(i == segmentSizes.length -1){
			int lastSize = (int) (chunkCount % 32768);
			// a full last segment leaves no remainder
			segmentSizes[i] = lastSize == 0 ? 32768 : lastSize;
			}
			else {
				segmentSizes[i] = 32768;
			}
			Log.d( "FileProcessor", "segment number : " + i + "  segment size : " + segmentSizes[i]);
		}
		return segmentSizes;
	}
	
	/**
	 * Sequence ids run across the whole file, so id 40000 falls in segment 1.
	 */
	protected int segmentOf(int sequenceId) {
		return sequenceId / 32768;
	}
	/**
	 * Only logs when the packet or the socket is null, and send failures are logged rather than
	 * thrown, so callers never see them.
	 */
	protected void sendPacket(DatagramPacket dp){
		if(dp != null && socket != null){
		try {
			Log.i("FileProcessor", "Local Socket:" + socket.getLocalSocketAddress() + "" +
			 " & Remote Address: " + dp.getSocketAddress().toString() + " PacketLength: " + dp.getLength());
			if (socket != null) {
				socket.send(dp);
			}else{
				Log.e("FileProcessor", "Socket  null");
			} 
			
		} catch (IOException e) {
			Log.e("FileProcessor", "Exeption in sendData " + e);
			e.printStackTrace();
		}
		}else{			
			Log.w("FileProcessor", "sendData: packet is null || mSocket is null");
		}
	}
	
	//Stop receiving after finished transfer
	public void stop(){
		running = false;
		
	}
	
}
