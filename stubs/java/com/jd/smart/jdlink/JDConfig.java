package com.jd.smart.jdlink;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for JD's JoyLink Wi-Fi provisioning SDK (com.jd.smart.jdlink.JDConfig), which can't be had,
 * with the members JoyLink calls. A session (init) keeps the Wi-Fi settings given to startWifiConfig
 * until its timeout or release; each loop() sends them to the device in one UDP datagram, on this
 * machine only (127.0.0.1, port CONFIG_PORT): SSID, password and secret key, each as one length byte
 * and its UTF-8 bytes. The device answers JoyLink itself ("ok" to UDP port 8208).
 */
public class JDConfig {
	public static final int CONFIG_PORT = 8207;
	private static final JDConfig _Instance = new JDConfig();
	private final Map<Long, Session> _Sessions = new HashMap<Long, Session>();
	private long _LastSession = 0;

	private static class Session {
		long _Deadline;
		byte[] _Config = null;
		DatagramSocket _Socket = null;
	}

	public static JDConfig getInstance() {
		return _Instance;
	}

	public String getVersion() {
		return "stand-in 1.0";
	}

	public synchronized long init(int flags, int timeoutMs) {
		Session s = new Session();
		s._Deadline = System.currentTimeMillis() + timeoutMs;
		_Sessions.put(++_LastSession, s);
		return _LastSession;
	}

	public synchronized int startWifiConfig(long session, String ssid, int ssidLen, String pwd, int pwdLen, String key, int keyLen, byte[] exInfo) {
		Session s = _Sessions.get(session);
		if (s == null) return -1;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String field : new String[] { ssid.substring(0, ssidLen), pwd.substring(0, pwdLen), key.substring(0, keyLen) }) {
				byte[] b = field.getBytes(StandardCharsets.UTF_8);
				out.write(b.length);
				out.write(b);
			}
			s._Config = out.toByteArray();
			s._Socket = new DatagramSocket();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized int loop(long session) {
		Session s = _Sessions.get(session);
		if (s == null || s._Socket == null || System.currentTimeMillis() > s._Deadline) return -1;
		try {
			s._Socket.send(new DatagramPacket(s._Config, s._Config.length, InetAddress.getLoopbackAddress(), CONFIG_PORT));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized void release(long session) {
		Session s = _Sessions.remove(session);
		if (s != null && s._Socket != null) s._Socket.close();
	}
}
