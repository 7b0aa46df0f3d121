/*
 * Runs on its own thread to bind the receiving UDP socket, then starts keep-alives and after that
 * the receive loop, since both send through the socket. Ports are tried upward from 30000 plus
 * randomInt() mod 1000 until a bind succeeds. Each bound socket gets the 1000 ms receive timeout
 * that ReceiveLoop counts on.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramSocket;

class SocketOpener implements Runnable {

	final FileReceiver receiver;

	SocketOpener(FileReceiver rcv) {
		receiver = rcv;
	}

	@Override
	public void run() {
		try {
			Log.d("FileReceiver", "Creating and connecting socket");
			receiver.socket = null;
			int basePort = (RandomUtil.randomInt() % 1000) + 30000;
			int count = 0;
			// try successive ports until one can be bound
			while (receiver.socket == null) {
				try {
					receiver.socket = new DatagramSocket(basePort + (count++));
					receiver.socket.setSoTimeout(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("FileReceiver", "Socket Created at : " + receiver.socket.getLocalSocketAddress().toString());
			receiver.startKeepAlive();
			receiver.receiverThread = new Thread(new ReceiveLoop(receiver, receiver.file));
			receiver.receiverThread.start();
		} catch (Exception e) {
			Log.e("FileReceiver", "Socket exeption inside Start receiving function");
			e.printStackTrace();
		}
	}
}
