/*
 * Holds one parsed data chunk: its payload bytes and its sequence id.
 */
package com.elvalio.itelmobiledialer.filereceive;

public class ReceivedPacket {
	public byte[] data;
	public int sequenceId = 0;
	public String destinationNumber = null;	
}
