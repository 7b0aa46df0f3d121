/*
 * Carries SIP-style text messages over one UDP socket to the switch: start reads the stored
 * settings, opens the sockets and file queues, starts the receive thread and sends REGISTER. A
 * file offer waits in offers by Call-ID until a final INVITE response arrives; 200 moves its
 * number into sessions and starts sending to the answer's media address, and any other final code
 * reports a failure. An incoming INVITE is answered 200 or 488 by whether the receiver queue took
 * it. The receive thread and outside callers share both concurrent maps.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.filereceive.FileReceiverQueue;
import com.elvalio.itelmobiledialer.filereceive.FileSdpDescriptor;
import com.elvalio.itelmobiledialer.filereceive.FileSendQueue;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signalling client. It registers the own number with the operator's switch over UDP, offers
 * files with INVITE, answers the INVITEs of files sent to it and starts the file queues. Each
 * message is SIP text: a request or status line, headers, a blank line and an SDP body.
 * The settings are the ones the sign-in screen stores: "number", "switchHost", "switchPort".
 */
public class SIPProvider implements Runnable
{
	/**
	 * Cleared by stop under the same class lock, so the next getInstance builds a fresh provider.
	 */
	private static SIPProvider instance = null;
	/** Where the RTP receivers read the call's video. */
	public static DatagramSocket videoSocket = null;

	/** The SDP start of an offer or answer: the file socket isn't open yet, the switch points c=/m= at its relay. */
	private static final String NO_MEDIA_YET = "v=0\r\nc=IN IP4 0.0.0.0\r\nm=application 9 udp file\r\n";

	/** Instant messaging is on. */
	public boolean IM = true;
	public FileSendQueue fileSendQueue;
	public FileReceiverQueue fileReceiverQueue;

	private DialerService service;
	private String number;
	private InetSocketAddress switchAddress;
	private DatagramSocket socket;
	/**
	 * Volatile because stop sets it from another thread while the receive loop reads it.
	 */
	private volatile boolean running = false;
	/** Call ID to {number, path} of each file offered and not yet answered. */
	private final Map<String, String[]> offers = new ConcurrentHashMap<String, String[]>();
	/** Call ID to the other party's number of each file session. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public static synchronized SIPProvider getInstance() {
		if (instance == null) {
			instance = new SIPProvider();
		}
		return instance;
	}

	public DialerService getService() {
		return service;
	}

	/**
	 * Must run before sendFileInvite, endSession or stop, as it creates the socket, address and
	 * queues they use; missing settings give an empty number, localhost and port 5060.
	 */
	public void start(DialerService service) throws Exception {
		this.service = service;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
		number = settings.getString("number", "");
		switchAddress = new InetSocketAddress(settings.getString("switchHost", "localhost"), settings.getInt("switchPort", 5060));
		socket = new DatagramSocket();
		videoSocket = new DatagramSocket();
		fileSendQueue = new FileSendQueue(this);
		fileReceiverQueue = new FileReceiverQueue(this);
		running = true;
		new Thread(this, "SIPProvider").start();
		Log.i("SIPProvider", "Registering " + number + " at " + switchAddress + ", video on port " + videoSocket.getLocalPort());
		// From and To are both the own number and the Call-ID is built from it; the CSeq ending in
		// REGISTER is what onResponse checks to log success.
		send("REGISTER sip:" + number + " SIP/2.0", number, number, "register-" + number, "1 REGISTER", "");
	}

	public void stop() {
		running = false;
		fileSendQueue.stopThread();
		// Closing the socket makes the blocked receive throw; with running already false, the loop
		// ends without logging it.
		socket.close();
		videoSocket.close();
		synchronized (SIPProvider.class) {
			instance = null;
		}
	}

	public void sendFileInvite(ByteArray number, FileSdpDescriptor file, String callId) {
		String to = number.toString();
		// Stored before the INVITE leaves, so an answer that arrives at once finds the offer.
		offers.put(callId, new String[] { to, file.getPath() });
		String sdp = NO_MEDIA_YET
				+ "a=file-selector:name:\"" + file.getName() + "\" type:" + file.getType() + " size:" + file.getSize() + " hash:md5:" + file.getHashKey() + "\r\n"
				+ "a=file-disposition:attachment\r\na=chunk-size:1024\r\na=zipped:false\r\n";
		// From is the own number field, not the parameter of the same name, which is the callee.
		send("INVITE sip:" + to + " SIP/2.0", this.number, to, callId, "1 INVITE", sdp);
	}

	public void endSession(String callId) {
		String other = sessions.remove(callId);
		send("BYE sip:" + other + " SIP/2.0", number, other, callId, "2 BYE", "");
	}

