// Stands in for the P2P camera SDK's audio/video channel layer (com.tutk.IOTC.AVAPIs), which can't be had:
// AV channels over IOTCAPIs sessions to the in-process stand-in cameras (StandInCamera), opened with the
// password check; IO-control queues with timeouts, video and audio frame queues, and the speaker (talk)
// channel the app serves to the camera.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AVAPIs {
	public static final int AV_ER_INVALID_ARG = -20000;
	public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_TIMEOUT = -20011;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_INCOMPLETE_FRAME = -20013;
	public static final int AV_ER_LOSED_THIS_FRAME = -20014;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
	public static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;

	static final int MAX_VIDEO_QUEUE = 100;
	static final int MAX_AUDIO_QUEUE = 100;

	static class Frame {
		byte[] _Data;
		byte[] _Info;
		int _No;
	}

	// One AV channel: the app's end of a camera channel (client), or the speaker channel the app serves.
	static class Link {
		int _Index;
		int _SID;
		int _Channel;
		boolean _Speaker;
		StandInCamera _Camera;
		StandInCamera.Playback _Playback;
		volatile boolean _Closed = false;
		volatile boolean _VideoOn = false;
		volatile boolean _AudioOn = false;
		int _VideoNo = 0;
		int _AudioNo = 0;
		final LinkedList<Object[]> _IOQueue = new LinkedList<Object[]>();
		final LinkedList<Frame> _VideoQueue = new LinkedList<Frame>();
		final LinkedList<Frame> _AudioQueue = new LinkedList<Frame>();

		void PutIOCtrl(int type, byte[] data) {
			synchronized (this) {
				_IOQueue.add(new Object[] { type, data });
				notifyAll();
			}
		}

		void PutVideo(byte[] data, byte[] info) {
			synchronized (this) {
				Frame f = new Frame();
				f._Data = data;
				f._Info = info;
				f._No = _VideoNo++;
				_VideoQueue.add(f);
				while(_VideoQueue.size() > MAX_VIDEO_QUEUE)
					_VideoQueue.removeFirst();
			}
		}

		void PutAudio(byte[] data, byte[] info) {
			synchronized (this) {
				Frame f = new Frame();
				f._Data = data;
				f._Info = info;
				f._No = _AudioNo++;
				_AudioQueue.add(f);
				while(_AudioQueue.size() > MAX_AUDIO_QUEUE)
					_AudioQueue.removeFirst();
			}
		}
	}

	private static int _MaxChannels = 128;
	private static final Map<Integer, Link> _Links = new HashMap<Integer, Link>();
	private static int _NextIndex = 0;

	public static String GetVersion() { return "1.0.0.0 (stand-in)"; }

	public static synchronized int avInitialize(int maxChannels) {
		if(maxChannels > 0)
			_MaxChannels = maxChannels;
		return _MaxChannels;
	}

	public static int avDeInitialize() {
		List<Link> all;
		synchronized (AVAPIs.class) {
			all = new ArrayList<Link>(_Links.values());
			_Links.clear();
		}
		for(Link l : all)
			Close(l);
		return 0;
	}

	/**
	 * timeoutSec is ignored. The call returns at once with a channel index or an error, whereas
	 * the SDK's avClientStart2 waits up to that many seconds for the device to answer.
	 */
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int channel, int[] resend) {
		IOTCAPIs.Session s = IOTCAPIs.GetSession(sid);
		if(s == null)
			return AV_ER_INVALID_SID;
		StandInCamera cam = s._Camera;
		if(!cam.CheckPassword(account, password))
			return AV_ER_WRONG_VIEWACCorPWD;
		StandInCamera.Playback pb = null;
		if(channel < 0 || channel >= cam._Channels) {
			// no camera channel and no playback served there
			pb = cam.PlaybackOn(sid, channel);
			if(pb == null)
				return AV_ER_TIMEOUT;
		}
		Link l = new Link();
		l._SID = sid;
		l._Channel = channel;
		l._Camera = cam;
		l._Playback = pb;
		int index = Add(l);
		if(index < 0)
			return index;
		if(servType != null && servType.length > 0)
			servType[0] = cam.ServiceType();
		if(resend != null && resend.length > 0)
			resend[0] = 1;
		cam.Attach(l);
		return index;
	}

	public static void avClientStop(int av) {
		Link l;
		synchronized (AVAPIs.class) {
			l = _Links.remove(av);
		}
		if(l != null)
			Close(l);
	}

	// Starts finish at once here, so there is never one pending to cancel.
	public static void avClientExit(int sid, int channel) { }

	public static void avClientCleanLocalVideoBuf(int av) {
		Link l = Get(av);
		if(l != null)
			synchronized (l) { l._VideoQueue.clear(); }
	}

	public static void avClientCleanLocalBuf(int av) {
		Link l = Get(av);
		if(l != null)
			synchronized (l) { l._VideoQueue.clear(); l._AudioQueue.clear(); }
	}

	public static void avClientCleanBuf(int av) {
		avClientCleanLocalBuf(av);
	}

	/**
	 * The size is ignored here, unlike the SDK, where this call sets the client's video buffer
	 * size. Video and audio queues stay capped at MAX_VIDEO_QUEUE and MAX_AUDIO_QUEUE frames, with
	 * the oldest dropped first.
	 */
	public static void avClientSetMaxBufSize(int size) { }

	public static int avSendIOCtrl(int av, int type, byte[] buf, int len) {
		Link l = Get(av);
		if(l == null)
			return AV_ER_INVALID_SID;
		if(buf == null || len < 0 || len > buf.length)
			return AV_ER_INVALID_ARG;
		byte[] data = new byte[len];
		System.arraycopy(buf, 0, data, 0, len);
		l._Camera.OnIOCtrl(l, type, data);
		return 0;
	}

	public static int avRecvIOCtrl(int av, int[] type, byte[] buf, int bufLen, int timeoutMs) {
		Link l = Get(av);
		if(l == null)
			return AV_ER_INVALID_SID;
		long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
		Object[] io;
		synchronized (l) {
			while(l._IOQueue.isEmpty() && !l._Closed) {
				long left = end - System.currentTimeMillis();
				if(left <= 0)
					return AV_ER_TIMEOUT;
				try {
					l.wait(left);
				} catch (InterruptedException e) {
					return AV_ER_TIMEOUT;
				}
			}
			if(l._Closed)
				return AV_ER_INVALID_SID;
			io = l._IOQueue.removeFirst();
		}
		byte[] data = (byte[])io[1];
		int n = Math.min(data.length, Math.min(bufLen, buf.length));
		System.arraycopy(data, 0, buf, 0, n);
		if(type != null && type.length > 0)
			type[0] = (Integer)io[0];
		return n;
	}

	public static int avRecvFrameData(int av, byte[] buf, int bufLen, byte[] info, int infoLen, int[] frmNo) {
		return avRecvFrameData2(av, buf, bufLen, null, null, info, infoLen, null, frmNo);
	}

	public static int avRecvFrameData2(int av, byte[] buf, int bufLen, int[] outBufSize, int[] outFrmSize, byte[] info, int infoLen, int[] outInfoSize, int[] frmNo) {
		Link l = Get(av);
		if(l == null)
			return AV_ER_INVALID_SID;
		Frame f;
		synchronized (l) {
			f = l._VideoQueue.poll();
		}
		return Deliver(l, f, buf, bufLen, outBufSize, outFrmSize, info, infoLen, outInfoSize, frmNo);
	}

	public static int avRecvAudioData(int av, byte[] buf, int bufLen, byte[] info, int infoLen, int[] frmNo) {
		Link l = Get(av);
		if(l == null)
			return AV_ER_INVALID_SID;
		Frame f;
		synchronized (l) {
			f = l._AudioQueue.poll();
		}
		return Deliver(l, f, buf, bufLen, null, null, info, infoLen, null, frmNo);
	}

	public static int avCheckAudioBuf(int av) {
		Link l = Get(av);
		if(l == null)
			return AV_ER_INVALID_SID;
		synchronized (l) {
			return l._AudioQueue.size();
		}
	}

	// Serves the speaker channel: waits for the camera to join it after its speaker-start request.
	public static int avServStart(int sid, byte[] account, byte[] password, int timeoutSec, int servType, int channel) {
		IOTCAPIs.Session s = IOTCAPIs.GetSession(sid);
		if(s == null)
			return AV_ER_INVALID_SID;
		long end = System.currentTimeMillis() + Math.max(0, timeoutSec) * 1000L;
		while(!s._Camera.SpeakerRequested(sid, channel)) {
			if(System.currentTimeMillis() >= end || s._Closed)
				return AV_ER_TIMEOUT;
			Sleep(10);
		}
		Link l = new Link();
		l._SID = sid;
		l._Channel = channel;
		l._Camera = s._Camera;
		l._Speaker = true;
		int index = Add(l);
		if(index >= 0)
			s._Camera.Attach(l);
		return index;
	}

	/**
	 * Both calls do nothing here, unlike the SDK, which sets the server's resend buffer size and
	 * resets its send buffer on these calls.
	 */
	public static void avServSetResendSize(int av, int bytes) { }
	public static void avServResetBuffer(int av, int type, int ms) { }

	public static void avServStop(int av) {
		avClientStop(av);
	}

	public static void avServExit(int sid, int channel) { }

	/**
	 * Nothing is sent. The call only adds len to the camera's TalkBytes count and ignores the
	 * bytes in buf and info, whereas the SDK sends the audio frame to the client on the channel.
	 */
	public static int avSendAudioData(int av, byte[] buf, int len, byte[] info, int infoLen) {
		Link l = Get(av);
		if(l == null || !l._Speaker)
			return AV_ER_INVALID_SID;
		if(buf == null || len < 0 || len > buf.length)
			return AV_ER_INVALID_ARG;
		if(!l._Camera.OnTalkAudio(l, len))
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		return 0;
	}

	static synchronized void CloseSession(int sid) {
		List<Integer> gone = new ArrayList<Integer>();
		for(Map.Entry<Integer, Link> e : _Links.entrySet())
			if(e.getValue()._SID == sid)
				gone.add(e.getKey());
		for(Integer i : gone)
			Close(_Links.remove(i));
	}

	private static int Deliver(Link l, Frame f, byte[] buf, int bufLen, int[] outBufSize, int[] outFrmSize, byte[] info, int infoLen, int[] outInfoSize, int[] frmNo) {
		if(f == null)
			return l._Closed ? AV_ER_SESSION_CLOSE_BY_REMOTE : AV_ER_DATA_NOREADY;
		if(frmNo != null && frmNo.length > 0)
			frmNo[0] = f._No;
		if(f._Data.length > Math.min(bufLen, buf.length))
			return AV_ER_LOSED_THIS_FRAME;
		System.arraycopy(f._Data, 0, buf, 0, f._Data.length);
		int n = 0;
		if(info != null) {
			n = Math.min(f._Info.length, Math.min(infoLen, info.length));
			System.arraycopy(f._Info, 0, info, 0, n);
		}
		if(outBufSize != null && outBufSize.length > 0)
			outBufSize[0] = f._Data.length;
		if(outFrmSize != null && outFrmSize.length > 0)
			outFrmSize[0] = f._Data.length;
		if(outInfoSize != null && outInfoSize.length > 0)
			outInfoSize[0] = n;
		return f._Data.length;
	}

	private static synchronized int Add(Link l) {
		if(_Links.size() >= _MaxChannels)
			return AV_ER_EXCEED_MAX_CHANNEL;
		while(_Links.containsKey(_NextIndex))
			_NextIndex = (_NextIndex + 1) % 0x10000;
		l._Index = _NextIndex;
		_Links.put(l._Index, l);
		_NextIndex = (_NextIndex + 1) % 0x10000;
		return l._Index;
	}

	private static synchronized Link Get(int av) {
		Link l = _Links.get(av);
		if(l == null || l._Closed)
			return null;
		return l;
	}

	private static void Close(Link l) {
		synchronized (l) {
			l._Closed = true;
			l.notifyAll();
		}
		l._Camera.Detach(l);
	}

	private static void Sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
