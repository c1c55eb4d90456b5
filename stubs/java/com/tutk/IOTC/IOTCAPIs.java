// Stands in for the P2P camera SDK's session layer (com.tutk.IOTC.IOTCAPIs), which can't be had:
// sessions by UID to the in-process stand-in cameras (StandInCamera), LAN search and the library version.
// A session is LAN, or relay when the P2P and LAN connection timeouts were both set to 0.
// Nothing leaves the process; a camera's "address" is loopback.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOTCAPIs {
	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
	public static final int IOTC_ER_UNLICENSE = -10;
	public static final int IOTC_ER_INVALID_SID = -14;
	public static final int IOTC_ER_EXCEED_MAX_SESSION = -48;
	public static final int IOTC_ER_DEVICE_OFFLINE = -90;

	static final int MAX_SESSION = 128;

	public static class St_SInfo {
		public byte Mode;
		public byte[] UID = new byte[21];
		public byte[] RemoteIP = new byte[17];
		public int RemotePort;
	}

	public static class st_LanSearchInfo {
		public byte[] UID = new byte[21];
		public byte[] IP = new byte[17];
		public int port;
	}

	static class Session {
		int _SID;
		StandInCamera _Camera;
		byte _Mode;
		volatile boolean _Closed = false;
	}

	// Connection timeouts (ms) of the P2P and LAN paths; -1 = the default. With both 0 only the
	// relay path is left.
	private static int _P2PTimeout = -1, _LANTimeout = -1;

	private static boolean _Initialized = false;
	private static final Map<Integer, Session> _Sessions = new HashMap<Integer, Session>();
	private static int _NextSID = 0;

	public static String GetVersion() { return "1.0.0.0 (stand-in)"; }

	/**
	 * udpPort is ignored here; the SDK binds its UDP socket to that port, or to a random one for
	 * 0.
	 */
	public static synchronized int IOTC_Initialize2(int udpPort) {
		if(_Initialized)
			return IOTC_ER_ALREADY_INITIALIZED;
		_Initialized = true;
		_P2PTimeout = _LANTimeout = -1;
		return IOTC_ER_NoERROR;
	}

	public static int IOTC_DeInitialize() {
		List<Session> all;
		synchronized (IOTCAPIs.class) {
			all = new ArrayList<Session>(_Sessions.values());
			_Sessions.clear();
			_Initialized = false;
		}
		for(Session s : all)
			Close(s);
		return IOTC_ER_NoERROR;
	}

	public static synchronized int IOTC_Get_SessionID() {
		int sid = FreeSID();
		if(sid < 0)
			return IOTC_ER_EXCEED_MAX_SESSION;
		return sid;
	}

	public static int IOTC_Session_Check(int sid, St_SInfo info) {
		Session s = GetSession(sid);
		if(s == null)
			return IOTC_ER_INVALID_SID;
		if(info != null) {
			info.Mode = s._Mode;
			info.UID = Terminated(s._Camera._UID, 21);
			info.RemoteIP = Terminated(StandInCamera.ADDRESS, 17);
			info.RemotePort = s._Camera._Port;
		}
		return IOTC_ER_NoERROR;
	}

	/**
	 * timeoutMs is ignored: this answers at once, where the SDK listens that long for replies.
	 */
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] outNum, int timeoutMs) {
		List<StandInCamera> cams = StandInCamera.All();
		st_LanSearchInfo[] result = new st_LanSearchInfo[cams.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = new st_LanSearchInfo();
			result[i].UID = Terminated(cams.get(i)._UID, 21);
			result[i].IP = Terminated(StandInCamera.ADDRESS, 17);
			result[i].port = cams.get(i)._Port;
		}
		if(outNum != null && outNum.length > 0)
			outNum[0] = result.length;
		return result;
	}

	public static int IOTC_Connect_ByUID(String uid) {
		StandInCamera cam = StandInCamera.Find(uid);
		if(cam == null)
			return IOTC_ER_DEVICE_OFFLINE;
		synchronized (IOTCAPIs.class) {
			int sid = FreeSID();
			if(sid < 0)
				return IOTC_ER_EXCEED_MAX_SESSION;
			Session s = new Session();
			s._SID = sid;
			s._Camera = cam;
			s._Mode = (byte)(_P2PTimeout == 0 && _LANTimeout == 0 ? 1 : 2);
			_Sessions.put(sid, s);
			return sid;
		}
	}

	// Connects run to completion at once here, so there is never one in progress to stop.
	public static void IOTC_Connect_Stop() { }

	public static int IOTC_Connect_Stop_BySID(int sid) {
		return IOTC_ER_NoERROR;
	}

	public static void IOTC_Session_Close(int sid) {
		Session s;
		synchronized (IOTCAPIs.class) {
			s = _Sessions.remove(sid);
		}
		if(s != null)
			Close(s);
	}

	public static void IOTC_Setup_P2PConnection_Timeout(int timeout) { _P2PTimeout = timeout; }
	public static void IOTC_Setup_LANConnection_Timeout(int timeout) { _LANTimeout = timeout; }
	/**
	 * Returns success without rebinding anything, where the SDK reopens its socket on udpPort.
	 */
	public static int IOTC_ReInitSocket(int udpPort) { return IOTC_ER_NoERROR; }

	static synchronized Session GetSession(int sid) {
		Session s = _Sessions.get(sid);
		if(s == null || s._Closed)
			return null;
		return s;
	}

	private static void Close(Session s) {
		s._Closed = true;
		AVAPIs.CloseSession(s._SID);
	}

	private static int FreeSID() {
		for(int n = 0; n < MAX_SESSION; n++) {
			int sid = (_NextSID + n) % MAX_SESSION;
			if(!_Sessions.containsKey(sid)) {
				_NextSID = (sid + 1) % MAX_SESSION;
				return sid;
			}
		}
		return -1;
	}

	static byte[] Terminated(String s, int size) {
		byte[] b = new byte[size];
		byte[] src = s.getBytes();
		System.arraycopy(src, 0, b, 0, Math.min(src.length, size - 1));
		return b;
	}
}
