package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

/*
 * Tracks which sequence ids of the current segment have been received.
 *
 * The slots that are not yet received form a doubly linked list ordered by index
 * (Slot.prev / Slot.next). The head's prev is -1 and the tail's next is -2.
 * A received slot is unlinked, so head and tail always point at the first and the
 * last slot still missing.
*/

public class SequenceWindow {
	private Slot[] slots;
	private int head;
	private int tail;
	private int size; // window size.
	private int remaining; // remaining number of slots to be received.
								
	/**
	 * Walks the missing list through advanceCursor. It returns -2 after the tail, so resetCursor
	 * is needed before advancing again.
	 */
	private int cursor;
	private int segment;

	public SequenceWindow(int segmentNum, int size) {
		slots = new Slot[size];

		for (int i = 0; i < slots.length; i++)		{	slots[i] = new Slot(this);		}

		initialize(segmentNum, size);
	}

	public synchronized void reset(int segmentNum, int size) {
		// The slot array never grows, so a reset size must not exceed the constructed size.
		if (size > slots.length)
			throw new ArrayIndexOutOfBoundsException("The new size must be less or equal to the initialized one");
		initialize(segmentNum, size);
	}

	private synchronized void initialize(int segmentNum, int size) {
		segment = segmentNum;
		tail = size - 1;
		head = 0;
		this.size = size;

		cursor = head;
		remaining = size;

		// Head and tail are both 0 here.
		if (size == 1) // a single slot is both head and tail
		{
			slots[0].prev = -1;
			slots[0].next = -2;
			slots[0].received = false;
		} else {
			for (int i = 0; i < size; i++) {
				slots[i].received = false;

				if (i == head) {
					slots[i].prev = -1;
					slots[i].next = i + 1;
				} else if (i == tail) {
					slots[i].prev = i - 1;
					slots[i].next = -2;
				} else {
					slots[i].prev = i - 1;
					slots[i].next = i + 1;
				}

			}
		}
	}

	public synchronized void markReceived(int sequenceId) {
		// Ids from earlier segments are ignored. Otherwise remaining drops on every call, so
		// callers check isReceived first, as ReceiveLoop does.
		if (sequenceId / 32768 < segment) {
			Log.d("Rlane", "SequenceId from old segment so returning. The id :" + sequenceId);
			return;
		}
		// Index within the segment: id 40000 in segment 1 is slot 7232.
		int index = sequenceId - 32768 * segment;
		remaining--;
		slots[index].received = true;

		// adjust head and tail indices
		if (head == tail && index == head) {
			// the only remaining slot: nothing to unlink
		} else if (index == head) {
			// Unlinking the head makes its successor the first missing slot.
			slots[slots[index].next].prev = -1;
			head = slots[index].next;
		} else if (index == tail) {
			slots[slots[index].prev].next = -2;
			tail = slots[index].prev;
		} else if (index > head || index < tail) // Center handling . 
		{
			slots[slots[index].next].prev = slots[index].prev;
			slots[slots[index].prev].next = slots[index].next;
		}

	}

	public synchronized int getHead() {
		return head;
	}

	public synchronized void resetCursor() {
		cursor = head;
	}

	public synchronized int advanceCursor() {
		cursor = slots[cursor].next;
		return cursor;
	}

	public synchronized int getRemaining() {
		return remaining;
	}

	public synchronized boolean isReceived(int sequenceId) {
		// Ids of earlier segments, or outside the window, report as received so that they are
		// never marked.
		if (sequenceId / 32768 < segment) {
			Log.d("Rlane", "SequenceId from old segment so returning. The id :" + sequenceId);
			return true;
		} else {
			int index = sequenceId - 32768 * segment;
			if (index >= 0 && index < getSize()) {
				return slots[index].received;
			} else {
				Log.d("Rlane", "This sequenceId should not yet been received :| ");
				return true;
			}
		}
	}

	public synchronized int getSize() {
		return size;
	}

}
