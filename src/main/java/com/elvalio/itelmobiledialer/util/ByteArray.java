package com.elvalio.itelmobiledialer.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A growable byte buffer for reading the text fields of signalling bodies.
 */
public class ByteArray {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public ByteArray() {
	}

	public ByteArray(String value) {
		byte[] b = value.getBytes();
		bytes.write(b, 0, b.length);
	}

	/**
	 * Appends to out what follows label, up to '\r', the end or limit bytes. Returns whether the
	 * label was found.
	 */
	public boolean getStrValueUptoSlashR(String label, ByteArray out, int limit) {
		// ISO-8859-1 keeps one char a byte, so the indices below are byte offsets.
		byte[] data = bytes.toByteArray();
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(label);
		if (start < 0) {
			return false;
		}
		start += label.length();
		int end = text.indexOf('\r', start);
		if (end < 0) {
			end = text.length();
		}
		out.bytes.write(data, start, Math.min(end - start, limit));
		return true;
	}

	public void reset() {
		bytes.reset();
	}

	@Override
	public String toString() {
		// Decodes with the platform default charset.
		return bytes.toString();
	}
}
