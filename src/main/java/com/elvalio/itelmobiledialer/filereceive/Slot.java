/*
 * One slot of a SequenceWindow: its received flag and its prev/next links in the list of missing
 * slots.
 */
package com.elvalio.itelmobiledialer.filereceive;

class Slot {
	public boolean received;
	public int prev;
	public int next;

	final SequenceWindow window;

	public Slot(SequenceWindow window) {
		this.window = window;
		received = false;
		prev = 0;
		next = 0;
	}

}
