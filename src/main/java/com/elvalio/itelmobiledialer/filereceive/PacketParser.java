package com.elvalio.itelmobiledialer.filereceive;

/**
 * Reads the file-transfer UDP packets that PacketBuilder writes: [type][16-bit big-endian length][body].
 */
public class PacketParser {

	public static int getPacketType(byte[] data) {
		// Masked so that types above 127 read as positive.
		return data[0] & 0xff;
	}

	/** The header's total length: 5 or 7 tells a 2-byte from a 4-byte id in a confirmation. */
	public static int getPacketLength(byte[] data) {
		// Bytes 1 and 2, big-endian: 0x01 0x05 gives 261.
		return ((data[1] & 0xff) << 8) | (data[2] & 0xff);
	}

	/** Reads a sequence id of 2 bytes, or of 4 bytes with the top bit set. */
	private static int readId(byte[] data, int pos, int length) {
		if (length == 4) {
			// The first byte's top bit only flags the 4-byte form, so it is masked off.
			return (((data[pos] & 0x7f) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
		}
		return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
	}

	/** Types 5 and 6: one id after the header. */
	public static int getConfirmSequenceId(int packetLength, byte[] data) {
		return readId(data, 3, packetLength - 3);
	}

	/** Type 3 has the layout of a confirmation. */
	public static int parseStartConfirm(int packetLength, byte[] data) {
		return getConfirmSequenceId(packetLength, data);
	}

	/** Type 2: ids of 4 bytes when their top bit is set, else of 2 bytes. */
	public static int[] getAckSequenceIds(int packetLength, byte[] data) {
		// Each id takes at least 2 bytes, so packetLength / 2 slots are enough.
		int[] ids = new int[packetLength / 2];
		int count = 0;
		// Needs room for at least a 2-byte id; a single trailing byte is ignored.
		for (int pos = 3; pos + 1 < packetLength; count++) {
			int length = (data[pos] & 0x80) != 0 ? 4 : 2;
			ids[count] = readId(data, pos, length);
			pos += length;
		}
		int[] result = new int[count];
		System.arraycopy(ids, 0, result, 0, count);
		return result;
	}

	/** Type 1: TLVs 1 = sequence id, 2 = payload, 3 = destination number; zero padding ends them. */
	public static ReceivedPacket parseChunk(int packetLength, byte[] data) {
		ReceivedPacket packet = new ReceivedPacket();
		int pos = 3;
		// A TLV needs its full 3-byte header; fewer trailing bytes end the loop.
		while (pos + 3 <= packetLength) {
			int type = data[pos] & 0xff;
			int length = ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
			pos += 3;
			if (type == 1) {
				// The TLV length, 2 or 4, picks the width of the id.
				packet.sequenceId = readId(data, pos, length);
			} else if (type == 2) {
				packet.data = new byte[length];
				System.arraycopy(data, pos, packet.data, 0, length);
			} else if (type == 3) {
				packet.destinationNumber = new String(data, pos, length);
			} else {
				// Type 0, the padding, or any unknown type ends parsing.
				break;
			}
			pos += length;
		}
		return packet;
	}
}
