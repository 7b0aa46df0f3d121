/*
 * Receives RTP datagrams from the shared video socket on a background thread, reads the fixed
 * header fields from the receive buffer, and passes each new packet to the subclass's
 * processPayload. Before that call it sets lastTimestamp, sequenceNumber and packetLength, which
 * subclasses read as shared state, and it logs gaps in the sequence numbers. Repeated packets are
 * filtered with a small ring of recently seen numbers. Subclasses call startPlayback, which
 * prepares and starts the player only if it is not already playing.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Reads RTP headers and delegates packet assembly down to subclasses.
 * 
 */
public abstract class RtpReceiver extends Thread {

    public String state = "INITIAL";
    protected VideoPlayer player = null;
    /**
     * Static, so all receiver instances share one running flag.
     */
    protected static volatile boolean running = false;
    protected DatagramPacket packet;
    protected int ssrc = -1;
    protected long lastTimestamp = -1;
    protected int sequenceNumber = -1;
    protected int packetLength = -1;
    protected byte[] buffer;
    /**
     * Ring of recently processed sequence numbers, indexed by the number modulo historySize; -1
     * marks an empty slot.
     */
    protected int[] seenSequences;
    protected int historySize;
    
    //methods to deal with header fields(sequence number, timestamp, ssrc).
    protected int readSequenceNumber() {
        // Bytes 2 and 3 of the RTP header read big-endian, giving a value from 0 to 65535.
        return ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
    }

    protected boolean hasMarker() {
        // The high bit of the second header byte is the RTP marker bit.
        return (buffer[1] & 0x80) != 0;
    }

    protected long readTimestamp() {
        return ((buffer[4] & 0xff) << 24) | ((buffer[5] & 0xff) << 16)
                | ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
    }

    /**
     * Bytes 8 to 11 read big-endian into an int.
     */
    protected int readSsrc() {
        return (((buffer[8] & 0xff) << 24) | ((buffer[9] & 0xff) << 16)
                | ((buffer[10] & 0xff) << 8) | (buffer[11] & 0xff));
    }
    
    protected abstract void processPayload(byte[] data);

    public RtpReceiver() {
        buffer = new byte[2048];

        running = false;

        ssrc = -1;
        lastTimestamp = -1;
        sequenceNumber = -1;
        packetLength = -1;
        
        historySize = 50;
        seenSequences = new int[historySize];
        Arrays.fill(seenSequences, -1);
    }

    @Override
    public void start() {
        // running is set before the new thread starts, so the loop in run does not stop at once;
        // the new Thread wraps this object and runs its run method.
        running = true;
        new Thread(this).start();
    }

    public void stopReceiving() {
        running = false;
        interrupt();
        VideoPlayer.isPlaying = false;
        player.stopPlayback();
    }

    protected void startPlayback() {
        if (!VideoPlayer.isPlaying && !state.equals("PAUSED")) {
            // isPlaying is set before prepare and play, so packets that follow see it and do not
            // start playback again; a state of "PAUSED" blocks the start.
            VideoPlayer.isPlaying = true;
            player.prepare();
            player.play();
        }
    }
 
    
    @Override
    public void run() {
        byte[] data;

        packet = new DatagramPacket(buffer, buffer.length);
        try {
            if(SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed())
            {
                 stopReceiving();
                 return;
            }
            // 200 seconds; after that, receive throws SocketTimeoutException, which the outer
            // catch handles by going round the loop again.
            SIPProvider.videoSocket.setSoTimeout(200*1000);
        } catch (SocketException e2) {
            e2.printStackTrace();
        }
        // The buffer is replaced after the packet was built, but setData at the top of the loop
        // points the packet at this array, so header reads and packet data use the same bytes.
        buffer = new byte[2048];
        
        while (running) {
            try {
                packet.setData(buffer);
                packet.setLength(buffer.length);
                
                 if(SIPProvider.videoSocket == null || SIPProvider.videoSocket.isClosed()) {
                            running = false;
                            break;
                }
                
                try
                {
					// A SocketException, such as one from a closed socket, ends the loop; a
					// timeout is not caught here and goes to the outer catch.
					SIPProvider.videoSocket.receive(packet);
				}
                catch (SocketException e1)
                {
					e1.printStackTrace();
					running = false;
					break;
				}

                if(!running)
                {
                    break;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                continue;
            }
            catch (IOException ie) {
                ie.printStackTrace();
                break;
            }

            data = packet.getData();
            packetLength = packet.getLength();
            // An empty datagram is skipped and changes no state.
            if(packetLength != 0) {
                lastTimestamp = readTimestamp();

                // Only the first packet's SSRC is kept; later values are not read.
                if (ssrc == -1) {
                    ssrc = readSsrc();
                }

                int lastSequenceNumber = sequenceNumber;
                sequenceNumber = readSequenceNumber();
                Log.d("RtpReceiver", "Last Sequence No: " + lastSequenceNumber + " current Seq no: " + sequenceNumber);

                // Logs every number skipped between the previous packet and this one: a previous
                // number of 10 and a current one of 13 logs 11 and 12. Nothing is logged for the
                // first packet (previous is -1) or when the number goes down.
                for(int i = lastSequenceNumber+1; i<sequenceNumber && lastSequenceNumber!=-1; i++){
                    Log.e("RtpReceiver", "Packet Missing! Sequence No: " + i);
                }

                // Drops a packet whose sequence number was already recorded in its slot; slots
                // start at -1, which no sequence number matches.
                if(running && (seenSequences[sequenceNumber % historySize] != sequenceNumber))
                {
                    processPayload(data);
                    // Recorded only after processPayload returns. The slot is the number mod 50:
                    // 105 uses slot 5 and a later 155 replaces it, so a repeat is caught only
                    // while its slot still holds it.
                    seenSequences[sequenceNumber % historySize] = sequenceNumber;
                }
            }
        }
    }

    
    
}
