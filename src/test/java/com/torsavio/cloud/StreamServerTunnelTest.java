/*
 * Drives StreamServerTunnel in two modes, bound to callbacks that queue video, audio and JSON
 * commands. In TCP mode the tunnel announces its ports in a "set_connect" datagram. A camera
 * socket then streams over TCP, and each setter broadcasts a JSON command that a socket on port
 * 31000 reads. In UDP mode the tunnel registers with a cloud socket on port 30001. A camera sends
 * "pair_dev", receives "hello", streams datagrams and gets "ack", and the cloud then receives
 * "heartbit". checkStream polls each frame only after sending the next one, so a frame may be cut
 * at the next start code.
 */
package com.torsavio.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamServerTunnelTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * VIDEO opens with the start code 0, 0, 0, 1, and AUDIO with 0, 0, 1, 0xB8.
	 */
	static final byte[] VIDEO = { 0, 0, 0, 1, 0x67, 1, 2, 3 };
	static final byte[] AUDIO = { 0, 0, 1, (byte) 0xB8, 0, 0, 9, 8, 7 };
	static final byte[] VIDEO2 = { 0, 0, 0, 1, 0x65, 4, 5, 6 };

	final BlockingQueue<byte[]> video = new LinkedBlockingQueue<byte[]>();
	final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<byte[]>();
	final BlockingQueue<JSONObject> commands = new LinkedBlockingQueue<JSONObject>();

	@Before
	public void setUp() {
		// The tunnel's broadcasts go to loopback, where the test sockets listen.
		System.setProperty("mycamview.broadcast", "127.0.0.1");
	}

	private StreamServerTunnel bind(StreamServerTunnel t) {
		t.BindVideoCallback(new AbstractObject.IVideoDataCallback() {
			@Override
			protected boolean OnRawData(int ch, int type, Object obj, int size, long time) {
				// Copies only the first size bytes of obj.
				return video.add(Arrays.copyOf((byte[]) obj, size));
			}
			@Override
			protected void OnProbeVideo(int codecID, String codecName, int width, int height) {}
		});
		t.BindAudioCallback(new AbstractObject.IAudioDataCallback() {
			@Override
			protected boolean OnRawData(int ch, int type, Object obj, int size, long time) {
				return audio.add(Arrays.copyOf((byte[]) obj, size));
			}
			@Override
			protected void OnProbeAudio(int codecID, String codecName, int sampleRate, int channels, int bit, int bitrate) {}
		});
		t.BindCommandCallback(new AbstractObject.IJSONObjectCallback() {
			@Override
			public boolean OnResult(JSONObject json) {
				return commands.add(json);
			}
		});
		return t;
	}

	private static DatagramPacket receive(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		s.receive(p);
		return p;
	}

	/** The next datagram whose "cmd" is cmd, skipping the repeats of earlier ones. */
	private static JSONObject next(DatagramSocket s, String cmd) throws Exception {
		while (true) {
			DatagramPacket p = receive(s);
			JSONObject js = new JSONObject(new String(p.getData(), 0, p.getLength(), UTF_8));
			if (js.getString("cmd").equals(cmd)) return js;
		}
	}

	private void checkStream(Sender send) throws Exception {
		send.send(VIDEO);
		Thread.sleep(200);
		send.send(AUDIO);
		assertArrayEquals(VIDEO, video.poll(5, SECONDS));
		Thread.sleep(200);
		send.send(VIDEO2);
		// Audio reaches the callback without its first 6 bytes, leaving 9, 8, 7.
		assertArrayEquals(new byte[] { 9, 8, 7 }, audio.poll(5, SECONDS));
	}

	interface Sender { void send(byte[] b) throws Exception; }

	@Test
	public void tcpStreamAndBroadcastCommands() throws Exception {
		int port;
		// Finds a free TCP port by binding port 0 and closing the socket again.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		// Port 31000 is where this test expects the tunnel's broadcasts.
		try (DatagramSocket client = new DatagramSocket(31000, LOOPBACK)) {
			client.setSoTimeout(5000);
			StreamServerTunnel t = bind(new StreamServerTunnel(port, false, 5000));
			t.Start();
			// the camera is told the ports the tunnel listens on
			DatagramPacket connect = receive(client);
			JSONObject js = new JSONObject(new String(connect.getData(), 0, connect.getLength(), UTF_8));
			assertEquals("set_connect", js.getString("cmd"));
			assertEquals(String.valueOf(port), js.getString("tcpport"));
			// The announced udpport equals the source port of the announcement itself.
			assertEquals(String.valueOf(connect.getPort()), js.getString("udpport"));
			try (Socket s = new Socket(LOOPBACK, port)) {
				s.setTcpNoDelay(true);
				s.setSoTimeout(5000);
				final OutputStream out = s.getOutputStream();
				checkStream(new Sender() { public void send(byte[] b) throws Exception { out.write(b); out.flush(); } });
				// SetChannel(2) closes the TCP connection, so read returns -1; a "server_ready"
				// for channel 2 on the same port follows.
				t.SetChannel(2);
				assertEquals(-1, s.getInputStream().read());
			}
			js = next(client, "server_ready");
			assertEquals(2, js.getInt("channel"));
			assertEquals(port, js.getInt("port"));
			t.SetMirror(1);
			assertEquals(1, next(client, "mirror").getInt("channel"));
			t.SetDual(3);
			assertEquals(3, next(client, "dual").getInt("channel"));
			t.SetSSIDname("Home AP");
			assertEquals("Home AP", next(client, "SSID_NAME").getString("value"));
			t.SetSSIDpassWord("pw 123");
			assertEquals("pw 123", next(client, "SSID_PW").getString("value"));
			t.SendWiFiRSSI(-42);
			assertEquals(-42, next(client, "RSSI").getInt("value"));
			t.SendBroadcaseCMD(new JSONObject().put("cmd", "custom").put("n", 1), 2);
			assertEquals(1, next(client, "custom").getInt("n"));
			// The count 2 makes two copies of the command go out, and both are read.
			assertEquals(1, next(client, "custom").getInt("n"));
			t.Stop();
			// Stop releases the UDP port
			SmartLinkTest.awaitFreeUdpPort(connect.getPort());
		}
	}

	@Test
	public void udpStreamThroughCloudPairing() throws Exception {
		try (DatagramSocket cloud = new DatagramSocket(30001, LOOPBACK); final DatagramSocket cam = new DatagramSocket(0, LOOPBACK)) {
			cloud.setSoTimeout(7000);
			cam.setSoTimeout(5000);
			StreamServerTunnel t = bind(new StreamServerTunnel("127.0.0.1", 0, 5000));
			t.Start();
			DatagramPacket reg = receive(cloud);
			assertEquals("registry", new JSONObject(new String(reg.getData(), 0, reg.getLength(), UTF_8)).getString("cmd"));
			// The registry's source is the tunnel's UDP socket, which the camera sends to.
			final SocketAddress tunnel = reg.getSocketAddress();
			byte[] pair = new JSONObject().put("cmd", "pair_dev").put("ip", "127.0.0.1").put("port", cam.getLocalPort()).toString().getBytes(UTF_8);
			cam.send(new DatagramPacket(pair, pair.length, tunnel));
			assertEquals("pair_dev", commands.poll(5, SECONDS).getString("cmd"));
			DatagramPacket hello = receive(cam);
			assertEquals("hello", new String(hello.getData(), 0, hello.getLength(), UTF_8));
			checkStream(new Sender() { public void send(byte[] b) throws Exception { cam.send(new DatagramPacket(b, b.length, tunnel)); } });
			// a command between two frames is no part of either
			byte[] status = new JSONObject().put("cmd", "status").toString().getBytes(UTF_8);
			cam.send(new DatagramPacket(status, status.length, tunnel));
			assertEquals("status", commands.poll(5, SECONDS).getString("cmd"));
			// Sending VIDEO closes off VIDEO2, which must arrive whole, without the status JSON
			// inside it.
			cam.send(new DatagramPacket(VIDEO, VIDEO.length, tunnel));
			assertArrayEquals(VIDEO2, video.poll(5, SECONDS));
			String last;
			// Skips repeated "hello" datagrams until the "ack".
			do {
				DatagramPacket p = receive(cam);
				last = new String(p.getData(), 0, p.getLength(), UTF_8);
			} while (last.equals("hello"));
			assertEquals("ack", last);
			// no more datagrams come in: the heartbeat still goes out, 5 s after the registry
			DatagramPacket beat = receive(cloud);
			assertEquals("heartbit", new String(beat.getData(), 0, beat.getLength(), UTF_8));
			t.Stop();
			SmartLinkTest.awaitFreeUdpPort(reg.getPort());
		}
	}
}
