/*
 * Turns RTP packets into video frames for the player; each packet has a 4-byte payload header
 * after the 12-byte RTP header. The P bit and the RTP marker pick one of four paths. The packet
 * can be buffered as a start fragment or as a middle fragment. It can be handed on whole as a
 * single-packet frame. Or it can be added as the end fragment, after which the buffered fragments
 * are assembled. Only packets that produce a frame go on to pass it to the player and start
 * playback if it is not already running.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Receives RTP payloads with a 4-byte payload header and reassembles them into frames.
 *
 */
public class GenericRtpReceiver extends RtpReceiver {
    
    private VideoFrame frame = null;
    private FrameFragment fragment = null;
    
    private int bufferSize = 400;
    private FrameFragmentBuffer fragmentBuffer = null;
    
    public GenericRtpReceiver(VideoPlayer player) {
        this.player = player;
        
        this.fragmentBuffer = new FrameFragmentBuffer(bufferSize);
    }

    

    @Override
    protected void processPayload(byte[] data) {
        
        // Set on every packet, so when a frame is assembled the buffer holds the timestamp of the
        // marker packet that completed it.
        fragmentBuffer.setTimestamp(lastTimestamp);
        
        int offset = 16; // RTP header 12 bytes + payload header 4 bytes
        // Packets shorter than 16 bytes are ignored completely, including the playback check.
        if (packetLength >= offset) {

            // Bit 0x04 of the first payload-header byte: a byte of 0x04 gives 0x04 >> 2 = 1, and
            // 0x03 gives 0.
            int pBit = (data[12] & 0x04) >> 2;

            if(pBit == 1)
            {
                if (!hasMarker())
                {
                    fragment = new FrameFragment(data, offset, packetLength - offset);

                    fragment.markStart();
                    
                    fragmentBuffer.addFragment(fragment, sequenceNumber);
                    return;
                }
                else
                {
                    // marker set with P bit: the packet is handed on as a whole frame
                    frame = new VideoFrame(data, offset, packetLength - offset, 2);
                    frame.setTimestamp(lastTimestamp);
                }
            }
            else
            {
                fragment = new FrameFragment(data, offset, packetLength - offset);

                if (!hasMarker()) // if there is no marker
                {
                    // Wait for more packets
                    fragmentBuffer.addFragment(fragment, sequenceNumber);
                    return;
                }
                else
                {
                    fragment.markEnd();
                    fragmentBuffer.addFragment(fragment, sequenceNumber);
                    // The constant 2 is passed with each frame built by this receiver, both for
                    // assembled frames and for single-packet frames.
                    frame = new VideoFrame(fragmentBuffer.assemble(), 2);
                    frame.setTimestamp(fragmentBuffer.getTimestamp());
                    fragmentBuffer.reset();
                }
            }
            
            // Every path that reaches this point has just assigned frame, so the player receives
            // this packet's frame and never a leftover one.
            if (frame != null) {
                player.addFrame(frame);
            }

            // Only marker packets get here, because fragments without the marker return earlier.
            if (!VideoPlayer.isPlaying) {
                startPlayback();
            }
        }
    }
}
