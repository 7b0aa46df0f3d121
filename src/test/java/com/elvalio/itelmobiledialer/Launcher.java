package com.elvalio.itelmobiledialer;

import android.app.Application;
import android.preference.PreferenceManager;

import com.elvalio.itelmobiledialer.signalling.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The app's start: runs DialerService in Robolectric, the host that stands in for the phone.
 * ./app NUMBER SWITCH_HOST SWITCH_PORT SECONDS [TO_NUMBER FILE]
 * stores the sign-in settings, shows the app's log, queues FILE for TO_NUMBER when given, and
 * stops after SECONDS. Received files land in storage-NUMBER/ItelMobileDialer/files.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// JUnit builds the test class itself, so the arguments travel in a system property, joined
		// by newlines.
		System.setProperty("launcher.args", String.join("\n", args));
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("launcher.args").split("\n");
		ShadowLog.stream = System.out;
		// Each NUMBER gets its own storage directory.
		ShadowEnvironment.setExternalStorageDirectory(new File("storage-" + args[0]).getAbsoluteFile().toPath());
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("number", args[0])
				.putString("switchHost", args[1]).putInt("switchPort", Integer.parseInt(args[2])).commit();
		// create runs onCreate, which starts SIPProvider. fileSendQueue exists only after this.
		ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
		// Needs both TO_NUMBER and FILE.
		if (args.length > 5) {
			SIPProvider.getInstance().fileSendQueue.enqueueFile(args[4], new File(args[5]).getAbsolutePath());
		}
		Thread.sleep(Long.parseLong(args[3]) * 1000);
		// destroy runs onDestroy, which stops signalling before the test returns.
		service.destroy();
	}
}
