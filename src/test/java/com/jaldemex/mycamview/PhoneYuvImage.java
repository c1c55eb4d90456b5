/*
 * Shadows YuvImage.compressToJpeg for NV21 frames. Each pixel inside rect is converted from luma
 * and chroma to opaque ARGB, and the resulting Bitmap does the JPEG compression into the stream.
 */
package com.jaldemex.mycamview;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The phone's JPEG encoder for camera frames, which Robolectric lacks: an NV21 YuvImage turned
 * into colours and compressed by the (native) Bitmap.
 */
@Implements(YuvImage.class)
public class PhoneYuvImage {
	@RealObject
	private YuvImage yuv;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		// Any other format returns false with nothing written.
		if (yuv.getYuvFormat() != ImageFormat.NV21)
			return false;
		int w = yuv.getWidth(), h = yuv.getHeight();
		byte[] d = yuv.getYuvData();
		int[] argb = new int[rect.width() * rect.height()];
		for (int y = rect.top; y < rect.bottom; y++)
			for (int x = rect.left; x < rect.right; x++) {
				int lum = d[y * w + x] & 0xff;
				// NV21 holds full-size luma, then one V,U pair per 2x2 block. For width 4 and
				// height 2, pixel (3,1) reads index 8+0+2=10.
				int uv = w * h + (y / 2) * w + (x / 2) * 2;
				int v = (d[uv] & 0xff) - 128, u = (d[uv + 1] & 0xff) - 128;
				int r = Clamp(lum + 1.402f * v), g = Clamp(lum - 0.344f * u - 0.714f * v), b = Clamp(lum + 1.772f * u);
				argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	/**
	 * Rounds first, then limits the value to 0..255: 300.4 gives 255 and -3.2 gives 0.
	 */
	private static int Clamp(float c) {
		return Math.max(0, Math.min(255, Math.round(c)));
	}
}
