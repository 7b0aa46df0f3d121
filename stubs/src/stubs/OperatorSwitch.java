package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's switch the app signs in to: a small UDP program, not the real
 * server. REGISTER remembers number to address. An INVITE goes to the called number's address
 * (404 when it has none) with its SDP c=/m= lines pointing at a relay port opened for the call;
 * answers and BYE go to the other party, rewritten the same way. The relay forwards each datagram
 * between the first two addresses that send to it.
 * Run: java stubs/src/stubs/OperatorSwitch.java PORT [HOST the apps reach it at]
 */
public class OperatorSwitch implements Runnable {
	public final Map<String, SocketAddress> registry = new ConcurrentHashMap<String, SocketAddress>();
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private final DatagramSocket socket;
	private final String host;

	public OperatorSwitch(int port, String host) throws SocketException {
		socket = new DatagramSocket(port);
		this.host = host;
	}

	public static void main(String[] args) throws Exception {
		OperatorSwitch operatorSwitch = new OperatorSwitch(Integer.parseInt(args[0]),
				args.length > 1 ? args[1] : InetAddress.getLoopbackAddress().getHostAddress());
		System.out.println("Switch on UDP port " + operatorSwitch.getPort());
		operatorSwitch.run();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
		for (Call call : calls.values()) {
			call.relay.close();
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				handle(new String(buffer, 0, packet.getLength()), packet.getSocketAddress());
			} catch (IOException e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			if (line.isEmpty()) break;
			// Only full header names in exact case are found; SIP also allows other cases and
			// compact forms, such as i for Call-ID.
			if (line.startsWith(name + ":")) return line.substring(name.length() + 1).trim();
		}
		return null;
	}

	private void send(String message, SocketAddress to) throws IOException {
		byte[] data = message.getBytes();
		socket.send(new DatagramPacket(data, data.length, to));
	}

	private void reply(String request, String status, SocketAddress to) throws IOException {
		send("SIP/2.0 " + status + "\r\nFrom: " + header(request, "From") + "\r\nTo: " + header(request, "To")
				+ "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq") + "\r\n\r\n", to);
	}

	private void handle(String message, SocketAddress from) throws IOException {
		String startLine = message.split("\r\n", 2)[0];
		String callId = header(message, "Call-ID");
		System.out.println(from + ": " + startLine + " " + callId);
		if (startLine.startsWith("REGISTER")) {
			registry.put(header(message, "From"), from);
			reply(message, "200 OK", from);
		} else if (startLine.startsWith("INVITE")) {
			SocketAddress callee = registry.get(header(message, "To"));
			if (callee == null) {
				reply(message, "404 Not Found", from);
				return;
			}
			Call call = new Call(from, callee);
			calls.put(callId, call);
			send(call.rewrite(message), callee);
		} else {
			Call call = calls.get(callId);
			if (call == null) {
				if (!startLine.startsWith("SIP/2.0")) reply(message, "481 Call Does Not Exist", from);
				return;
			}
			send(call.rewrite(message), from.equals(call.caller) ? call.callee : call.caller);
			if (startLine.startsWith("BYE")) call.relay.close();
		}
	}

	/** One file session: its two parties and the relay between their file sockets. */
	private class Call {
		final SocketAddress caller, callee;
		final DatagramSocket relay;

		Call(SocketAddress caller, SocketAddress callee) throws SocketException {
			this.caller = caller;
			this.callee = callee;
			relay = new Relay().socket;
		}

		String rewrite(String message) {
			return message.replaceAll("(?m)^c=IN IP4 [^\r\n]*", "c=IN IP4 " + host)
					.replaceAll("(?m)^m=application \\d+", "m=application " + relay.getLocalPort());
		}
	}

	/** Forwards each datagram between the first two addresses that send to it; closes after a minute idle. */
	public static class Relay implements Runnable {
		public final DatagramSocket socket = new DatagramSocket();

		public Relay() throws SocketException {
			socket.setSoTimeout(60 * 1000);
			new Thread(this).start();
		}

		@Override
		public void run() {
			SocketAddress first = null, second = null;
			byte[] buffer = new byte[65536];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					SocketAddress from = packet.getSocketAddress();
					if (first == null) first = from;
					else if (second == null && !from.equals(first)) second = from;
					SocketAddress to = from.equals(first) ? second : from.equals(second) ? first : null;
					if (to != null) socket.send(new DatagramPacket(buffer, packet.getLength(), to));
				}
			} catch (IOException e) {
				socket.close();
			}
		}
	}
}
