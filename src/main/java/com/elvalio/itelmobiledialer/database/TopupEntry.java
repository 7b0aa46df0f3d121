/*
 * Mutable holder for one top-up record: id, number, amount as text, status, date.
 */
package com.elvalio.itelmobiledialer.database;

public class TopupEntry 
{
	public int topupId;
	public String number;
	public String amount;
	public int status;
	public long date;
}
