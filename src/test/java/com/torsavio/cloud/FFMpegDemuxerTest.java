/*
 * Tests FFMpegDemuxer by wiring it to decoders the way the app does. Channel is bound as the
 * demuxer's callback. A probe reports the codec and size, and OnProbeVideo picks a JPEGDecoder for
 * MJPG or an FFMpegDecoder for anything else. Each demuxed frame is counted and handed to that
 * decoder, and the decoded Bitmap lands in picture. The tests cover a repeated MJPEG frame, an
 * H.264 file pushed one access unit at a time, and the app's MPEG-4 clip pushed whole with the
 * parser off and the format forced. A last test checks that a demuxer with a large keep size
 * learns the width only on the second push, even after Reset.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FFMpegDemuxerTest
{
	/** Joins a demuxer to the decoder MetaClient.PrepareVideoDecoder picks for the probed codec. */
	static class Channel extends AbstractObject.IVideoDataCallback
	{
		final FFMpegDemuxer demuxer = new FFMpegDemuxer(0, 0);
		volatile AbstractObject.IVideoDecoder decoder;
		volatile String codec;
		/**
		 * These fields are volatile because the decoder may call back on another thread while the
		 * test thread polls picture.
		 */
		volatile int width, height, frames;
		volatile Bitmap picture;

		Channel() { demuxer.BindVideoCallback(this); }

		@Override
		protected void OnProbeVideo(int ch, String codecName, int w, int h)
		{
			codec = codecName; width = w; height = h;
			// OnDemuxData uses decoder unguarded, so the probe must come before the first demuxed
			// frame.
			decoder = AVCodec.GetCodecID(codecName) == AVCodec.VCodecID_MJPG ? new JPEGDecoder(ch) : new FFMpegDecoder(ch, demuxer, w, h);
			decoder.BindCallback(this);
		}

		@Override
		protected boolean OnDemuxData(int ch, int type, Object data, int size, long ts, boolean key)
		{
			frames++;
			return decoder.PutFrameData(type, (byte[])data, size, ts, key);
		}

		@Override
		protected boolean OnDecodedData(int ch, int type, Object bitmap, int size, long ts)
		{
			picture = (Bitmap)bitmap;
			return false;
		}

		/**
		 * Polls up to 200 × 10 ms, about two seconds, and returns null if no picture arrived.
		 */
		Bitmap awaitPicture() throws InterruptedException
		{
			for (int i = 0; i < 200 && picture == null; i++)
				Thread.sleep(10);
			return picture;
		}
	}

	/**
	 * Allows each RGB channel to differ by at most 11 for lossy coding and requires full opacity.
	 * The failure message shows the actual colour in hex.
	 */
	static void assertColour(int expected, int actual)
	{
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 12
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 12 && Color.alpha(actual) == 255);
	}

	@Test
	public void jpegFramesAreProbedSplitAndDecodedByJPEGDecoder() throws Exception
	{
		Channel ch = new Channel();
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(220, 30, 40));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] data = jpeg.toByteArray();
		for (int i = 0; i < 3; i++)
			assertTrue(ch.demuxer.PushRawData(0, data, data.length, i));

		assertEquals("mjpeg", ch.codec);
		assertEquals(64, ch.width);
		assertEquals(48, ch.height);
		assertTrue(ch.decoder instanceof JPEGDecoder);
		Bitmap picture = ch.awaitPicture();
		assertTrue(ch.frames >= 2);
		assertEquals(64, picture.getWidth());
		assertEquals(48, picture.getHeight());
		// (32, 24) is the centre of the 64×48 frame.
		assertColour(Color.rgb(220, 30, 40), picture.getPixel(32, 24));
		ch.demuxer.Release();
	}

	@Test
	public void h264AndMpeg4StreamsAreProbedSplitAndDecodedByFFMpegDecoder() throws Exception
	{
		// H.264 as the tunnel delivers it, one access unit per push; an access unit starts at a
		// 4-byte start code of an SPS or a slice.
		byte[] h264 = read(getClass().getResourceAsStream("blue96x64.h264"));
		List<Integer> starts = new ArrayList<>();
		// The bound i + 4 < length keeps h264[i + 4] in range. The low five bits of that byte are
		// the NAL type: 7 is an SPS, 5 an IDR slice, 1 a non-IDR slice. Other NAL units, such as a
		// PPS, stay attached to the preceding unit.
		for (int i = 0; i + 4 < h264.length; i++)
			if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 0 && h264[i + 3] == 1
					&& ((h264[i + 4] & 0x1f) == 7 || (h264[i + 4] & 0x1f) == 5 || (h264[i + 4] & 0x1f) == 1))
				starts.add(i);
		// The end offset closes the last unit, so n starts give n − 1 units.
		starts.add(h264.length);
		Channel ch = new Channel();
		for (int i = 0; i + 1 < starts.size(); i++)
		{
			byte[] unit = java.util.Arrays.copyOfRange(h264, starts.get(i), starts.get(i + 1));
			assertTrue(ch.demuxer.PushRawData(0, unit, unit.length, i));
		}
		// Checks that the file yields exactly four access units, guarding the split itself.
		assertEquals(4, starts.size() - 1);
		assertEquals("h264", ch.codec);
		assertEquals(96, ch.width);
		assertEquals(64, ch.height);
		assertTrue(ch.decoder instanceof FFMpegDecoder);
		Bitmap picture = ch.awaitPicture();
		assertEquals(96, picture.getWidth());
		assertEquals(64, picture.getHeight());
		assertColour(Color.rgb(30, 60, 220), picture.getPixel(50, 30));
		// The snapshot must be a separate Bitmap but show the same blue.
		Bitmap snapshot = ch.decoder.GetSnapshot();
		assertNotSame(picture, snapshot);
		assertColour(Color.rgb(30, 60, 220), snapshot.getPixel(0, 0));
		ch.demuxer.Release();

		// The app's MPEG-4 clip (raw/init) as MetaClient.InitMarsMPEG4 primes with it: parser off,
		// format forced to 1280x720, the whole clip in one push, then one PutFrameData.
		InputStream clip = RuntimeEnvironment.getApplication().getResources().openRawResource(com.torsavio.R.raw.init);
		// available() is taken as the clip's full length, and the next assert confirms one read
		// filled the array.
		byte[] m4v = new byte[clip.available()];
		assertEquals(m4v.length, clip.read(m4v));
		clip.close();
		ch = new Channel();
		ch.demuxer.SetVideoParserEnable(false);
		ch.demuxer.ForceVideoFormat("m4v", 1280, 720);
		assertTrue(ch.demuxer.PushRawData(2, m4v, m4v.length, 0));
		assertEquals(AVCodec.VCodecID_M4V, AVCodec.GetCodecID(ch.codec));
		assertEquals(1280, ch.width);
		assertTrue(ch.decoder instanceof FFMpegDecoder);
		// The picture is read straight after this call without waiting. The decoded size of
		// 160×120 differs from the forced 1280×720, and the test checks only the decoded size.
		assertTrue(ch.decoder.PutFrameData(2, m4v, m4v.length, 0, true));
		picture = ch.picture;
		assertNotNull(picture);
		assertEquals(160, picture.getWidth());
		assertEquals(120, picture.getHeight());
		assertColour(Color.rgb(128, 128, 128), picture.getPixel(80, 60));
		ch.demuxer.Release();
	}

	@Test
	public void resetKeepsTheMinimumKeepSize() throws Exception
	{
		byte[] h264 = read(getClass().getResourceAsStream("blue96x64.h264"));
		// The keep size is one byte more than the whole file, so a single push stays below it.
		FFMpegDemuxer demuxer = new FFMpegDemuxer(0, h264.length + 1);
		demuxer.Reset();
		assertTrue(demuxer.PushRawData(0, h264, h264.length, 0));
		assertEquals(0, demuxer._VideoWidth);
		assertTrue(demuxer.PushRawData(0, h264, h264.length, 1));
		assertEquals(96, demuxer._VideoWidth);
		demuxer.Release();
	}

	/**
	 * try-with-resources closes the stream even if reading fails.
	 */
	static byte[] read(InputStream in) throws Exception
	{
		try (InputStream s = in)
		{
			return s.readAllBytes();
		}
	}
}
