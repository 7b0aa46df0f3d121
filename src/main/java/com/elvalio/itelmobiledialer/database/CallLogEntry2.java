package com.elvalio.itelmobiledialer.database;

/**
 * Plain holder for one chat, group or file message. messageType 1 is received and 0 sent;
 * notification 1 is read and 0 unread.
 */
public class CallLogEntry2 
{
	public String number;
	/**
	 * Null for a direct chat; only group messages set it.
	 */
	public String groupId;
	public int messageType;
	public long date;
	public String messageContent;
	public String callerId;
	public int notification;
	public int deliveryStatus;
	public String info;
}
