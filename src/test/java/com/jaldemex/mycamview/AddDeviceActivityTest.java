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
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneYuvImage.class})
public class AddDeviceActivityTest {

	@Test
	public void scanningAQRCodeFillsTheUID() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.btnScan).performClick();
		Intent scanIntent = shadowOf(add).getNextStartedActivity();
		assertEquals(QRCodeScanActivity.class.getName(), scanIntent.getComponent().getClassName());

		ActivityController<QRCodeScanActivity> scan = Robolectric.buildActivity(QRCodeScanActivity.class, scanIntent).setup();
		SurfaceView preview = scan.get().findViewById(R.id.imageCamPreview);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 240, 320);
		}
		// The label around the UID is dropped (only capitals and digits are kept).
		assertEquals(1, PhoneCamera.ShowFrame("uid: STANDINCAM0000000002"));
		assertTrue(scan.get().isFinishing());
		assertEquals("STANDINCAM0000000002", ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
	}
}
