/*
 * Tests the RTP video receivers and the NAL unit aggregator by sending hand-built RTP packets from
 * a local socket to SIPProvider's video socket. The service is created before each test so that
 * the socket exists. Each receiver gets a VideoPlayer that records frames and play calls, so
 * assembled frames are read straight from its list. Every send sleeps 200 ms so that the receiver
 * thread can handle the packet before the assertions run.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class RtpReceiverTest {
	private ServiceController<DialerService> service;
	private DatagramSocket camera;
	/**
	 * The player's list is per test, but VideoPlayer.isPlaying is static and shared.
	 */
	private final VideoPlayer player = new VideoPlayer();

	@Before
	public void startApp() throws Exception {
		service = Robolectric.buildService(DialerService.class).create();
		camera = new DatagramSocket();
	}

	@After
	public void stopApp() {
		camera.close();
		service.destroy();
		DataHelper.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	/** An RTP packet whose first payload header byte carries the P bit (0x04) when pBit is set. */
	private void send(int sequence, boolean marker, boolean pBit, long timestamp, int headerLength, byte... payload) throws Exception {
		// A 12-byte fixed RTP header comes first, then a payload header of headerLength bytes,
		// then the payload.
		byte[] packet = new byte[12 + headerLength + payload.length];
		// 0x80 is RTP version 2, with no padding, extension or CSRC entries.
		packet[0] = (byte) 0x80;
		// The marker is the top bit of byte 1, and the payload type stays 0.
		packet[1] = (byte) (marker ? 0x80 : 0);
		// The sequence is big-endian, so 258 gives bytes 1 and 2.
		packet[2] = (byte) (sequence >> 8);
		packet[3] = (byte) sequence;
		// Bytes 4 to 7 hold the timestamp big-endian, so 1000 gives 0, 0, 3, 232; the SSRC bytes
		// stay 0.
		for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
		packet[12] = (byte) (pBit ? 0x04 : 0);
		System.arraycopy(payload, 0, packet, 12 + headerLength, payload.length);
		camera.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), SIPProvider.videoSocket.getLocalPort()));
		Thread.sleep(200);
	}

	/** H.263+: a frame in one packet (sequence 0), a frame over packets out of order, a repeat. */
	@Test
	public void h263PlusPacketsBecomeFrames() throws Exception {
		H263PlusReceiver receiver = new H263PlusReceiver(player);
		receiver.start();
		// One packet with both the P bit and the marker makes a whole frame, and the 2-byte
		// payload header is stripped.
		send(0, true, true, 1000, 2, (byte) 1, (byte) 2);
		assertEquals(1, player.frames.size());
		assertArrayEquals(new byte[] { 1, 2 }, player.frames.get(0).data);
		assertEquals(0, player.frames.get(0).type);
		assertTrue(VideoPlayer.isPlaying);

		send(2, false, false, 2000, 2, (byte) 5);
		// Sequences arrive in the order 2, 1, 3, yet the frame's data follows sequence order: 3, 4
		// then 5 then 6.
		send(1, false, true, 2000, 2, (byte) 3, (byte) 4);
		send(3, true, false, 2000, 2, (byte) 6);
		assertEquals(2, player.frames.size());
		assertArrayEquals(new byte[] { 3, 4, 5, 6 }, player.frames.get(1).data);
		assertEquals(2000, player.frames.get(1).timestamp);

		// A repeat of sequence 3 adds no frame, and play is not called again.
		send(3, true, false, 2000, 2, (byte) 6);
		assertEquals(2, player.frames.size());
		assertEquals(1, player.starts);

		receiver.stopReceiving();
		assertFalse(VideoPlayer.isPlaying);
		// This packet arrives after stopReceiving, so it must not become a frame.
		send(4, true, true, 3000, 2, (byte) 7);
		assertEquals(2, player.frames.size());
	}

	/** The generic payload has a 4-byte header and frame type 2. */
	@Test
	public void genericPacketsBecomeFrames() throws Exception {
		GenericRtpReceiver receiver = new GenericRtpReceiver(player);
		receiver.start();
		// The P bit marks the first packet and the marker the last, with a 4-byte header stripped
		// from each.
		send(7, false, true, 500, 4, (byte) 1);
		send(8, true, false, 500, 4, (byte) 2, (byte) 3);
		assertEquals(1, player.frames.size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, player.frames.get(0).data);
		assertEquals(2, player.frames.get(0).type);
		receiver.stopReceiving();
	}

	@Test
	public void nalUnitsKeptInSequenceOrder() {
		NalUnitAggregator aggregator = new NalUnitAggregator(4);
		NalUnit first = new NalUnit(new byte[] { 1 }), second = new NalUnit(new byte[] { 2 }), third = new NalUnit(new byte[] { 3 });
		aggregator.addUnit(third, 12);
		// With 10 and 12 present but 11 missing, the units are not consecutive until 11 is added.
		aggregator.addUnit(first, 10);
		assertFalse(aggregator.isConsecutive());
		aggregator.addUnit(second, 11);
		assertTrue(aggregator.isConsecutive());
		assertArrayEquals(new NalUnit[] { first, second, third }, aggregator.getUnits());
		aggregator.mark();
		assertTrue(aggregator.isMarked());
		// reset clears both the units and the mark.
		aggregator.reset();
		assertFalse(aggregator.isMarked());
		assertEquals(0, aggregator.getUnits().length);
	}
}
