/*
 * Exercises NetServer's TCP and UDP servers on free loopback ports. Echo is the listener: it
 * queues each payload, replies "re:" plus the payload through the RemoteHost, and counts down when
 * the host disconnects. The TCP tests check two cases, both of which leave the connection count at
 * 0. An idle client is closed after the client timeout, and with timeout 0 a client that closes
 * its end is dropped. The UDP tests check one reply per datagram and keep-alive pooling. A host
 * marked _IsKeepAlive outlives its thread, and its 1-byte datagrams are acked without reaching the
 * listener. Remove drops it, and an idle host reads as closed after 15 s.
 */
package com.torsavio.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetServerTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * got is polled with timeouts by the tests; gone opens on the first OnSocketDisconnect.
	 */
	static class Echo extends NetServer.SocketListener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		final CountDownLatch gone = new CountDownLatch(1);

		@Override
		public void OnSocketData(NetServer.RemoteHost host, byte[] data, int len) {
			String s = new String(data, 0, len, UTF_8);
			got.add(s);
			host.SendData("re:" + s);
		}

		@Override
		public void OnSocketDisconnect(NetServer.RemoteHost host) {
			gone.countDown();
		}
	}

	@Test
	public void tcpServerAnswersAndDropsIdleClient() throws Exception {
		int port;
		// Finds a free port by binding port 0 and closing the socket again before the server binds
		// it.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Echo echo = new Echo();
		// The second argument is the 500 ms client timeout that the silence below runs past.
		NetServer.TCPServer server = NetServer.CreateTCPServer(port, 500, echo);
		server.start();
		try (Socket c = new Socket()) {
			c.connect(new InetSocketAddress(LOOPBACK, port));
			c.setSoTimeout(5000);
			c.getOutputStream().write("ping".getBytes(UTF_8));
			assertEquals("ping", echo.got.poll(5, SECONDS));
			byte[] b = new byte[16];
			// The reply "re:ping" is 7 bytes and fits the 16-byte buffer.
			assertEquals("re:ping", new String(b, 0, c.getInputStream().read(b), UTF_8));
			// silent for longer than the client timeout: the server closes the connection
			long t0 = System.currentTimeMillis();
			// Blocks until the server closes the connection; if the server never does, the 5 s
			// socket timeout throws instead.
			assertEquals(-1, c.getInputStream().read());
			// The 400 ms bound sits under the 500 ms timeout to leave room for timer slack.
			assertTrue(System.currentTimeMillis() - t0 >= 400);
			assertTrue(echo.gone.await(5, SECONDS));
			// The count can fall after the disconnect callback, so this polls up to 100 × 20 ms =
			// 2 s.
			for (int i = 0; i < 100 && server.GetConnectionCount() > 0; i++) Thread.sleep(20);
			assertEquals(0, server.GetConnectionCount());
		} finally {
			server.ShutDown();
		}
	}

	@Test
	public void tcpServerWithoutTimeoutDropsClosedClient() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Echo echo = new Echo();
		// With timeout 0 only the client's own close ends the connection.
		NetServer.TCPServer server = NetServer.CreateTCPServer(port, 0, echo);
		server.start();
		try {
			try (Socket c = new Socket(LOOPBACK, port)) {
				c.getOutputStream().write("ping".getBytes(UTF_8));
				assertEquals("ping", echo.got.poll(5, SECONDS));
			}
			// the client has closed its end: the server ends the connection
			assertTrue(echo.gone.await(5, SECONDS));
			for (int i = 0; i < 100 && server.GetConnectionCount() > 0; i++) Thread.sleep(20);
			assertEquals(0, server.GetConnectionCount());
		} finally {
			server.ShutDown();
		}
	}

	@Test
	public void udpServerAnswersDatagram() throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
		Echo echo = new Echo();
		NetServer.UDPServer server = NetServer.CreateUDPServer(port, echo, true);
		server.start();
		try (DatagramSocket c = new DatagramSocket(0, LOOPBACK)) {
			c.setSoTimeout(5000);
			byte[] m = "hello".getBytes(UTF_8);
			c.send(new DatagramPacket(m, m.length, LOOPBACK, port));
			assertEquals("hello", echo.got.poll(5, SECONDS));
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			c.receive(p);
			assertEquals("re:hello", new String(p.getData(), 0, p.getLength(), UTF_8));
			// one answer per datagram
			m = "again".getBytes(UTF_8);
			c.send(new DatagramPacket(m, m.length, LOOPBACK, port));
			c.receive(p);
			assertEquals("re:again", new String(p.getData(), 0, p.getLength(), UTF_8));
		} finally {
			server.ShutDown();
		}
	}

	@Test
	public void udpKeepAliveHostIsPooledAckedAndExpires() throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
		final NetServer.RemoteHost[] pooled = new NetServer.RemoteHost[1];
		Echo keep = new Echo() {
			@Override
			public void OnSocketData(NetServer.RemoteHost host, byte[] data, int len) {
				pooled[0] = host;
				// Marks the host keep-alive before super sends the reply, then runs the listener's
				// func_PostProcess hook with the host.
				host._IsKeepAlive = true;
				super.OnSocketData(host, data, len);
				func_PostProcess.OnCalled(host);
			}
		};
		NetServer.UDPServer server = NetServer.CreateUDPServer(port, keep, true);
		server.start();
		try (DatagramSocket c = new DatagramSocket(0, LOOPBACK)) {
			c.setSoTimeout(5000);
			byte[] m = "hello".getBytes(UTF_8);
			c.send(new DatagramPacket(m, m.length, LOOPBACK, port));
			assertEquals("hello", keep.got.poll(5, SECONDS));
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			c.receive(p);
			// The latch opens when the datagram's thread ends, while the host stays counted in the
			// pool.
			assertTrue(keep.gone.await(5, SECONDS));
			assertEquals(1, server.GetKeepAliveCount());
			// the datagram's thread has ended: a 1-byte keep-alive is acked, not handed on
			c.send(new DatagramPacket(new byte[] { 1 }, 1, LOOPBACK, port));
			c.receive(p);
			// The ack is a single zero byte.
			assertEquals("\0", new String(p.getData(), 0, p.getLength(), UTF_8));
			assertEquals(1, server.GetKeepAliveCount());
			// Nothing reaches the listener within 200 ms, so the 1-byte datagram was consumed as a
			// keep-alive.
			assertEquals(null, keep.got.poll(200, MILLISECONDS));
			// the host's thread taken from the server leaves the pool
			NetServer.SocketThread t = NetServer.CreateTCPThread(keep, 0);
			t._Host = pooled[0];
			server.Remove(t);
			assertEquals(0, server.GetKeepAliveCount());
		} finally {
			server.ShutDown();
		}
		// an idle UDP host counts as closed after the 15 s timeout
		NetServer.RemoteHost idle = new NetServer.RemoteHost();
		idle._UDPSocket = new NetServer.UDPSocket(LOOPBACK, port, new byte[0]);
		assertEquals(false, idle.IsClosed());
		// Last activity 16 s ago is past the 15 s limit, so IsClosed turns true.
		idle._UDPSocket.SetActiveTime(System.currentTimeMillis() - 16000);
		assertTrue(idle.IsClosed());
	}
}
