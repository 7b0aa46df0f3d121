/*
 * Serves phone lookups from a map keyed by the URI's last path segment.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider, which Robolectric doesn't have: answers phone
 * lookups (the number is the URI's last segment) from the contacts put in it. Tests register it
 * with Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStub extends ContentProvider {
	private final Map<String, Object[]> contacts = new HashMap<String, Object[]>();

	public void put(String number, long id, String name, String lookupKey) {
		contacts.put(number, new Object[] { id, name, lookupKey });
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		Object[] contact = contacts.get(uri.getLastPathSegment());
		if (contact != null) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Every column except _ID and DISPLAY_NAME gets the lookup key here, whereas
				// Android's provider gives each column its own value.
				row[i] = projection[i].equals(PhoneLookup._ID) ? contact[0] : projection[i].equals(PhoneLookup.DISPLAY_NAME) ? contact[1] : contact[2];
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
