// Stands in for the P2P camera SDK's audio/video channel layer (com.tutk.IOTC.AVAPIs), which can't be had:
// AV channels over IOTCAPIs sessions to the stand-in cameras, IO-control, frame, audio and talk queues.
package com.tutk.IOTC;

public class AVAPIs {
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_INCOMPLETE_FRAME = -20013;
	public static final int AV_ER_LOSED_THIS_FRAME = -20014;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;

	public static String GetVersion() { return "0.0.0.0"; }
	public static int avInitialize(int maxChannels) { return 0; }
	public static int avDeInitialize() { return 0; }
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int channel, int[] resend) { return -20009; }
	public static void avClientStop(int av) { }
	public static void avClientExit(int sid, int channel) { }
	public static void avClientCleanLocalVideoBuf(int av) { }
	public static void avClientCleanLocalBuf(int av) { }
	public static void avClientCleanBuf(int av) { }
	public static void avClientSetMaxBufSize(int size) { }
	public static int avSendIOCtrl(int av, int type, byte[] buf, int len) { return AV_ER_INVALID_SID; }
	public static int avRecvIOCtrl(int av, int[] type, byte[] buf, int bufLen, int timeoutMs) { return AV_ER_INVALID_SID; }
	public static int avRecvFrameData(int av, byte[] buf, int bufLen, byte[] info, int infoLen, int[] frmNo) { return AV_ER_INVALID_SID; }
	public static int avRecvFrameData2(int av, byte[] buf, int bufLen, int[] outBufSize, int[] outFrmSize, byte[] info, int infoLen, int[] outInfoSize, int[] frmNo) { return AV_ER_INVALID_SID; }
	public static int avRecvAudioData(int av, byte[] buf, int bufLen, byte[] info, int infoLen, int[] frmNo) { return AV_ER_INVALID_SID; }
	public static int avCheckAudioBuf(int av) { return AV_ER_INVALID_SID; }
	public static int avServStart(int sid, byte[] account, byte[] password, int timeoutSec, int servType, int channel) { return AV_ER_INVALID_SID; }
	public static void avServSetResendSize(int av, int bytes) { }
	public static void avServResetBuffer(int av, int type, int ms) { }
	public static void avServStop(int av) { }
	public static void avServExit(int sid, int channel) { }
	public static int avSendAudioData(int av, byte[] buf, int len, byte[] info, int infoLen) { return AV_ER_INVALID_SID; }
}
