package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One NAL unit's bytes.
 */
public class NalUnit {
	public final byte[] data;

	public NalUnit(byte[] data) {
		// Keeps the given array itself, without a copy.
		this.data = data;
	}
}
