// Stands in for a P2P IP camera (a device): in-process, reached through the IOTCAPIs/AVAPIs replacement.
package com.tutk.IOTC;

public class StandInCamera {
	public static StandInCamera Find(String uid) { return null; }
	public byte[] LastIoctrl(int type) { return null; }
	public long TalkBytes() { return 0; }
}
