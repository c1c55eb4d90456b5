package com.torsavio.cloud;

public class P2PTunnel extends AbstractObject.ITunnel {

	public static class ConnectStatus {
		static public final int Connected = 2;
		static public final int Connecting = 1;
		static public final int Disconnect = 0;
		static public final int Initial = -1;
		/**
		 * Negative codes are failure states, zero is disconnected, and positive codes mark
		 * progress up to streaming.
		 */
		static public final int MaxSession = -8;
		static public final int NoRespone = -3;
		static public final int Offline = -5;
		static public final int Reset = -2;
		static public final int Retrieving = 3;
		static public final int SessionFail = -6;
		static public final int Streaming = 4;
		static public final int Unknown = -255;
		static public final int Unlicense = -7;
		static public final int WrongPassword = -4;
	}

	public static class p2pFrameInfo
	{
		public short _CodecID = 0;
		public byte _Flags = 0;
		public byte _CamID = -1;
		public byte _OnlineClientNum = 0;
		public byte[] _Reserve1 = new byte[3];
		public int _Reserve2 = 0;
		public long _TimeStamp = 0;

		public p2pFrameInfo(byte[] b) {
			try
			{
				// Construction never throws; on a null or short buffer the fields keep their
				// defaults, such as _CamID of -1.
				Update(b);
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
		}

		public boolean Update(byte[] b) {
			try {
				// Only the first 16 bytes are read, yet the check demands at least 24, so a 16 to
				// 23 byte buffer leaves every field unchanged and returns false.
				if(null != b && b.length >= 24) {
					// Big-endian frame header; returns false when the buffer is too short
					_CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(b, 0, 2);
					_Flags =  b[2];
					_CamID =  b[3];
					_OnlineClientNum =  b[4];
					_Reserve1[0] =  b[5];
					_Reserve1[1] =  b[6];
					_Reserve1[2] =  b[7];
					_Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(b, 8, 4);
					// A 4-byte timestamp widened into a long, so values stay within 32 bits.
					_TimeStamp = P2PCommand.Packet.byteArrayToInt_Big(b, 12, 4);
					return true;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
			return false;
		}
	}

	public static abstract class ICommandCallback extends AbstractObject.ICallback {
		public abstract void OnData(int nCmdID, int nLen, byte[] account);
	}

	private class StreamFrame {
		public int _Codec = -1;
		public int _Index = -1;
		public long _TimeStamp = -1;
		public byte[] _Buf = null;
		boolean _isKeyFrame = false;

		public StreamFrame(int index, int nCodec, boolean isKeyFrame, byte[] buf, int len, long timeStamp) {
			try {
				_Index = index;
				_isKeyFrame = isKeyFrame;
				_Codec = nCodec;
				_TimeStamp = timeStamp;
				// The copy is sized by len rather than buf.length, so len must not exceed
				// buf.length.
				_Buf = new byte[len];
				System.arraycopy(buf, 0, _Buf, 0, _Buf.length);
			} catch (Exception e) {
			}
		}
	}

	private class VideoThread extends Thread {
	}
}
