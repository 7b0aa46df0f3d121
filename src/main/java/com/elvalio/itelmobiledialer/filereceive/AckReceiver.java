/*
 * Runs the receive side of a file transfer. It reads packets from the sender's socket until the
 * sender stops or finishes, and applies each one to the shared FileSender. A data acknowledgement
 * marks sequence ids in the window and raises progress. A segment confirmation advances
 * segmentIndex, sets finished after the last segment, and is answered with an ACK confirmation. If
 * the loop ends with finished set, the callback gets onSent; otherwise no callback is made.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import java.net.DatagramPacket;

class AckReceiver implements Runnable {
	final FileSender sender;

	AckReceiver(FileSender sender) {
		super();
		this.sender = sender;
	}

	@Override
	public void run() {
		// One buffer is reused for every receive, so a packet longer than 1024 bytes is cut to
		// that length.
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (true) {
			if (!this.sender.running) {
				break;
			}

			if (this.sender.finished) {
				break;
			}

			try {
				if ((this.sender.socket == null) || (this.sender.socket.isClosed())) {
					Log.e("FileSender", "File sender PacketReceiver socket closed");
					break;
				}

				// The socket has a 1000 ms timeout, so an idle receive throws, is logged and
				// continues. This means the running and finished flags are checked again about
				// once a second.
				this.sender.socket.receive(packet);
				this.sender.lastActivity = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("FileSender", "PacketReceiver ACK - " + e.getMessage());
				continue;
			}

			int packetType = PacketParser.getPacketType(packet.getData());
			int packetLength = PacketParser.getPacketLength(packet.getData());
			switch (packetType) {
				case 3: {
					PacketParser.parseStartConfirm(packetLength, packet.getData());
					continue;
				}

				// segment confirmation
				case 5: {
					int seqID = PacketParser.getConfirmSequenceId(packetLength, packet.getData());
					int confirmSegmentIndex = this.sender.segmentOf(seqID);
					Log.d("FileSender",
							"Confirmation Segment Index " + confirmSegmentIndex + " mCurrentSegmentIndex " + this.sender.segmentIndex);
					// A confirmation changes state only for the segment now being sent; any other
					// one is still answered below. Example: with three segments, confirming index
					// 2 makes segmentIndex 3, which is past the last index 2, so finished is set.
					if (confirmSegmentIndex == this.sender.segmentIndex) {
						this.sender.segmentConfirmed = true;
						++this.sender.segmentIndex;
						Log.d("FileSender",
								"mCurrentSegmentIndex after increment " + this.sender.segmentIndex + " mSegmentSizeArray Length " +
										this.sender.segmentSizes.length);
						if (this.sender.segmentIndex > this.sender.segmentSizes.length - 1) {
							Log.i("FileSender", "File sending complete");
							this.sender.finished = true;
						}
					}

					try {
						Log.i("FileSender", "Creating ACK Confirmation");
						byte[] confirmation = PacketBuilder.buildAckConfirmation(seqID);
						packet.setData(confirmation);
						packet.setLength(confirmation.length);
						packet.setSocketAddress(this.sender.remoteAddress);
						this.sender.sendPacket(packet);
						// The last confirmation is sent three more times, 20 ms apart, before the
						// loop exits at its next check.
						if (this.sender.finished) {
							Thread.sleep(20);
							this.sender.sendPacket(packet);
							Thread.sleep(20);
							this.sender.sendPacket(packet);
							Thread.sleep(20);
							this.sender.sendPacket(packet);
							Log.i("FileSender", "Ack Confirmation sent for 4 time");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// the confirmation took the packet's array: receive into the whole buffer again
					packet.setData(buffer);

					continue;
				}

				// acknowledged data sequence IDs
				case 2: {
					int[] sequenceIDArray = PacketParser.getAckSequenceIds(packetLength, packet.getData());
					for (int i = 0; i < sequenceIDArray.length; i++) {
						try {
							// Each duplicate acknowledgement is counted once, so chunksAcked cannot
							// go past the chunk count.
							if (!this.sender.window.isReceived(sequenceIDArray[i])) {
								this.sender.window.markReceived(sequenceIDArray[i]);
								++this.sender.chunksAcked;
								this.sender.updateProgress();
							}
						} catch (Exception e) {
							// A failure for one id is logged, and the rest of the array is still
							// processed.
							e.printStackTrace();
							Log.e("FileSender", "The culprit acksequenceID " + sequenceIDArray[i]);
						}
					}

					continue;
				}

				default: {
					continue;
				}
			}
		}

		if ((this.sender.callback != null) && (this.sender.finished)) {
			this.sender.callback.onSent();
		}

		Log.i("FileSender", "Packet receiver thread stopped");
	}
}
