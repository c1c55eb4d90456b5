// Stands in for a P2P IP camera (a device), in-process, reached only through the IOTCAPIs/AVAPIs
// replacement. Which cameras exist is the system property mycamview.cameras =
// UID:password:channels[,UID:password:channels...] (default below); it is read again whenever it changes,
// which gives fresh cameras.
//
// What a camera does, all from its own state and the request:
// - AV channels 0..channels-1 open with any account and the camera's password (a wrong one gives -20009).
//   servType: separate audio (0x400000), multichannel (0x800) when it has more than one channel.
// - Video after IPCAM_START (511) until 767: a 160x120 JPEG of one plain colour per channel (0 red,
//   1 green, 2 blue, 3 yellow, 4 magenta, 5 cyan, 6 white, 7 grey, then again) in a black border, 10 frames a second,
//   every frame a key frame; frame info codec 1 (MJPEG). Audio after 768 until 769: 100 ms frames of
//   8 kHz unsigned 8-bit PCM, a tone of 400 + 100 * channel Hz, frame info codec 140 (PCM).
//   Frame info (24 bytes, big-endian): codec u16 @0, flags @2 (1 = key), channel @3, viewers @4,
//   timestamp u32 ms @12.
// - Talk: after SPEAKERSTART (848, channel @0) the camera joins the speaker channel the app serves with
//   avServStart on that channel, and counts the audio bytes it receives (TalkBytes) until 849.
// - Event schedule (its clock is UTC): on channel c an event starts at every whole multiple of 10 minutes
//   since the epoch plus c minutes, lasts 5 seconds, and has type 1 (motion) or 3 (IO alarm) by turns
//   (1 when k + c is even, k = the multiple). Events of the last 24 hours are kept, except those deleted
//   (794 command 8) or older than the last format (896). The list (792) answers with the oldest 160 events
//   of the range (all channels in time order), in packets of up to 80 records (record channel = c + 1);
//   the app asks again from the last one for the next page. No events: total 0, end flag 1.
//   Playback (794 command 0x10) opens AV channel 16 + c for the event:
//   its 50 frames (the channel colour at half brightness) at 10 a second, then 795 with command 7 (end)
//   on the channel the request came on; command 0 pauses and resumes, 1 stops.
// - Every SET it keeps (per camera channel the request came on) and returns on the matching GET; device
//   and network info, Wi-Fi list and change, password change (the new one is then checked), firmware
//   update (one newer version waits), time zone, SD card, light, PIR, alarm, schedules, pairing, PTZ.
package com.tutk.IOTC;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.imageio.ImageIO;

public class StandInCamera {
	public static final String CAMERAS_PROPERTY = "mycamview.cameras";
	public static final String DEFAULT_CAMERAS = "STANDINCAM0000000001:123456:4,STANDINCAM0000000002:123456:1";
	static final String ADDRESS = "127.0.0.1";

