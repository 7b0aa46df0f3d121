/*
 * Mutable holder for one group's id, name, number, creator number and member value.
 */
package com.elvalio.itelmobiledialer.database;

public class GroupEntry 
{
	public String groupId;
	public String groupName;
	public String number;
	public String creatorNumber;
	public int member;
}
