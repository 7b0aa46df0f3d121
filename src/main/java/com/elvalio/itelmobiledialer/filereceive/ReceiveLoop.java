/*
 * Body of the receive thread. It reads datagrams from the receiver's socket, writes each data
 * chunk at its offset in the destination file, acknowledges chunks in groups of up to ten and
 * confirms each segment once its window is full. The current segment changes only when the
 * sender's confirmation arrives, after which the window is reset for the next segment. The loop
 * ends on completion, on stop, when the file could not be opened, or after 30 timeouts or receive
 * errors in a row. The finally block then reports the outcome to the listener and closes the file
 * and the socket.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

class ReceiveLoop implements Runnable {

	final FileReceiver receiver;

	private RandomAccessFile output;
	/**
	 * Ring holding the last ten in-segment sequence ids. ringIndex points at the next slot, and
	 * the ring's contents feed the grouped ACK.
	 */
	private int[] blockSeqIds;
	private int ringIndex;
	private File destFile;

	public ReceiveLoop(FileReceiver rcv, File file) {
		receiver = rcv;

		ringIndex = 0;
		blockSeqIds = new int[10];
		destFile = file;

		try {
			// Opened with "rw" so chunks can be written at any offset as they arrive out of order.
			// If this fails, output stays null and run stops on its first pass, reporting failure.
			output = new RandomAccessFile(file, "rw");
		} catch (Exception e) {
			Log.w("FileReceiver", "Could not create destination file : " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		byte[] receiveBuffer = new byte[FileReceiver.packetSize];
		DatagramPacket incomingPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		
		try {
			
			int previousSegmentIndex = 0;

			// timeoutCount goes back to 0 on every received datagram, so only 30 failed receives
			// in a row end the loop. With the 1000 ms socket timeout that is about 30 seconds of
			// silence.
			while (receiver.running && !receiver.complete && receiver.timeoutCount < 30) {
				if (output == null) {
					if (receiver.complete)
						receiver.listener.onTransferComplete(destFile);
					receiver.stopKeepAlive();
					Log.d("FileReceiver", "mRandDestFile is null. Stopping file receiving.");
					break;
				}

				// reset windows when segment changed
				if (previousSegmentIndex < receiver.segmentIndex && receiver.segmentIndex < receiver.segmentSizes.length) {
					receiver.window.reset(receiver.segmentIndex, receiver.segmentSizes[receiver.segmentIndex]);
					previousSegmentIndex = receiver.segmentIndex;

				}
				try {
					Log.d("FileReceiver", "Waiting for receiving data");
					receiver.socket.receive(incomingPacket);
					// Any arriving datagram ends the keep-alive burst and the run of timeouts.
					receiver.stopKeepAlive();
					receiver.timeoutCount = 0;

				} catch (SocketTimeoutException e) {
					try {
						receiver.timeoutCount++;
						// While the line is silent, one keep-alive goes out per timeout.
						receiver.sendPacket(receiver.keepAlivePacket);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					Log.e("FileReceiver", "FileReceiver sending dummy data - " + e.getMessage());
					continue;
				} catch (IOException e) {
					// counted like a timeout, so a socket that keeps failing ends the receive
					receiver.timeoutCount++;
					e.printStackTrace();
					Log.e("FileReceiver", "FileReceiver PacketReceiver Socket receive function - " + e.getMessage());
					continue;
				}

				byte[] data = incomingPacket.getData();

				// Type and length are read from the header before the switch. Types other than 1
				// and 6 are ignored.
				int type = PacketParser.getPacketType(data);
				int packetLength = PacketParser.getPacketLength(data);

				switch (type) {

				case 1: // data chunk
					if (receiver.segmentIndex < receiver.segmentSizes.length) {
						ReceivedPacket chunk = PacketParser.parseChunk(packetLength, data);
						int i = receiver.segmentIndex;
						// Chunks from other segments are neither acknowledged nor written, but
						// they still reach the confirmation check below.
						if (i == receiver.segmentOf(chunk.sequenceId)) {

							// Real Time ACK responsiveness
							{
								// The id is stored before the checks, so a full ring of ten ids
								// goes out when ringIndex is 9.
								blockSeqIds[ringIndex] = chunk.sequenceId;
								if (ringIndex == 9) // buffer full ACK Group
								{
									try {
										byte[] ackData = PacketBuilder.buildAckData(blockSeqIds, 10);
										receiver.ackPacket.setData(ackData);
										receiver.ackPacket.setLength(ackData.length);
										receiver.ackPacket.setSocketAddress(receiver.remoteAddress);
										receiver.sendPacket(receiver.ackPacket);

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (receiver.window.getRemaining() <= (ringIndex + 1)) // Last packet with out buffer full ACK
																				// group
								{
									try {
										// remaining is read before this chunk is marked. With 3
										// missing and ringIndex 2, the last 3 ids go out without
										// waiting for a full ring.
										byte[] ackData = PacketBuilder.buildAckData(blockSeqIds, ringIndex + 1);
										receiver.ackPacket.setData(ackData);
										receiver.ackPacket.setLength(ackData.length);
										receiver.ackPacket.setSocketAddress(receiver.remoteAddress);
										receiver.sendPacket(receiver.ackPacket);

									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								// Wraps 9 back to 0, and the ring keeps its position across
								// segments.
								ringIndex = (++ringIndex) % 10;
							}
							// Duplicates are written again but counted once, so receivedChunks and
							// the progress figure follow distinct chunks.
							if (!receiver.window.isReceived(chunk.sequenceId)) {
								receiver.window.markReceived(chunk.sequenceId);
								receiver.receivedChunks++;
								receiver.updateProgress();
							}
							try {

								if (output != null) {
									// The offset is the sequence id times 1024, so chunk 5 starts
									// at byte 5120. The long cast keeps ids above 2097151 from
									// overflowing int.
									output.seek((long) chunk.sequenceId * FileProcessor.CHUNK_SIZE);
									output.write(chunk.data);
								}
							} catch (Exception e) {
								e.printStackTrace();

								Log.e("FileReceiver", "Unable to write file " + e.getMessage());
							}
						}

						// Checked on every data packet while the window is full. Late or repeated
						// chunks therefore resend the confirmation until the sender's confirmation
						// moves segmentIndex on.
						if (receiver.window.getRemaining() == 0) {
							// Last sequence id of the segment: for segment 1 of size 7232 it is
							// 32768 + 7232 - 1 = 39999.
							int seqno = (receiver.segmentIndex * 32768)
									+ receiver.segmentSizes[receiver.segmentIndex] - 1;
							try {
								byte[] ackData = PacketBuilder.buildConfirmation(seqno);
								receiver.ackPacket.setData(ackData);
								receiver.ackPacket.setLength(ackData.length);
								receiver.ackPacket.setSocketAddress(receiver.remoteAddress);
								receiver.sendPacket(receiver.ackPacket);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							// For the last segment, for safety sending confirmation several time.
							if (receiver.segmentIndex == receiver.segmentSizes.length - 1) {
								try {
									// Setting complete ends the loop after these resends, without
									// waiting for the sender's own confirmation.
									receiver.complete = true;
									Thread.sleep(20);
									receiver.sendPacket(receiver.ackPacket);
									Thread.sleep(40);
									receiver.sendPacket(receiver.ackPacket);
									Thread.sleep(80);
									receiver.sendPacket(receiver.ackPacket);
								} catch (Exception e1) {
									e1.printStackTrace();
								}

							}

						}

					}
					break;

				case 6: // segment confirmation
					int seq = PacketParser.getConfirmSequenceId(packetLength, data);
					// Only a confirmation for the current segment advances it, so repeats for an
					// earlier segment are ignored.
					if (receiver.segmentOf(seq) == receiver.segmentIndex) {
						receiver.segmentIndex++;
						// Moving past the last segment means the whole file has arrived, so both
						// loop conditions are set to end the loop.
						if (receiver.segmentIndex > receiver.segmentSizes.length - 1) {
							Log.d("FileReceiver", "File receive complete");
							receiver.complete = true;
							receiver.running = false;
						}
					}
					break;

				default:
					break;
				}
			}
		} catch (Exception e) {
			Log.e("FileReceiver", "Exception inside while loop of receive : " + e.getMessage());
			e.printStackTrace();
		} finally

		{
			try {
				// complete chooses between success with the file and failure, whatever ended the
				// loop, including an exception.
				if (receiver.complete)
					receiver.listener.onTransferComplete(destFile);
				else 
					receiver.listener.onTransferFailed();
				if (output != null) {
					output.close();
				}
				// Clearing the socket turns any later sendPacket into a logged no-op.
				if (receiver.socket != null) {
					receiver.socket.close();
					receiver.socket = null;
				}
				Log.i("FileReceiver", "File receiver thread stopped");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
