package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Looks a phone number up in the phone's contacts.
 */
public class ContactLookup {

	/** Reads one column of the contact that has this number, or returns null when there is none. */
	private static String lookup(Context context, String number, String column) {
		Cursor cursor = null;
		try {
			// Encoded because a number may hold '+' or other characters that a path segment can't
			// carry as they are.
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// Any failure is printed, and the lookup reports no contact.
			e.printStackTrace();
		} finally {
			// Closed on every path, the early return included.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static String getContactName(Context context, String number) {
		return lookup(context, number, PhoneLookup.DISPLAY_NAME);
	}

	/** 0 when no contact has this number. */
	public static int getContactId(Context context, String number) {
		String id = lookup(context, number, PhoneLookup._ID);
		return id == null ? 0 : Integer.parseInt(id);
	}

	/** The number itself when no contact has it, as subscriber rows need a lookup key. */
	public static String getLookupKey(Context context, String number) {
		String key = lookup(context, number, PhoneLookup.LOOKUP_KEY);
		return key == null ? number : key;
	}
}
