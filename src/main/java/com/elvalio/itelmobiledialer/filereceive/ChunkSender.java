package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;

/**
 * Sends the current segment's chunks that are not yet acknowledged, pass after pass, until
 * AckReceiver confirms the segment, then moves the window to the next one. Gives up when the
 * file can't be read or nothing has come from the peer for as long as a receiver waits.
 */
class ChunkSender implements Runnable {
	/** The receiver gives up after 30 one-second receive timeouts. */
	static final long PEER_TIMEOUT = 30 * 1000;

	final FileSender sender;
	final File file;

	ChunkSender(FileSender sender, File file) {
		this.sender = sender;
		this.file = file;
	}

	@Override
	public void run() {
		// The peer timeout below counts from this moment until something updates lastActivity.
		sender.lastActivity = System.currentTimeMillis();
		byte[] chunk = new byte[FileProcessor.CHUNK_SIZE];
		boolean failed = false;
		try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
			while (sender.running && !sender.finished) {
				if (System.currentTimeMillis() - sender.lastActivity > PEER_TIMEOUT) {
					Log.e("FileSender", "No answer from the peer, giving up");
					failed = true;
					break;
				}
				// A confirmed segment moves the window to the next one. Past the last segment the
				// window is left as it is.
				if (sender.segmentConfirmed) {
					sender.segmentConfirmed = false;
					if (sender.segmentIndex < sender.segmentSizes.length) {
						sender.window.reset(sender.segmentIndex, sender.segmentSizes[sender.segmentIndex]);
					}
					continue;
				}
				// Each segment spans 32768 chunks, so a chunk id is segmentStart plus the window
				// index. Segment 2 starts at chunk 65536.
				int segmentStart = sender.segmentIndex * 32768;
				int sent = 0;
				sender.window.resetCursor();
				for (int i = sender.window.getHead(); i >= 0 && sender.running && !sender.segmentConfirmed; i = sender.window.advanceCursor()) {
					int id = segmentStart + i;
					if (sender.window.isReceived(id)) {
						continue;
					}
					// A chunk id times CHUNK_SIZE is its offset in the file.
					input.seek((long) id * FileProcessor.CHUNK_SIZE);
					// read returns -1 at the end of the file. The clamp to 0 sends such a chunk
					// with no payload.
					int length = Math.max(input.read(chunk), 0);
					byte[] data = PacketBuilder.buildChunk(id, length, "", chunk);
					sender.sendPacket(new DatagramPacket(data, data.length, sender.remoteAddress));
					// paced, so the receiver's socket buffer is not overrun
					if (++sent % 32 == 0) {
						Thread.sleep(1);
					}
				}
				// Waits longer when every chunk of the pass was already acknowledged.
				Thread.sleep(sent == 0 ? 20 : 5);
			}
		} catch (Exception e) {
			Log.e("FileSender", "Unable to send file " + e.getMessage());
			failed = true;
		}
		// A sender that was stopped reports no failure.
		if (failed && sender.running && sender.callback != null) {
			sender.callback.onFailed();
		}
	}
}
