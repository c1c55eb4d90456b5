/*
 * Tests BluetoothTunnel against Robolectric's shadow RFCOMM socket for a fixed address. The test
 * writes bytes into the socket's input feeder as if the remote device had sent them. The first
 * test checks that the tunnel cuts the stream at each "End" marker and delivers every JPEG frame
 * as a decoded Bitmap of type 113. This holds even when a frame spans two reads, or the next frame
 * begins in the same read as the marker. Calling Stop, or closing the feeder from the device side,
 * leaves the socket disconnected.
 */
package com.torsavio.cloud;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTunnelTest {
	/**
	 * A solid-blue bitmap compressed at quality 80 gives a small valid JPEG whose decoded size
	 * identifies which frame arrived.
	 */
	private static byte[] jpeg(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * Builds a[from, to), then the marker's bytes, then the first bTo bytes of b when b is
	 * non-null. For example, join(a, 100, a.length, "End", b, 100) is the tail of a, "End", then
	 * the head of b.
	 */
	private static byte[] join(byte[] a, int from, int to, String marker, byte[] b, int bTo) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(a, from, to - from);
		out.write(marker.getBytes(), 0, marker.length());
		if (b != null) out.write(b, 0, bTo);
		return out.toByteArray();
	}

	@Test
	public void receivedBytesAreSplitIntoFrames() throws Exception {
		String address = "00:11:22:AA:BB:CC";
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));
		PipedOutputStream device = shadowOf(socket).getInputStreamFeeder();
		final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<Bitmap>();
		BluetoothTunnel tunnel = new BluetoothTunnel(null, address);
		tunnel.BindVideoCallback(new AbstractObject.IVideoDataCallback() {
			@Override
			protected boolean OnDecodedData(int streamID, int type, Object obj, int size, long duration) {
				// Queues and returns true only for type 113. Any other type returns false without
				// being queued.
				return type == 113 && frames.add((Bitmap) obj);
			}
			@Override
			protected void OnProbeVideo(int codecID, String codecName, int width, int height) {}
		});
		tunnel.Start();
		byte[] a = jpeg(8, 6), b = jpeg(4, 10);
		// frame a in two reads, its "End" marker followed by the start of frame b
		device.write(a, 0, 100);
		// The pause lets the first 100 bytes arrive as a read of their own, so frame a really is
		// split across reads.
		Thread.sleep(100);
		device.write(join(a, 100, a.length, "End", b, 100));
		// Waits up to five seconds; null here means no frame was cut from the bytes written so
		// far.
		Bitmap first = frames.poll(5, SECONDS);
		assertNotNull(first);
		assertEquals(8, first.getWidth());
		assertEquals(6, first.getHeight());
		device.write(join(b, 100, b.length, "End", null, 0));
		Bitmap second = frames.poll(5, SECONDS);
		assertNotNull(second);
		assertEquals(4, second.getWidth());
		assertEquals(10, second.getHeight());
		// Stop while the tunnel waits for more data closes the socket
		Thread.sleep(200);
		tunnel.Stop();
		assertFalse(socket.isConnected());
		device.close();
	}

	@Test
	public void endOfStreamClosesTheSocket() throws Exception {
		String address = "00:11:22:AA:BB:01";
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));
		new BluetoothTunnel(null, address).Start();
		// Waits up to 250 × 20 ms, about five seconds, for the tunnel to connect.
		for (int i = 0; i < 250 && !socket.isConnected(); i++) Thread.sleep(20);
		assertTrue(socket.isConnected());
		// the remote side stops sending: the tunnel ends and closes its socket
		shadowOf(socket).getInputStreamFeeder().close();
		for (int i = 0; i < 250 && socket.isConnected(); i++) Thread.sleep(20);
		assertFalse(socket.isConnected());
	}
}
