/*
 * Buffers the fragments of one frame and keeps them sorted by sequence number as they arrive, then
 * joins their payloads into one byte array on request. Each addFragment call writes into two
 * parallel arrays and moves the newest entry back into order. Flags record whether a start
 * fragment and an end fragment have been seen. assemble copies the payloads in order and then
 * clears the buffer for the next frame. The timestamp is kept apart from this and is not cleared
 * by reset.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;

/**
 * Collects frame fragments ordered by sequence number and joins their payloads into one frame.
 *
 */
public class FrameFragmentBuffer {
    private int capacity = -1;
    
    private FrameFragment[] fragments;
    private int[] sequenceNumbers;
    
    private boolean hasStartFragment = false;
    private boolean hasEndFragment = false;
    
    /**
     * Sum of the payload sizes of the stored fragments; assemble sizes its output array from it.
     */
    private int totalSize = 0;
    
    private int count = 0;
    
    private long timestamp = -1;
    
    private static void swap(Object[] units, int first, int second) {
        Object temp = units[first];
        units[first] = units[second];
        units[second] = temp;
    }
    
    public FrameFragmentBuffer(int capacity) {
        this.capacity = capacity;
        
        fragments = new FrameFragment[this.capacity];
        sequenceNumbers = new int[this.capacity];
    }

    /**
     * When the buffer is full the fragment is dropped before any state changes, so totalSize and
     * count still match the stored entries. A fragment flagged as both start and end sets only
     * hasStartFragment, because of the else-if.
     */
    public void addFragment(FrameFragment newPacket, int seqNumber)
    {           
        if (count >= capacity) {
            Log.e("FrameFragmentBuffer", "buffer full, dropping fragment with sequence number " + seqNumber);
            return;
        }

        totalSize += newPacket.getPayloadSize(); // adding payload data size
        
        fragments[count] = newPacket;
        sequenceNumbers[count] = seqNumber;

        count++;
        
        if(newPacket.isStart())
        {
            hasStartFragment = true;
        }
        else if(newPacket.isEnd())
        {
            hasEndFragment = true;
        }

        sortBySequence();
    }
    
    //To sort according to sequence number
    private void sortBySequence() {
        // Insertion step: the entries before the newest are already sorted, so the new one moves
        // left until its predecessor is not larger, and then the loop stops. Adding 5, 7, 6 gives
        // [5,7,6], then one swap gives [5,6,7]. Equal numbers are not swapped, so a duplicate
        // stays after the earlier one.
        for (int i = count - 1; i > 0; i--) {
            if (sequenceNumbers[i-1] > sequenceNumbers[i]) {
                swap(fragments, i - 1, i);
                // XOR swap of the two sequence numbers; this works because i-1 and i are always
                // different slots.
                sequenceNumbers[i-1] ^= sequenceNumbers[i];
                sequenceNumbers[i]   ^= sequenceNumbers[i-1];
                sequenceNumbers[i-1] ^= sequenceNumbers[i];
            }
            else {
                return;
            }
        }
    }
    
    public boolean isComplete()
    {
        return hasStartFragment && hasEndFragment;
    }
    
    public byte[] assemble()
    {       
        byte[] data = new byte[totalSize];
        
        int destPos = 0;
        
        //Copying payload data of all packets
        for(int i = 0; i < count; i++)
        {
            byte[] payloadData = fragments[i].getPayload();
            System.arraycopy(payloadData, 0, data, destPos, payloadData.length);            
            destPos+=payloadData.length;
        }
        // Setting count back to zero here means the next addFragment begins a new frame; old array
        // slots are overwritten later rather than cleared.
        reset();
        return data;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void reset()
    {
        Log.d("FrameFragmentBuffer", "resetting frameFragment buffer");
        totalSize = 0; // resetting total size
        count = 0; // resetting packet count
        hasStartFragment = false;
        hasEndFragment = false;
    }

}
