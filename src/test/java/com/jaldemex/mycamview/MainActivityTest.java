/*
 * Robolectric tests of the camera list screen. They cover removing a camera, changing a camera's
 * security code, reacting to connectivity broadcasts, opening a live view from the push-login
 * statics and the about dialog's debug toggle. Each test stores its cameras with DatabaseManager
 * and saves them to MainActivity._DeviceInfoFile before building the activity, so the screen
 * starts from that file. tearDown clears CameraSet and the mycamview.cameras property so that no
 * connection or setting carries into the next test.
 */
package com.jaldemex.mycamview;

import static com.jaldemex.mycamview.SplashScreenActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.tutk.IOTC.IOTCAPIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Both UIDs are 20 characters long, so store's substring(19) keeps only the last digit: UID1
	 * is listed as "Cam 1".
	 */
	static final String UID1 = "STANDINCAM0000000001", UID2 = "STANDINCAM0000000002";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MainActivity.FastInitial(app, "");
	}

	@After
	public void tearDown() {
		CameraSet.Clear();
		System.clearProperty("mycamview.cameras");
	}

	/**
	 * Each call saves the whole list, so after the second call the file holds both cameras in the
	 * order they were added.
	 */
	private static void store(String uid, String password) {
		DatabaseManager.Add(new DeviceInfo(0L, uid, "Cam " + uid.substring(19), uid, "admin", password, "", 180, 2, 0, null));
		DatabaseManager.SaveData(MainActivity._DeviceInfoFile);
	}

	/**
	 * Returns false while no tunnel exists for the uid, so polling can begin before the activity
	 * has created one.
	 */
	private static boolean connected(String uid) {
		P2PTunnel tunnel = CameraSet.GetTunnel(uid);
		return tunnel != null && tunnel.IsConnected(0);
	}

	@Test
	public void removingACameraTakesItFromTheListTheFileAndTheCameraSet() throws Exception {
		store(UID1, "123456");
		store(UID2, "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.lstCameraList);
		assertNotNull(CameraSet.GetMetaClient(UID1));
		// Row 0 is UID1, the first one stored. The removal must reach the adapter, CameraSet and
		// the saved file, and the next lines check each in turn, the last by reloading the file.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnRemove).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertNull(CameraSet.GetMetaClient(UID1));
		assertNotNull(CameraSet.GetMetaClient(UID2));
		DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
		assertEquals(1, DatabaseManager.DataCount());
		assertEquals(UID2, ((DeviceInfo) DatabaseManager.Get(0)).UID);
	}

	@Test
	public void changingTheSecurityCodeLeavesOnlyTheNewOneWorking() throws Exception {
		// Set before the activity is built; tearDown clears it again.
		System.setProperty("mycamview.cameras", UID1 + ":654321:1");
		store(UID1, "654321");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntil(() -> connected(UID1), 15000);
		DeviceInfo dev = DatabaseManager.Get(UID1, 0);
		MainActivity.resetupPassword(main, dev, CameraSet.GetTunnel(UID1));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Each row holds the old code, the new code, the confirmation and the toast expected. The
		// wrong old code and the mismatched pair come first, so the dialog must still be open for
		// the third row, the only one that succeeds.
		String[][] tries = {
				{ "111111", "222222", "222222", app.getString(R.string.tips_old_password_is_wrong) },
				{ "654321", "222222", "333333", app.getString(R.string.tips_new_passwords_do_not_match) },
				{ "654321", "222222", "222222", app.getString(R.string.tips_modify_security_code_ok) } };
		for (String[] t : tries) {
			((EditText) dlg.findViewById(R.id.edtOldSecurityCode)).setText(t[0]);
			((EditText) dlg.findViewById(R.id.edtNewSecurityCode)).setText(t[1]);
			((EditText) dlg.findViewById(R.id.edtConfirmSecurityCode)).setText(t[2]);
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			runUntil(() -> t[3].equals(ShadowToast.getTextOfLatestToast()), 10000);
		}
		// The dialog closes only after the successful change.
		assertFalse(dlg.isShowing());
		DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
		assertEquals("222222", DatabaseManager.Get(UID1, 0).ViewPassword);
		// the camera's own client reconnects with the new code
		P2PTunnel tunnel = CameraSet.GetTunnel(UID1);
		// Stopping and restarting the existing tunnel makes it log in again, this time with the
		// code the change stored.
		tunnel.Stop();
		tunnel.Start();
		runUntil(() -> connected(UID1), 15000);

		// Fresh clients are used here: the old code must now be refused with WrongPassword and the
		// new one accepted.
		CameraSet.Clear();
		CameraSet.CreateCamera(main, UID1, 0, "admin", "654321");
		runUntil(() -> CameraSet.GetTunnel(UID1).GetConnectStatus(0) == P2PTunnel.ConnectStatus.WrongPassword, 15000);
		CameraSet.Clear();
		CameraSet.CreateCamera(main, UID1, 0, "admin", "222222");
		runUntil(() -> connected(UID1), 15000);
	}

	@Test
	public void networkLostClosesTheCamerasAndNetworkBackReconnectsThem() throws Exception {
		store(UID1, "123456");
		Robolectric.buildActivity(MainActivity.class).setup();
		runUntil(() -> connected(UID1), 15000);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		// No active network, then the broadcast. Idling the main looper delivers the broadcast to
		// the receiver before the client count is read.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, CameraSet.GetClientSize());

		// A connected Wi-Fi network, announced the same way, must bring the stored camera back.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		runUntil(() -> connected(UID1), 15000);
	}

	@Test
	public void aPushLoginOpensThatCamerasLiveView() throws Exception {
		store(UID1, "123456");
		// from the splash screen: push channels count from 1
		MainActivity._PushMsg_Login = 1;
		MainActivity._PushMsg_UID = UID1;
		MainActivity._PushMsg_Channel = 3;
		org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent live = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(app.getPackageName() + ".LiveViewActivity", live.getComponent().getClassName());
		assertEquals(UID1, live.getStringExtra("dev_uid"));
		// Pushed channel 3, counted from 1, opens live view channel 2, and the login flag is back
		// to 0 afterwards.
		assertEquals(2, live.getIntExtra("camera_channel", -1));
		assertEquals(0, MainActivity._PushMsg_Login);

		// a notification straight to this screen, naming no channel (255)
		main.pause();
		// The activity is paused, handed the new intent and resumed, as the system does for a
		// running activity; the live view start is checked after resume.
		main.newIntent(new Intent().putExtra("PushMsg_Login", 1).putExtra("PushMsg_UID", UID1).putExtra("PushMsg_Channel", 255));
		main.resume();
		// Channel 255 names no channel, and the live view is opened on channel 0.
		assertEquals(0, shadowOf(main.get()).getNextStartedActivity().getIntExtra("camera_channel", -1));
	}

	@Test
	public void aboutShowsTheVersionsAndTenTapsToggleDebugMode() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnAbout).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		TextView version = about.findViewById(R.id.txtVersion);
		// The about dialog must show the app version text and the IOTC library's own version
		// string.
		assertEquals("1.3.25", version.getText().toString());
		assertEquals(IOTCAPIs.GetVersion(), ((TextView) about.findViewById(R.id.txtIOTCAPIs)).getText().toString());
		boolean debug = DatabaseManager._SystemInfo._IsDebuggerMode;
		for (int i = 0; i < 10; i++)
			version.performClick();
		assertEquals(!debug, DatabaseManager._SystemInfo._IsDebuggerMode);
		// The field is reset in memory and the file is then reloaded; the flipped value coming
		// back shows the toggle was saved to the file and not only changed in memory.
		DatabaseManager._SystemInfo._IsDebuggerMode = debug;
		DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
		assertEquals(!debug, DatabaseManager._SystemInfo._IsDebuggerMode);
	}
}
