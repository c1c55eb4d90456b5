/*
 * Wraps device setting commands sent over a P2PTunnel in one abstract inner listener class per
 * setting, each holding the tunnel and a channel. A caller subclasses a listener inside a
 * P2PTunnelSetting instance, implements its GetValue/SetValue callbacks, and calls Get or Set.
 * That call asks the tunnel, passes the reply to the callback, and turns it into a boolean: a
 * non-null object or a non-negative int means success. Every Get and Set returns false when the
 * tunnel is null, and logs and returns false when anything in the call, the callback included,
 * throws. Most tunnel calls share the static _DefaultTimeOut.
 */
package com.torsavio.partial;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnelSetting {
	public P2PTunnelSetting() {
		
	}
	
	/**
	 * Base for all listeners below: it holds the tunnel and channel that their Get and Set methods
	 * read. Being private, it cannot be named outside P2PTunnelSetting, but its public subclasses
	 * can.
	 */
	private class CMDListener {
		/**
		 * A null tunnel is the guard every Get and Set checks first; with it they skip the device
		 * and return false.
		 */
		protected P2PTunnel _Tunnel = null;
		/**
		 * Forwarded as the channel argument of most tunnel calls; WifiListListener fixes it at 0.
		 */
		protected int _Channel = 0;
		
		/**
		 * Unused by the subclasses shown, which all go through the two-argument constructor.
		 */
		private CMDListener() {
			
		}
		
		public CMDListener(P2PTunnel Tunnel, int SelectChannel) {
			_Tunnel = Tunnel;
			_Channel = SelectChannel;
		}
	}
	
	/**
	 * Public, static and non-final, so assigning it changes the timeout that every later call
	 * passes, in every listener of every instance.
	 */
	public static int _DefaultTimeOut = 5000;
	/**
	 * Nothing in this class reads or assigns these public listener fields; each starts null.
	 */
	public DeviceInfoListener _DeviceInfoListener = null;
	/**
	 * A non-static inner class, so it is created from an enclosing instance, e.g. setting.new
	 * DeviceInfoListener(tunnel, 1) { ... }.
	 */
	public abstract class DeviceInfoListener extends CMDListener {
		public DeviceInfoListener (P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(JSONObject Data);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting DeviceInfoListener : Get");
					JSONObject Data = _Tunnel.GetDeviceInfo(_Channel, _DefaultTimeOut);
					// GetValue runs before the null check, so implementations receive null when
					// the tunnel returns no data and must handle it.
					GetValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				// The anonymous class is declared inside Get, so Class.getEnclosingMethod on it
				// returns this method, tying the log call to its place in the code.
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public FwUpgradeListener _FwUpgradeListener = null;
	public abstract class FwUpgradeListener extends CMDListener {
		public FwUpgradeListener (P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void SetValue(JSONObject Data);
		public boolean Set(int Ctrl) {
			try {
				if (_Tunnel != null) {
					// The int is cast to byte, so only the low 8 bits go out: Set(300) sends 44,
					// and Set(200) sends -56.
					JSONObject Data = _Tunnel.SetFwUpgradeCtrl(_Channel, (byte)Ctrl, _DefaultTimeOut);
					// As in Get above, the callback fires with a null reply too; only the return
					// value tells success apart.
					SetValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public WifiListListener _WifiListListener = null;
	public abstract class WifiListListener extends CMDListener {
		/**
		 * No channel is taken; the base channel is fixed at 0 because GetWifiList takes none.
		 */
		public WifiListListener (P2PTunnel Tunnel) {
			super(Tunnel, 0);
		}
		
		public abstract void GetValue(JSONArray WifiList);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// Uses its own 3000 timeout, not _DefaultTimeOut, so changing the shared value
					// does not affect this call.
					JSONArray WifiList = _Tunnel.GetWifiList(3000);
					GetValue(WifiList);
					if (WifiList != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
			return false;
		}
	}
	
	public VideoQualityListener _VideoQualityListener = null;
	public abstract class VideoQualityListener extends CMDListener {
		public VideoQualityListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int VQ);
		public abstract void SetValue(int VQ, boolean bInit);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting VideoQualityListener : Get");
					// A negative value marks failure; GetValue still receives it, e.g. -1, so the
					// callback sees the raw reply.
					int VQ = _Tunnel.GetStreamCtrl(_Channel, _DefaultTimeOut);
					GetValue(VQ);
					if (VQ >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Shared pattern for the int Set methods below: the callback gets the device's reply on
		 * success, or the requested value back with false on failure.
		 */
		public boolean Set(int VQ) {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting VideoQualityListener : Set");
					boolean bInit = false;
					// Cast to byte like FwUpgradeListener.Set, so values outside -128..127 wrap
					// before they are sent.
					int Result = _Tunnel.SetStreamCtrl(_Channel, (byte)VQ, _DefaultTimeOut);
					bInit = (Result >= 0);
					// Example: Set(3) with reply 3 calls SetValue(3, true) and returns true; with
					// reply -1 it calls SetValue(3, false) and returns false. If SetStreamCtrl
					// throws, SetValue is not called at all.
					SetValue(bInit ? Result : VQ, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public VideoFlipModeListener _VideoFlipModeListener = null;
	public abstract class VideoFlipModeListener extends CMDListener {
		public VideoFlipModeListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int VFM);
		public abstract void SetValue(int VFM, boolean bInit);
		/**
		 * Same Get contract as VideoQualityListener: GetValue always receives the reply, and only
		 * a non-negative one returns true.
		 */
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					int VFM = _Tunnel.GetVideoFlipMode(_Channel, _DefaultTimeOut);
					GetValue(VFM);
					if (VFM >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int VFM) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// The mode is also narrowed to a byte before sending.
					int Result = _Tunnel.SetVideoFlipMode(_Channel, (byte)VFM, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : VFM, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public VideoEnvironmentModeListener _VideoEnvironmentModeListener = null;
	public abstract class VideoEnvironmentModeListener extends CMDListener {
		public VideoEnvironmentModeListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int VEM);
		public abstract void SetValue(int VEM, boolean bInit);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					int VEM = _Tunnel.GetVideoEnvironmentMode(_Channel, _DefaultTimeOut);
					GetValue(VEM);
					if (VEM >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int VEM) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Same Set pattern as VideoQualityListener, including the byte narrowing of
					// VEM.
					int Result = _Tunnel.SetVideoEnviromentMode(_Channel, (byte)VEM, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : VEM, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public MotionDetectModeListener _MotionDetectModeListener = null;
	public abstract class MotionDetectModeListener extends CMDListener {
		public MotionDetectModeListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int MDM);
		public abstract void SetValue(int MDM, boolean bInit);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					int MDM = _Tunnel.GetMoitionDetectMode(_Channel, _DefaultTimeOut);
					GetValue(MDM);
					if (MDM >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int MDM) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Same Set pattern; MDM is narrowed to a byte before sending.
					int Result = _Tunnel.SetMoitionDetectMode(_Channel, (byte)MDM, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : MDM, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public TPNSIntervalListener _TPNSIntervalListener = null;
	public abstract class TPNSIntervalListener extends CMDListener {
		public TPNSIntervalListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int TITNS);
		public abstract void SetValue(int TITNS, boolean bInit);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int TITNS) {
			try {
				if (_Tunnel != null) {
					Tools.Log_2.Print(0, "P2PTunnelSetting TPNSIntervalListener : Set");
					boolean bInit = false;
					bInit = true;
					SetValue(bInit ? TITNS : -1, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public RecordingModeListener _RecordingModeListener = null;
	public abstract class RecordingModeListener extends CMDListener {
		public RecordingModeListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int RM);
		public abstract void SetValue(int RM, boolean bInit);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// Same Get contract: the reply reaches GetValue before the sign check.
					int RM = _Tunnel.GetRecordingMode(_Channel, _DefaultTimeOut);
					GetValue(RM);
					if (RM >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int RM) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Unlike the video settings above, RM goes out as a full int with no byte
					// cast, so large values are not wrapped.
					int Result = _Tunnel.SetRecordingMode(_Channel, RM, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : RM, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public RecordingDurationListener _RecordingDurationListener = null;
	public abstract class RecordingDurationListener extends CMDListener {
		public RecordingDurationListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int RD);
		public abstract void SetValue(int RD, boolean bInit);
		/**
		 * Unlike the earlier Get methods, this one takes an argument and forwards it to the tunnel
		 * along with the channel.
		 */
		public boolean Get(int RD) {
			try {
				if (_Tunnel != null) {
					// The negative-means-failure rule for the reply still decides the return
					// value.
					int Result = _Tunnel.GetRecordingDuration(_Channel, RD, _DefaultTimeOut);
					GetValue(Result);
					if (Result >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int RD) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Sent as a full int; on failure SetValue gets RD back with false.
					int Result = _Tunnel.SetRecordingDuration(_Channel, RD, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : RD, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public OverWritingModeListener _OverWritingModeListener = null;
	public abstract class OverWritingModeListener extends CMDListener {
		public OverWritingModeListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int OWM);
		public abstract void SetValue(int OWM, boolean bInit);
		public boolean Get(int OWM) {
			try {
				if (_Tunnel != null) {
					int Result = _Tunnel.GetOverWritingMode(_Channel, _DefaultTimeOut);
					GetValue(Result);
					if (Result >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int OWM) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Same Set pattern with OWM sent as a full int.
					int Result = _Tunnel.SetOverWritingMode(_Channel, OWM, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : OWM, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}

	public RecordingEnableListener _RecordingEnableListener = null;
	public abstract class RecordingEnableListener extends CMDListener {
		public RecordingEnableListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int RE);
		public abstract void SetValue(int RE, boolean bInit);
		/**
		 * The argument EN is forwarded to GetRecordingEnable between channel and timeout.
		 */
		public boolean Get(int EN) {
			try {
				if (_Tunnel != null) {
					int Result = _Tunnel.GetRecordingEnable(_Channel, EN, _DefaultTimeOut);
					GetValue(Result);
					if (Result >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int EN) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// On a negative reply the callback receives the requested EN with false.
					int Result = _Tunnel.SetRecordingEnable(_Channel, EN, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : EN, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public VideoBrighnessListener _VideoBrighnessListener = null;
	public abstract class VideoBrighnessListener extends CMDListener {
		public VideoBrighnessListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int VB);
		public abstract void SetValue(int VB, boolean bInit);
		public boolean Get(int VB) {
			try {
				if (_Tunnel != null) {
					// VB goes to the tunnel with the channel; the reply, not VB, reaches GetValue.
					int Result = _Tunnel.GetVideoBrighness(_Channel, VB, _DefaultTimeOut);
					GetValue(Result);
					if (Result >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int VB) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Full-int Set: a reply of 0 counts as success, since only negatives fail.
					int Result = _Tunnel.SetVideoBrighness(_Channel, VB, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : VB, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public DeviceAlarmListener _DeviceAlarmListener = null;
	public abstract class DeviceAlarmListener extends CMDListener {
		public DeviceAlarmListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int DA);
		public abstract void SetValue(int DA, boolean bInit);
		public boolean Get(int DA) {
			try {
				if (_Tunnel != null) {
					// DA is forwarded with the channel; a reply of -1 returns false after
					// GetValue(-1).
					int Result = _Tunnel.GetDeviceAlarm(_Channel, DA, _DefaultTimeOut);
					GetValue(Result);
					if (Result >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int DA) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Same Set pattern; a thrown exception skips SetValue and returns false.
					int Result = _Tunnel.SetDeviceAlarm(_Channel, DA, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : DA, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public DeviceBuzzerListener _DeviceBuzzerListener = null;
	public abstract class DeviceBuzzerListener extends CMDListener {
		public DeviceBuzzerListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int DB);
		public abstract void SetValue(int DB, boolean bInit);
		public boolean Get(int DB) {
			try {
				if (_Tunnel != null) {
					// DB is forwarded to the tunnel; GetValue sees the raw reply.
					int Result = _Tunnel.GetDeviceBuzzer(_Channel, DB, _DefaultTimeOut);
					GetValue(Result);
					if (Result >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int DB) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// Same Set pattern as the other full-int listeners.
					int Result = _Tunnel.SetDeviceBuzzer(_Channel, DB, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : DB, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public VideoOutListener _VideoOutListener = null;
	public abstract class VideoOutListener extends CMDListener {
		public VideoOutListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int VO);
		public abstract void SetValue(int VO, boolean bInit);
		public boolean Get(int VO) {
			try {
				if (_Tunnel != null) {
					// VO is forwarded to the tunnel; success is a non-negative reply.
					int Result = _Tunnel.GetVideoOut(_Channel, VO, _DefaultTimeOut);
					GetValue(Result);
					if (Result >= 0) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int VO) {
			try {
				if (_Tunnel != null) {
					boolean bInit = false;
					// On failure SetValue receives VO unchanged with false.
					int Result = _Tunnel.SetVideoOut(_Channel, VO, _DefaultTimeOut);
					bInit = (Result >= 0);
					SetValue(bInit ? Result : VO, bInit);
					return bInit;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public EventNotificationListener _EventNotificationListener = null;
	public abstract class EventNotificationListener extends CMDListener {
		public EventNotificationListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int EN);
		public abstract void SetValue(int EN, boolean bInit);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int EN) {
			try {
				if (_Tunnel != null) {
					
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public TimeZoneListener _TimeZoneListener = null;
	public abstract class TimeZoneListener extends CMDListener {
		public TimeZoneListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(int TZ);
		public abstract void SetValue(int TZ, boolean bInit);
		public boolean Get(int TZ) {
			try {
				if (_Tunnel != null) {
					
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
		
		public boolean Set(int TZ) {
			try {
				if (_Tunnel != null) {
					
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			return false;
		}
	}
	
	public PirSchduleListener _PirSchduleListener = null;
	public abstract class PirSchduleListener extends CMDListener {
		public PirSchduleListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
			// The field initializer below runs after super() returns and resets the private copy
			// to 0, so this assignment is what gives it the channel; removing it would make Set
			// always send channel 0.
			_Channel = SelectChannel;
		}
		
		public abstract void GetValue(JSONArray Data);
		public abstract void SetValue(int PIRS, boolean bInit);
		/**
		 * This field hides the inherited _Channel. Code in this class reads this copy, which the
		 * constructor sets to the channel given.
		 */
		private int _Channel = 0;
		public boolean Get(int PIRS) {
			try {
				if (_Tunnel != null) {
					// PIRS is the first argument here and no channel is passed; a null array still
					// reaches GetValue.
					JSONArray Data = _Tunnel.GetPirSchedule(PIRS, _DefaultTimeOut);
					GetValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			return false;
		}
		
		/**
		 * Sends the whole schedule array for one index on this listener's channel copy.
		 */
		public boolean Set(int _index, JSONArray _value) {
			
			try {
				if (_Tunnel != null) {
					// Returns the tunnel's boolean directly; no callback runs on this path.
					return _Tunnel.SetPirSchedule(_Channel,_index,_value,_DefaultTimeOut);
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			
			return false;
		}
	}
	
	/**
	 * The field has the same name as its type, which Java allows because field and type names live
	 * in separate namespaces.
	 */
	public BatteryStatusListener BatteryStatusListener = null;
	public abstract class BatteryStatusListener extends CMDListener {
		public BatteryStatusListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(byte[] Data);
		public abstract void SetValue(int BS, boolean bInit);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// GetValue receives the raw byte array, or null, and only a non-null array
					// returns true.
					byte[] Data = _Tunnel.GetBatteryStatus(30,_DefaultTimeOut);
					GetValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			return false;
		}
		
		public boolean Set(int _index, JSONArray _value) {
			try {
				if (_Tunnel != null) {
					return true;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			
			return false;
		}
	}
	
	public DisarmSchduleListener _DisarmSchduleListener = null;
	public abstract class DisarmSchduleListener extends CMDListener {
		public DisarmSchduleListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(byte[] Data);
		public abstract void SetValue(byte[] DS);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// Takes neither channel nor timeout, so _DefaultTimeOut and _Channel play no
					// part here.
					byte[] Data = _Tunnel.GetArm_DisArmSchedule();
					GetValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			return false;
		}
		
		public boolean Set(byte[] DS) {
			try {
				if (_Tunnel != null) {
					// The tunnel's boolean is returned as is; SetValue is never called by this
					// method.
					return _Tunnel.SetArm_DisArmSchedule(DS);
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			
			return false;
		}
	}
	
	public ArmSchduleListener _ArmSchduleListener = null;
	public abstract class ArmSchduleListener extends CMDListener {
		public ArmSchduleListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(byte[] Data);
		public abstract void SetValue(byte[] AS);
		public boolean Get() {
			try {
				if (_Tunnel != null) {
					// Calls the same tunnel methods as DisarmSchduleListener, so both listeners
					// read and write the same data and differ only in the callbacks a subclass
					// supplies.
					byte[] Data = _Tunnel.GetArm_DisArmSchedule();
					GetValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			return false;
		}
		
		public boolean Set(byte[] AS) {
			try {
				if (_Tunnel != null) {
					// As in DisarmSchduleListener.Set, the boolean comes straight from the tunnel
					// and no callback runs.
					return _Tunnel.SetArm_DisArmSchedule(AS);
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			
			return false;
		}
	}
	
	/**
	 * Field and type share one name, as with BatteryStatusListener.
	 */
	public PairCameraListener PairCameraListener = null;
	public abstract class PairCameraListener extends CMDListener {
		public PairCameraListener(P2PTunnel Tunnel, int SelectChannel) {
			super(Tunnel, SelectChannel);
		}
		
		public abstract void GetValue(byte[] Data);
		public abstract void SetValue(byte[] Data);
		public abstract void DeleteValue(byte[] Data);
		/**
		 * Set before the tunnel call and cleared in the finally block, so it is false again after
		 * every exit from Get, including one through an exception.
		 */
		private boolean _isRunning = false;
		public boolean Get() {
			try {
				if (_Tunnel == null)
					return false;
				
				// A Get that finds the flag already true skips the tunnel call and falls through
				// to return false.
				if (_isRunning == false) {
					_isRunning = true;
					byte[] Data = _Tunnel.GetPairCamera(_DefaultTimeOut);
					// Called with whatever the tunnel returned, null included, before the result
					// is checked.
					GetValue(Data);
					if (Data == null)
						return false;
					
					return true;
				}					
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			finally {
				_isRunning = false;
			}
			
			return false;
		}
		
		public boolean Set(int _IPaddress) {
			try {
				if (_Tunnel != null) {
					// The int argument goes to the tunnel with the shared timeout; the returned
					// bytes reach SetValue even when null.
					byte[] Data = _Tunnel.SetPairCamera(_IPaddress,_DefaultTimeOut);
					SetValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			return false;
		}
		
		public boolean Delete(int _IPaddress) {
			try {
				if (_Tunnel != null) {
					// Mirrors Set: DeleteValue always sees the reply, and only a non-null one
					// returns true.
					byte[] Data = _Tunnel.DeletePairCamera(_IPaddress,_DefaultTimeOut);
					DeleteValue(Data);
					if (Data != null) {
						return true;
					}
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}

			return false;
		}
	}
}
