/*
 * Creates the SQLite schema for the dialer's data and moves older databases forward one version at
 * a time. onCreate builds every table in its current layout and then hands over to onUpgrade,
 * which calls migrate once per version step; migrate runs the matching step for versions 2, 3 and
 * 4. The steps change tables through recreateTable and recreateTableWithColumn. These rename the
 * table aside, create the new layout, copy rows, and put the old table back if the copy fails.
 * Most SQL errors inside the helpers are logged and swallowed rather than thrown, so a failed step
 * leaves its tables as they were and the chain carries on.
 */
package com.elvalio.itelmobiledialer.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	private String TAG = "DataBaseOpenHelper";
    /**
     * Target schema version from the constructor, kept so onCreate can run the migration chain up
     * to it.
     */
    private int version;
	/**
	 * Name from the constructor, returned by getDatabaseName below API 14, where the superclass
	 * getter is not available.
	 */
	private String databaseName;

	public DatabaseHelper(Context context, String name, int version) 
	{
		super(context, name, null, version);
        this.version = version;
		this.databaseName = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses if not exists, so on a database that already holds some of these
		// tables only the missing ones are created.
		db.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
		db.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
		db.execSQL("create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
		db.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
		db.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
		db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
		db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
		db.execSQL("create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");

		// SQLiteOpenHelper calls onCreate while the stored version is still 0 and sets the version
		// only afterwards, so this branch runs the full chain from 0 after the tables above exist.
		if(db.getVersion() == 0)
		{
			Log.i(TAG, "onCreate user is using a very old version... he needs to upgrade to the latest version");
			this.onUpgrade(db, 0, this.version);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
		if(newVersion > oldVersion)
		{
			// Each step is applied in order, so every migration sees the result of the one before;
			// for example, oldVersion 1 and newVersion 4 call migrate with 2, then 3, then 4.
			for(int i = oldVersion; i < newVersion; i++)
			{
				this.migrate(db, i + 1);
			}
		}
	}
	
	private void migrate(SQLiteDatabase db, int newVersion)
	{
		// Steps with no case, such as 1 or anything above 4, fall through and change nothing.
		switch (newVersion)
		{
		case 2:
			this.migrateToVersion2(db);
			break;
		case 3:
			this.migrateToVersion3(db);
			break;
		case 4:
			this.migrateToVersion4(db);
			break;
		}
	}
	
	private void migrateToVersion2(SQLiteDatabase db)
	{
		Log.i(TAG, "migrating to version 2");

		// The two lists are parallel, so index i in one matches index i in the other, and they are
		// cleared and refilled for each table below.
		ArrayList<String> columnNameList = new ArrayList<String>();
		ArrayList<String> columnTypeList = new ArrayList<String>();
		
		//1) recreate log table with its existing columns and types
		{
			columnNameList.add("_id");
			columnTypeList.add("integer primary key autoincrement");
			columnNameList.add("number");
			columnTypeList.add("text not null");
			columnNameList.add("type");
			columnTypeList.add("integer not null");
			columnNameList.add("time");
			columnTypeList.add("integer not null");
			columnNameList.add("duration");
			columnTypeList.add("integer not null");
			// If any of these five columns is absent from the current log table, the copy fails
			// and the old table keeps its name and rows.
			this.recreateTable(db, "log", columnNameList, columnTypeList);
		}

		//2) add the type column to sms_log with default 0, then recreate log table with the "time" column renamed to "date"
		{
			// SQLite refuses to add a not null column without a non-null default, so the "0" is
			// required here.
			this.addColumn(db, "sms_log", "type", "integer not null", "0");
			
			columnNameList.clear();
			columnTypeList.clear();
			columnNameList.add("_id");
			columnTypeList.add("integer primary key autoincrement");
			columnNameList.add("number");
			columnTypeList.add("text not null");
			columnNameList.add("type");
			columnTypeList.add("integer not null");
			columnNameList.add("time");
			columnTypeList.add("integer not null");
			columnNameList.add("duration");
			columnTypeList.add("integer not null");
			// Index 3 in this list is "time": 0 is _id, 1 is number, 2 is type and 3 is time. So
			// the new log table gets "date" in that position, filled from the old time values.
			this.recreateTableWithColumn(db, "log", columnNameList, columnTypeList, 3, "date");
		}
		
		//3) recreate sms_log table with existing column and types except the "time" column which should be renamed to "date"
		{
			columnNameList.clear();
			columnTypeList.clear();
			columnNameList.add("_id");
			columnTypeList.add("integer primary key autoincrement");
			columnNameList.add("number");
			columnTypeList.add("text not null");
			columnNameList.add("time");
			columnTypeList.add("integer not null");
			columnNameList.add("content");
			columnTypeList.add("text not null");
			columnNameList.add("type");
			columnTypeList.add("integer not null");
			// In this list "time" sits at index 2, because sms_log lists content and type after
			// it. The index must follow each list's own order.
			this.recreateTableWithColumn(db, "sms_log", columnNameList, columnTypeList, 2, "date");
		}
				
		
		//4) recreate topuplog table with existing column and types except the "time" column which should be renamed to "date"
		{
			columnNameList.clear();
			columnTypeList.clear();
			columnNameList.add("_id");
			columnTypeList.add("integer primary key autoincrement");
			columnNameList.add("topupid");
			columnTypeList.add("integer not null");
			columnNameList.add("number");
			columnTypeList.add("text not null");
			columnNameList.add("amount");
			columnTypeList.add("text not null default 0");
			columnNameList.add("status");
			columnTypeList.add("integer not null");
			columnNameList.add("time");
			columnTypeList.add("integer not null");
			// In topuplog "time" is the sixth entry, so index 5 is the one to rename.
			this.recreateTableWithColumn(db, "topuplog", columnNameList, columnTypeList, 5, "date");
		}
		
		
		//5) remove contacts table
		this.dropTable(db, "contacts");
	}
	
	private void migrateToVersion3(SQLiteDatabase db) 
	{
		Log.i(TAG, "migrating to version 3");
		// The default is inserted as raw SQL, so the empty string must carry its own quotes.
		this.addColumn(db, "subscriber", "name", "text", "''");
		try
		{
			//add the received column to messages and fill it with the date of each existing entry
			db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
			// Existing rows get their date as their received value, instead of the 0 default the
			// new column would otherwise give them.
			db.execSQL("UPDATE messages SET received = date;");
		}
		catch(Exception e)
		{
			// If the column already exists, ALTER throws and the UPDATE is skipped with it; the
			// rebuild below still runs.
			e.printStackTrace();
		}
		
		 ArrayList<String> columnNameList = new ArrayList<String>();
		 ArrayList<String> columnTypeList = new ArrayList<String>();
		 
		 columnNameList.add("callerid");
		 columnTypeList.add("text primary key");
		 columnNameList.add("_id");
		 columnTypeList.add("integer default 100");
		 columnNameList.add("number");
		 columnTypeList.add("text not null");
		 columnNameList.add("messagetype");
		 columnTypeList.add("integer not null default 2");
		 columnNameList.add("deliverystatus");
		 columnTypeList.add("integer not null default 1");
		 columnNameList.add("date");
		 columnTypeList.add("integer not null");
		 columnNameList.add("messagecontent");
		 columnTypeList.add("text not null");
		 columnNameList.add("notification");		
		 columnTypeList.add("integer");		
		 columnNameList.add("received");		
		 columnTypeList.add("integer not null");
		 // The rebuilt table keeps received as not null but with no default, so later inserts must
		 // supply it.
		 this.recreateTable(db, "messages", columnNameList, columnTypeList);
	}
	
	private void migrateToVersion4(SQLiteDatabase db) 
	{
		Log.i(TAG, "migrating to version 4");
		
		// Group tables did not exist before version 4, and if not exists makes these two lines
		// harmless on a database that already has them.
		db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
		db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
		// None of these statements is wrapped in a try, so any SQL error here leaves onUpgrade
		// with an exception rather than being logged.
		db.execSQL("create table temp_sub(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
		// subscriberimagehash is left out of the copy, so every carried-over subscriber has null
		// there.
		db.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
		db.execSQL("DROP TABLE subscriber");
		db.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");
		
		 ArrayList<String> columnNameList = new ArrayList<String>();
		 ArrayList<String> columnTypeList = new ArrayList<String>();
		 
		 columnNameList.add("_id");
		 columnTypeList.add("integer");
		 columnNameList.add("number");
		 columnTypeList.add("text primary key not null");
		 columnNameList.add("name");
		 columnTypeList.add("text");
		 columnNameList.add("lookup_key");
		 columnTypeList.add("text not null");
		 columnNameList.add("presencestate");
		 columnTypeList.add("integer not null default 4");
		 columnNameList.add("presencenote");
		 columnTypeList.add("text");
		 columnNameList.add("subscriberimagehash");
		 columnTypeList.add("text");
		 // This rebuild copies all seven columns, subscriberimagehash included, from the table
		 // just built above.
		 this.recreateTable(db, "subscriber", columnNameList, columnTypeList);
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public String getDatabaseName()
	{
		String databaseName;
		// Below API 14 the superclass has no getDatabaseName, which is what the lint suppression
		// covers.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			databaseName = super.getDatabaseName();
		}
		else
		{
			databaseName = this.databaseName;
		}
		return databaseName;
	}
	
	public void recreateTableWithColumn(SQLiteDatabase db, String tableName, ArrayList<String> columnNameList, ArrayList<String> columnTypeList, int columnIndex, String columnNewName)
	{
		// The old table is parked under this name during the rebuild. If a table of that name
		// already exists, the first rename fails and nothing changes.
		String tempTableName = tableName + "_temp";

		String query = "";
		String oldColumns = "";
		String newColumns = "";
		// For names _id, number, type, time, duration with columnIndex 3 and "date", the loop
		// builds three strings. query defines "date integer not null" in fourth place. newColumns
		// is "_id, number, type, date, duration" and oldColumns is "_id, number, type, time,
		// duration". An index outside the list renames nothing.
		for(int i = 0; i < columnNameList.size(); i++)
		{
			if(i != 0)
			{
				query += ",";
				newColumns += ", ";
				oldColumns += ", ";
			}
			
			if(i == columnIndex)
			{
				// The type string stays the same; only the name changes, and only in the
				// definition and the insert target, while the select still reads the old name.
				query += columnNewName + " " + columnTypeList.get(i);
				newColumns += columnNewName;
				oldColumns += columnNameList.get(i);
			}
			else
			{
				query += columnNameList.get(i) + " " + columnTypeList.get(i);
				newColumns += columnNameList.get(i);
				oldColumns += columnNameList.get(i);
			}
		}

		// These flags tell the finally block how far the try got, and so whether to restore the
		// old table or drop the parked copy.
		boolean renamed = false, copied = false;
		try
		{
			String sql = "ALTER TABLE " + tableName + " RENAME TO " + tempTableName + ";";
			db.execSQL(sql);
			renamed = true;
			
			sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + query + ");";
			db.execSQL(sql);
			
			sql = "INSERT INTO " + tableName + "(" + newColumns + ") SELECT " + oldColumns + " FROM " + tempTableName + ";";
			db.execSQL(sql);
			copied = true;
		} 
		catch (SQLiteException e) 
		{
			// Only SQLiteException is caught here; anything else still passes through the finally
			// block and then propagates.
			Log.e(TAG, "Could not rebuild " + tableName + ": " + e.getMessage());
		}
		finally
		{
			try
			{
				// After a failed copy the old table, with all its rows, takes its name back.
				// Otherwise the temp table is dropped.
				if (renamed && !copied)
				{
					db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
					db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + tableName + ";");
				}
				else
				{
					// This branch also runs when the first rename failed. The drop then fails and
					// is logged below.
					db.execSQL("DROP TABLE " + tempTableName + ";");
				}
			}
			catch(Exception exception)
			{
				// Errors during cleanup are only logged, so the caller is never told that a
				// rebuild went wrong.
				Log.e(TAG, exception.getMessage());	
			}
		}
	}
	
	public void recreateTable(SQLiteDatabase db, String tableName, ArrayList<String> columnNameList, ArrayList<String> columnTypeList)
	{
		// Same rename, create, copy and cleanup sequence as recreateTableWithColumn, but every
		// column keeps its name in both the insert and the select.
		String tempTableName = tableName + "_temp";

		String query = "";
		String column = "";
		
		// Both lists must be the same length; a shorter type list throws IndexOutOfBoundsException
		// before any SQL runs. An empty pair yields an empty column list, which SQLite rejects at
		// the create step.
		for(int i = 0; i < columnNameList.size(); i++)
		{
			if(i != 0)
			{
				query += ",";
				column += ", ";
			} 
			
			query += columnNameList.get(i) + " " + columnTypeList.get(i);
			column += columnNameList.get(i);
		}
		
		boolean renamed = false, copied = false;
		try
		{
			String sql = "ALTER TABLE " + tableName + " RENAME TO " + tempTableName + ";";
			Log.i(TAG, "recreateTable- SQl: " + sql);
			db.execSQL(sql);
			renamed = true;

			// The rename has just freed this name, so if not exists does not skip the create.
			sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + query + ");";
			Log.i(TAG, "recreateTable- SQl: " + sql);
			db.execSQL(sql);

			// Every listed column must already exist in the old table, or the copy fails and the
			// old table is kept.
			sql = "INSERT INTO " + tableName + "(" + column + ") SELECT " + column + " FROM " + tempTableName + ";";
			Log.i(TAG, "recreateTable- SQl: " + sql);
			db.execSQL(sql);
			copied = true;
		}
		catch (SQLiteException e) 
		{
			Log.e(TAG, "Could not rebuild " + tableName + ": " + e.getMessage());
		}
		finally	
		{
			try
			{
				// After a failed copy the old table, with all its rows, takes its name back.
				if (renamed && !copied)
				{
					db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
					db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + tableName + ";");
				}
				else
				{
					db.execSQL("DROP TABLE " + tempTableName + ";");
				}
			}
			catch(Exception exception)
			{
				Log.e(TAG, exception.getMessage());	
			}
		}
	}

	public void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType, String defaultValue) 
	{
		try
		{
			// defaultValue is pasted in as SQL text, so callers pass numbers bare and strings
			// already quoted, and the default is appended even for nullable columns.
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue + ";";
			db.execSQL(sql);
		}
		catch (SQLiteException e) 
		{
			// A failure such as the column already existing is logged and ignored, and the
			// migration goes on.
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void dropTable(SQLiteDatabase db, String tableName)
	{
		try
		{
			// There is no if exists here, so dropping a table that is already gone raises an
			// error, which is logged and ignored.
			String sql = "DROP TABLE " + tableName + ";";
			db.execSQL(sql);	
		}
		catch (SQLiteException e) 
		{
			Log.e(TAG, e.getMessage());
		}
	}
}
