/*
 * Callback that ReceiveLoop's finally block fires to report success with the file, or failure.
 */
package com.elvalio.itelmobiledialer.filereceive;

import java.io.File;

public interface ReceiverListener {
	public void onTransferComplete(File file);	
	public void onTransferFailed();
}
