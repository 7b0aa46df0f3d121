package com.elvalio.itelmobiledialer.filereceive;

/**
 * Limits of the sequence ids in file-transfer packets.
 */
public class PacketConstants {
	/** The largest sequence id written in 2 bytes; a 4-byte id carries the top bit that intToBytes sets. */
	public static final int MAX_SHORT_SEQUENCE_ID = 32767;
	/** 4-byte sequence ids are written with their top bit set. */
	public static final boolean FLAG_LONG_SEQUENCE_ID = true;
}
