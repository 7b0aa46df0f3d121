/*
 * Runs the app's DialerService under Robolectric against an OperatorSwitch on loopback and checks
 * whole file sessions. Before each test, a switch thread starts, the preferences set number 100
 * and the switch's port, and the service is created. After each test, the service is destroyed,
 * the switch is closed and the shared DataHelper is closed. Tests enqueue files on SIPProvider's
 * FileSendQueue, then poll stored messages, notifications and logs until the expected state
 * appears. The switch routes an INVITE for 100 to the address that registered 100, so the app acts
 * as both sender and receiver.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.filereceive.FileSendQueue;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.OperatorSwitch;

/** The app as it runs: the service started on a switch, sending files to its own number. */
@RunWith(RobolectricTestRunner.class)
public class FileSessionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private OperatorSwitch operatorSwitch;
	private ServiceController<DialerService> service;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getPort() for the
		// preferences; the loopback host is what the switch writes into rewritten c= lines.
		operatorSwitch = new OperatorSwitch(0, InetAddress.getLoopbackAddress().getHostAddress());
		// run() loops on a blocking receive until close() in stopApp, so it needs its own thread.
		new Thread(operatorSwitch).start();
		// commit() writes synchronously, so the values are in place before the service is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("number", "100")
				.putString("switchHost", "localhost").putInt("switchPort", operatorSwitch.getPort()).commit();
		service = Robolectric.buildService(DialerService.class).create();
	}

	@After
	public void stopApp() {
		service.destroy();
		operatorSwitch.close();
		DataHelper.getInstance(app).close();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms up to 600 times, about a minute, then asserts once more, so a timeout
		// fails the test.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private File file(String name, int size) throws Exception {
		byte[] content = new byte[size];
		new Random(size).nextBytes(content);
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	/** The given column of each message stored for the number. */
	private static String column(String number, String name) {
		Cursor cursor = DataHelper.getInstance(RuntimeEnvironment.getApplication()).getMessages(number, 10);
		StringBuilder values = new StringBuilder();
		while (cursor.moveToNext()) {
			// Values are joined with spaces in cursor order, so two rows of 200 read "200 200";
			// trim drops the trailing space, and no rows give "".
			values.append(cursor.getString(cursor.getColumnIndex(name))).append(' ');
		}
		cursor.close();
		return values.toString().trim();
	}

	private List<Notification> notifications() {
		// Robolectric's shadow keeps every posted notification, so tests can count and read them.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registersAndOpensSockets() throws Exception {
		// Registration shows up as the switch storing an address under "100".
		waitFor(() -> operatorSwitch.registry.containsKey("100"));
		assertFalse(SIPProvider.videoSocket.isClosed());
	}

	/** Both files arrive in turn while the chat with 100 is open. */
	@Test
	public void filesSentToOwnNumberArrive() throws Exception {
		ActivityController<SendMessageActivity> chat = Robolectric.buildActivity(SendMessageActivity.class, new Intent().putExtra("number", "100")).setup();
		File first = file("first.bin", 5000), second = file("second.bin", 70000);
		FileSendQueue queue = SIPProvider.getInstance().fileSendQueue;
		queue.enqueueFile("100", first.getPath());
		queue.enqueueFile("100", second.getPath());
		// The second file is 70000 bytes, so its status reaching 200 means a multi-chunk transfer
		// completed as well.
		waitFor(() -> column("100", "deliverystatus").equals("200 200") && notifications().size() == 4);
		// Received files land under external storage in ItelMobileDialer/files, keeping their
		// original names.
		File files = new File(Environment.getExternalStorageDirectory(), "ItelMobileDialer/files");
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(files, "first.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(files, "second.bin").toPath()));
		assertEquals("1 1", column("100", "notification"));
		chat.pause();
		// The test expects two log lines starting "Received BYE", one for each of the two
		// sessions, after the chat is paused.
		waitFor(() -> ShadowLog.getLogsForTag("SIPProvider").stream().filter(log -> log.msg.startsWith("Received BYE")).count() == 2);
	}

	/** A file to a number the switch doesn't know fails with 404, and the queue goes on. */
	@Test
	public void fileToUnknownNumberFails() throws Exception {
		File file = file("lost.bin", 100);
		FileSendQueue queue = SIPProvider.getInstance().fileSendQueue;
		// 999 never registered, so the switch itself answers that INVITE with 404; the later file
		// to 100 shows the queue continues.
		queue.enqueueFile("999", file.getPath());
		queue.enqueueFile("100", file.getPath());
		waitFor(() -> column("999", "deliverystatus").equals("404") && column("100", "deliverystatus").equals("200"));
		assertEquals(1, DataHelper.getInstance(app).getFailedFileMessages("999").getCount());
		assertEquals("0", column("100", "notification"));
		assertEquals("File not sent: 404 Not Found", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	/** A file gone before its offer can't be received: the receiving end refuses it and tells its user. */
	@Test
	public void fileGoneBeforeItsOfferIsRefused() throws Exception {
		// gone.bin is never written. 100 is registered, so the switch forwards the offer, and the
		// 404 stored here comes back from the receiving app.
		SIPProvider.getInstance().fileSendQueue.enqueueFile("100", new File(app.getCacheDir(), "gone.bin").getPath());
		waitFor(() -> column("100", "deliverystatus").equals("404") && notifications().stream()
				.anyMatch(n -> n.extras.getString(Notification.EXTRA_TEXT).startsWith("File receiving failed.")));
	}
}
