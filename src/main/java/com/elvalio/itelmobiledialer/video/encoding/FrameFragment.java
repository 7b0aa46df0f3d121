/*
 * Keeps its own copy of one RTP payload, so the caller's buffer can be reused, plus start and end
 * marks that begin false and are only ever set, never cleared.
 */
package com.elvalio.itelmobiledialer.video.encoding;

/**
 * A copy of one RTP packet's payload, part of a frame.
 */
public class FrameFragment {
	private final byte[] payload;
	private boolean start = false;
	private boolean end = false;

	public FrameFragment(byte[] data, int offset, int length) {
		payload = new byte[length];
		System.arraycopy(data, offset, payload, 0, length);
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPayloadSize() {
		return payload.length;
	}

	public void markStart() {
		start = true;
	}

	public boolean isStart() {
		return start;
	}

	public void markEnd() {
		end = true;
	}

	public boolean isEnd() {
		return end;
	}
}
