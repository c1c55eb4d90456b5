/*
 * Robolectric tests that drive AddDeviceActivity through its three ways of getting a UID: typing
 * it with a nickname and security code, picking it from the LAN search dialog, and decoding it
 * from a QR code seen by the phone camera shadow. The first test runs from MainActivity's add
 * button to a saved, connected camera shown in the list, checking that each refused form leaves
 * DatabaseManager empty. tearDown resets the static state the tests share, PhoneCamera.Busy and
 * CameraSet, so one test's tunnels and camera state do not reach the next.
 */
package com.jaldemex.mycamview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * PhoneCamera and PhoneYuvImage are installed as shadows, which is what lets the QR test set
 * PhoneCamera.Busy and feed frames through PhoneCamera.ShowFrame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneYuvImage.class})
public class AddDeviceActivityTest {

	@After
	public void tearDown() {
		PhoneCamera.Busy = false;
		CameraSet.Clear();
	}

	// Fills all three fields and presses OK at once; a refused form leaves the activity open, so
	// the same activity can be filled again.
	private static void fill(AddDeviceActivity add, String uid, String name, String code) {
		((EditText) add.findViewById(R.id.edtUID)).setText(uid);
		((EditText) add.findViewById(R.id.edtNickName)).setText(name);
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText(code);
		add.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void addingACameraChecksSavesAndConnectsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity.FastInitial(app, "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnAddDevice).performClick();
		// The add button starts AddDeviceActivity for a result; the same intent builds that
		// activity and later carries its result back to MainActivity.
		Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, addIntent).setup().get();

		String uid = "STANDINCAM0000000001";
		// Each row is UID, nickname, security code and the expected toast: empty nickname, a
		// 12-character UID, an empty UID, then an empty security code, each with the other fields
		// valid.
		String[][] refused = {
				{ uid, "", "123456", app.getString(R.string.tips_camera_name) },
				{ "STANDINCAM01", "Garden", "123456", app.getString(R.string.tips_dev_uid_character) },
				{ "", "Garden", "123456", app.getString(R.string.tips_dev_uid_character) },
				{ uid, "Garden", "", app.getString(R.string.tips_dev_security_code) } };
		for (String[] r : refused) {
			fill(add, r[0], r[1], r[2]);
			assertEquals(r[3], ShadowToast.getTextOfLatestToast());
			// No refused form may store a device.
			assertEquals(0, DatabaseManager.DataCount());
		}

		fill(add, uid, "Garden", "123456");
		assertTrue(add.isFinishing());
		// Reloading from the device file shows the entry reached the file and not only memory.
		DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
		assertEquals("Garden", DatabaseManager.Get(uid, 0).NickName);
		// Waits up to 15 s for the tunnel to the new camera to report channel 0 connected; the
		// save alone does not show that.
		SplashScreenActivityTest.runUntil(() -> CameraSet.GetTunnel(uid) != null && CameraSet.GetTunnel(uid).IsConnected(0), 15000);
		// Robolectric does not return results between activities on its own, so the test hands
		// AddDeviceActivity's result to MainActivity, whose list must then have one row.
		shadowOf(main).receiveResult(addIntent, AddDeviceActivity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(1, ((ListView) main.findViewById(R.id.lstCameraList)).getAdapter().getCount());

		// A fresh activity, so the duplicate is found from the saved entry and not from anything
		// left in the first one.
		AddDeviceActivity again = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		fill(again, uid, "Garden 2", "123456");
		// A duplicate UID is answered with an alert dialog rather than a toast, and the stored
		// count stays at 1.
		assertEquals(app.getString(R.string.tips_add_camera_duplicated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, DatabaseManager.DataCount());
	}

	@Test
	public void aCameraFoundOnTheLanFillsTheUID() throws Exception {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.btnSearch).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.lstSearchResult);
		// The search fills the dialog's list from other threads, so the test waits up to 10 s for
		// both results before picking position 1, which must give the second camera's UID and
		// close the dialog.
		SplashScreenActivityTest.runUntil(() -> list.getAdapter().getCount() == 2, 10000);
		list.performItemClick(null, 1, 1);
		assertEquals("STANDINCAM0000000002", ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void scanningAQRCodeFillsTheUID() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Camera feature and permission are granted first, so btnScan goes straight to
		// QRCodeScanActivity.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.btnScan).performClick();
		Intent scanIntent = shadowOf(add).getNextStartedActivity();
		assertEquals(QRCodeScanActivity.class.getName(), scanIntent.getComponent().getClassName());

		ActivityController<QRCodeScanActivity> scan = null;
		// Builds the scan screen twice from the same intent: with the camera busy it must finish
		// at once, with it free it must stay open. Surface callbacks are called by hand because no
		// real surface is created here.
		for (boolean busy : new boolean[] { true, false }) {	// first another app holds the camera
			PhoneCamera.Busy = busy;
			scan = Robolectric.buildActivity(QRCodeScanActivity.class, scanIntent).setup();
			SurfaceView preview = scan.get().findViewById(R.id.imageCamPreview);
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 240, 320);
			}
			assertEquals(busy, scan.get().isFinishing());
		}
		// The busy run's toast is still the latest one after the second run.
		assertEquals(app.getString(R.string.tips_phone_camera_unavailable), ShadowToast.getTextOfLatestToast());
		// The label around the UID is dropped (only capitals and digits are kept).
		assertEquals(1, PhoneCamera.ShowFrame("uid: STANDINCAM0000000002"));
		// A decoded UID finishes the scan screen and appears in AddDeviceActivity's UID field.
		assertTrue(scan.get().isFinishing());
		assertEquals("STANDINCAM0000000002", ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
	}
}
