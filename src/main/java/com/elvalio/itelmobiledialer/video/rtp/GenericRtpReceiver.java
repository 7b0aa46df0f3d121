package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Receives RTP payloads with a 4-byte payload header and reassembles them into frames.
 *
 */
public class GenericRtpReceiver extends RtpReceiver {
    
    private com.elvalio.itelmobiledialer.video.player.VideoFrame frame = null;
    private com.elvalio.itelmobiledialer.video.encoding.FrameFragment fragment = null;
    
    private int bufferSize = 400;
    private FrameFragmentBuffer buffer3 = null;
    
    public GenericRtpReceiver(VideoPlayer player) {
        this.player = player;
        
        this.buffer3 = new FrameFragmentBuffer(bufferSize);
    }

    

    @Override
    protected void processPayload(byte[] data) {
        
        // Refreshed on every packet, so the assembled frame takes the timestamp of its final
        // packet.
        buffer3.setTimestamp(lastTimestamp);
        
        // Packets shorter than 16 bytes are skipped, playback start included.
        int offset = 16; // RTP header 12 bytes + payload header 4 bytes
        if (packetLength >= offset) {

            // Reads the same bit position as the H.263+ receiver, in the first payload header byte
            // after the 12-byte RTP header.
            int pBit = (data[12] & 0x04) >> 2;

            if(pBit == 1)
            {
                if (!hasMarker())
                {
                    // Starts a multi-packet frame; its payload follows the 16-byte offset.
                    fragment =  new com.elvalio.itelmobiledialer.video.encoding.FrameFragment(data, 16, packetLength-16);

                    fragment.markStart();
                    
                    buffer3.addFragment(fragment, sequenceNumber);
                    return;
                }
                else
                {
                    // marker set with P bit: the packet is handed on as a whole frame
                    frame = new  com.elvalio.itelmobiledialer.video.player.VideoFrame(data, 16, packetLength - 16, 2);
                    frame.setTimestamp(lastTimestamp);
                }
            }
            else
            {
                fragment =  new  com.elvalio.itelmobiledialer.video.encoding.FrameFragment(data, 16, packetLength-16);

                if (!hasMarker()) // if there is no marker
                {
                    // Wait for more packets
                    buffer3.addFragment(fragment, sequenceNumber);
                    return;
                }
                else
                {
                    fragment.markEnd();
                    buffer3.addFragment(fragment, sequenceNumber);
                    frame = new  com.elvalio.itelmobiledialer.video.player.VideoFrame(buffer3.assemble(), 2);
                    frame.setTimestamp(buffer3.getTimestamp());
                    // assemble already cleared the buffer, so this only repeats the reset.
                    buffer3.reset();
                }
            }
            
            // The frame field is kept between packets, so an older frame can be added once more.
            if (frame != null) {
                player.addFrame(frame);
            }

            if (!VideoPlayer.isPlaying) {
                startPlayback();
            }
        }
    }
}
