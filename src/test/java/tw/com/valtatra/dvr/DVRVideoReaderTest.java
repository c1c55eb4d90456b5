/*
 * Tests DVRVideoReader against a loopback ServerSocket that plays the DVR, queueing each
 * statusChanged call. A failed connect reports TO_START, ERROR and STOP. Connected, the reader
 * sends a 17-byte request, reports START, passes received bytes to dataReceived, and on stop
 * reports TO_STOP, closes the socket and reports STOP. Two more tests check that a stop during the
 * retry wait or a slow connect is not undone by a later connect.
 */
package tw.com.valtatra.dvr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class DVRVideoReaderTest {
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty queue.
	 */
	private final BlockingQueue<Integer> status = new LinkedBlockingQueue<Integer>();

	/**
	 * Skips other statuses until the wanted one arrives; five seconds with no status leave null,
	 * which fails the assertEquals.
	 */
	private void awaitStatus(int wanted) throws InterruptedException {
		Integer s;
		do {
			s = status.poll(5, SECONDS);
		} while (s != null && s != wanted);
		assertEquals(Integer.valueOf(wanted), s);
	}

	@Test
	public void readsFromDvrRetriesAndStops() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a free port with no listener, so the
		// reader's first connect fails.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		final BlockingQueue<String> data = new LinkedBlockingQueue<String>();
		DVRVideoReader reader = new DVRVideoReader("127.0.0.1", port);
		reader.setDVRVideoListener(new DVRVideoListener() {
			public void dataReceived(byte[] d) { data.add(new String(d, UTF_8)); }
			public void statusChanged(int s) { status.add(s); }
		});
		reader.start();
		// no DVR listening yet: the connect fails and the reader stops to try again
		assertEquals(Integer.valueOf(DVRVideoReader.STATUS_TO_START), status.poll(5, SECONDS));
		assertEquals(Integer.valueOf(DVRVideoReader.STATUS_ERROR), status.poll(5, SECONDS));
		assertEquals(Integer.valueOf(DVRVideoReader.STATUS_STOP), status.poll(5, SECONDS));
		// Now listening on that port, so the reader's retry connects here.
		try (ServerSocket dvr = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			dvr.setSoTimeout(10000);
			try (Socket c = dvr.accept()) {
				c.setSoTimeout(5000);
				// The request is exactly 17 bytes; readFully blocks until all have arrived.
				byte[] request = new byte[17];
				new DataInputStream(c.getInputStream()).readFully(request);
				assertEquals("/VDO?PARM=0,0,0,0", new String(request, UTF_8));
				awaitStatus(DVRVideoReader.STATUS_START);
				c.getOutputStream().write("frame-1".getBytes(UTF_8));
				assertEquals("frame-1", data.poll(5, SECONDS));
				reader.stop();
				assertEquals(DVRVideoReader.STATUS_TO_STOP, (int) status.poll(5, SECONDS));
				// End of stream shows the reader closed its side after stop.
				assertEquals(-1, c.getInputStream().read());
				awaitStatus(DVRVideoReader.STATUS_STOP);
			}
		}
	}

	private DVRVideoReader reader(int port) {
		DVRVideoReader reader = new DVRVideoReader("127.0.0.1", port);
		reader.setDVRVideoListener(new DVRVideoListener() {
			public void dataReceived(byte[] d) { }
			public void statusChanged(int s) { status.add(s); }
		});
		return reader;
	}

	/**
	 * Each poll waits up to seconds; it ends when one brings nothing and fails if any unwanted
	 * status appears.
	 */
	private void assertNoStatusWithin(int seconds, int... unwanted) throws InterruptedException {
		for (Integer s; (s = status.poll(seconds, SECONDS)) != null; )
			for (int u : unwanted) assertNotEquals("status " + u, u, (int) s);
	}

	@Test
	public void stopDuringErrorRecoveryIsNotOverwrittenByReconnect() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		DVRVideoReader reader = reader(port);
		reader.start();
		awaitStatus(DVRVideoReader.STATUS_STOP);
		reader.stop(); // within the second the reader waits before connecting again
		// No TO_START within three seconds shows the stop held.
		assertNoStatusWithin(3, DVRVideoReader.STATUS_TO_START);
	}

	@Test
	public void slowConnectIsNotReplacedAndStopDuringItHolds() throws Exception {
		try (ServerSocket dvr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// a full accept queue: the reader's connect waits for the SYN to be sent again
			List<Socket> queued = new ArrayList<Socket>();
			// Connects until one times out after 300 ms; the sockets kept here are never accepted,
			// leaving the backlog full.
			try {
				while (true) {
					Socket c = new Socket();
					c.connect(dvr.getLocalSocketAddress(), 300);
					queued.add(c);
				}
			} catch (SocketTimeoutException full) { }
			DVRVideoReader reader = reader(dvr.getLocalPort());
			reader.start();
			awaitStatus(DVRVideoReader.STATUS_TO_START);
			assertNoStatusWithin(3, DVRVideoReader.STATUS_ERROR); // polls pass, the connect goes on
			reader.stop();
			// Closing and accepting the queued sockets frees the queue, so the reader's pending
			// connect can complete.
			for (Socket c : queued) { c.close(); dvr.accept().close(); }
			dvr.setSoTimeout(10000);
			Socket late = dvr.accept(); // the connect completes after the stop
			late.setSoTimeout(5000);
			while (late.getInputStream().read() != -1) { } // the reader closes it instead of reading
			// No START after the late connect shows stop was not overridden.
			assertNoStatusWithin(2, DVRVideoReader.STATUS_START);
		}
	}
}
