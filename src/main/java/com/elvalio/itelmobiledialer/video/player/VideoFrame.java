package com.elvalio.itelmobiledialer.video.player;

/**
 * One whole encoded frame for the player; type 0 is H.263+, 2 the generic payload.
 */
public class VideoFrame {
	public final byte[] data;
	public final int type;
	/**
	 * -1 until setTimestamp is called.
	 */
	public long timestamp = -1;

	public VideoFrame(byte[] data, int offset, int length, int type) {
		// Copied, so the caller may reuse the source buffer.
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
		this.type = type;
	}

	public VideoFrame(byte[] data, int type) {
		this(data, 0, data.length, type);
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
