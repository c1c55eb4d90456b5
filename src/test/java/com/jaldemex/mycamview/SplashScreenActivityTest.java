/*
 * Robolectric tests of the splash screen's store-version check. Each test points the app at a
 * local StoreServer through the "mycamview.store.url" system property. When the store reports
 * 1.3.25, the splash goes straight to MainActivity. When it reports a newer version, an
 * AlertDialog appears, and its negative button still leads in. If the splash finishes before the
 * check answers, it shows and starts nothing. VersionChecker on its own yields null when the store
 * has no page for this app or no store is running.
 */
package com.jaldemex.mycamview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
	private StoreServer store;

	/**
	 * Stops whichever store the field still holds and clears CameraSet, so loops that stop their
	 * own store must null the field.
	 */
	@After
	public void tearDown() {
		if (store != null)
			store.Stop();
		CameraSet.Clear();
	}

	/**
	 * Sleeps the real thread so background work can progress, then advances the paused main looper
	 * by the same 20 ms so posted callbacks run. A limit of 10000 allows at most 500 rounds before
	 * the final assert fails with "timed out".
	 */
	static void runUntil(BooleanSupplier done, int ms) throws Exception {
		for (int t = 0; t < ms && !done.getAsBoolean(); t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private SplashScreenActivity splashWithStore(String storeVersion) throws Exception {
		// The field is assigned before the activity is built, so tearDown stops the server even if
		// setup throws. The property must be set before setup() creates the activity.
		store = new StoreServer(storeVersion);
		System.setProperty("mycamview.store.url", store.Url());
		return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
	}

	@Test
	public void noNewerVersionGoesStraightToTheStoredCameras() throws Exception {
		// Seeds exactly one saved camera before the splash starts, which is why the camera list
		// later has a count of 1.
		MainActivity.FastInitial(RuntimeEnvironment.getApplication(), "");
		DatabaseManager.Add(new DeviceInfo(0L, "STANDINCAM0000000001", "Garden", "STANDINCAM0000000001", "admin", "123456", "", 180, 2, 0, null));
		DatabaseManager.SaveData(MainActivity._DeviceInfoFile);

		SplashScreenActivity splash = splashWithStore("1.3.25");
		runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(1, ((ListView) main.findViewById(R.id.lstCameraList)).getAdapter().getCount());
		assertNotNull(CameraSet.GetMetaClient("STANDINCAM0000000001"));
	}

	@Test
	public void newerVersionAsksAndCancelGoesIn() throws Exception {
		for (String newer : new String[] { "1.3.26", "1.4" }) {	// 1.4 has fewer digits
			// Clears the previous pass's dialog; otherwise runUntil would return at once on the
			// stale one.
			ShadowAlertDialog.reset();
			SplashScreenActivity splash = splashWithStore(newer);
			runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertNull(shadowOf(splash).peekNextStartedActivity());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 2000);
			assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			// Stopping and nulling the store lets the next pass start a fresh server without
			// tearDown stopping it a second time.
			store.Stop();
			store = null;
		}
	}

	@Test
	public void leavingBeforeTheCheckAnswersShowsAndStartsNothing() throws Exception {
		for (String version : new String[] { "1.3.26", "1.3.25" }) {
			store = new StoreServer(version);
			System.setProperty("mycamview.store.url", store.Url());
			// Only create() runs, and finish() follows immediately, so the activity is gone before
			// the check can answer.
			SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
			splash.finish();	// back, while the check runs
			long end = System.currentTimeMillis() + 2000;
			// Used as a plain two-second wait that keeps pumping the looper; the 3000 ms limit
			// keeps it from timing out.
			runUntil(() -> System.currentTimeMillis() > end, 3000);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertNull(shadowOf(splash).peekNextStartedActivity());
			store.Stop();
			store = null;
		}
	}

	@Test
	public void versionIsUnknownWhenTheStoreHasNone() throws Exception {
		store = new StoreServer("1.3.26");
		// another app's page, then no store at all
		System.setProperty("mycamview.store.url", store.Url().replace(StoreServer.APP_ID, "com.example.other"));
		assertNull(new VersionChecker().execute().get());
		store.Stop();
		store = null;
		assertNull(new VersionChecker().execute().get());
	}
}