	static final int FRAME_MS = 100;
	static final int WIDTH = 160;
	static final int HEIGHT = 120;
	static final int CODEC_MJPEG = 1;
	static final int CODEC_PCM = 140;
	static final int AUDIO_RATE = 8000;
	static final long EVENT_INTERVAL = 10 * 60 * 1000L;
	static final long EVENT_CHANNEL_OFFSET = 60 * 1000L;
	static final long EVENT_LENGTH = 5000L;
	static final long EVENT_KEEP = 24 * 60 * 60 * 1000L;
	static final int EVENTS_PER_PACKET = 80;
	static final int EVENTS_PER_PAGE = 160;
	static final int PLAYBACK_CHANNEL_BASE = 16;
	static final int STORAGE_TOTAL_MB = 32768;
	static final int[] COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFFFFFF, 0x808080 };

	// A playback of one event on its own AV channel.
	static class Playback {
		int _SID;
		int _Channel;
		int _PbChannel;
		long _EventTime;
		AVAPIs.Link _Control;
		AVAPIs.Link _Stream;
		int _Frame = 0;
		boolean _Paused = false;
		boolean _Ended = false;
	}

	static class AccessPoint {
		String _Ssid;
		byte _Mode;
		byte _EncType;
		byte _Signal;
	}

	private static String _Setting = null;
	private static List<StandInCamera> _Cameras = new ArrayList<StandInCamera>();
	private static final List<StandInCamera> _Running = new ArrayList<StandInCamera>();
	private static final Map<Integer, byte[]> _Jpegs = new HashMap<Integer, byte[]>();
	private static Thread _Clock = null;

	final String _UID;
	final int _Channels;
	final int _Port;
	private final long _Born = System.currentTimeMillis();
	private volatile String _Password;
	private long _TalkBytes = 0;
	private final List<AVAPIs.Link> _Links = new ArrayList<AVAPIs.Link>();
	private final Map<Integer, byte[]> _LastIoctrl = new HashMap<Integer, byte[]>();
	private final Map<String, Integer> _Values = new HashMap<String, Integer>();
	private final Map<String, byte[]> _Blobs = new HashMap<String, byte[]>();
	private final Set<String> _SpeakerRequests = new HashSet<String>();
	private final Map<Integer, Playback> _Playbacks = new HashMap<Integer, Playback>();
	private final Set<Long> _Deleted = new HashSet<Long>();
	private final Set<Integer> _Paired = new HashSet<Integer>();
	private final List<AccessPoint> _AccessPoints = new ArrayList<AccessPoint>();
	private String _WifiSsid;
	private byte[] _WifiPassword = new byte[0];
	private long _FormattedAt = 0;
	private int _FwVersion = 0x01000001;
	private int _FwAvailable = 0x01000002;
	private int _TxVersion = 0x01000001;
	private byte _FwCtrl = 0;
	private byte[] _TimeZone;

	StandInCamera(String uid, String password, int channels, int port) {
		_UID = uid;
		_Password = password;
		_Channels = channels;
		_Port = port;
		// the access points around it, the first one joined
		String[] names = { "-HOME", "-OFFICE", "-GUEST" };
		byte[] enc = { 10, 6, 1 };
		for(int i = 0; i < names.length; i++) {
			AccessPoint ap = new AccessPoint();
			ap._Ssid = uid.substring(Math.max(0, uid.length() - 4)) + names[i];
			ap._Mode = 1;
			ap._EncType = enc[i];
			ap._Signal = (byte)(90 - 25 * i);
			_AccessPoints.add(ap);
		}
		_WifiSsid = _AccessPoints.get(0)._Ssid;
		_TimeZone = new byte[268];
		PutInt(_TimeZone, 0, 268);
		PutInt(_TimeZone, 4, 1);
		PutInt(_TimeZone, 8, 0);
		PutStr(_TimeZone, 12, "UTC", 256);
	}

	// ------------------------------------------------------------------ test-facing

	public static StandInCamera Find(String uid) {
		if(uid == null)
			return null;
		for(StandInCamera c : All())
			if(c._UID.equals(uid.trim()))
				return c;
		return null;
	}

	public synchronized byte[] LastIoctrl(int type) {
		byte[] b = _LastIoctrl.get(type);
		return b == null ? null : b.clone();
	}

	public synchronized long TalkBytes() {
		return _TalkBytes;
	}

	// ------------------------------------------------------------------ cameras

	static synchronized List<StandInCamera> All() {
		String setting = System.getProperty(CAMERAS_PROPERTY, DEFAULT_CAMERAS);
		if(!setting.equals(_Setting)) {
			List<StandInCamera> cams = new ArrayList<StandInCamera>();
			for(String item : setting.split(",")) {
				String[] f = item.trim().split(":");
				if(f.length < 2 || f[0].length() == 0)
					continue;
				int channels = 1;
				try {
					if(f.length > 2)
						channels = Math.max(1, Integer.parseInt(f[2].trim()));
				} catch (NumberFormatException e) {
				}
				cams.add(new StandInCamera(f[0].trim(), f[1], channels, 32100 + cams.size()));
			}
			_Cameras = cams;
			_Setting = setting;
		}
		return new ArrayList<StandInCamera>(_Cameras);
	}

	// ------------------------------------------------------------------ AV channels

	boolean CheckPassword(String account, String password) {
		return password != null && password.equals(_Password);
	}

	int ServiceType() {
		return 0x400000 | (_Channels > 1 ? 0x800 : 0);
	}

	synchronized Playback PlaybackOn(int sid, int pbChannel) {
		Playback pb = _Playbacks.get(pbChannel);
		if(pb == null || pb._SID != sid || pb._Stream != null)
			return null;
		return pb;
	}

	void Attach(AVAPIs.Link l) {
		synchronized (this) {
			_Links.add(l);
			if(l._Playback != null)
				l._Playback._Stream = l;
		}
		StartClock(this);
	}

	synchronized void Detach(AVAPIs.Link l) {
		_Links.remove(l);
		if(l._Playback != null && l._Playback._Stream == l)
			l._Playback._Stream = null;
		for(Playback pb : new ArrayList<Playback>(_Playbacks.values()))
			if(pb._Control == l)
				pb._Control = null;
	}

	synchronized boolean SpeakerRequested(int sid, int channel) {
		return _SpeakerRequests.contains(sid + ":" + channel);
	}

	synchronized boolean OnTalkAudio(AVAPIs.Link l, int len) {
		if(!_SpeakerRequests.contains(l._SID + ":" + l._Channel))
			return false;
		_TalkBytes += len;
		return true;
	}

	// ------------------------------------------------------------------ IO controls

	void OnIOCtrl(AVAPIs.Link l, int type, byte[] data) {
		byte[] reply;
		synchronized (this) {
			_LastIoctrl.put(type, data.clone());
			reply = Answer(l, type, data);
		}
		if(reply != null)
			l.PutIOCtrl(type + 1, reply);
	}

	private byte[] Answer(AVAPIs.Link l, int type, byte[] d) {
		int ch = l._Channel;
		int reqCh = Int(d, 0);
		switch(type) {
			case 511: l._VideoOn = true; return null;
			case 767: l._VideoOn = false; return null;
			case 768: l._AudioOn = true; return null;
			case 769: l._AudioOn = false; return null;
			case 848: _SpeakerRequests.add(l._SID + ":" + reqCh); return null;
			case 849: _SpeakerRequests.remove(l._SID + ":" + reqCh); return null;
			case 4097: // PTZ: control @0, speed @1, channel @5; the camera keeps its moves
				Set("ptz:" + (d.length > 5 ? d[5] : ch), Get("ptz:" + (d.length > 5 ? d[5] : ch), 0) + 1);
				return null;

			// settings: SET keeps the value, GET returns it (channel of the AV channel the request came on)
			case 784: Set("record:" + ch, Int(d, 4)); return Result(0, 1);
			case 786: return ChannelValue(reqCh, Get("record:" + ch, 0));
			case 804: Set("motion:" + ch, Int(d, 4)); return Result(0, 1);
			case 806: return ChannelValue(reqCh, Get("motion:" + ch, 50));
			case 800: Set("quality:" + ch, Byte(d, 4)); return Result(0, 4);
			case 802: return ChannelValue(reqCh, Get("quality:" + ch, 3));
			case 864: Set("environment:" + ch, Byte(d, 4)); return ChannelValue(reqCh, 0);
			case 866: return ChannelValue(reqCh, Get("environment:" + ch, 0));
			case 880: Set("videomode:" + ch, Byte(d, 4)); return ChannelByte5(reqCh, Get("videomode:" + ch, 0));
			case 882: return ChannelByte5(reqCh, Get("videomode:" + ch, 0));
			case 1066: Set("resolution:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("resolution:" + ch, 0));
			case 1068: return ChannelByte5(reqCh, Get("resolution:" + ch, 0));
			case 1046: Set("overwrite:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("overwrite:" + ch, 1));
			case 1044: return ChannelValue(reqCh, Get("overwrite:" + ch, 1));
			case 1052: Set("duration:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("duration:" + ch, 60));
			case 1050: return ChannelValue(reqCh, Get("duration:" + ch, 60));
			case 1060: Set("recsetup:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("recsetup:" + ch, 1));
			case 1058: return ChannelValue(reqCh, Get("recsetup:" + ch, 1));
			case 1062: Set("brightness:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("brightness:" + ch, 50));
			case 1064: return ChannelValue(reqCh, Get("brightness:" + ch, 50));
			case 1072: Set("devalarm:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("devalarm:" + ch, 0));
			case 1074: return ChannelValue(reqCh, Get("devalarm:" + ch, 0));
			case 1076: Set("videoout:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("videoout:" + ch, 1));
			case 1078: return ChannelValue(reqCh, Get("videoout:" + ch, 1));
			case 1088: Set("buzzer:" + ch, Int(d, 4)); return ChannelValue(reqCh, Get("buzzer:" + ch, 1));
			case 1090: return ChannelValue(reqCh, Get("buzzer:" + ch, 1));

			// light, PIR, alarm (the camera's own commands)
			case 1793: return ChannelValue(reqCh, Get("light:" + ch, 0));
			case 1795: Set("light:" + ch, Int(d, 4) != 0 ? 1 : 0); return Result(0, 8);
			case 1120: return new byte[] { (byte)reqCh, 0, (byte)Get("light:" + ch, 0), 0, 0, 0, 0, 0 };
			case 1797: {
				byte[] b = Blob("lightconfig:" + ch, DefaultLightConfig());
				PutInt(b, 0, reqCh);
				return b;
			}
			case 1799: _Blobs.put("lightconfig:" + ch, Arrays.copyOf(d, 36)); return Result(0, 4);
			case 1108: Set("alarm:" + ch, Int(d, 4) != 0 ? 1 : 0); return Result(0, 4);
			case 1106: return ChannelValue(reqCh, Get("alarm:" + ch, 0));
			case 1114: return ChannelValue(reqCh, Get("pir:" + ch, 1));

			// device
			case 816: return DeviceInfo();
			case 1082: {
				byte[] b = new byte[70];
				PutStr(b, 4, ADDRESS, 16);
				PutStr(b, 20, ADDRESS, 16);
				PutStr(b, 36, "255.0.0.0", 16);
				return b;
			}
			case 808: {
				byte[] b = new byte[4 + 4 * _Channels];
				PutInt(b, 0, _Channels);
				for(int i = 0; i < _Channels; i++) {
					b[4 + 4 * i] = (byte)i;
					b[6 + 4 * i] = (byte)i;
				}
				return b;
			}
			case 4144: {
				byte[] b = new byte[90];
				for(int i = 0; i < Math.min(4, _Channels); i++)
					PutStr(b, 20 * i, VersionText(_TxVersion), 20);
				PutStr(b, 80, "1.0", 10);
				return b;
			}
			case 818: {
				String oldPassword = Str(d, 0, 32);
				String newPassword = Str(d, 32, 32);
				if(!oldPassword.equals(_Password) || newPassword.length() == 0)
					return Result(-1, 4);
				_Password = newPassword;
				return Result(0, 4);
			}
			case 832: {
				byte[] b = new byte[4 + 36 * _AccessPoints.size()];
				PutInt(b, 0, _AccessPoints.size());
				for(int i = 0; i < _AccessPoints.size(); i++) {
					AccessPoint ap = _AccessPoints.get(i);
					int o = 4 + 36 * i;
					PutStr(b, o, ap._Ssid, 32);
					b[o + 32] = ap._Mode;
					b[o + 33] = ap._EncType;
					b[o + 34] = ap._Signal;
					b[o + 35] = (byte)(ap._Ssid.equals(_WifiSsid) ? 1 : 0);
				}
				return b;
			}
			case 834: {
				String ssid = Str(d, 0, 32);
				if(ssid.length() == 0)
					return Result(-1, 4);
				AccessPoint found = null;
				for(AccessPoint ap : _AccessPoints)
					if(ap._Ssid.equals(ssid))
						found = ap;
				if(found == null) {
					found = new AccessPoint();
					found._Ssid = ssid;
					found._Signal = 50;
					_AccessPoints.add(found);
				}
				found._Mode = (byte)Byte(d, 64);
				found._EncType = (byte)Byte(d, 65);
				_WifiSsid = ssid;
				_WifiPassword = Arrays.copyOfRange(d, 32, Math.min(d.length, 64));
				return Result(0, 4);
			}
			case 928: return _TimeZone.clone();
			case 944: {
				System.arraycopy(d, 0, _TimeZone, 0, Math.min(d.length, _TimeZone.length));
				return _TimeZone.clone();
			}
			case 4188: return new byte[] { 1, 0, 0, 0 };
			case 896: {
				_FormattedAt = System.currentTimeMillis();
				_Deleted.clear();
				byte[] b = new byte[8];
				PutInt(b, 0, reqCh);
				b[5] = 1;
				return b;
			}

			// firmware: one newer version waits until 1032 installs it
			case 1127: return Result(_FwAvailable > _FwVersion ? 1 : 0, 4);
			case 1032: {
				if(_FwAvailable <= _FwVersion)
					return Result(0, 4);
				_FwVersion = _FwAvailable;
				_TxVersion = _FwAvailable;
				return Result(1, 4);
			}
			case 1030: {
				_FwCtrl = (byte)Byte(d, 4);
				byte[] b = new byte[12];
				b[0] = _FwCtrl;
				b[1] = (byte)(_FwAvailable > _FwVersion ? 1 : 0);
				PutInt(b, 4, _FwVersion);
				PutInt(b, 8, _TxVersion);
				return b;
			}

			// schedules, record time, pairing, battery
			case 4128: {
				if(d.length >= 36)
					_Blobs.put("pirschedule:" + Byte(d, 0), Arrays.copyOf(d, 36));
				else
					Set("arm", Byte(d, 0));
				return Result(0, 4);
			}
			case 4130: {
				byte[] b = Blob("pirschedule:" + Byte(d, 0), new byte[36]);
				b[0] = (byte)Byte(d, 0);
				return b;
			}
			case 4132: _Blobs.put("rectime", Arrays.copyOf(d, 4)); return Result(0, 4);
			case 4134: return Blob("rectime", new byte[] { 10, 0, 0, 0 });
			case 4152: _Blobs.put("armschedule", d.clone()); return Result(0, 4);
			case 4154: return Blob("armschedule", new byte[4]);
			case 4146: _Paired.add(Byte(d, 0)); return PairTable();
			case 4148: return PairTable();
			case 4150: _Paired.remove(Byte(d, 0)); return PairTable();
			case 4106: {
				byte[] b = Arrays.copyOf(d, 24);
				long hours = (System.currentTimeMillis() - _Born) / 3600000L;
				b[15] = (byte)Math.max(5, 100 - hours);
				return b;
			}

			// recordings
			case 792: ListEvents(l, d); return null;
			case 794: return PlayControl(l, d);
		}
		return null;
	}

	private byte[] DeviceInfo() {
		byte[] b = new byte[64];
		PutStr(b, 0, "STANDIN-" + _Channels + "CH", 16);
		PutStr(b, 16, "STANDIN", 16);
		PutInt(b, 32, _FwVersion);
		PutInt(b, 36, _TxVersion);
		PutInt(b, 40, STORAGE_TOTAL_MB);
		PutInt(b, 44, Math.max(0, STORAGE_TOTAL_MB - 2 * RecordedEvents()));
		return b;
	}

	private byte[] PairTable() {
		byte[] b = new byte[64];
		for(int i = 0; i < 16; i++)
			PutInt(b, 4 * i, _Paired.contains(i) ? 1 : 0);
		return b;
	}

	private static byte[] DefaultLightConfig() {
		byte[] b = new byte[36];
		PutInt(b, 4, 60);
		PutInt(b, 8, 100);
		PutInt(b, 12, 18);
		PutInt(b, 16, 0);
		PutInt(b, 20, 6);
		PutInt(b, 24, 0);
		Arrays.fill(b, 28, 35, (byte)1);
		return b;
	}

	// ------------------------------------------------------------------ events and playback

	private List<long[]> Events(int channel, long from, long to) {
		List<long[]> list = new ArrayList<long[]>();
		long now = System.currentTimeMillis();
		long first = Math.max(from, Math.max(now - EVENT_KEEP, _FormattedAt + 1));
		long last = Math.min(to, now - EVENT_LENGTH);
		for(int c = 0; c < _Channels; c++) {
			if(channel != 0xFF && channel != c)
				continue;
			long offset = c * EVENT_CHANNEL_OFFSET;
			long k = Math.floorDiv(first - offset + EVENT_INTERVAL - 1, EVENT_INTERVAL);
			for(long t = k * EVENT_INTERVAL + offset; t <= last; t += EVENT_INTERVAL, k++) {
				if(!_Deleted.contains(EventKey(c, t)))
					list.add(new long[] { c, t, (k + c) % 2 == 0 ? 1 : 3 });
			}
		}
		return list;
	}

	private int RecordedEvents() {
		return Events(0xFF, 0, Long.MAX_VALUE).size();
	}

	private static long EventKey(int channel, long time) {
		return time * 64 + channel;
	}

	private void ListEvents(AVAPIs.Link l, byte[] d) {
		int channel = Int(d, 0);
		long from = TimeOf(d, 4);
		long to = TimeOf(d, 12);
		int event = Byte(d, 20);
		List<long[]> all = Events(channel, from, to);
		List<long[]> list = new ArrayList<long[]>();
		for(long[] e : all)
			if(event == 0 || e[2] == event)
				list.add(e);
		list.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[0], b[0]));
		if(list.size() > EVENTS_PER_PAGE)
			list = list.subList(0, EVENTS_PER_PAGE);
		if(list.isEmpty()) {
			byte[] b = new byte[12];
			PutInt(b, 0, channel);
			b[9] = 1;
			l.PutIOCtrl(793, b);
			return;
		}
		int packets = (list.size() + EVENTS_PER_PACKET - 1) / EVENTS_PER_PACKET;
		for(int p = 0; p < packets; p++) {
			int count = Math.min(EVENTS_PER_PACKET, list.size() - p * EVENTS_PER_PACKET);
			byte[] b = new byte[12 + 12 * count];
			PutInt(b, 0, channel);
			b[4] = (byte)(list.size() >>> 24);
			b[5] = (byte)(list.size() >>> 16);
			b[6] = (byte)(list.size() >>> 8);
			b[7] = (byte)list.size();
			b[8] = (byte)p;
			b[9] = (byte)(p == packets - 1 ? 1 : 0);
			b[10] = (byte)count;
			for(int i = 0; i < count; i++) {
				long[] e = list.get(p * EVENTS_PER_PACKET + i);
				int o = 12 + 12 * i;
				System.arraycopy(TimeBytes(e[1]), 0, b, o, 8);
				b[o + 8] = (byte)e[2];
				b[o + 9] = 0;
				b[o + 10] = (byte)(e[0] + 1);
			}
			l.PutIOCtrl(793, b);
		}
	}

	private byte[] PlayControl(AVAPIs.Link l, byte[] d) {
		int channel = Int(d, 0) - 1; // numbered from 1, as in the event records
		int command = Int(d, 4);
		long time = TimeOf(d, 12);
		int pbChannel = PLAYBACK_CHANNEL_BASE + channel;
		byte[] b = new byte[12];
		PutInt(b, 0, command);
		switch(command) {
			case 0x10: {
				boolean found = false;
				for(long[] e : Events(channel, time, time))
					found |= e[1] == time;
				if(!found || channel < 0 || channel >= _Channels) {
					PutInt(b, 4, -1);
					return b;
				}
				Playback pb = new Playback();
				pb._SID = l._SID;
				pb._Channel = channel;
				pb._PbChannel = pbChannel;
				pb._EventTime = time;
				pb._Control = l;
				_Playbacks.put(pbChannel, pb);
				PutInt(b, 4, pbChannel);
				PutInt(b, 8, (int)EVENT_LENGTH);
				return b;
			}
			case 0: {
				Playback pb = _Playbacks.get(pbChannel);
				if(pb == null) {
					PutInt(b, 4, -1);
					return b;
				}
				pb._Paused = !pb._Paused;
				return b;
			}
			case 1: {
				PutInt(b, 4, _Playbacks.remove(pbChannel) == null ? -1 : 0);
				return b;
			}
			case 8: {
				boolean found = false;
				for(long[] e : Events(channel, time, time))
					found |= e[1] == time;
				if(found)
					_Deleted.add(EventKey(channel, time));
				PutInt(b, 4, found ? 0 : -1);
				return b;
			}
		}
		PutInt(b, 4, -1);
		return b;
	}

	// ------------------------------------------------------------------ the camera clock

	private static synchronized void StartClock(StandInCamera cam) {
		if(!_Running.contains(cam))
			_Running.add(cam);
		if(_Clock != null)
			return;
		_Clock = new Thread(new Runnable() {
			@Override
			public void run() {
				long next = System.currentTimeMillis();
				while(true) {
					List<StandInCamera> cams;
					synchronized (StandInCamera.class) {
						cams = new ArrayList<StandInCamera>(_Running);
					}
					for(StandInCamera c : cams)
						c.Tick();
					next += FRAME_MS;
					long wait = next - System.currentTimeMillis();
					if(wait < -10 * FRAME_MS)
						next = System.currentTimeMillis();
					try {
						Thread.sleep(Math.max(1, wait));
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "StandInCamera clock");
		_Clock.setDaemon(true);
		_Clock.start();
	}

	private void Tick() {
		List<AVAPIs.Link> links;
		List<AVAPIs.Link> ends = new ArrayList<AVAPIs.Link>();
		synchronized (this) {
			links = new ArrayList<AVAPIs.Link>(_Links);
		}
		int ts = (int)(System.currentTimeMillis() - _Born);
		for(AVAPIs.Link l : links) {
			if(l._Speaker || l._Closed)
				continue;
			if(l._Playback != null) {
				Playback pb = l._Playback;
				synchronized (this) {
					if(pb._Paused || pb._Ended || _Playbacks.get(pb._PbChannel) != pb)
						continue;
					int colour = COLOURS[pb._Channel % COLOURS.length];
					colour = (colour >> 1) & 0x7F7F7F;
					l.PutVideo(Jpeg(colour), Info(CODEC_MJPEG, 1, pb._Channel, 1, pb._Frame * FRAME_MS));
					pb._Frame++;
					if(pb._Frame * FRAME_MS >= EVENT_LENGTH) {
						pb._Ended = true;
						if(pb._Control != null)
							ends.add(pb._Control);
					}
				}
				continue;
			}
			if(l._VideoOn)
				l.PutVideo(Jpeg(COLOURS[l._Channel % COLOURS.length]), Info(CODEC_MJPEG, 1, l._Channel, Viewers(l._Channel), ts));
			if(l._AudioOn)
				l.PutAudio(Tone(l), Info(CODEC_PCM, 0, l._Channel, Viewers(l._Channel), ts));
		}
		for(AVAPIs.Link c : ends) {
			byte[] b = new byte[12];
			PutInt(b, 0, 7);
			c.PutIOCtrl(795, b);
		}
	}

	private synchronized int Viewers(int channel) {
		int n = 0;
		for(AVAPIs.Link l : _Links)
			if(l._Playback == null && !l._Speaker && l._Channel == channel && l._VideoOn)
				n++;
		return n;
	}

	private static byte[] Info(int codec, int flags, int channel, int viewers, int timestamp) {
		byte[] b = new byte[24];
		b[0] = (byte)(codec >>> 8);
		b[1] = (byte)codec;
		b[2] = (byte)flags;
		b[3] = (byte)channel;
		b[4] = (byte)viewers;
		b[12] = (byte)(timestamp >>> 24);
		b[13] = (byte)(timestamp >>> 16);
		b[14] = (byte)(timestamp >>> 8);
		b[15] = (byte)timestamp;
		return b;
	}

	private static byte[] Jpeg(int rgb) {
		synchronized (_Jpegs) {
			byte[] b = _Jpegs.get(rgb);
			if(b == null) {
				try {
					BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = img.createGraphics();
					g.setColor(new Color(rgb));
					g.fillRect(0, 0, WIDTH, HEIGHT);
					g.setColor(Color.BLACK);	// a border, so that a zoomed picture shows
					g.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
					g.drawRect(1, 1, WIDTH - 3, HEIGHT - 3);
					g.dispose();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ImageIO.write(img, "jpg", out);
					b = out.toByteArray();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				_Jpegs.put(rgb, b);
			}
			return b;
		}
	}

	private static byte[] Tone(AVAPIs.Link l) {
		int n = AUDIO_RATE * FRAME_MS / 1000;
		byte[] b = new byte[n];
		double f = 400 + 100 * l._Channel;
		long first = (long)l._AudioNo * n;
		for(int i = 0; i < n; i++)
			b[i] = (byte)(128 + (int)Math.round(64 * Math.sin(2 * Math.PI * f * (first + i) / AUDIO_RATE)));
		return b;
	}

	// ------------------------------------------------------------------ bytes

	private void Set(String key, int value) { _Values.put(key, value); }

	private int Get(String key, int def) {
		Integer v = _Values.get(key);
		return v == null ? def : v;
	}

	private byte[] Blob(String key, byte[] def) {
		byte[] b = _Blobs.get(key);
		return (b == null ? def : b).clone();
	}

	private static byte[] Result(int result, int size) {
		byte[] b = new byte[size];
		if(size >= 4)
			PutInt(b, 0, result);
		else
			b[0] = (byte)result;
		return b;
	}

	private static byte[] ChannelValue(int channel, int value) {
		byte[] b = new byte[8];
		PutInt(b, 0, channel);
		PutInt(b, 4, value);
		return b;
	}

	private static byte[] ChannelByte5(int channel, int value) {
		byte[] b = new byte[8];
		PutInt(b, 0, channel);
		b[5] = (byte)value;
		return b;
	}

	static int Int(byte[] b, int o) {
		if(b == null || b.length < o + 4)
			return (b != null && b.length > o) ? (b[o] & 0xFF) : 0;
		return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
	}

	static int Byte(byte[] b, int o) {
		return (b != null && b.length > o) ? (b[o] & 0xFF) : 0;
	}

	static void PutInt(byte[] b, int o, int v) {
		b[o] = (byte)v;
		b[o + 1] = (byte)(v >>> 8);
		b[o + 2] = (byte)(v >>> 16);
		b[o + 3] = (byte)(v >>> 24);
	}

	static void PutStr(byte[] b, int o, String s, int max) {
		byte[] src = s.getBytes();
		System.arraycopy(src, 0, b, o, Math.min(src.length, max));
	}

	static String Str(byte[] b, int o, int max) {
		if(b == null || b.length <= o)
			return "";
		int end = o;
		while(end < Math.min(b.length, o + max) && b[end] != 0)
			end++;
		return new String(b, o, end - o).trim();
	}

	private static String VersionText(int v) {
		return ((v >>> 24) & 0xFF) + "." + ((v >>> 16) & 0xFF) + "." + ((v >>> 8) & 0xFF) + "." + (v & 0xFF);
	}

	// STimeDay: year LE short @0, month @2, day @3, wday @4, hour @5, minute @6, second @7 (UTC)
	private static long TimeOf(byte[] b, int o) {
		if(b == null || b.length < o + 8)
			return 0;
		int year = (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
		if(year <= 0)
			return 0;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, (b[o + 2] & 0xFF) - 1, b[o + 3] & 0xFF, b[o + 5] & 0xFF, b[o + 6] & 0xFF, b[o + 7] & 0xFF);
		return c.getTimeInMillis();
	}

	private static byte[] TimeBytes(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		int year = c.get(Calendar.YEAR);
		return new byte[] { (byte)year, (byte)(year >>> 8), (byte)(c.get(Calendar.MONTH) + 1), (byte)c.get(Calendar.DAY_OF_MONTH),
				(byte)(c.get(Calendar.DAY_OF_WEEK) - 1), (byte)c.get(Calendar.HOUR_OF_DAY), (byte)c.get(Calendar.MINUTE), (byte)c.get(Calendar.SECOND) };
	}
}
