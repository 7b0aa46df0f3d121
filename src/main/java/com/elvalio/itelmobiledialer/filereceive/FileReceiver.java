/*
 * Receiving end of one file transfer. The constructor fixes the destination path, prepares the
 * keep-alive and acknowledgement packets and sizes the first segment's window, and startReceiving
 * then hands off to SocketOpener on another thread. The socket, segment index, completion flags
 * and counters are fields that SocketOpener, KeepAliveSender, StopTask and ReceiveLoop read and
 * write, each on its own thread. Keep-alives run from startKeepAlive until the first packet
 * arrives or 5000 ms pass, whichever comes first.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Timer;

public class FileReceiver extends FileProcessor {
	public boolean complete = false;
	/**
	 * Length of the receive buffer used by ReceiveLoop, 1280 bytes.
	 */
	static int packetSize = 5 * 256;
	ReceiverListener listener;
	double receivedChunks = 0;
	private int lastPercent = 0;
	Thread receiverThread = null;
	
	private byte[] keepAliveData = {0,0};
	private byte[] receiveBuffer = new byte[1400];
	
	int timeoutCount = 0;
	
	boolean receiving = true;
	private Timer timer = null;
	private Thread keepAliveThread = new Thread(new KeepAliveSender(this));
	private long size;

	public FileReceiver(FileSdpDescriptor fileInfo, int port, InetSocketAddress remoteAddress, ReceiverListener listener) {
		this.listener = listener;
		// The advertised size drives the segment layout, and a non-numeric size throws here,
		// before any thread starts.
		size = Long.parseLong(fileInfo.getSize());
		fileName = fileInfo.getName();
		String path = "ItelMobileDialer" + File.separator + "files";
		File directory = new File(Environment.getExternalStorageDirectory(), path);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// If the folder could not be made, the file goes straight into the storage root.
		if (directory.isDirectory()) {
			file = new File(directory, baseName(fileInfo.getName()));
		} else {
			file = new File(Environment.getExternalStorageDirectory(), baseName(fileInfo.getName()));
		}

		Log.d("FileReceiver", "Receiving file path: " + file.getAbsolutePath());
		this.port = port;
		this.remoteAddress = remoteAddress;
		keepAlivePacket = new DatagramPacket(keepAliveData, keepAliveData.length); 
		keepAlivePacket.setSocketAddress(this.remoteAddress);
		ackPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

		segmentSizes = computeSegmentSizes(size);
		window = new SequenceWindow(segmentIndex, segmentSizes[segmentIndex]);
		Log.d("FileReceiver", "filereceiver bound port " + port + " dest address " + remoteAddress);
	}

	public String getFilePath() {
		return file != null ? file.getAbsolutePath() : null;
	}

	/**
	 * Keeps only the last path element and treats backslashes as separators, so a\b/c.txt gives
	 * c.txt. Null, empty, "." and ".." become "file".
	 */
	private static String baseName(String name) {
		String base = name == null ? "" : new File(name.replace('\\', '/')).getName();
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			base = "file";
		}
		return base;
	}

	/**
	 * The percent is rounded up, so 1 chunk of 400 shows 1. lastPercent moves only on a rise of
	 * more than 5 points or at 100.
	 */
	public void updateProgress() {
		double chunks = toChunkCount(size);
		double percent = Math.ceil((receivedChunks / chunks) * 100);
		Log.d("FileReceiver", "progress percentage " + percent);
		if (percent - lastPercent > 5 || percent == 100) {
			lastPercent = (int) percent;
		}
	}

	/**
	 * Returns at once. Binding and receiving continue on other threads, so errors there never
	 * reach the caller.
	 */
	public void startReceiving() {
		new Thread(new SocketOpener(this)).start();
	}

	@Override
	public void stop() {
		super.stop();
		running = false;
		if (receiverThread != null) {
			receiverThread.interrupt();
		}

	}

	/**
	 * Called only after the socket is bound, since keep-alives are sent through it.
	 */
	final void startKeepAlive() {
		receiving = true;
		keepAliveThread.start();
		timer = new Timer();
		timer.schedule(new StopTask(this), 5000);
	}

	/**
	 * Clears the flag that ends KeepAliveSender's loop and cancels the pending StopTask. It is
	 * called on the first datagram received, by StopTask, and when the destination file could not
	 * be opened.
	 */
	final void stopKeepAlive() {
		receiving = false;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