	private void send(String startLine, String from, String to, String callId, String cseq, String body) {
		try {
			// Start line, From, To, Call-ID and CSeq each end in CRLF, then come a blank line and
			// the body, encoded with the platform charset; a send failure is only logged.
			byte[] data = (startLine + "\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + "\r\n\r\n" + body).getBytes();
			socket.send(new DatagramPacket(data, data.length, switchAddress));
		} catch (Exception e) {
			Log.e("SIPProvider", "Unable to send " + startLine + ": " + e.getMessage());
		}
	}

	@Override
	public void run() {
		// One buffer is reused: each datagram is turned into a String before the next receive, and
		// a longer datagram is cut to 8192 bytes.
		byte[] buffer = new byte[8192];
		while (running && !socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handle(new String(buffer, 0, packet.getLength()));
			} catch (Exception e) {
				if (running) Log.e("SIPProvider", "Signalling: " + e);
			}
		}
	}

	private void handle(String message) {
		// Headers end at the first blank line; without one the whole message is headers and the
		// body is empty.
		int split = message.indexOf("\r\n\r\n");
		String body = split < 0 ? "" : message.substring(split + 4);
		String[] lines = (split < 0 ? message : message.substring(0, split)).split("\r\n");
		Map<String, String> headers = new HashMap<String, String>();
		// Starts at 1 to skip the start line; lines with no colon after the first character are
		// skipped, and a repeated header keeps its last value.
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		String from = headers.get("From"), to = headers.get("To"), callId = headers.get("Call-ID"), cseq = headers.get("CSeq");
		// A limit of 3 keeps the reason phrase whole: SIP/2.0 488 Not Acceptable Here gives
		// SIP/2.0, 488 and Not Acceptable Here.
		String[] start = lines[0].split(" ", 3);
		Log.i("SIPProvider", "Received " + lines[0] + " for " + callId);
		if (start[0].equals("SIP/2.0")) {
			onResponse(Integer.parseInt(start[1]), start.length > 2 ? start[2] : "", callId, cseq, body);
		} else if (start[0].equals("INVITE")) {
			InetSocketAddress media = mediaAddress(body);
			// Recorded before the receiver starts, and removed again below when the queue made no
			// receiver for this Call-ID.
			sessions.put(callId, from);
			fileReceiverQueue.startFileReceive(new FileSdpDescriptor(new ByteArray(body)), media == null ? 0 : media.getPort(), media, from, callId);
			if (fileReceiverQueue.hasReceiver(callId)) {
				send("SIP/2.0 200 OK", from, to, callId, cseq, NO_MEDIA_YET);
			} else {
				sessions.remove(callId);
				send("SIP/2.0 488 Not Acceptable Here", from, to, callId, cseq, "");
			}
		} else if (start[0].equals("BYE")) {
			sessions.remove(callId);
			send("SIP/2.0 200 OK", from, to, callId, cseq, "");
		}
	}

	private void onResponse(int code, String reason, String callId, String cseq, String body) {
		// Responses to anything but an INVITE only log a 200 to REGISTER.
		if (cseq == null || !cseq.endsWith("INVITE")) {
			if (code == 200 && cseq != null && cseq.endsWith("REGISTER")) Log.i("SIPProvider", "Registered as " + number);
			return;
		}
		// Provisional codes below 200 leave the offer waiting, and a final code removes it, so a
		// repeated final response finds null: 180 keeps the offer, 200 starts sending, and a
		// second 200 is ignored.
		String[] offer = code >= 200 ? offers.remove(callId) : null;
		if (offer == null) {
			return;
		}
		if (code == 200) {
			InetSocketAddress media = mediaAddress(body);
			sessions.put(callId, offer[0]);
			fileSendQueue.startFileSending(media == null ? 0 : media.getPort(), media, offer[1], offer[0], callId);
		} else {
			fileSendQueue.onFileSendingFailedForErrorMessage(code, offer[0], reason, callId);
		}
	}

	/** The c= address and m= port of an SDP body, or null without them. */
	private static InetSocketAddress mediaAddress(String sdp) {
		ByteArray body = new ByteArray(sdp), host = new ByteArray(), port = new ByteArray();
		if (!body.getStrValueUptoSlashR("c=IN IP4 ", host, 64) || !body.getStrValueUptoSlashR("m=application ", port, 64)) {
			return null;
		}
		// A port that isn't a number throws here, and from handle that drops the message through
		// run's catch.
		return new InetSocketAddress(host.toString().trim(), Integer.parseInt(port.toString().split(" ")[0]));
	}
}
