/*
 * Tests file transfer over loopback UDP, along with the file descriptor and the sequence window
 * that the transfer uses. Each transfer test writes a seeded random file to the app cache. It then
 * starts a FileReceiver and a FileSender, both aimed at one relay, waits on the latches of a
 * shared Ends listener and compares the received file byte for byte. The failure test aims both
 * ends at a socket that never answers. The descriptor tests cover a local file, parsed SDP,
 * missing fields and a size beyond int range.
 */
package com.elvalio.itelmobiledialer.filereceive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.elvalio.itelmobiledialer.util.ByteArray;

import stubs.OperatorSwitch;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

	/** Both ends' outcomes. */
	static class Ends implements FileSendListener, ReceiverListener {
		/**
		 * Each latch starts at 1, so one callback releases its waiter, and a count still at 1
		 * afterwards shows that the callback never ran.
		 */
		final CountDownLatch sent = new CountDownLatch(1), sendFailed = new CountDownLatch(1);
		final CountDownLatch received = new CountDownLatch(1), receiveFailed = new CountDownLatch(1);
		/**
		 * One instance is handed to both ends, so the sender's and receiver's callbacks are told
		 * apart only by which latch each counts down.
		 */
		public void onSent() { sent.countDown(); }
		public void onFailed() { sendFailed.countDown(); }
		public void onTransferComplete(File file) { received.countDown(); }
		public void onTransferFailed() { receiveFailed.countDown(); }
	}

	private File source(int size) throws Exception {
		byte[] content = new byte[size];
		// Seeding with the size makes the content repeatable, and the size in the file name keeps
		// sources of different sizes in separate files.
		new Random(size).nextBytes(content);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source-" + size + ".bin");
		Files.write(file.toPath(), content);
		return file;
	}

	/** Sends the file through a relay and checks that it arrives byte for byte. */
	private void assertTransfers(int size) throws Exception {
		File source = source(size);
		OperatorSwitch.Relay relay = new OperatorSwitch.Relay();
		// The relay forwards only between the first two addresses that send to it, so whatever the
		// first sends before a second appears is dropped.
		InetSocketAddress relayAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), relay.socket.getLocalPort());
		Ends ends = new Ends();
		FileReceiver receiver = new FileReceiver(new FileSdpDescriptor(source.getPath()), relayAddress.getPort(), relayAddress, ends);
		receiver.startReceiving();
		new FileSender(source.getPath(), relayAddress.getPort(), relayAddress, ends).startSending();
		// The receiver's wait begins only after onSent, so its 10 seconds cover only what is left
		// once the sender is done; the 300 seconds allow for the 32 MB case.
		assertTrue("sender heard onSent", ends.sent.await(300, TimeUnit.SECONDS));
		assertTrue("receiver heard onTransferComplete", ends.received.await(10, TimeUnit.SECONDS));
		// Closing the socket ends the relay thread's blocking receive, rather than leaving the
		// thread until its one-minute idle timeout.
		relay.socket.close();
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(receiver.getFilePath()).toPath()));
	}

	@Test
	public void smallFileArrivesWhole() throws Exception {
		assertTransfers(300);
	}

	@Test
	public void fileOfManyChunksArrivesWhole() throws Exception {
		// 200 * 1024 + 17 = 204817 bytes, which with the 1024-byte chunks implied below is 200
		// full chunks and a last chunk of 17 bytes.
		assertTransfers(200 * 1024 + 17);
	}

	/** 32769 chunks: a full segment of 2-byte ids, then one of a single chunk with a 4-byte id. */
	@Test
	public void fileLongerThanOneSegmentArrivesWhole() throws Exception {
		// 32768 * 1024 + 1 = 33554433 bytes, which is 32768 full chunks plus one chunk of a single
		// byte.
		assertTransfers(32768 * 1024 + 1);
	}

	@Test
	public void endsThatHearNothingGiveUp() throws Exception {
		File source = source(5000);
		// The socket is bound to a free port but never read, so nothing sent there gets an answer.
		DatagramSocket silent = new DatagramSocket();
		InetSocketAddress silentAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), silent.getLocalPort());
		Ends ends = new Ends();
		new FileReceiver(new FileSdpDescriptor(source.getPath()), silentAddress.getPort(), silentAddress, ends).startReceiving();
		new FileSender(source.getPath(), silentAddress.getPort(), silentAddress, ends).startSending();
		// The sender gets 60 seconds to give up, and the receiver then gets up to 30 more.
		assertTrue("sender heard onFailed", ends.sendFailed.await(60, TimeUnit.SECONDS));
		assertTrue("receiver heard onTransferFailed", ends.receiveFailed.await(30, TimeUnit.SECONDS));
		assertEquals(1, ends.sent.getCount());
		assertEquals(1, ends.received.getCount());
		silent.close();
	}

	@Test
	public void descriptorOfALocalFile() throws Exception {
		File source = source(3000);
		FileSdpDescriptor descriptor = new FileSdpDescriptor(source.getPath());
		assertEquals(source.getName(), descriptor.getName());
		assertEquals("3000", descriptor.getSize());
		assertEquals(source.lastModified(), descriptor.getDates().modifiedDate.getTime());
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		// BigInteger with signum 1 reads the digest as unsigned, and %032x keeps leading zeros,
		// giving 32 lowercase hex digits.
		assertEquals(String.format("%032x", new java.math.BigInteger(1, md5.digest(Files.readAllBytes(source.toPath())))), descriptor.getHashKey());
		assertEquals("application/octet-stream", descriptor.getType());
	}

	@Test
	public void descriptorParsedFromSdp() {
		// The selector name holds a ../../ path, of which only the last component, notes.txt, is
		// kept; "1024 bytes" is read as the int 1024.
		FileSdpDescriptor descriptor = new FileSdpDescriptor(new ByteArray("v=0\r\n"
				+ "a=file-selector:name:\"../../etc/notes.txt\" type:text/plain size:1234 hash:md5:0a1b\r\n"
				+ "a=file-disposition:attachment\r\na=chunk-size:1024 bytes\r\na=zipped:true\r\n"));
		assertEquals("notes.txt", descriptor.getName());
		assertEquals("text/plain", descriptor.getType());
		assertEquals("1234", descriptor.getSize());
		assertEquals("0a1b", descriptor.getHashKey());
		assertEquals("attachment", descriptor.getDisposition());
		assertEquals(1024, descriptor.getChunkSize());
		assertTrue(descriptor.isZipped());

		// Fields absent from the selector come back as empty strings and a chunk size of 0, not as
		// null.
		FileSdpDescriptor missing = new FileSdpDescriptor(new ByteArray("a=file-selector:type:text/plain\r\n"));
		assertEquals("", missing.getName());
		assertEquals("", missing.getSize());
		assertEquals("", missing.getHashKey());
		assertEquals(0, missing.getChunkSize());
	}

	/** An offer of more than 2 GB is taken, though its size doesn't fit an int. */
	@Test
	public void receiverTakesAnOfferOverTwoGigabytes() throws Exception {
		// 3000000000 is above Integer.MAX_VALUE, which is 2147483647.
		FileSdpDescriptor offer = new FileSdpDescriptor(new ByteArray("a=file-selector:name:\"big.iso\" type:application/octet-stream size:3000000000 hash:md5:00\r\n"));
		// The receiver is only constructed and never started, so port 9 carries no traffic.
		FileReceiver receiver = new FileReceiver(offer, 9, new InetSocketAddress(InetAddress.getLoopbackAddress(), 9), new Ends());
		assertTrue(receiver.getFilePath().endsWith("big.iso"));
	}

	/** A window reset to a single slot ends its list there. */
	@Test
	public void windowResetToOneSlot() {
		SequenceWindow window = new SequenceWindow(0, 4);
		window.reset(1, 1);
		window.resetCursor();
		assertEquals(0, window.getHead());
		// After reset(1, 1), the first advance already gives -2, so the single slot is also the
		// list's end.
		assertEquals(-2, window.advanceCursor());
		// Marking 32768 leaves nothing remaining in the one-slot window.
		window.markReceived(32768);
		assertEquals(0, window.getRemaining());
	}
}
