package com.jaldemex.mycamview;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's camera for the start and the tests: Robolectric's camera shadow, remembering the
 * cameras opened so that preview frames can be handed to them, and the frame a camera sees when
 * it looks at a QR code.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
	/**
	 * Every camera handed out by open(). ShowFrame drops the released ones. Access is locked
	 * because frames may be shown from another thread than the one that opened the camera.
	 */
	private static final List<Camera> _Opened = new ArrayList<>();
	/** Another app holds the camera: open fails as Android's does. */
	public static boolean Busy = false;

	@Implementation
	protected static Camera open() {
		// The no-argument open is camera 0, as on the device.
		return open(0);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		// The exception is thrown before anything is recorded, so a refused open leaves _Opened
		// unchanged.
		if (Busy)
			throw new RuntimeException("Fail to connect to camera service");
		Camera camera = ShadowCamera.open(cameraId);
		synchronized (_Opened) {
			_Opened.add(camera);
		}
		return camera;
	}

	/** Hands the frame to every camera that is previewing; returns how many took it. */
	public static int ShowFrame(String qrText) throws Exception {
		List<Camera> cameras;
		synchronized (_Opened) {
			// The loop works on a copy, so it can remove released cameras and run preview
			// callbacks without holding the lock.
			cameras = new ArrayList<>(_Opened);
		}
		int shown = 0;
		for (Camera camera : cameras) {
			ShadowCamera shadow = shadowOf(camera);
			if (shadow.isReleased()) {
				synchronized (_Opened) {
					_Opened.remove(camera);
				}
				continue;
			}
			if (!shadow.isPreviewing())
				continue;
			// The frame matches each camera's own preview size and format. QRFrame refuses
			// anything but NV21.
			Camera.Size size = camera.getParameters().getPreviewSize();
			shadow.invokePreviewCallback(QRFrame(qrText, size.width, size.height, camera.getParameters().getPreviewFormat()));
			shown++;
		}
		return shown;
	}

	/** An NV21 preview frame of a black-on-white QR code of the text, in the middle of the picture. */
	public static byte[] QRFrame(String text, int width, int height, int format) throws Exception {
		if (format != ImageFormat.NV21)
			throw new IllegalArgumentException("preview format " + format);
		// NV21 is a full Y plane followed by interleaved chroma at half width and half height,
		// which is 1.5 bytes per pixel. At 640x480 that is 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Y 255 is white. Chroma 128 is neutral, so the picture has no colour.
		Arrays.fill(frame, 0, width * height, (byte) 255);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		// The code takes 3/4 of the shorter side: 480 gives 360. It is centred by the matrix's own
		// size.
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		int x0 = (width - qr.getWidth()) / 2, y0 = (height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y))
					frame[(y0 + y) * width + x0 + x] = 0;
		return frame;
	}
}
