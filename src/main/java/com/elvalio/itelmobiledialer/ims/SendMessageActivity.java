package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;

/**
 * The chat screen with one number or group, given as the Intent extras "number" and "groupId".
 * While it is shown, messages arriving in that chat are stored as read.
 */
public class SendMessageActivity extends Activity {
	/**
	 * Static so other code can tell which chat is open. onPause clears all three.
	 */
	public static boolean isVisible = false;
	public static String currentNumber = null;
	public static String currentGroupId = null;

	@Override
	protected void onResume() {
		super.onResume();
		currentNumber = getIntent().getStringExtra("number");
		currentGroupId = getIntent().getStringExtra("groupId");
		isVisible = true;
	}

	@Override
	protected void onPause() {
		isVisible = false;
		currentNumber = null;
		currentGroupId = null;
		super.onPause();
	}
}
