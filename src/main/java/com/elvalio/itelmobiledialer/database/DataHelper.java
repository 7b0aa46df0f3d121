package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataHelper
{
	/**
	 * Key passed to notifyChange after changes to the log table, by insertCallLog and by every log
	 * delete or clear method.
	 */
	public final static Uri logUri = Uri.parse("sqlite://com.elvalio.itelmobiledialer/log");

	/**
	 * Key passed to notifyChange after inserts into or deletes from the sms_log table.
	 */
	public final static Uri smsLogUri = Uri.parse("sqlite://com.elvalio.itelmobiledialer/sms_log");

	/**
	 * Key notified after subscriber changes, and also after message inserts, read marks and
	 * delivery-status changes, since each of these notifies it.
	 */
	public final static Uri subscriberUri = Uri.parse("sqlite://com.elvalio.itelmobiledialer/subscriber");

	/**
	 * Key notified after changes to the messages, group_messages and group_table tables; group
	 * changes have no key of their own.
	 */
	public final static Uri messagesUri = Uri.parse("sqlite://com.elvalio.itelmobiledialer/messages");

	/**
	 * Key notified by insertTopup and updateTopupStatus after changes to the topuplog table.
	 */
	public final static Uri topupLogUri = Uri.parse("sqlite://com.elvalio.itelmobiledialer/topuplog");

	public final static Uri mobileMoneyLogUri = Uri.parse("sqlite://com.elvalio.itelmobiledialer/mobilemoneylog");

	/**
	 * The single shared object. getInstance creates it and close sets it back to null.
	 */
	private static DataHelper instance = null;

	private Context m_cxt;

	/**
	 * Shared helper for the database file; most methods reach the tables through its readable or
	 * writable database.
	 */
	DatabaseHelper m_dbHelper;

	/**
	 * Runs only from getInstance. It keeps the application context, so the object does not hold on
	 * to the caller's context. It then calls resetPresence, so building the instance already
	 * refreshes subscriber rows when the IM flag is set.
	 */
	private DataHelper(Context cxt)
	{
		m_cxt = cxt.getApplicationContext();
		m_dbHelper = new DatabaseHelper(cxt, "mobiledialer.db", 4);
		resetPresence();
	}

	/**
	 * Closes the helper and clears the shared reference. The next getInstance call builds a new
	 * object, which runs resetPresence again.
	 */
	public void close()
	{
		m_dbHelper.close();
		instance = null;
	}

	/**
	 * The first call builds the object with the given context. Later calls ignore their argument
	 * and return that same object until close() clears it.
	 */
	public static DataHelper getInstance(Context cxt)
	{
		if (instance == null) {
			instance = new DataHelper(cxt);
		}
		return instance;
	}

	/**
	 * Adds one row to the log table from the entry's number, type, date and duration, then
	 * notifies logUri. Exceptions are printed and not rethrown.
	 */
	public void insertCallLog(CallLogEntry entry)
	{
		try {
			ContentValues values = new ContentValues();
			values.put("number", entry.number);
			values.put("type", entry.type);
			values.put("date", entry.date);
			values.put("duration", entry.duration);
			m_dbHelper.getWritableDatabase().insert("log", null, values);

			m_cxt.getContentResolver().notifyChange(logUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grouping by number gives one row per number, ordered by date descending and capped at limit;
	 * for example, limit 20 returns at most 20 distinct numbers. The limit is passed as a string
	 * because the query API takes it as one.
	 */
	public Cursor getSmsLogs(int limit) {
		Cursor cursor = null;
		SQLiteDatabase smsDB=null;
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			cursor = smsDB.query("sms_log", new String[] {"_id", "number", "date", "type", "content" }, null, null, "number", null, "date desc", limit + "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// getCount makes the cursor run its query and fill now, before the handle it came from
			// is closed just below.
			if (cursor != null)
				cursor.getCount();
			if (smsDB != null) {
				smsDB.close();
			}
		}
		return cursor;
	}

	/**
	 * Adds one row to sms_log with number, date, type and content, then notifies smsLogUri.
	 * Exceptions are printed and swallowed.
	 */
	public void insertSmsLog(SmsLogEntry entry) {
		try {
			ContentValues values = new ContentValues();
			values.put("number", entry.number);
			values.put("date", entry.date);
			values.put("type", entry.type);
			values.put("content", entry.content);
			m_dbHelper.getWritableDatabase().insert("sms_log", null, values);

			m_cxt.getContentResolver().notifyChange(smsLogUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts subscribers by presencestate ascending, then by name with NOCASE, so "alice" and "Bob"
	 * sort as a before b. The caller must close the cursor; it is null if the query throws.
	 */
	public Cursor getSubscribers()
	{
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT _id, "
					+ " number, name, lookup_key, " + " presencestate, presencenote, subscriberimagehash from subscriber"
					+ " ORDER BY presencestate ASC, name COLLATE NOCASE ASC", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
			{
				// Calling getCount makes the query run here, inside the try/finally, and not later
				// on the caller's thread of use.
				cursor.getCount();
			}
		}

		return cursor;
	}

	// Refreshes contact id, name and lookup key of every subscriber from the contacts
	public void updateSubscriberNames()
	{
		Cursor cursor = getSubscribers();

		if (cursor != null)
		{
			// Each pass calls updateSubscriber, which makes its own contact lookups and sends two
			// notifications, so the cost and the number of notifications grow with the number of
			// subscriber rows.
			if (cursor.moveToFirst()) {
				do {
					String number = cursor.getString(cursor.getColumnIndex("number"));
					updateSubscriber(number);

				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Returns a raw list of every stored number, read from column 1 of the query. The list is
	 * empty when there are no rows or the query fails.
	 */
	public ArrayList getSubscriberNumbers()
	{
		Cursor cursor = null;
		ArrayList numberList = new ArrayList();
		try {
			cursor = m_dbHelper.getWritableDatabase().rawQuery("SELECT _id, number from subscriber", null);
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						numberList.add(cursor.getString(1));
					} while (cursor.moveToNext());
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numberList;
	}

	/**
	 * Inserts only when hasNumber finds no row with exactly this number. The row's _id is the
	 * contact id from ContactLookup, a missing contact name is stored as "", and the presence note
	 * starts as a single space.
	 */
	public void addSubscriber(String number)
	{
		if (!hasNumber(number)) {
			try {
				ContentValues values = new ContentValues();
				values.put("number", number);
				values.put("_id", ContactLookup.getContactId(m_cxt, number));
				String name = ContactLookup.getContactName(m_cxt, number);
				values.put("name", name == null ? "" : name);
				values.put("presencenote", " ");
				String lookup_key = ContactLookup.getLookupKey(m_cxt, number);
				values.put("lookup_key", lookup_key);
				m_dbHelper.getWritableDatabase().insert("subscriber", null, values);
				m_cxt.getContentResolver().notifyChange(subscriberUri, null);
				Log.i("datahelper", "subsciber added " + number);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An empty groupName becomes "Group" before the write. replace writes the row and, when it
	 * conflicts with a unique key, deletes the old row first, so an existing group with the same
	 * key is overwritten with member set to 1.
	 */
	public void insertGroup(String sender, String groupId, String groupName, String number, int creator) {
		if (groupName.length() == 0) groupName = "Group";
		try {
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("groupid", groupId);
			values.put("groupname", groupName);
			values.put("creator", creator);
			values.put("member", 1);
			m_dbHelper.getWritableDatabase().replace("group_table", null, values);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
			Log.i("datahelper", "group added " + groupName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates every group_table row whose groupid matches, setting number, name, creator and
	 * member. Unlike insertGroup, it creates no row when the groupid is absent. An empty name is
	 * stored as "Group".
	 */
	public void updateGroup(String sender, String groupId, String groupName, String number, int creator, int member) {
		if (groupName.length() == 0) groupName = "Group";
		try {
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("groupid", groupId);
			values.put("groupname", groupName);
			values.put("creator", creator);
			values.put("member", member);
			m_dbHelper.getWritableDatabase().update("group_table", values, "groupid=?", new String[] { groupId });
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
			Log.i("datahelper", "group added " + groupName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a group message with number "system", messagetype 2, notification 1 and the current
	 * time, then hands it to insertGroupMessage. Because notification is 1,
	 * getUnreadGroupMessageCount, which counts only notification 0, does not count these messages.
	 */
	public void addSystemMessage(String callerId, String groupId, String content) {
		CallLogEntry2 entry = new CallLogEntry2();
		entry.number = "system";
		entry.groupId = groupId;
		entry.messageType = 2;
		entry.date = System.currentTimeMillis();
		entry.messageContent = content;
		entry.callerId = callerId;
		entry.notification = 1;
		insertGroupMessage(entry);
	}

	/**
	 * Opens its own handle, sets member on the rows with this groupid, and closes the handle in
	 * finally. Writing groupid into itself leaves the key unchanged.
	 */
	public void updateGroupMember(String groupId, int member) {
		SQLiteDatabase smsDB = null;
		try {
			ContentValues values = new ContentValues();
			values.put("groupid", groupId);
			values.put("member", member);
			smsDB =  m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.update("group_table", values, "groupid = ?", new String[] { groupId });
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Renames every group_table row with this groupid, on a short-lived handle closed in finally.
	 * Unlike insertGroup and updateGroup, an empty name is stored as given.
	 */
	public void updateGroupName(String groupId, String name) {
		SQLiteDatabase smsDB = null;
		try {
			ContentValues values = new ContentValues();
			values.put("groupid", groupId);
			values.put("groupname", name);
			smsDB =  m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.update("group_table", values, "groupid = ?", new String[] { groupId });
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Replaces the stored number list for the group and returns the number of rows updated. It
	 * returns 0 when no row has this groupid or when the update throws.
	 */
	public int setGroupNumber(String groupId, String number) {
		SQLiteDatabase smsDB = null;
		int rowAffected = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("groupid", groupId);
			values.put("number", number);
			smsDB = m_cxt.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
			rowAffected = smsDB.update("group_table", values, "groupid = ?", new String[] { groupId });
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
		return rowAffected;
	}

	/**
	 * Returns groupname from the first row matching the groupid, or null when no row matches.
	 * escape doubles single quotes in the id before it goes into the literal.
	 */
	public String getGroupName(String groupnumber) {
		String groupName = null;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT groupname FROM group_table where groupid = '" + escape(groupnumber) + "'", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			int recCount = cursor != null ? cursor.getCount() : 0;
			cursor.moveToFirst();
			if (recCount > 0) {
				groupName = cursor.getString(0);
			}
			cursor.close();
		}
		return groupName;
	}

	/**
	 * Returns the creator value of the first matching group row. It returns 1 when no row matches.
	 */
	public int getGroupCreator(String groupnumber) {
		int creator = 1;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT creator FROM group_table where groupid = '" + escape(groupnumber) + "'", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			int recCount = cursor != null ? cursor.getCount() : 0;
			cursor.moveToFirst();
			if (recCount > 0) {
				creator = cursor.getInt(0);
			}
			cursor.close();
		}
		return creator;
	}

	/**
	 * Returns the member value stored for the group, or 0 when no row matches.
	 */
	public int getGroupMemberCount(String groupnumber) {
		int memberCount = 0;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT member FROM group_table where groupid = '" + escape(groupnumber) + "'", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			int recCount = cursor != null ? cursor.getCount() : 0;
			cursor.moveToFirst();
			if (recCount > 0) {
				memberCount = cursor.getInt(0);
			}
			cursor.close();
		}
		return memberCount;
	}

	/**
	 * The number column holds a list separated by ";". For example, "111;222;333" gives {"111",
	 * "222", "333"}. The result is null when the group is absent or the query throws.
	 */
	public String[] getGroupNumbers(String groupnumber) {
		String[] groupNumbers = null;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT number FROM group_table where groupid = '" + escape(groupnumber) + "'", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				groupNumbers = cursor.getString(0).split(";");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return groupNumbers;
	}

	/**
	 * Does nothing when messageExists finds a row with the same callerid, number and content.
	 * received is set to the local time of storage, which getMessages later uses for display
	 * order. Both messagesUri and subscriberUri are notified.
	 */
	public void insertMessage(CallLogEntry2 entry)
	{
		if (!messageExists(entry)) {
			try {
				ContentValues values = new ContentValues();
				values.put("number", entry.number);
				values.put("date", entry.date);
				values.put("notification", entry.notification);
				values.put("messagecontent", entry.messageContent);
				values.put("messagetype", entry.messageType);
				values.put("callerid", entry.callerId);
				values.put("deliverystatus", entry.deliveryStatus);
				values.put("received", System.currentTimeMillis());
				long id = m_dbHelper.getWritableDatabase().replace("messages", null, values);
				Log.d("message inserted", id + "");
				m_cxt.getContentResolver().notifyChange(messagesUri, null);
				m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as insertMessage but writes to group_messages and also stores groupid. The duplicate
	 * check is messageExists, which queries the messages table by callerid, number and content.
	 */
	public void insertGroupMessage(CallLogEntry2 entry) {
		if (!messageExists(entry)) {
			try {
				ContentValues values = new ContentValues();
				values.put("number", entry.number);
				values.put("date", entry.date);
				values.put("notification", entry.notification);
				values.put("messagecontent", entry.messageContent);
				values.put("messagetype", entry.messageType);
				values.put("groupid", entry.groupId);
				values.put("callerid", entry.callerId);
				values.put("deliverystatus", entry.deliveryStatus);
				values.put("received", System.currentTimeMillis());
				long id = m_dbHelper.getWritableDatabase().replace("group_messages", null, values);
				Log.d("message inserted", id + "");
				m_cxt.getContentResolver().notifyChange(messagesUri, null);
				m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first half gives one row per number from messages, with groupid forced to null. The
	 * second half gives one row per groupid from group_messages. A null groupid therefore marks a
	 * direct conversation. UNION merges the two lists and drops rows that are identical, and the
	 * result is sorted newest first.
	 */
	public Cursor getRecentConversations()
	{
		Cursor cursor = null;
		try {
			String query = "SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, deliverystatus," +
					"  Max(date) as date FROM messages GROUP BY number HAVING messages.date = max(messages.date) " +
					"UNION SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, deliverystatus, Max(date) " +
					"as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC";

			cursor = m_dbHelper.getReadableDatabase().rawQuery(query, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// getCount runs the query now, so the cursor is filled before it is returned.
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * One row per groupid from group_messages with its largest _id and latest date, newest first.
	 * It matches the second half of getRecentConversations but has no deliverystatus column.
	 */
	public Cursor getRecentGroupConversations()
	{
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * Matches messages whose number or content contains the key. For example, "55" matches the
	 * number "+15551234". Results are grouped to one row per number and labelled with that
	 * number's earliest matching date, then sorted by that date descending.
	 */
	public Cursor searchMessages(String search_key)
	{
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT Max(_id) as _id, number, messagecontent, messagetype, Min(date) as date FROM messages where messages.number like '%" + escape(search_key) + "%' OR messages.messagecontent like '%" + escape(search_key) + "%' GROUP BY number ORDER BY date DESC", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	/**
	 * The inner query takes the newest `limit` messages for this number by date, and the outer
	 * query puts them in order of received ascending. For example, with 200 stored and limit 50,
	 * the latest 50 are returned, oldest stored first.
	 */
	public Cursor getMessages(String sender, int limit)
	{
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("select * from (select * from messages where number='" + escape(sender) + "' order by date desc limit " + limit + ") as t order by received asc", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	/**
	 * Same windowing as getMessages, but on group_messages. The sender argument is matched against
	 * groupid.
	 */
	public Cursor getGroupMessages(String sender, int limit)
	{
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("select * from (select * from group_messages where groupid='" + escape(sender) + "' order by date desc limit " + limit + ") as t order by received asc", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	/**
	 * The order string carries "limit 1", so at most the newest log row is read. It returns ""
	 * when the log is empty. There is no catch block, so query exceptions reach the caller, while
	 * the cursor is still closed in finally.
	 */
	public String getLastCalledNumber() {
		String number = "";
		Cursor cursor = null;

		try {
			cursor = m_dbHelper.getWritableDatabase().query("log", new String[] { "number" }, null, null, null, null, "date desc limit 1");
			if ((cursor != null) && (cursor.getCount() > 0)) {
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return number;
	}

	/**
	 * A message counts as present when a row in messages has the same callerid, number and
	 * content; date is not compared. It returns false if the query throws.
	 */
	public boolean messageExists(CallLogEntry2 entry) {
		Cursor cursor = null;
		boolean exists = false;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("messages", new String[] { "_id" }, "callerid ='" + escape(entry.callerId) + "' and number ='" + escape(entry.number) + "' and messagecontent ='" + escape(entry.messageContent) + "'", null, null, null, null);
			exists = cursor.getCount() > 0;

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	public boolean hasSubscriberNumber(String number)
	{
		// The early return makes an empty number never count as a subscriber, without any contact
		// lookup or query.
		boolean exists = false;
		Cursor cursor = null;
		String lookup_key = "";
		if (number.length() == 0) {
			return exists;
		}
		// The stored lookup_key must equal the one ContactLookup gives now for this number, so a
		// stored subscriber whose key differs is not matched.
		lookup_key = ContactLookup.getLookupKey(m_cxt, number);
		try {
			// The lookup key must match, and one number must end with the other. For example, a
			// stored "+15551234" matches an input of "5551234", and a stored "5551234" one of "+15551234".
			cursor = m_dbHelper.getWritableDatabase().query("subscriber", new String[] { "_id" }, "lookup_key ='" + escape(lookup_key) + "' and " + "(number like '%" + escape(number) + "' OR '" + escape(number) + "' like '%' || number" + ")", null, null, null, null);
			exists = cursor.getCount() > 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Same result as hasSubscriberNumber.
	 */
	public boolean isSubscriber(String number)
	{
		return hasSubscriberNumber(number);
	}

	/**
	 * True when any subscriber row stores exactly this lookup key. It is false when none does or
	 * the query throws.
	 */
	public boolean hasLookupKey(String lookupKey)
	{
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("subscriber", new String[] { "_id" }, "lookup_key ='" + escape(lookupKey) + "'", null, null, null, null);
			 exists = cursor.getCount() > 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Uses the same lookup-key and suffix test as hasSubscriberNumber and returns the number as
	 * stored. For example, an input of "5551234" with a stored "+15551234" returns "+15551234".
	 * With no match, or on error, the input comes back unchanged.
	 */
	public String findSubscriberNumber(String number)
	{
		String searchedNumber = null;
		Cursor cursor = null;
		String lookup_key = ContactLookup.getLookupKey(m_cxt, number);
		try {
			cursor = m_dbHelper.getWritableDatabase().query("subscriber", new String[] { "_id", "number" }, "lookup_key ='" + escape(lookup_key) + "' and " + "(number like '%" + escape(number) + "' OR '" + escape(number) + "' like '%' || number" + ")", null, null, null, null);

			if ((cursor != null) && 
					(cursor.moveToFirst()))
				searchedNumber = cursor.getString(cursor.getColumnIndex("number"));
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return searchedNumber != null ? searchedNumber : number;
	}

	/**
	 * True when group_table has any row with exactly this groupid.
	 */
	public boolean hasGroup(String groupNumber)
	{
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("group_table", new String[] { "groupid" }, "groupid ='" + escape(groupNumber) + "'", null, null, null, null);
			exists = cursor.getCount() > 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Exact match on the stored number, with no suffix or lookup-key rule. addSubscriber uses it,
	 * so "5551234" and "+15551234" are stored as two separate subscribers.
	 */
	public boolean hasNumber(String number)
	{
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("subscriber", new String[] { "_id" }, "number ='" + escape(number) + "'", null, null, null, null);
			exists = cursor.getCount() > 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Updates presence only on rows whose number matches exactly. No row is created for an unknown
	 * number. The number is written back with the same value.
	 */
	public void updatePresence(String phoneNumber, int presenceState, String presenceNote)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("number", phoneNumber);

			values.put("presencestate", presenceState);
			values.put("presencenote", presenceNote);
			m_dbHelper.getWritableDatabase().update("subscriber", values, "number='" + escape(phoneNumber) + "'", null);
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes _id, name and lookup_key from the contacts for rows with this exact number. A
	 * missing name is stored as "". It notifies both subscriberUri and messagesUri because
	 * conversation lists show subscriber names.
	 */
	private void updateSubscriber(String number)
	{
		try {
			ContentValues values = new ContentValues();
			values.put("_id", ContactLookup.getContactId(m_cxt, number));
			String name = ContactLookup.getContactName(m_cxt, number);
			values.put("name", name == null ? "" : name);
			String lookup_key = ContactLookup.getLookupKey(m_cxt, number);
			values.put("lookup_key", lookup_key);
			m_dbHelper.getWritableDatabase().update("subscriber", values, "number='" + escape(number) + "'", null);
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the image hash and refreshes _id and lookup_key for rows with this number. It uses a
	 * bound argument and a short-lived handle closed in finally. The logged count is 0 when no
	 * subscriber has that number.
	 */
	public void updateSubscriberImage(String number, String hash)
	{
		SQLiteDatabase smsDB = null;
		try {
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("_id", ContactLookup.getContactId(m_cxt, number));
			String lookup_key = ContactLookup.getLookupKey(m_cxt, number);
			values.put("lookup_key", lookup_key);
			values.put("subscriberimagehash", hash);
			smsDB =  m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			int rowsAffected = smsDB.update("subscriber",values, "number = ?", new String[] { number });
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			Log.i("Mkhan", "subsciber updated " + number + " rows affected " + rowsAffected);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Returns the stored hash for an exact number match. It returns null when there is no row,
	 * when the column is null, or when the query throws.
	 */
	public String getSubscriberImageHash(String number)
	{
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().query("subscriber", new String[]{"subscriberimagehash"}, "number='" + escape(number) + "'", null, null, null, null);
			if ((cursor != null) && (cursor.getCount() > 0)
					&& (cursor.moveToFirst()))
				return cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Acts only when SIPProvider's IM flag is set. It first refreshes names from the contacts,
	 * then sets presencestate to 4 on every subscriber row, since "1=1" matches all rows.
	 */
	public void resetPresence() {
		if (SIPProvider.getInstance().IM) {
			Log.i("database","hello there");
			updateSubscriberNames();
			try {
				ContentValues values = new ContentValues();
				values.put("presencestate", 4);

				int rowChanged = m_dbHelper.getWritableDatabase().update("subscriber",values, "1=1", null);
				Log.i("database","hello there" + rowChanged);
				m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 1 whenever a subscriber row exists for the exact number, whatever its presencestate
	 * holds, and 0 otherwise or on error.
	 */
	public int isSubscriberPresent(String phoneNumber) {
		int present = 0;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("select presencestate from subscriber where number='" + escape(phoneNumber) + "'", null);
			if ((cursor.getCount() > 0) && 
					(cursor.moveToFirst())) {
				present = 1;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return present;
	}

	/**
	 * Returns the stored presencestate for an exact number match. It returns 0 when no row matches
	 * or the query throws.
	 */
	public int getPresenceState(String phoneNumber) {
		int presencestate = 0;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("select presencestate from subscriber where number='" + escape(phoneNumber) + "'", null);
			if ((cursor.getCount() > 0) && 
					(cursor.moveToFirst())) {
				presencestate = cursor.getInt(cursor.getColumnIndex("presencestate"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return presencestate;
	}

	public void deleteSubscriber(String number) {
		try {
			SQLiteDatabase db = m_dbHelper.getWritableDatabase();
			// These calls run the subscriber query before and after the delete and close it. Their
			// results are not used.
			getSubscribers().close();
			// The delete matches the number exactly, so a subscriber stored in another form, such
			// as with a leading "+", stays.
			db.delete("subscriber", "number = '" + escape(number) + "'", null);
			getSubscribers().close();
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets notification to 1 on every message for this number. getUnreadMessageCount counts only
	 * notification 0, so this brings that count to zero.
	 */
	public void markMessagesRead(String number) {
		try {
			ContentValues values = new ContentValues();
			values.put("notification", (short)1);
			m_dbHelper.getWritableDatabase().update("messages", values, "number='" + escape(number) + "'", null);
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets notification to 1 on all group_messages rows with this groupid, bringing
	 * getUnreadGroupMessageCount to zero for the group.
	 */
	public void markGroupMessagesRead(String number) {
		try {
			ContentValues values = new ContentValues();
			values.put("notification", (short)1);
			m_dbHelper.getWritableDatabase().update("group_messages", values, "groupid='" + escape(number) + "'", null);
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts only messagetype 1 with notification 0 for this number. The aggregate always gives
	 * one row, so the result is 0 when nothing matches.
	 */
	public int getUnreadMessageCount(String number) {
		int unreadCount = 0;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from messages where number='" + escape(number) + "' and messagetype =1 and notification =0", null);
			if ((cursor.getCount() > 0) && 
					(cursor.moveToFirst())) {
				unreadCount = cursor.getInt(cursor.getColumnIndex("cnt"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unreadCount;
	}

	/**
	 * Counts every messagetype except 0 with notification 0. System messages from addSystemMessage
	 * are type 2 but are stored with notification 1, so they are left out.
	 */
	public int getUnreadGroupMessageCount(String groupId) {
		int unreadCount = 0;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from group_messages where groupid='" + escape(groupId) + "' and messagetype <>0 and notification =0", null);
			if ((cursor.getCount() > 0) && 
					(cursor.moveToFirst())) {
				unreadCount = cursor.getInt(cursor.getColumnIndex("cnt"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unreadCount;
	}

	public int getTotalUnreadCount() {
		int unreadCount = 0;
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("select count(notification) as cnt from messages where messagetype =1 and notification =0"
							+ " UNION ALL select count(notification) as cnt from group_messages where messagetype <>0 and notification =0", null);

			// The UNION ALL gives a row for direct messages and a row for group messages, even when
			// the two counts are equal, and the two counts are added together.
			if ((cursor.getCount() > 0) && 
					(cursor.moveToFirst())) {
				// For example, 3 unread direct messages and 2 unread group messages give 3 + 2 =
				// 5.
				unreadCount = cursor.getInt(cursor.getColumnIndex("cnt"));
				cursor.moveToNext();
				unreadCount += cursor.getInt(cursor.getColumnIndex("cnt"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return unreadCount;
	}

	/**
	 * Returns all top-up rows, newest first, with no limit. The caller closes the cursor.
	 */
	public Cursor getTopupLogs() {
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("topuplog", new String[]{"_id", "topupid",
					"number", "amount", "status", "date"}, null, null, null, null, "date desc");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * Adds one topuplog row from the entry and notifies topupLogUri. Exceptions are printed and
	 * swallowed.
	 */
	public void insertTopup(TopupEntry entry) {
		try {
			ContentValues values = new ContentValues();
			values.put("topupid", entry.topupId);
			values.put("number", entry.number);
			values.put("amount", entry.amount);
			values.put("date", entry.date);
			values.put("status", entry.status);
			m_dbHelper.getWritableDatabase().insert("topuplog", null, values);

			m_cxt.getContentResolver().notifyChange(topupLogUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects topupid for rows with status 2 or 3. The array is sized from the count, so no
	 * matches give an empty array. It is null only if the query throws before the array is made.
	 */
	public String[] getPendingTopupIds() {
		Cursor cursor = null;
		String[] topupIds = null;
		try {
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT topupid from topuplog WHERE status=2 or status=3", null);
			topupIds = new String[cursor.getCount()];
			int index = 0;
			if (cursor.moveToFirst()) {
				do {
					topupIds[index++] = cursor.getString(0);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return topupIds;
	}

	/**
	 * The integer id goes straight into the where clause, so an id of 42 gives "topupid=42". Every
	 * row with that id gets the new status.
	 */
	public void updateTopupStatus(int topupId, int status) {
		try {
			ContentValues values = new ContentValues();
			values.put("topupid", topupId);
			values.put("status", status);
			m_dbHelper.getWritableDatabase().update("topuplog", values, "topupid=" + topupId, null);

			m_cxt.getContentResolver().notifyChange(topupLogUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows whose type is not 3, newest first, at most limit rows.
	 */
	public Cursor getCallLogs(int limit) {
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("log", new String[] { "_id", "number", "type", "date", "duration" }, "type != 3", null, null, null, "date desc", limit + "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	/**
	 * Only rows with type 3, newest first, at most limit rows.
	 */
	public Cursor getMissedCallLogs(int limit) {
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("log", new String[] { "_id", "number", "type", "date", "duration" }, "type = 3", null, null, null, "date desc", limit + "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	/**
	 * The "1=1" condition matches every row, so only the limit restricts the result, newest first.
	 */
	public Cursor getAllCallLogs(int limit) {
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("log", new String[] { "_id", "number", "type", "date", "duration" }, "1=1", null, null, null, "date desc", limit + "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	/**
	 * Rows with type 2 on a short-lived handle. getCount fills the cursor before the handle is
	 * closed in finally.
	 */
	public Cursor getOutgoingCallLogs(int limit) {
		Cursor cursor = null;
		SQLiteDatabase smsDB = null;
		try {

			smsDB =  m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			cursor = smsDB.query("log", new String[] { "_id", "number", "type", "date", "duration" }, "type = 2", null, null, null, "date desc", limit + "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
			if (smsDB != null) {
				smsDB.close();
			}
		}

		return cursor;
	}

	/**
	 * Removes every log row of type 2 and notifies logUri, using its own handle.
	 */
	public void deleteOutgoingCallLogs() {
		SQLiteDatabase smsDB = null;
		try {
			smsDB =  m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.delete("log", "type = '2'", null);
			m_cxt.getContentResolver().notifyChange(logUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Sets the delivery status on every messages row with this callerid, which can be more than
	 * one row.
	 */
	public void updateMessageDeliveryStatus(String callerId, short code) {
		try {
			ContentValues values = new ContentValues();
			values.put("deliverystatus", code);
			m_dbHelper.getWritableDatabase().update("messages", values, "callerid='" + escape(callerId) + "'", null);
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes message rows that match both the number and the callerid.
	 */
	public void deleteFailedFile(String number, String callerId) {
		try {
			m_dbHelper.getWritableDatabase().delete("messages", "number='" + escape(number) + "' and callerid = '" + escape(callerId) + "'", null);
			Log.d("DataHelper", "Deleted file entry for failed file for callid:" + callerId);

			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes rows whose content starts with "[file]:", whose status is 404 and whose messagetype
	 * is 1. The other message types are left for getFailedFileMessages.
	 */
	public void deleteAllFailedFiles() {
		try {
			m_dbHelper.getWritableDatabase().delete("messages", "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1", null);
			Log.d("DataHelper", "all failed files while receiving");
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every file message whose status is not 200 gets 404, across all numbers and message types.
	 * Rows marked here are the ones that deleteAllFailedFiles and getFailedFileMessages then
	 * select.
	 */
	public void markFileMessagesFailed() {
		try {
			ContentValues values = new ContentValues();
			values.put("deliverystatus", (short) 404);
			m_dbHelper.getWritableDatabase().update("messages", values, "messagecontent like '[file]:%' and deliverystatus != 200", null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every column of the file messages with status 404 and messagetype 0 for this number,
	 * newest first.
	 */
	public Cursor getFailedFileMessages(String sender) {
		Cursor cursor = null;
		try {
			cursor = m_dbHelper.getWritableDatabase().query("messages", null, "messagecontent like '[file]:%' and number='" + escape(sender) + "' and deliverystatus = 404 and messagetype=0", null, null, null, "date desc");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * Same as updateMessageDeliveryStatus, but on group_messages rows with this callerid.
	 */
	public void updateGroupDeliveryStatus(String callerId, short code) {
		try {
			ContentValues values = new ContentValues();
			values.put("deliverystatus", code);
			m_dbHelper.getWritableDatabase().update("group_messages", values, "callerid='" + escape(callerId) + "'", null);
			m_cxt.getContentResolver().notifyChange(subscriberUri, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Cursor getSubscribersExcluding(String[] numbers) {
		Cursor cursor = null;
		try {
			// Builds a quoted IN list. For example, {"111", "O'Neil"} gives ('111', 'O''Neil'). An
			// empty array gives "()", which SQLite accepts, so NOT IN () excludes nothing.
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < numbers.length; i++) {
				if (i == 0)
					sb.append("'").append(escape(numbers[i])).append("'");
				else {
					sb.append(", ").append("'").append(escape(numbers[i])).append("'");
				}
			}
			sb.append(")");
			// Unlike getSubscribers, the name order here is case-sensitive and there is no
			// subscriberimagehash column.
			cursor = m_dbHelper.getReadableDatabase().rawQuery("SELECT _id, "
					+ " number, name, lookup_key, "
					+ " presencestate, presencenote from subscriber WHERE number NOT IN " + sb.toString()
					+ " ORDER BY presencestate ASC, name ASC", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	public Cursor getSubscribersIncluding(String[] numbers) {
		Cursor cursor = null;
		try {
			// remainingList starts with every requested number. Numbers found in the table are
			// taken out, so what remains has no subscriber row.
			ArrayList<String> remainingList = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < numbers.length; i++) {
				remainingList.add(numbers[i]);
				if (i == 0)
					sb.append("'").append(escape(numbers[i])).append("'");
				else {
					sb.append(", ").append("'").append(escape(numbers[i])).append("'");
				}
			}
			sb.append(")");
			Cursor cur = m_dbHelper.getReadableDatabase().rawQuery("SELECT _id, "
					+ " number, name, lookup_key, "
					+ " presencestate, presencenote from subscriber WHERE number IN " + sb.toString()
					+ " ORDER BY presencestate ASC, name ASC", null);

			MatrixCursor extras = new MatrixCursor(new String[] { "s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote" });
			if (cur != null)
			{
				if (cur.moveToFirst()) {
					do {
						String number = cur.getString(cur.getColumnIndex("number"));
						// remove takes out only one occurrence. With {"111", "111"} and 111
						// stored, one "111" stays in the list and also gets a placeholder row.
						if (remainingList.contains(number)) {
							remainingList.remove(number);
						}
					} while (cur.moveToNext());
				}
				for (String rem : remainingList) {
					// Each number that is not stored gets a placeholder row with ids 1001, an
					// empty name, the number as its lookup_key and presencestate 4. For example,
					// asking for 111, 222 and 333 with only 111 and 333 stored adds one row for
					// 222.
					extras.addRow(new Object[] { Integer.valueOf(1001), Integer.valueOf(1001), rem, "", rem, Integer.valueOf(4), "" });
				}
				// The real rows come first and the placeholder rows follow them in the merged
				// cursor.
				cursor = new MergeCursor(new Cursor[] { cur, extras });
			}
			else
			{
				for (String rem : remainingList) {
					extras.addRow(new Object[] { Integer.valueOf(1001), Integer.valueOf(1001), rem, "", rem, Integer.valueOf(4), "" });
				}
				cursor = new MergeCursor(new Cursor[] { extras });
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}

		return cursor;
	}

	public void deleteSmsLogs(String ids) {
		SQLiteDatabase smsDB = null;
		// ids is a comma-separated list, so "4,7" deletes _id 4 and then _id 7, one statement
		// each. An empty string splits into a single "" id.
		List<String> selectedList = Arrays.asList(ids.split(","));
		try {
			smsDB =  m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			for (int i = 0; i < selectedList.size(); i++) {
				smsDB.delete("sms_log", "_id = '" + escape(selectedList.get(i)) + "'", null);
			}
			m_cxt.getContentResolver().notifyChange(smsLogUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Deletes every sms_log row for this exact number, on its own handle.
	 */
	public void deleteSmsLogsByNumber(String number) {
		SQLiteDatabase smsDB = null;
		
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.delete("sms_log", "number = '" + escape(number)+"'", null);
			m_cxt.getContentResolver().notifyChange(smsLogUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * All sms_log rows for one number, oldest first, using a bound argument. getCount fills the
	 * cursor before the handle closes.
	 */
	public Cursor getSmsLogsByNumber(String number) {
	Cursor cursor = null;
		SQLiteDatabase smsDB=null;
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			cursor = smsDB.query("sms_log", new String[] {"_id", "number", "date", "type", "content" }, "number=?", new String[] { number }, null, null, "date asc");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.getCount();
			if (smsDB != null) {
				smsDB.close();
			}
		}
		return cursor;
	}

	/**
	 * Deletes the message for this number whose date equals the given value exactly, so the caller
	 * must pass the stored date.
	 */
	public void deleteMessage(String number, long date) {
		SQLiteDatabase smsDB=null;
		
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.delete("messages", "number = '" + escape(number) + "' and date =" + date, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Same comma-separated handling as deleteSmsLogs, but on the log table by _id.
	 */
	public void deleteCallLogs(String ids) {
		SQLiteDatabase smsDB = null;
		List<String> selectedList = Arrays.asList(ids.split(","));
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			for (int i = 0; i < selectedList.size(); i++) {
				smsDB.delete("log", "_id = '" + escape(selectedList.get(i)) + "'", null);
			}
			m_cxt.getContentResolver().notifyChange(logUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Empties the whole log table in one statement and notifies logUri.
	 */
	public void clearCallLogs() {
		SQLiteDatabase smsDB=null;
		
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.execSQL("delete from log");
			m_cxt.getContentResolver().notifyChange(logUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Deletes every log row except type 3.
	 */
	public void deleteNonMissedCallLogs() {
		SQLiteDatabase smsDB=null;

		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.delete("log", "type != '3'", null);
			m_cxt.getContentResolver().notifyChange(logUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}

	}

	/**
	 * Deletes only log rows of type 3.
	 */
	public void deleteMissedCallLogs() {
		SQLiteDatabase smsDB=null;
		try {
			smsDB=m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.delete("log", "type = '3'", null);
			m_cxt.getContentResolver().notifyChange(logUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * The comma-separated values are matched against number, not _id, so each entry deletes a
	 * whole direct conversation. For example, "111,222" clears both numbers.
	 */
	public void deleteMessages(String ids) {
		SQLiteDatabase smsDB=null;
		
		List<String> selectedList = Arrays.asList(ids.split(","));
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			for (int i = 0; i < selectedList.size(); i++) {
				smsDB.delete("messages", "number = '" + escape(selectedList.get(i)) + "'", null);
			}
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Empties the messages table. Group messages are kept.
	 */
	public void clearMessages() {
		SQLiteDatabase smsDB=null;
		
		try {
			smsDB=m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.execSQL("delete from messages");
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Empties group_messages. The same statement is used by clearAllGroupMessages.
	 */
	public void clearGroupMessages() {
		SQLiteDatabase smsDB=null;
		
		try {
			smsDB=m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.execSQL("delete from group_messages");
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Each comma-separated value is a groupid, and all messages of that group are deleted. The
	 * group_table rows stay.
	 */
	public void deleteGroupMessages(String ids) {
		SQLiteDatabase smsDB=null;
		
		List<String> selectedList = Arrays.asList(ids.split(","));
		try {
			smsDB=m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			for (int i = 0; i < selectedList.size(); i++) {
				smsDB.delete("group_messages", "groupid = '" + escape(selectedList.get(i)) + "'", null);
			}
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}
	/**
	 * Runs the same delete as clearGroupMessages and notifies the same URI.
	 */
	public void clearAllGroupMessages() {
		SQLiteDatabase smsDB=null;
		
		try {
			smsDB=m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.execSQL("delete from group_messages");
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * The number argument is matched against groupid, together with the exact stored date.
	 */
	public void deleteGroupMessage(String number, long date) {
		SQLiteDatabase smsDB=null;
		
		try {
			smsDB=m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);

			smsDB.delete("group_messages", "groupid = '" + escape(number) + "' and date =" + date, null);
			m_cxt.getContentResolver().notifyChange(messagesUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Empties sms_log and notifies smsLogUri.
	 */
	public void clearSmsLog() {
		SQLiteDatabase smsDB=null;
		try {
			smsDB= m_cxt.openOrCreateDatabase("mobiledialer.db",Context.MODE_PRIVATE, null);
			smsDB.execSQL("delete from sms_log");
			m_cxt.getContentResolver().notifyChange(smsLogUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	/**
	 * Deletes sms_log rows for each comma-separated number, one statement per number.
	 */
	public void deleteSmsLogsByNumbers(String numbers) {
		SQLiteDatabase smsDB= null;
		

		List<String> selectedList = Arrays.asList(numbers.split(","));
		try {
			smsDB = m_cxt.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
			for (int i = 0; i < selectedList.size(); i++) {
				smsDB.delete("sms_log", "number = '" + escape(selectedList.get(i)) + "'", null);
			}
			m_cxt.getContentResolver().notifyChange(smsLogUri, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (smsDB != null) {
				smsDB.close();
			}
		}
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	private static String escape(String value) {
		// For example, O'Brien becomes O''Brien, which stays one literal inside '...'. null is
		// returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
