/*
 * Stores NAL units sorted by sequence number, reports whether the stored numbers have any gap, and
 * returns the units as a trimmed array. Each addUnit call places the new unit at the end of two
 * parallel arrays and moves it back to its sorted place. Callers set the marked flag and the
 * timestamp; reset clears the count and the flag but leaves the timestamp.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

/**
 * Collects NAL units ordered by sequence number.
 *
 */
public class NalUnitAggregator {
    private int capacity = -1;
    
    private NalUnit[] units;
    private int[] sequenceNumbers;
    
    private boolean marked = false;
    
    private int count = 0;

    private long timestamp = -1;
    
    private static void swap(Object[] units, int first, int second) {
        Object temp = units[first];
        units[first] = units[second];
        units[second] = temp;
    }
    
    public NalUnitAggregator(int capacity) {
        this.capacity = capacity;
        
        units = new NalUnit[this.capacity];
        sequenceNumbers = new int[this.capacity];
    }

    /**
     * Units beyond capacity are dropped without a log entry, and count stays at capacity.
     */
    public void addUnit(NalUnit newUnit, int seqNumber) {
        if (count >= capacity) {
            return;
        }

        units[count] = newUnit;
        sequenceNumbers[count] = seqNumber;

        count++;
        
        sortBySequence();
    }
    
    //To sort according to sequence number
    private void sortBySequence() {
        // Insertion step: the earlier entries are already in order, so the new one moves left only
        // until its predecessor is not larger. Adding 3, 5, 4 gives [3,5,4] and then [3,4,5] after
        // one swap.
        for (int i = count - 1; i > 0; i--) {
            if (sequenceNumbers[i-1] > sequenceNumbers[i]) {
                swap(units, i - 1, i);
                sequenceNumbers[i-1] ^= sequenceNumbers[i];
                sequenceNumbers[i]   ^= sequenceNumbers[i-1];
                sequenceNumbers[i-1] ^= sequenceNumbers[i];
            }
            else {
                return;
            }
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void mark() {
        marked = true;
    }
    
    public boolean isMarked() {
        return marked;
    }
    
    /**
     * True when each number is exactly one more than the one before it: 7,8,9 gives true and
     * 7,8,10 gives false. With zero or one unit the loop does not run, so the result is true.
     */
    public boolean isConsecutive()
    {
        boolean consecutive = true;
        for(int i = 1; i < count; i++)
        {
            if(sequenceNumbers[i] != sequenceNumbers[i - 1] + 1)
            {
                consecutive = false;
                break;
            }
        }
        return consecutive;
    }
    
    /**
     * Returns a new array holding exactly count references, so callers never see unused slots.
     */
    public NalUnit[] getUnits() {
        NalUnit[] data = new NalUnit[count];
        
        System.arraycopy(units, 0, data, 0, count);
        
        return data;
    }
    
    public void reset()
    {
        count = 0; // resetting packet count
        // The arrays are not cleared; later adds overwrite the slots from index 0.
        marked = false;
    }
}
