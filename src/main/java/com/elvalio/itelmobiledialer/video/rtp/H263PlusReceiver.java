/*
 * Rebuilds H.263+ frames from RTP packets that carry a 2-byte payload header after the 12-byte RTP
 * header. Bit 0x04 of the first header byte (P) and the RTP marker decide the path. With P set and
 * no marker, the packet is buffered as a start fragment. With P and the marker, it becomes a frame
 * by itself. With P clear, it is buffered until a marker packet ends it, and then the buffered
 * fragments are assembled. Frames carry the constant 0 and are handed to the player, which is
 * started on the first frame if it is not already playing.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Receives H.263+ (RFC 4629) RTP payloads and reassembles them into frames.
 *
 */
public class H263PlusReceiver extends RtpReceiver {
    
    private VideoFrame frame = null; 
    private FrameFragment fragment = null;
    
    private int bufferSize = 400;
    private FrameFragmentBuffer fragmentBuffer = null;
    
    public H263PlusReceiver(VideoPlayer player) {
        this.player = player;
        this.fragmentBuffer = new FrameFragmentBuffer(bufferSize);
    }

    @Override
    protected void processPayload(byte[] data) {
        Log.d("ProcessData", "H263+");
        // Set on every packet, so an assembled frame takes the timestamp of the marker packet that
        // ended it.
        fragmentBuffer.setTimestamp(lastTimestamp);
        
        int offset = 14; // RTP header 12 bytes + payload header 2 bytes
        // Packets shorter than 14 bytes are dropped and do not reach the playback check.
        if (packetLength >= offset) {
            // For example, a first header byte of 0x04 gives (0x04 & 0x04) >> 2 = 1; a byte of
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
                    frame = new VideoFrame(data, offset, packetLength - offset, 0);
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
                    // The marker packet is the last fragment; it is added before assembling so its
                    // payload is included and the order is sorted.
                    fragment.markEnd();
                    fragmentBuffer.addFragment(fragment, sequenceNumber);
                    frame = new VideoFrame(fragmentBuffer.assemble(), 0);
                    frame.setTimestamp(fragmentBuffer.getTimestamp());
                    fragmentBuffer.reset();
                }
            }
         
            
            
            // Both paths that reach here set frame during this call, so a frame from an earlier
            // packet is never sent again.
            if (frame != null) {
                        player.addFrame(frame);
            }
            
            // Playback can only begin on a packet that produced a frame, because the fragment
            // paths return earlier.
            if (!VideoPlayer.isPlaying) {
                startPlayback();
            }
        }
    }
}
