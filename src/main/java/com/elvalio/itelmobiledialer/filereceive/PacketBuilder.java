/*
 * Builds the byte arrays of the transfer protocol: a 1-byte type and a 2-byte big-endian length,
 * then the body. A chunk nests type-length-value parts for the sequence id, the payload and, when
 * the id is 0, the destination number. Ack data lists sequence ids, and confirmations and ACK
 * confirmations each carry one id. Ids above MAX_SHORT_SEQUENCE_ID take 4 bytes; all others take
 * 2.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import java.nio.ByteBuffer;

public class PacketBuilder {
	public static boolean debugEnabled = true;
	/**
	 * Example: type 1, length 2 and body {0x00, 0x05} give {0x01, 0x00, 0x02, 0x00, 0x05}. b must
	 * hold at least packetLength bytes, or arraycopy throws.
	 */
	public static byte[] buildPacket(short type, short packetLength, byte[] b) {
		byte[] tempBA = new byte[packetLength+3];
		tempBA[0] = (byte)( type & 0x00ff);
		tempBA[1] = (byte)((packetLength >> 8) & 0x00ff);
		tempBA[2] = (byte)( packetLength & 0x00ff);  
		System.arraycopy(b, 0, tempBA , 3, packetLength);
		return tempBA;
	}	

	public static byte[] buildChunk(int sequenceId, int size, String destinationNumber, byte[] payload) {
		int sequenceIDLength = (sequenceId > PacketConstants.MAX_SHORT_SEQUENCE_ID) ? 4 : 2;
		short packetLength; 
		if (sequenceId == 0)  {
			// 9 is three 3-byte header parts: the packet header and the two TLV headers. A
			// sequence id of 0 adds the destination-number TLV. The extra +3 means the buffer is
			// larger than the bytes put into it, so the returned array ends in zero padding.
			packetLength = (short)(9 + sequenceIDLength + destinationNumber.getBytes().length + size + 3);
		} 
		else {
			// Here 6 is the two TLV headers and +3 is the outer header. Example: sequence id 5
			// with 100 payload bytes gives 6+2+100+3 = 111, which is 3 outer + 5 id TLV + 103
			// payload TLV, so the buffer is filled exactly.
			packetLength = (short)(6 + sequenceIDLength + size + 3);
		}
		
		// packetLength is a short, so a total above 32767 wraps to a negative value and allocate
		// throws IllegalArgumentException.
		ByteBuffer temp = ByteBuffer.allocate(packetLength);
		temp.put((byte) 1);
		// The stored length counts the whole packet, header included.
		temp.putShort(packetLength);
		
		if(sequenceIDLength == 2 ) {
			temp.put(PacketBuilder.buildPacket((short)1, (short)sequenceIDLength, PacketBuilder.shortToBytes((short)sequenceId)));
		}
		else if(sequenceIDLength == 4 ) {
			temp.put(PacketBuilder.buildPacket((short)1, (short)sequenceIDLength, PacketBuilder.intToBytes(sequenceId)));
		}
		
		temp.put(PacketBuilder.buildPacket((short)2, (short)size,payload));
		
		if(sequenceId == 0) {
			temp.put(PacketBuilder.buildPacket((short)3, (short)destinationNumber.getBytes().length, destinationNumber.getBytes()));
		}
		
		return temp.array();

 
	}
	

	public static byte[] buildAckData(int [] sequenceIDs, int size) {
		
		if(debugEnabled) Log.d("PacketLog","****************Creating ACK_DATA Packet****************");
		short packetLength = calculateAckLength(sequenceIDs, size);
		// Adds the 3 header bytes. Example: ids 5 and 9, both short, give 2+2+3 = 7.
		packetLength += 3;
		ByteBuffer temp = ByteBuffer.allocate(packetLength);
		temp.put((byte) 2);
		temp.putShort(packetLength);
		
		
		// Only the first size entries are written; a size above the array length throws.
		for(int i = 0; i < size; i++) {
			if(sequenceIDs[i] > PacketConstants.MAX_SHORT_SEQUENCE_ID) {
				// Long ids go through intToBytes, so their first byte has the top bit set.
				temp.put(PacketBuilder.intToBytes(sequenceIDs[i]));
			}
			else {
				temp.putShort((short)sequenceIDs[i]);
			}
			
			if(debugEnabled)Log.d("PacketLog","Sequenece Id :" + sequenceIDs[i] + " length: " + temp.array().length);
		}
		return temp.array();
	}



	public static byte[] buildConfirmation(int sequenceID) {
		int sequenceIDLength = (sequenceID > PacketConstants.MAX_SHORT_SEQUENCE_ID) ? 4 : 2;
		int packetLength = 0;
		if (sequenceIDLength == 2) {
			// 1 type byte, 2 length bytes and a 2-byte id make 5; a 4-byte id makes 7.
			packetLength = 5;
		} else if(sequenceIDLength == 4) {
			packetLength = 7;
		}
		ByteBuffer temp = ByteBuffer.allocate(packetLength);
		temp.put((byte) 5);
		temp.putShort((short)packetLength);
		
		if(sequenceIDLength == 2) {
			temp.putShort((short)sequenceID);
		}
		else if(sequenceIDLength == 4) {
			// With the flag set, the long id is written with its top bit set; otherwise it is
			// written as a plain big-endian int.
			if(PacketConstants.FLAG_LONG_SEQUENCE_ID) {
				temp.put(intToBytes(sequenceID));
			}
			else { 
				temp.putInt(sequenceID);
			}
		}

		
		if(debugEnabled) Log.d("PacketLog2","****************Creating CONFIRMATION Packet****************");
		if(debugEnabled) Log.d("PacketLog2","CONFIRMATION Packet sequence Id :" + sequenceID);
		
		return temp.array();
		
    }
	
	
	public static byte[] buildAckConfirmation(int sequenceID) {
		int sequenceIDLength = (sequenceID > PacketConstants.MAX_SHORT_SEQUENCE_ID) ? 4 : 2;
		int packetLength = 0;
		if (sequenceIDLength == 2) {
			packetLength = 5;
		} else if(sequenceIDLength == 4) {
			packetLength = 7;
		}
		ByteBuffer temp = ByteBuffer.allocate(packetLength);
		// Same layout as buildConfirmation, with type 6 instead of 5.
		temp.put((byte) 6);
		temp.putShort((short)packetLength);
		
		if(sequenceIDLength == 2) {
			temp.putShort((short)sequenceID);
		}
		else if(sequenceIDLength == 4) {
			if(PacketConstants.FLAG_LONG_SEQUENCE_ID) {
				temp.put(intToBytes(sequenceID));
			}
			else { 
				temp.putInt(sequenceID);
			}
		}

		
		if(debugEnabled) Log.d("PacketLog2","****************Creating ACK_CONFIRMATION Packet****************");
		if(debugEnabled) Log.d("PacketLog2","ACK_CONFIRMATION Packet sequence Id :" + sequenceID);
		
		return temp.array();
		
    }
	
	
	/* ------------------------- HELPER FUNCTIONS ---------------------------- */
	
	public static byte[] shortToBytes(short value) {
		byte[] ret = new byte[2];
		ret[1] = (byte) (value & 0xff);
		ret[0] = (byte) ((value >>> 8) & 0xff);
		return ret;
	}
	
	
	// big-endian with the top bit always set
	public static byte[] intToBytes(int value) {
		byte[] ret = new byte[4];
		ret[3] = (byte) (value & 0xff);
		ret[2] = (byte) ((value >>> 8) & 0xff);
		ret[1] = (byte) ((value >>> 16) & 0xff);
		ret[0] = (byte) (((value >>> 24) & 0xff) | 0x80);
		return ret;
	}



	/**
	 * Sums 2 or 4 bytes for each of the first size ids, without the header, which callers add.
	 */
	private static short calculateAckLength(int[] sequenceIDs, int size) {
		short packetLength = 0;
		for(int i = 0 ; i < size; i++) {
			if(sequenceIDs[i] > PacketConstants.MAX_SHORT_SEQUENCE_ID) {
				packetLength += 4;
			}
			else {
				packetLength += 2;
			}
		}
		Log.d("PacketLog", "Calculated ack data length " + packetLength);
		return packetLength;
	}	
	

}
