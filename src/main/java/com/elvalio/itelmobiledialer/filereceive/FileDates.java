/*
 * Holds a file's creation, modified and last-read dates, together with the descriptor they belong
 * to.
 */
package com.elvalio.itelmobiledialer.filereceive;

import java.util.Date;

public class FileDates {
	public Date creationDate, modifiedDate, lastReadDate;

    final FileSdpDescriptor owner;
	public FileDates(FileSdpDescriptor owner)
	{
		this.owner = owner;
	}
}
