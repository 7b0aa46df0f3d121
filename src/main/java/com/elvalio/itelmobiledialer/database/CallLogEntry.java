/*
 * Mutable holder for one call record; type, duration and read start at 0, 0 and false.
 */
package com.elvalio.itelmobiledialer.database;

public class CallLogEntry 
{
	public short type = 0;	
	public String number;
	public long date;
	public long duration = 0;
	public boolean read = false;
}
