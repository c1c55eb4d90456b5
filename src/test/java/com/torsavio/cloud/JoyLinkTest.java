/*
 * Tests the static JoyLink configuration run over loopback UDP. Init registers a progress
 * callback, SetTimeOut and Start begin a run, and OnFinish reports the result. A DatagramSocket on
 * the config port acts as the device: it reads the length-prefixed fields and answers "ok" to port
 * 8208. Each test first waits for 8208 to be free, because an earlier run may still hold it. The
 * second test checks that a Start during a run ends the first run with false while the second run
 * goes on.
 */
package com.torsavio.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jd.smart.jdlink.JDConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoyLinkTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Test
	public void deviceAnswerFinishesConfigAndSilenceTimesOut() throws Exception {
		SmartLinkTest.awaitFreeUdpPort(8208);
		final BlockingQueue<Boolean> finished = new LinkedBlockingQueue<Boolean>();
		final AtomicInteger timeout = new AtomicInteger();
		final AtomicBoolean connectedAtFinish = new AtomicBoolean();
		// The callback records the timeout reported with progress, and whether IsConnected is
		// already true when OnFinish fires.
		JoyLink.Init(RuntimeEnvironment.getApplication(), new JoyLink.ProgressCallback() {
			public void OnProgress(int costTime, int timeOut) { timeout.set(timeOut); }
			public void OnFinish(boolean isSuccess) { connectedAtFinish.set(JoyLink.IsConnected()); finished.add(isSuccess); }
		});
		// no device answers: the configuration ends at the timeout
		JoyLink.SetTimeOut(500);
		JoyLink.Start("secret", "My Home", "pass1234");
		// The 5 s bound makes the test fail, not hang, if OnFinish never comes.
		assertEquals(Boolean.FALSE, finished.poll(5, SECONDS));
		assertEquals(500, timeout.get());
		// the first run's threads end after their Stop (100 ms sleeps) and the receiver's 1 s timeout
		Thread.sleep(1500);
		// a device takes the settings and answers "ok"
		JoyLink.SetTimeOut(10000);
		// The device socket is bound before Start, so the first packet is not lost.
		try (DatagramSocket device = new DatagramSocket(JDConfig.CONFIG_PORT, LOOPBACK)) {
			device.setSoTimeout(5000);
			JoyLink.Start("secret", "My Home", "pass1234");
			Boolean result = null;
			while (result == null) {
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				device.receive(p);
				byte[] d = Arrays.copyOf(p.getData(), p.getLength());
				List<String> fields = new ArrayList<String>();
				// Each field is one length byte followed by that many bytes. For "pass1234", a
				// byte 8 is followed by 8 characters, and i then moves on by 9. The SSID arrives
				// URL-encoded, with the space as %20.
				for (int i = 0; i < d.length; i += 1 + d[i]) fields.add(new String(d, i + 1, d[i], UTF_8));
				assertEquals(Arrays.asList("My%20Home", "pass1234", "secret"), fields);
				// The device answers every packet it gets. The loop ends once OnFinish reports
				// within 20 ms of an answer.
				device.send(new DatagramPacket("ok".getBytes(UTF_8), 2, LOOPBACK, 8208));
				result = finished.poll(20, MILLISECONDS);
			}
			assertEquals(Boolean.TRUE, result);
			assertTrue(connectedAtFinish.get());
			// Progress reports the new 10000 ms timeout, not the earlier 500.
			assertEquals(10000, timeout.get());
		}
		// the run has stopped itself (100 ms): it keeps its result, and so does a later Stop
		Thread.sleep(300);
		assertTrue(JoyLink.IsConnected());
		JoyLink.Stop();
		assertTrue(JoyLink.IsConnected());
	}

	@Test
	public void startDuringARunReplacesIt() throws Exception {
		SmartLinkTest.awaitFreeUdpPort(8208);
		final BlockingQueue<Boolean> finished = new LinkedBlockingQueue<Boolean>();
		JoyLink.Init(RuntimeEnvironment.getApplication(), new JoyLink.ProgressCallback() {
			public void OnProgress(int costTime, int timeOut) {}
			public void OnFinish(boolean isSuccess) { finished.add(isSuccess); }
		});
		JoyLink.SetTimeOut(2000);
		long start = System.currentTimeMillis();
		JoyLink.Start("secret", "My Home", "pass1234");
		Thread.sleep(500);
		// the first run ends at once and leaves the second run's session and socket alone
		JoyLink.Start("secret", "My Home", "pass1234");
		// The first run's OnFinish must report false within 1 s of the second Start.
		assertEquals(Boolean.FALSE, finished.poll(1, SECONDS));
		// Sleeps until 2200 ms after the first Start, past the first run's 2000 ms timeout, so
		// only the second run can still take the device's answer.
		Thread.sleep(start + 2200 - System.currentTimeMillis());
		// past the first run's timeout the second run still takes the device's answer
		try (DatagramSocket device = new DatagramSocket(JDConfig.CONFIG_PORT, LOOPBACK)) {
			device.setSoTimeout(1000);
			Boolean result = null;
			while (result == null) {
				// Any packet from the run is enough to trigger an "ok".
				device.receive(new DatagramPacket(new byte[512], 512));
				device.send(new DatagramPacket("ok".getBytes(UTF_8), 2, LOOPBACK, 8208));
				result = finished.poll(20, MILLISECONDS);
			}
			assertEquals(Boolean.TRUE, result);
		}
	}
}
