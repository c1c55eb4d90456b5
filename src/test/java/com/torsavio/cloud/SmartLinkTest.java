/*
 * Checks SmartLink, which carries the SSID, password and address in the lengths of UDP packets.
 * With the broadcast property set to loopback, a socket on port 8300 collects the packets. The
 * test pairs each packet longer than 256 bytes with the length of the packet after it, and decode
 * undoes the XOR with an RC4 keystream. The test then opens TCP to port 8209, sends "joined" and
 * expects "ok", after which IsConnected must turn true. JoyLinkTest and StreamServerTunnelTest
 * reuse awaitFreeUdpPort.
 */
package com.torsavio.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/** Waits until no earlier run holds the UDP port the device answers on. */
	static void awaitFreeUdpPort(int port) throws Exception {
		// Tries up to 52 binds, 100 ms apart, then rethrows the BindException.
		for (int i = 0; ; i++) {
			try (DatagramSocket s = new DatagramSocket(port)) {
				return;
			} catch (java.net.BindException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Decodes the packets of one command: a sequence packet gives the index, the data packet after it the character. */
	private static char[] decode(List<int[]> pairs, int from, int count, int shift, byte[] key) {
		char[] out = new char[count];
		for (int[] p : pairs.subList(from, from + count)) {
			// The sequence length minus 257, XORed with key[0] and shifted right, gives the index.
			// With a shift of 1, the value 0b101 XOR 0b001 = 0b100 shifts to index 2. The data
			// length minus 1, XORed with key[k], gives the character.
			int k = ((p[0] - 257) ^ (key[0] & 0xFF)) >> shift;
			out[k] = (char) ((p[1] - 1) ^ (key[k] & 0xFF));
		}
		return out;
	}

	@Test
	public void sendsEncodedSsidAndPasswordUntilDeviceAnswers() throws Exception {
		System.setProperty("mycamview.broadcast", "127.0.0.1");
		awaitFreeUdpPort(8208);
		String ssid = "Home AP", password = "pass1234";
		// 192 sits in the low byte, so the address decodes low byte first as 192, 168, 1, 10.
		int ip = (10 << 24) | (1 << 16) | (168 << 8) | 192;
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("Key".getBytes(UTF_8), "ARCFOUR"));
		// RC4 over 256 zero bytes gives the keystream used for the XOR.
		byte[] key = rc4.update(new byte[256]);
		// 7 + 8 + 1 = 16 characters; the last one is not compared.
		int n2 = ssid.length() + password.length() + 1;
		try (DatagramSocket device = new DatagramSocket(8300, LOOPBACK)) {
			device.setSoTimeout(5000);
			SmartLink.Start(ssid, password, ip);
			assertFalse(SmartLink.IsConnected());
			// (sequence, data) packet lengths: "iot"+crc 10 times, then the lengths and address 10 times, then SSID+password
			List<int[]> pairs = new ArrayList<int[]>();
			int previous = 0;
			// Collects 40 + 70 + 16 = 126 pairs. The 40 come from 4 characters sent 10 times, and
			// the 70 from 7 characters sent 10 times.
			while (pairs.size() < 40 + 70 + n2) {
				DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
				device.receive(p);
				// A pair forms only when the previous packet was a sequence packet, longer than
				// 256 bytes.
				if (previous > 256) pairs.add(new int[] { previous, p.getLength() });
				previous = p.getLength();
			}
			assertEquals("iot", new String(decode(pairs, 0, 4, 0, key), 0, 3));
			// 7 and 8 are the SSID and password lengths, followed by the address bytes.
			assertArrayEquals(new char[] { 7, 8, 192, 168, 1, 10 }, java.util.Arrays.copyOf(decode(pairs, 40, 7, 1, key), 6));
			assertEquals(ssid + password, new String(decode(pairs, 110, n2, 2, key), 0, n2 - 1));
		}
		Socket s = null;
		// Retries for up to about 10 s until SmartLink's TCP listener on port 8209 accepts.
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket(LOOPBACK, 8209);
			} catch (java.net.ConnectException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		try {
			s.setSoTimeout(5000);
			s.getOutputStream().write("joined".getBytes(UTF_8));
			byte[] ok = new byte[2];
			new DataInputStream(s.getInputStream()).readFully(ok);
			assertEquals("ok", new String(ok, UTF_8));
		} finally {
			s.close();
		}
		// Polls up to 100 × 20 ms = 2 s for IsConnected.
		for (int i = 0; i < 100 && !SmartLink.IsConnected(); i++) Thread.sleep(20);
		assertTrue(SmartLink.IsConnected());
		SmartLink.Stop();
	}
}
