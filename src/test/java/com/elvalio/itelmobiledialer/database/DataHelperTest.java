/*
 * Exercises DataHelper on a Robolectric database with a stub contacts provider, covering call,
 * SMS, chat, group, subscriber and top-up rows and the creation and upgrade of the database file.
 * Tests reach the store only through store(), which takes the shared instance on first use, so the
 * upgrade tests can write an old database file under the same name before it is opened. Before
 * each test the stub holds one contact, and after each test close() shuts the shared instance.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ContactsProviderStub contacts;
	private DataHelper store;

	@Before
	public void open() {
		// Registered under the contacts authority, so contact queries made through the content
		// resolver during the tests are answered by the stub.
		contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		// The one contact: number +15551234 with id 7 and lookup key alice-key; the subscriber
		// tests expect these values back.
		contacts.put("+15551234", 7, "Alice", "alice-key");
	}

	@After
	public void close() {
		// Calls getInstance, so a test that never used store() still opens the instance and then
		// closes it.
		DataHelper.getInstance(app).close();
	}

	private DataHelper store() {
		// Lazy, so nothing opens the database until a test first needs it; the upgrade tests rely
		// on this to prepare the old file first.
		if (store == null) store = DataHelper.getInstance(app);
		return store;
	}

	/** Reads one column of every row, joined by spaces. */
	private static String column(Cursor cursor, String name) {
		java.util.List<String> values = new java.util.ArrayList<String>();
		// Moving to -1 first rewinds the cursor, so one cursor can be read for several columns, as
		// in subscribers; a null value is joined as the word null.
		for (cursor.moveToPosition(-1); cursor.moveToNext();) {
			values.add(cursor.getString(cursor.getColumnIndex(name)));
		}
		return String.join(" ", values);
	}

	private void call(String number, int type, long date) {
		CallLogEntry entry = new CallLogEntry();
		entry.number = number;
		entry.type = (short) type;
		entry.date = date;
		store().insertCallLog(entry);
	}

	private void sms(String number, long date, String content) {
		SmsLogEntry entry = new SmsLogEntry();
		entry.number = number;
		entry.date = date;
		entry.content = content;
		store().insertSmsLog(entry);
	}

	private CallLogEntry2 message(String number, String callerId, int type, long date, String content, int status) {
		CallLogEntry2 entry = new CallLogEntry2();
		entry.number = number;
		entry.callerId = callerId;
		entry.messageType = type;
		entry.date = date;
		entry.messageContent = content;
		entry.deliveryStatus = status;
		return entry;
	}

	@Test
	public void callHistory() {
		// Types 1, 2 and 3 at rising dates: the expected lists show logs newest first, getCallLogs
		// leaving type 3 out, type 3 as missed, type 2 as outgoing, and 204, the newest type 2, as
		// the last called number.
		call("201", 1, 10);
		call("202", 2, 20);
		call("203", 3, 30);
		call("204", 2, 40);
		assertEquals("204 202 201", column(store().getCallLogs(10), "number"));
		assertEquals("203", column(store().getMissedCallLogs(10), "number"));
		assertEquals("204 203 202 201", column(store().getAllCallLogs(10), "number"));
		assertEquals("204 202", column(store().getOutgoingCallLogs(10), "number"));
		assertEquals("204", store().getLastCalledNumber());

		Cursor all = store().getAllCallLogs(10);
		all.moveToFirst();
		// Deletes by the value of the newest row's first column, which removes 204 and leaves
		// three rows.
		store().deleteCallLogs(all.getString(0));
		assertEquals("203 202 201", column(store().getAllCallLogs(10), "number"));
		// Each delete leaves the other types: outgoing drops 202, missed drops 203, and after 205
		// is added as missed, deleting non-missed drops 201.
		store().deleteOutgoingCallLogs();
		assertEquals("203 201", column(store().getAllCallLogs(10), "number"));
		store().deleteMissedCallLogs();
		assertEquals("201", column(store().getAllCallLogs(10), "number"));
		call("205", 3, 50);
		store().deleteNonMissedCallLogs();
		assertEquals("205", column(store().getAllCallLogs(10), "number"));
		store().clearCallLogs();
		assertEquals(0, store().getAllCallLogs(10).getCount());
		// With no calls left, the last called number is an empty string, not null.
		assertEquals("", store().getLastCalledNumber());
	}

	@Test
	public void smsLog() {
		sms("301", 1, "a");
		sms("302", 2, "b");
		sms("301", 3, "c");
		sms("303", 4, "d");
		// Four messages over three numbers count 3, so getSmsLogs is expected to give one row per
		// number, while getSmsLogsByNumber lists every message of 301 oldest first.
		assertEquals(3, store().getSmsLogs(10).getCount());
		Cursor byNumber = store().getSmsLogsByNumber("301");
		assertEquals("a c", column(byNumber, "content"));
		byNumber.moveToFirst();
		// Deleting by the first message's first column removes only a; deleteSmsLogsByNumbers
		// takes a comma-separated list.
		store().deleteSmsLogs(byNumber.getString(0));
		assertEquals("c", column(store().getSmsLogsByNumber("301"), "content"));
		store().deleteSmsLogsByNumber("301");
		assertEquals(2, store().getSmsLogs(10).getCount());
		store().deleteSmsLogsByNumbers("302,303");
		assertEquals(0, store().getSmsLogs(10).getCount());
		sms("304", 5, "e");
		store().clearSmsLog();
		assertEquals(0, store().getSmsLogs(10).getCount());
	}

	/** A contact gives its name, id and lookup key; a number with none is its own key. */
	@Test
	public void subscribers() {
		store().addSubscriber("+15551234");
		store().addSubscriber("200");
		// Adding 200 twice still leaves two subscribers in all.
		store().addSubscriber("200");
		Cursor subscribers = store().getSubscribers();
		// A number with no contact gets id 0, an empty name and itself as lookup key, which the
		// leading space of the joined names shows; the contact's number gets 7, its name and
		// alice-key.
		assertEquals("200 +15551234", column(subscribers, "number"));
		assertEquals("0 7", column(subscribers, "_id"));
		assertEquals(" Alice", column(subscribers, "name"));
		assertEquals("200 alice-key", column(subscribers, "lookup_key"));
		assertEquals("+15551234", column(store().getSubscribersExcluding(new String[] { "200" }), "number"));
		// Including returns 300 though it was never added, with the number as its own lookup key.
		Cursor including = store().getSubscribersIncluding(new String[] { "200", "300" });
		assertEquals("200 300", column(including, "number"));
		assertEquals("200 300", column(including, "lookup_key"));

		assertTrue(store().hasNumber("200"));
		assertFalse(store().hasNumber("300"));
		assertTrue(store().hasSubscriberNumber("+15551234"));
		// An empty number matches no subscriber.
		assertFalse(store().hasSubscriberNumber(""));
		assertTrue(store().isSubscriber("200"));
		assertFalse(store().isSubscriber("300"));
		assertTrue(store().hasLookupKey("alice-key"));
		assertEquals("200", store().findSubscriberNumber("200"));
		// An unknown number is returned as given.
		assertEquals("999", store().findSubscriberNumber("999"));
		assertEquals(2, store().getSubscriberNumbers().size());

		contacts.put("+15551234", 7, "Alicia", "alice-key");
		// After the stub's name changes, updateSubscriberNames is expected to copy the new name
		// into the row.
		store().updateSubscriberNames();
		assertEquals(" Alicia", column(store().getSubscribers(), "name"));
		store().deleteSubscriber("200");
		assertFalse(store().hasNumber("200"));
	}

	/** A number stored without its country code is found from the full number. */
	@Test
	public void subscriberStoredWithoutCountryCode() {
		contacts.put("5551234", 7, "Alice", "alice-key");
		store().addSubscriber("5551234");
		// The full number with +1 finds the row stored as 5551234, and findSubscriberNumber gives
		// the stored form.
		assertTrue(store().hasSubscriberNumber("+15551234"));
		assertEquals("5551234", store().findSubscriberNumber("+15551234"));
	}

	@Test
	public void presenceAndImage() {
		store().addSubscriber("200");
		// A new subscriber starts at presence 4, and a number that isn't one reads 0 and is not
		// present; resetPresence returns 200 to 4 after it was set to 1.
		assertEquals(4, store().getPresenceState("200"));
		store().updatePresence("200", 1, "busy");
		assertEquals(1, store().getPresenceState("200"));
		assertEquals("busy", column(store().getSubscribers(), "presencenote"));
		assertEquals(1, store().isSubscriberPresent("200"));
		assertEquals(0, store().isSubscriberPresent("300"));
		assertEquals(0, store().getPresenceState("300"));
		store().resetPresence();
		assertEquals(4, store().getPresenceState("200"));
		store().updateSubscriberImage("200", "h1");
		assertEquals("h1", store().getSubscriberImageHash("200"));
		// An unknown number has a null image hash.
		assertNull(store().getSubscriberImageHash("300"));
	}

	/** A redelivered message is stored once; only received messages count as unread. */
	@Test
	public void chatMessages() {
		store().insertMessage(message("100", "c1", 1, 10, "hi there", 1));
		// The second insert repeats caller id c1 and is expected to add no row, so 100 has two
		// messages.
		store().insertMessage(message("100", "c1", 1, 10, "hi there", 1));
		store().insertMessage(message("100", "c2", 0, 20, "hello", 1));
		store().insertMessage(message("101", "c3", 1, 30, "it's me", 1));
		// Oldest first; with a limit of 1 only the newest, hello, is returned.
		assertEquals("hi there hello", column(store().getMessages("100", 10), "messagecontent"));
		assertEquals("hello", column(store().getMessages("100", 1), "messagecontent"));
		assertEquals("101 100", column(store().getRecentConversations(), "number"));
		// hell matches hello but not the other messages.
		assertEquals("100", column(store().searchMessages("hell"), "number"));
		// The notification field is left 0, unread, and only received type 1 counts, so 100 has c1
		// alone and the total is 2 with 101's c3.
		assertEquals(1, store().getUnreadMessageCount("100"));
		assertEquals(2, store().getTotalUnreadCount());
		store().markMessagesRead("100");
		assertEquals(0, store().getUnreadMessageCount("100"));
		assertEquals(1, store().getTotalUnreadCount());
		// Delivery status is set by caller id: c2 goes from 1 to 200.
		store().updateMessageDeliveryStatus("c2", (short) 200);
		assertEquals("1 200", column(store().getMessages("100", 10), "deliverystatus"));

		// Deletes 100's message with date 10, which is c1.
		store().deleteMessage("100", 10);
		assertEquals("hello", column(store().getMessages("100", 10), "messagecontent"));
		store().deleteMessages("100");
		assertEquals(0, store().getMessages("100", 10).getCount());
		store().clearMessages();
		assertEquals(0, store().getMessages("101", 10).getCount());
	}

	/** Undelivered file messages fail; sent ones are listed, received ones are cleared. */
	@Test
	public void failedFileMessages() {
		store().insertMessage(message("100", "f1", 0, 10, "[file]:/a", -1));
		store().insertMessage(message("100", "f2", 1, 20, "[file]:/b", 1000));
		store().insertMessage(message("100", "f3", 0, 30, "[file]:/c", 200));
		store().insertMessage(message("100", "f4", 0, 40, "[file]:/d", -1));
		store().insertMessage(message("100", "m1", 0, 50, "text", -1));
		// Only file messages whose status isn't 200 become 404, the received f2 with 1000
		// included; the text message m1 keeps -1.
		store().markFileMessagesFailed();
		assertEquals("404 404 200 404 -1", column(store().getMessages("100", 10), "deliverystatus"));
		// Only sent failures are listed, newest first.
		assertEquals("f4 f1", column(store().getFailedFileMessages("100"), "callerid"));
		store().deleteFailedFile("100", "f1");
		store().deleteAllFailedFiles();
		// f1 went by deleteFailedFile and the received failure f2 by deleteAllFailedFiles; the
		// sent f4 stays with f3 and m1.
		assertEquals("f3 f4 m1", column(store().getMessages("100", 10), "callerid"));
	}

	@Test
	public void groups() {
		store().insertGroup("100", "g1", "", "100;200", 1);
		assertTrue(store().hasGroup("g1"));
		assertFalse(store().hasGroup("g2"));
		// An empty name reads back as Group, and an unknown group gives null.
		assertEquals("Group", store().getGroupName("g1"));
		assertNull(store().getGroupName("g2"));
		store().updateGroupName("g1", "Friends");
		assertEquals("Friends", store().getGroupName("g1"));
		// The last argument of insertGroup, 1, is read back by both getGroupCreator and
		// getGroupMemberCount; updateGroupMember changes the member count and updateGroup's fifth
		// argument the creator.
		assertEquals(1, store().getGroupCreator("g1"));
		assertEquals(1, store().getGroupMemberCount("g1"));
		store().updateGroupMember("g1", 0);
		assertEquals(0, store().getGroupMemberCount("g1"));
		store().updateGroup("100", "g1", "Team", "100;200", 0, 1);
		assertEquals("Team", store().getGroupName("g1"));
		assertEquals(0, store().getGroupCreator("g1"));
		// Returns 1 for the existing group and 0 for an unknown one; getGroupNumbers splits the
		// stored list at semicolons.
		assertEquals(1, store().setGroupNumber("g1", "100;200;300"));
		assertEquals(0, store().setGroupNumber("g2", "100"));
		assertArrayEquals(new String[] { "100", "200", "300" }, store().getGroupNumbers("g1"));
		assertNull(store().getGroupNumbers("g2"));

		store().addSystemMessage("s1", "g1", "group created");
		CallLogEntry2 sent = message("100", "m1", 0, 20, "hi all", 1);
		sent.groupId = "g1";
		store().insertGroupMessage(sent);
		CallLogEntry2 received = message("200", "m2", 1, 30, "hi", 1);
		received.groupId = "g1";
		store().insertGroupMessage(received);
		// The system message, with no date given, is listed before the two dated messages.
		assertEquals("group created hi all hi", column(store().getGroupMessages("g1", 10), "messagecontent"));
		assertEquals("g1", column(store().getRecentGroupConversations(), "groupid"));
		// Group chats also appear among the recent conversations.
		assertEquals("g1", column(store().getRecentConversations(), "groupid"));
		// Only the received m2 counts as unread; with the direct d1 the total over chats and
		// groups is 2.
		assertEquals(1, store().getUnreadGroupMessageCount("g1"));
		store().insertMessage(message("300", "d1", 1, 40, "direct", 1));
		assertEquals(2, store().getTotalUnreadCount());
		store().markGroupMessagesRead("g1");
		assertEquals(0, store().getUnreadGroupMessageCount("g1"));
		store().updateGroupDeliveryStatus("m1", (short) 200);
		// The system message reads 0, m1 was set to 200 and m2 keeps 1.
		assertEquals("0 200 1", column(store().getGroupMessages("g1", 10), "deliverystatus"));

		// Deletes the group message with date 30, which is m2.
		store().deleteGroupMessage("g1", 30);
		assertEquals(2, store().getGroupMessages("g1", 10).getCount());
		store().deleteGroupMessages("g1");
		assertEquals(0, store().getGroupMessages("g1", 10).getCount());
		// The same entry can be inserted again after its row is gone, and both clear methods empty
		// the group.
		store().insertGroupMessage(received);
		store().clearGroupMessages();
		assertEquals(0, store().getGroupMessages("g1", 10).getCount());
		store().insertGroupMessage(received);
		store().clearAllGroupMessages();
		assertEquals(0, store().getGroupMessages("g1", 10).getCount());
	}

	@Test
	public void topups() {
		TopupEntry entry = new TopupEntry();
		entry.number = "100";
		// Ids 1 to 3 with status equal to id; logs come newest first, and statuses 2 and 3 are
		// pending while 1 isn't, returned as strings.
		for (int id = 1; id <= 3; id++) {
			entry.topupId = id;
			entry.amount = id + "0";
			entry.status = id;
			entry.date = id;
			store().insertTopup(entry);
		}
		assertEquals("3 2 1", column(store().getTopupLogs(), "topupid"));
		assertArrayEquals(new String[] { "2", "3" }, store().getPendingTopupIds());
		store().updateTopupStatus(2, 1);
		assertArrayEquals(new String[] { "3" }, store().getPendingTopupIds());
	}

	@Test
	public void newDatabaseOpensAtVersion4() {
		// Reads the helper field directly from the same package; a new file is at version 4 with
		// the eight tables listed by name, sqlite's own and android_metadata left out.
		SQLiteDatabase db = store().m_dbHelper.getReadableDatabase();
		assertEquals(4, db.getVersion());
		assertEquals("group_messages group_table log messages mobilemoneylog sms_log subscriber topuplog",
				column(db.rawQuery("select name from sqlite_master where type='table' and name not like 'sqlite%' and name <> 'android_metadata' order by name", null), "name"));
	}

	/** A version 1 database keeps its rows, with time renamed to date. */
	@Test
	public void oldDatabaseUpgradesTo4() {
		// Writes a version 1 file under the store's database name before store() first opens it,
		// so opening runs the upgrade to 4.
		SQLiteDatabase old = app.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
		old.execSQL("create table log(_id integer primary key autoincrement, number text not null, type integer not null, time integer not null, duration integer not null)");
		old.execSQL("create table sms_log(_id integer primary key autoincrement, number text not null, time integer not null, content text not null)");
		old.execSQL("create table subscriber(_id integer, number text primary key not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
		old.execSQL("create table messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer)");
		old.execSQL("create table topuplog(_id integer primary key autoincrement, topupid integer not null, number text not null, amount text not null default 0, status integer not null, time integer not null)");
		old.execSQL("create table contacts(_id integer)");
		old.execSQL("insert into log(number, type, time, duration) values (?, ?, ?, ?)", new Object[] { "201", 3, 11, 0 });
		old.execSQL("insert into sms_log(number, time, content) values (?, ?, ?)", new Object[] { "301", 12, "old sms" });
		old.execSQL("insert into subscriber(_id, number, lookup_key, presencenote) values (?, ?, ?, ?)", new Object[] { 0, "200", "200", "" });
		old.execSQL("insert into messages(callerid, number, messagetype, date, messagecontent, notification) values (?, ?, ?, ?, ?, ?)", new Object[] { "c1", "100", 1, 13, "old message", 0 });
		old.execSQL("insert into topuplog(topupid, number, amount, status, time) values (?, ?, ?, ?, ?)", new Object[] { 5, "100", "10", 2, 14 });
		// Version 1 is what the helper compares against; closing frees the file for it.
		old.setVersion(1);
		old.close();

		// Old time columns read back as date, in messages as received; old SMS rows get type 0,
		// subscribers an empty name, and the contacts table is gone.
		assertEquals("11", column(store().getMissedCallLogs(10), "date"));
		assertEquals("12", column(store().getSmsLogsByNumber("301"), "date"));
		assertEquals("0", column(store().getSmsLogsByNumber("301"), "type"));
		assertTrue(store().hasNumber("200"));
		assertEquals("", column(store().getSubscribers(), "name"));
		assertEquals("13", column(store().getMessages("100", 10), "received"));
		assertEquals("14", column(store().getTopupLogs(), "date"));
		assertEquals(0, store().m_dbHelper.getReadableDatabase().rawQuery("select name from sqlite_master where name='contacts'", null).getCount());
	}

	/** An old table whose rows don't fit the new layout keeps them. */
	@Test
	public void upgradeKeepsRowsItCannotCopy() {
		SQLiteDatabase old = app.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
		// Unlike the earlier test, duration is nullable here and the inserted row leaves it null.
		old.execSQL("create table log(_id integer primary key autoincrement, number text not null, type integer not null, time integer not null, duration integer)");
		old.execSQL("create table subscriber(_id integer, number text primary key not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
		old.execSQL("insert into log(number, type, time) values (?, ?, ?)", new Object[] { "201", 3, 11 });
		old.setVersion(1);
		old.close();

		// Read with a raw query on log: the row's number is expected to survive the upgrade.
		assertEquals("201", column(store().m_dbHelper.getReadableDatabase().rawQuery("select number from log", null), "number"));
	}
}
