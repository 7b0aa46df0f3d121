/*
 * Told how a file send ended: onSent when it succeeded, onFailed when it gave up.
 */
package com.elvalio.itelmobiledialer.filereceive;

public interface FileSendListener {
	public void onSent();
	public void onFailed();
}
