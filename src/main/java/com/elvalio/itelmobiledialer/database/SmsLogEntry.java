/*
 * Mutable holder for one text message record; type starts at 1, unlike CallLogEntry's 0.
 */
package com.elvalio.itelmobiledialer.database;

public class SmsLogEntry 
{
	public short type = 1;
	public String number;
	public long date;
	public String content;
}
