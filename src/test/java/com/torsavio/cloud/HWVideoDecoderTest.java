/*
 * Drives HWVideoDecoder through Robolectric's MediaCodec shadow, which is registered for AVC
 * before each decoder is built, and checks what comes out. The first test binds a video callback
 * and expects a Bitmap of the configured size, which GetSnapshot must also return. The second test
 * counts the codec's calls to show that every frame is fed in. Each test ends with Close.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class HWVideoDecoderTest
{
	/**
	 * Last bitmap handed to OnDecodedData; it stays null if nothing is decoded, and the
	 * assertNotNull then fails.
	 */
	Bitmap decoded;

	@Test
	public void framesGoThroughMediaCodecToABitmapAndSnapshot()
	{
		// Robolectric's MediaCodec stands in for the device's decoder: each input frame gives one
		// NV21 picture of the configured size.
		final int w = 96, h = 64;
		// Each output is 96 * 64 * 3 / 2 = 9216 bytes. Moving the input's position to its limit
		// marks the whole frame as consumed.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, w * h * 3 / 2,
				(in, out) -> { in.position(in.limit()); out.put(new byte[w * h * 3 / 2]); }));
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		HWVideoDecoder decoder = new HWVideoDecoder(activity, null, 0, AVCodec.VCodecID_H264, w, h);
		decoder.BindCallback(new AbstractObject.IVideoDataCallback()
		{
			@Override
			protected void OnProbeVideo(int ch, String codec, int width, int height) { }

			@Override
			protected boolean OnDecodedData(int ch, int type, Object bitmap, int size, long ts)
			{
				decoded = (Bitmap)bitmap;
				return false;
			}
		});
		// Frames of 101, 102 and 103 bytes with timestamps 1 to 3; only the first call passes true
		// as its last argument.
		for (int i = 1; i <= 3; i++)
			decoder.PutFrameData(AVCodec.VCodecID_H264, new byte[100 + i], 100 + i, i, i == 1);

		assertNotNull(decoded);
		assertEquals(w, decoded.getWidth());
		assertEquals(h, decoded.getHeight());
		// The snapshot must be the very object the callback got.
		assertSame(decoded, decoder.GetSnapshot());
		decoder.Close();
	}

	@Test
	public void framesOfEqualLengthAreAllDecoded()
	{
		final int w = 96, h = 64;
		final int[] decodedFrames = new int[1];
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, w * h * 3 / 2,
				(in, out) -> { decodedFrames[0]++; in.position(in.limit()); out.put(new byte[w * h * 3 / 2]); }));
		HWVideoDecoder decoder = new HWVideoDecoder(Robolectric.buildActivity(Activity.class).get(), null, 0, AVCodec.VCodecID_H264, w, h);
		for (int i = 1; i <= 3; i++)
			assertTrue(decoder.PutFrameData(AVCodec.VCodecID_H264, new byte[100], 100, i, i == 1));
		// One codec call per frame: the equal lengths must not make the decoder skip any frame.
		assertEquals(3, decodedFrames[0]);
		decoder.Close();
	}
}
