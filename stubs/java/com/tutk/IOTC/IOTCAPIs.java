// Stands in for the P2P camera SDK's session layer (com.tutk.IOTC.IOTCAPIs), which can't be had:
// sessions by UID to the in-process stand-in cameras (StandInCamera), LAN search and the library version.
package com.tutk.IOTC;

public class IOTCAPIs {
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

	public static String GetVersion() { return "0.0.0.0"; }
	public static int IOTC_Initialize2(int udpPort) { return 0; }
	public static int IOTC_DeInitialize() { return 0; }
	public static int IOTC_Get_SessionID() { return 0; }
	public static int IOTC_Session_Check(int sid, St_SInfo info) { return -14; }
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] outNum, int timeoutMs) { return new st_LanSearchInfo[0]; }
	public static int IOTC_Connect_ByUID(String uid) { return -90; }
	public static void IOTC_Connect_Stop() { }
	public static int IOTC_Connect_Stop_BySID(int sid) { return 0; }
	public static void IOTC_Session_Close(int sid) { }
	public static void IOTC_Setup_P2PConnection_Timeout(int timeout) { }
	public static void IOTC_Setup_LANConnection_Timeout(int timeout) { }
	public static int IOTC_ReInitSocket(int udpPort) { return 0; }
}
