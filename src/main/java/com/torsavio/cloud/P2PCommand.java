package com.torsavio.cloud;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * IO-control payloads exchanged with the camera: request builders (parseContent), the holders the
 * tunnel fills from the replies, and the byte helpers. Every int in a payload is little-endian
 * unless a comment says otherwise; offsets are bytes into the payload.
 */
public class P2PCommand
{
	/**
	 * Text of the Wi-Fi encryption types, indexed by the enctype byte of an access point.
	 * 0 and 1 need no password.
	 */
	public static final String[] AVIOTC_WIFIAPENC_DESCRIPTION = {
		"Invalid", "None", "WEP", "WPA TKIP", "WPA AES", "WPA2 TKIP", "WPA2 AES",
		"WPA PSK TKIP", "WPA PSK AES", "WPA2 PSK TKIP", "WPA2 PSK AES"
	};

	/**
	 * Little-endian ints written one after another from offset 0 into a zeroed buffer of size bytes.
	 */
	private static byte[] Pack(int size, int... values)
	{
		// New arrays start zeroed, so every byte after the last value is the reserved padding.
		// Example: Pack(8, 5) gives 05 00 00 00 00 00 00 00. More than size/4 values throw an
		// index exception.
		byte[] buf = new byte[size];
		for(int i = 0; i < values.length; i++)
			System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, buf, i * 4, 4);
		return buf;
	}

	/**
	 * Copies src into dst at offset, cut to max bytes; a null src leaves the zeros.
	 */
	private static void Put(byte[] dst, int offset, byte[] src, int max)
	{
		// A src of max bytes or longer fills the whole field with no terminating 0; anything past
		// max is dropped silently.
		if(src != null)
			System.arraycopy(src, 0, dst, offset, Math.min(src.length, max));
	}

	public static class Packet
	{
		public static int byteArrayToInt_Little(byte[] b, int offset)
		{
			// Masking with 0xFF stops sign extension, so byte 0xC8 reads as 200, not -56. Needs 4
			// bytes from offset.
			return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
		}

		/**
		 * Big-endian value of len bytes from offset.
		 */
		public static int byteArrayToInt_Big(byte[] b, int offset, int len)
		{
			// Up to 4 bytes fit an int; 00 00 01 2C gives 300. With more than 4 bytes the first
			// ones are shifted out.
			int v = 0;
			for(int i = 0; i < len; i++)
				v = (v << 8) | (b[offset + i] & 0xFF);
			return v;
		}

		public static byte[] intToByteArray_Little(int value)
		{
			// Low byte first: 0x01020304 becomes 04 03 02 01.
			return new byte[] { (byte)value, (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24) };
		}
	}

	/**
	 * Date and time as the device keeps it, 8 bytes: year LE short @0, month (1..12) @2, day @3,
	 * wday (0 = Sunday) @4, hour @5, minute @6, second @7. The device's clock is UTC.
	 */
	public static class STimeDay
	{
		public int year;
		public int month;
		public int day;
		public int wday;
		public int hour;
		public int minute;
		public int second;

		/**
		 * From the device's 8 bytes; a shorter buffer (an empty time_buffer) leaves every field 0.
		 */
		public STimeDay(byte[] data)
		{
			if(data != null && data.length >= 8)
			{
				// The year is a little-endian short: low byte @0, high byte @1.
				year = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
				month = data[2] & 0xFF;
				day = data[3] & 0xFF;
				wday = data[4] & 0xFF;
				hour = data[5] & 0xFF;
				minute = data[6] & 0xFF;
				second = data[7] & 0xFF;
			}
		}

		/**
		 * From epoch milliseconds, as UTC fields.
		 */
		public STimeDay(long timeInMillis)
		{
			// Fields are taken in UTC to match the device's clock, not the phone's zone.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(timeInMillis);
			year = c.get(Calendar.YEAR);
			// Calendar counts months from 0 and weekdays from 1 = Sunday, hence the +1 here and
			// the -1 below.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			wday = c.get(Calendar.DAY_OF_WEEK) - 1;
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			second = c.get(Calendar.SECOND);
		}

		/**
		 * The fields read as UTC (true) or as the phone's local time (false).
		 */
		public long getTimeInMillis(boolean utc)
		{
			Calendar c = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
			// clear() drops the current time's milliseconds and other fields, so the result
			// depends only on the fields set here. The month goes back to 0-based.
			c.clear();
			c.set(year, month - 1, day, hour, minute, second);
			return c.getTimeInMillis();
		}

		public byte[] toByteArray()
		{
			// Inverse of the byte constructor. Each field keeps only its low byte, and the year
			// keeps only 16 bits.
			return new byte[] { (byte)year, (byte)(year >>> 8), (byte)month, (byte)day, (byte)wday, (byte)hour, (byte)minute, (byte)second };
		}
	}

	/**
	 * One event record of the list-event reply, 12 bytes: utctime[8] @0, event @8, status @9,
	 * reserved[2] @10 (channel in reserved[0]).
	 */
	public static class SAvEvent
	{
		/**
		 * The arrays are pre-sized to the wire layout: 8 + 1 + 1 + 2 = 12, matching
		 * getTotalSize().
		 */
		public byte[] utctime = new byte[8];
		public byte event;
		public byte status;
		public byte[] reserved = new byte[2];

		public static int getTotalSize()
		{
			return 12;
		}
	}

	/**
	 * One access point of the Wi-Fi list reply, 36 bytes: ssid[32] @0, mode @32, enctype @33,
	 * signal @34, status @35.
	 */
	public static class SWifiAp
	{
		/**
		 * 32 bytes of ssid plus 4 single bytes. A list reply of n records takes 4 + 36 * n bytes,
		 * e.g. 3 access points take 112 bytes.
		 */
		public static int getTotalSize()
		{
			return 36;
		}
	}

	// 511/767 start/stop video, 768/769 audio, 848/849 speaker: channel @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlAVStream
	{
		public static byte[] parseContent(int channel)
		{
			// The channel is the only value; bytes 4..7 stay 0.
			return Pack(8, channel);
		}
	}

	// 808: reserved[4]
	public static class SMsgAVIoctrlGetSupportStreamReq
	{
		public static byte[] parseContent()
		{
			return new byte[4];
		}
	}

	/**
	 * Reply of 808: number @0.
	 */
	public static class SMsgAVIoctrlGetSupportStreamResp
	{
		public int number;
	}

	// 1127: value @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlCheckRXFWUpdateReq
	{
		public static byte[] parseContent(int value)
		{
			return Pack(8, value);
		}
	}

	/**
	 * Reply of 1127: result @0 (nonzero: an update is waiting).
	 */
	public static class SMsgAVIoctrlCheckRXFWUpdateResp
	{
		public int result;

		public SMsgAVIoctrlCheckRXFWUpdateResp(byte[] data)
		{
			try
			{
				// Data that is null or shorter than 4 bytes throws inside the try, and result
				// stays 0.
				result = Packet.byteArrayToInt_Little(data, 0);
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
	}

	/**
	 * Reply of 4144: version strings Cam1 @0, Cam2 @20, Cam3 @40, Cam4 @60, SD card @80 (90 bytes).
	 */
	public static class SMsgAVIoctrlGetTxVersionInfoResp
	{
		public byte[] Cam1_Version = new byte[20];
		public byte[] Cam2_Version = new byte[20];
		public byte[] Cam3_Version = new byte[20];
		public byte[] Cam4_Version = new byte[20];
		public byte[] SD_Card_Version = new byte[10];
	}

	// 792: channel @0 (0xFF = all), STimeDay start @4, STimeDay end @12 (UTC), event @20, status @21, reserved[2] @22 (24 bytes)
	public static class SMsgAVIoctrlListEventReq
	{
		public static byte[] parseConent(int channel, long startTime, long endTime, byte event, byte status)
		{
			// STimeDay(long) turns the epoch milliseconds into UTC fields, so start and end must
			// be epoch times, not local ones.
			byte[] buf = Pack(24, channel);
			Put(buf, 4, new STimeDay(startTime).toByteArray(), 8);
			Put(buf, 12, new STimeDay(endTime).toByteArray(), 8);
			buf[20] = event;
			buf[21] = status;
			return buf;
		}
	}

	/**
	 * Reply of 792 (793): channel @0, total @4 (big-endian), index @8, endflag @9 (1 = last packet,
	 * 2 = nothing), count @10, reserved @11, then count SAvEvent records from @12.
	 */
	public static class SMsgAVIoctrlListEventResp
	{
		/**
		 * This is big-endian unlike the other fields; read it with byteArrayToInt_Big(data, 4, 4).
		 */
		public int total;
		public byte index;
		public byte endflag;
		public byte count;
		public byte reserved;
		public byte channel;
		public SAvEvent stEvent;
	}

	// 1068: channel id @0, channel index @4 (8 bytes)
	public static class SMsgAVIoctrlGetResolutionReq
	{
		public static byte[] parseContent(int channel, int index)
		{
			return Pack(8, channel, index);
		}
	}

	/**
	 * Reply of 1068: channel @0, resolution byte @5.
	 */
	public static class SMsgAVIoctrlGetResolutionResp
	{
		public int channel;
		public byte nResolution;
	}

	// 1066: channel @0, resolution @4 (8 bytes)
	public static class SMsgAVIoctrlSetResolutionReq
	{
		public static byte[] parseContent(int channel, int resolution)
		{
			return Pack(8, channel, resolution);
		}
	}

	/**
	 * Reply of 1066: channel @0, resolution @4.
	 */
	public static class SMsgAVIoctrlSetResolutionResp
	{
		public int nResolution;
	}

	// 802 (and 1797): channel @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetStreamCtrlReq
	{
		public static byte[] parseContent(int channel)
		{
			return Pack(8, channel);
		}
	}

	/**
	 * Reply of 802 (803): channel @0, quality byte @4.
	 */
	public static class SMsgAVIoctrlGetStreamCtrlResp
	{
		public int channel;
		public byte quality;
	}

	// 800: channel @0, quality @4, reserved[3] @5 (8 bytes)
	public static class SMsgAVIoctrlSetStreamCtrlReq
	{
		public static byte[] parseContent(int channel, byte quality)
		{
			byte[] buf = Pack(8, channel);
			// Quality is one byte right after the channel int; the other 3 bytes stay 0.
			buf[4] = quality;
			return buf;
		}
	}

	/**
	 * Reply of 800: result @0 (0 = OK).
	 */
	public static class SMsgAVIoctrlSetStreamCtrlResp
	{
		public int result;
	}

	// 882: channel @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetVideoModeReq
	{
		public static byte[] parseContent(int channel)
		{
			return Pack(8, channel);
		}
	}

	// 880: channel @0, mode @4, reserved[3] @5 (8 bytes)
	public static class SMsgAVIoctrlSetVideoModeReq
	{
		public static byte[] parseContent(int channel, byte mode)
		{
			byte[] buf = Pack(8, channel);
			buf[4] = mode;
			return buf;
		}
	}

	/**
	 * Reply of 882 and 880: channel @0, mode byte @5.
	 */
	public static class SMsgAVIoctrlGetVideoModeResp
	{
		public int channel;
		public byte mode;
	}

	// 866: channel @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetEnvironmentReq
	{
		public static byte[] parseContent(int channel)
		{
			return Pack(8, channel);
		}
	}

	/**
	 * Reply of 866: channel @0, mode byte @4.
	 */
	public static class SMsgAVIoctrlGetEnvironmentResp
	{
		public int channel;
		public byte mode;
	}

	// 864: channel @0, mode @4, reserved[3] @5 (8 bytes)
	public static class SMsgAVIoctrlSetEnvironmentReq
	{
		public static byte[] parseContent(int channel, byte mode)
		{
			byte[] buf = Pack(8, channel);
			buf[4] = mode;
			return buf;
		}
	}

	/**
	 * Reply of 864: channel @0, result byte @4.
	 */
	public static class SMsgAVIoctrlSetEnvironmentResp
	{
		public int channel;
		public byte result;
	}

	// 806: channel @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetMotionDetectReq
	{
		public static byte[] parseContent(int channel)
		{
			return Pack(8, channel);
		}
	}

	/**
	 * Reply of 806: channel @0, sensitivity @4.
	 */
	public static class SMsgAVIoctrlGetMotionDetectResp
	{
		public int channel;
		public int sensitivity;
	}

	// 804: channel @0, sensitivity @4 (8 bytes)
	public static class SMsgAVIoctrlSetMotionDetectReq
	{
		public static byte[] parseContent(int channel, int sensitivity)
		{
			return Pack(8, channel, sensitivity);
		}
	}

	/**
	 * Reply of 804: result byte @0 (0 = OK).
	 */
	public static class SMsgAVIoctrlSetMotionDetectResp
	{
		public byte result;
	}

	// 786: channel @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetRecordReq
	{
		public static byte[] parseContent(int channel)
		{
			return Pack(8, channel);
		}
	}

	/**
	 * Reply of 786: channel @0, recordType @4.
	 */
	public static class SMsgAVIoctrlGetRecordResp
	{
		public int channel;
		public int recordType;
	}

	// 784: channel @0, recordType @4 (8 bytes)
	public static class SMsgAVIoctrlSetRecordReq
	{
		public static byte[] parseContent(int channel, int recordType)
		{
			return Pack(8, channel, recordType);
		}
	}

	/**
	 * Reply of 784: result byte @0 (0 = OK).
	 */
	public static class SMsgAVIoctrlSetRecordResp
	{
		public byte result;
	}

	// 832: reserved[4]
	public static class SMsgAVIoctrlListWifiApReq
	{
		public static byte[] parseContent()
		{
			return new byte[4];
		}
	}

	/**
	 * Reply of 832: number @0, then number SWifiAp records from @4.
	 */
	public static class SMsgAVIoctrlListWifiApResp
	{
		public int number;
	}

	// 834: ssid[32] @0, password[32] @32, mode @64, enctype @65, reserved[10] @66 (76 bytes)
	public static class SMsgAVIoctrlSetWifiReq
	{
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype)
		{
			// The request is always 76 bytes. A null ssid or password leaves its field all zero,
			// and a longer one is cut to 32 bytes.
			byte[] buf = new byte[76];
			Put(buf, 0, ssid, 32);
			Put(buf, 32, password, 32);
			buf[64] = mode;
			buf[65] = enctype;
			return buf;
		}
	}

	// 818: old password[32] @0, new password[32] @32 (64 bytes)
	public static class SMsgAVIoctrlSetPasswdReq
	{
		public static byte[] parseContent(String oldPassword, String newPassword)
		{
			byte[] buf = new byte[64];
			// The field holds 32 bytes, not 32 characters, and non-ASCII letters take more than
			// one byte each. A null password throws NullPointerException.
			Put(buf, 0, oldPassword.getBytes(), 32);
			Put(buf, 32, newPassword.getBytes(), 32);
			return buf;
		}
	}

	// 896: storage (channel) @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlFormatExtStorageReq
	{
		public static byte[] parseContent(int storage)
		{
			return Pack(8, storage);
		}
	}

	/**
	 * Reply of 896: result byte @5 (>0 = OK).
	 */
	public static class SMsgAVIoctrlFormatExtStorageResp
	{
		public byte result;
	}

	// 1044: channel @0, type @4 (8 bytes)
	public static class SMsgAVIoctrlGetOverWritingReq
	{
		public static byte[] parseContent(int channel, int type)
		{
			return Pack(8, channel, type);
		}
	}

	// 1046: channel @0, isOverWriting @4 (8 bytes)
	public static class SMsgAVIoctrlSetOverWritingReq
	{
		public static byte[] parseContent(int channel, int isOverWriting)
		{
			return Pack(8, channel, isOverWriting);
		}
	}

	/**
	 * Reply of 1046: channel @0, isOverWriting @4 (the 1044 reply has the mode byte @4).
	 */
	public static class SMsgAVIoctrlSetOverWritingResp
	{
		public int channel;
		public int isOverWriting;
	}

	// 1050: channel @0, type @4 (8 bytes)
	public static class SMsgAVIoctrlGetRecordingDurationReq
	{
		public static byte[] parseContent(int channel, int type)
		{
			return Pack(8, channel, type);
		}
	}

	// 1052: channel @0, duration @4 (8 bytes)
	public static class SMsgAVIoctrlSetRecordingDurationReq
	{
		public static byte[] parseContent(int channel, int duration)
		{
			return Pack(8, channel, duration);
		}
	}

	/**
	 * Reply of 1050 and 1052: channel @0, duration @4.
	 */
	public static class SMsgAVIoctrlSetRecordingDurationResp
	{
		public int channel;
		public int bRecordingDuration;
	}

	// 1058: channel @0, type @4 (8 bytes)
	public static class SMsgAVIoctrlGetRecordingSetupReq
	{
		public static byte[] parseContent(int channel, int type)
		{
			return Pack(8, channel, type);
		}
	}

	/**
	 * Reply of 1058: channel @0, recordingSetup @4.
	 */
	public static class SMsgAVIoctrlGetRecordingSetupResp
	{
		public int channel;
		public int recordingSetup;
	}

	// 1060: channel @0, enable @4 (8 bytes)
	public static class SMsgAVIoctrlSetRecordingSetupReq
	{
		public static byte[] parseContent(int channel, int enable)
		{
			return Pack(8, channel, enable);
		}
	}

	/**
	 * Reply of 1060: channel @0, recordingSetup @4.
	 */
	public static class SMsgAVIoctrlSetRecordingSetupResp
	{
		public int channel;
		public int recordingSetup;
	}

	// 1064: channel @0, type @4 (8 bytes)
	public static class SMsgAVIoctrlGetBrightnessReq
	{
		public static byte[] parseContent(int channel, int type)
		{
			return Pack(8, channel, type);
		}
	}

	/**
	 * Reply of 1064: channel @0, brightness @4.
	 */
	public static class SMsgAVIoctrlGetBrightnessResp
	{
		public int channel;
		public int nBresoluationValue;
	}

	// 1062: channel @0, brightness @4 (8 bytes)
	public static class SMsgAVIoctrlSetBrightnessReq
	{
		public static byte[] parseContent(int channel, int brightness)
		{
			return Pack(8, channel, brightness);
		}
	}

	/**
	 * Reply of 1062: channel @0, brightness @4.
	 */
	public static class SMsgAVIoctrlSetBrightnessResp
	{
		public int channel;
		public int nBrightnessValue;
	}

	// 1074: channel @0, type @4 (8 bytes)
	public static class SMsgAVIoctrlGetDeviceAlarmReq
	{
		public static byte[] parseContent(int channel, int type)
		{
			return Pack(8, channel, type);
		}
	}

	/**
	 * Reply of 1074: channel @0, isDeviceAlarm @4.
	 */
	public static class SMsgAVIoctrlGetDeviceAlarmResp
	{
		public int channel;
		public int isDeviceAlarm;
	}

	// 1072: channel @0, isDeviceAlarm @4 (8 bytes)
	public static class SMsgAVIoctrlSetDeviceAlarmReq
	{
		public static byte[] parseContent(int channel, int isDeviceAlarm)
		{
			return Pack(8, channel, isDeviceAlarm);
		}
	}

	/**
	 * Reply of 1072: channel @0, isDeviceAlarm @4.
	 */
	public static class SMsgAVIoctrlSetDeviceAlarmResp
	{
		public int channel;
		public int isDeviceAlarm;
	}

	// 1090: channel @0, type @4 (8 bytes)
	public static class SMsgAVIoctrlGetDeviceBuzzerReq
	{
		public static byte[] parseContent(int channel, int type)
		{
			return Pack(8, channel, type);
		}
	}

	/**
	 * Reply of 1090: channel @0, isDeviceBuzzer @4.
	 */
	public static class SMsgAVIoctrlGetDeviceBuzzerResp
	{
		public int channel;
		public int isDeviceBuzzer;
	}

	// 1088: channel @0, isDeviceBuzzer @4 (8 bytes)
	public static class SMsgAVIoctrlSetDeviceBuzzerReq
	{
		public static byte[] parseContent(int channel, int isDeviceBuzzer)
		{
			return Pack(8, channel, isDeviceBuzzer);
		}
	}

	/**
	 * Reply of 1088: channel @0, isDeviceBuzzer @4.
	 */
	public static class SMsgAVIoctrlSetDeviceBuzzerResp
	{
		public int channel;
		public int isDeviceBuzzer;
	}

	// 1078: channel @0, type @4 (8 bytes)
	public static class SMsgAVIoctrlGetVideoOutReq
	{
		public static byte[] parseContent(int channel, int type)
		{
			return Pack(8, channel, type);
		}
	}

	/**
	 * Reply of 1078: channel @0, isVideoOut @4.
	 */
	public static class SMsgAVIoctrlGetVideoOutResp
	{
		public int channel;
		public int isVideoOut;
	}

	// 1076: channel @0, isVideoOut @4 (8 bytes)
	public static class SMsgAVIoctrlSetVideoOutReq
	{
		public static byte[] parseContent(int channel, int isVideoOut)
		{
			return Pack(8, channel, isVideoOut);
		}
	}

	/**
	 * Reply of 1076: channel @0, isVideoOut @4.
	 */
	public static class SMsgAVIoctrlSetVideoOutResp
	{
		public int channel;
		public int isVideoOut;
	}

	// 1030: channel @0, fw_status @4, reserved[3] @5 (8 bytes)
	public static class SMsgAVIoctrlFwUpgradeCtrlReq
	{
		public static byte[] parseContent(int channel, byte fw_status)
		{
			byte[] buf = Pack(8, channel);
			buf[4] = fw_status;
			return buf;
		}
	}

	/**
	 * Reply of 1030: status @0, tx_status @1, version @4, tx_version @8.
	 */
	public static class SMsgAVIoctrlFwUpgradeCtrlResp
	{
		public byte status;
		public byte tx_status;
		public int version;
		public int tx_version;
	}

	// 1550: index @0, name[256] @4 (260 bytes)
	public static class SMsgAVIoctrlSetAddRoomReq
	{
		public static byte[] parseContent(int index, byte[] name)
		{
			// 4 + 256 = 260 bytes. The name is cut to 256 bytes, and shorter names are 0-padded.
			byte[] buf = Pack(260, index);
			Put(buf, 4, name, 256);
			return buf;
		}
	}

	// 1554: index @0, room id @4 (8 bytes)
	public static class SMsgAVIoctrlSetDelRoomReq
	{
		public static byte[] parseContent(int index, int roomId)
		{
			return Pack(8, index, roomId);
		}
	}

	// 1548: index @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetRoomLstReq
	{
		public static byte[] parseContent(int index)
		{
			return Pack(8, index);
		}
	}

	// 1552: index @0, room body @4 (id @0, name[64] @4, sensor count @68, sensor ids from @72 of the body)
	public static class SMsgAVIoctrlSetEditRoomReq
	{
		public static byte[] parseContent(int index, byte[] body)
		{
			// The size follows the body, e.g. an 80-byte body gives an 84-byte request. A null
			// body throws NullPointerException.
			byte[] buf = Pack(4 + body.length, index);
			Put(buf, 4, body, body.length);
			return buf;
		}
	}

	// 1536: index @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetSensorLstReq
	{
		public static byte[] parseContent(int index)
		{
			return Pack(8, index);
		}
	}

	// 1538: index @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlSetAddSensorReq
	{
		public static byte[] parseContent(int index)
		{
			return Pack(8, index);
		}
	}

	// 1542: index @0, sensor id @4 (8 bytes)
	public static class SMsgAVIoctrlSetDelSensorReq
	{
		public static byte[] parseContent(int index, int sensorId)
		{
			return Pack(8, index, sensorId);
		}
	}

	// 1540: index @0, sensor record[48] @4 (52 bytes)
	public static class SMsgAVIoctrlSetEditSensorReq
	{
		public static byte[] parseContent(int index, byte[] sensor)
		{
			// The sensor length is not checked: the request is always 4 + sensor.length bytes, 52
			// for a 48-byte record.
			byte[] buf = Pack(4 + sensor.length, index);
			Put(buf, 4, sensor, sensor.length);
			return buf;
		}
	}

	// 1562: index @0, name[256] @4 (260 bytes)
	public static class SMsgAVIoctrlSetAddSceneHeadReq
	{
		public static byte[] parseContent(int index, byte[] name)
		{
			byte[] buf = Pack(260, index);
			Put(buf, 4, name, 256);
			return buf;
		}
	}

	// 1570: index @0, scene id @4 (8 bytes)
	public static class SMsgAVIoctrlSetDelSceneReq
	{
		public static byte[] parseContent(int index, int sceneId)
		{
			return Pack(8, index, sceneId);
		}
	}

	// 1560: index @0, reserved[4] @4 (8 bytes)
	public static class SMsgAVIoctrlGetSceneLstReq
	{
		public static byte[] parseContent(int index)
		{
			return Pack(8, index);
		}
	}

	// 1564: order id @0, scene id @4 (8 bytes)
	public static class SMsgAVIoctrlGetSceneReq
	{
		public static byte[] parseContent(int order_id, int scene_id)
		{
			return Pack(8, order_id, scene_id);
		}
	}

	// 1566: scene id @0, name[256] @4 (260 bytes)
	public static class SMsgAVIoctrlSetEditSceneHeadReq
	{
		public static byte[] parseContent(int scene_id, byte[] name)
		{
			byte[] buf = Pack(260, scene_id);
			Put(buf, 4, name, 256);
			return buf;
		}
	}

	// 1568: order id @0, scene id @4, sensor count @8, param1 @12, param2 @16, sensors length @20, sensor records[48 each] @24
	public static class SMsgAVIoctrlSetEditSceneReq
	{
		public static byte[] parseContent(int order_id, int scene_id, int sensorCount, int param1, int param2, int sensorsLength, byte[] sensors)
		{
			// Six header ints take 24 bytes. sensorsLength sizes both the header field @20 and the
			// tail, e.g. 2 records of 48 give 96 and a 120-byte request. A sensors array shorter
			// than sensorsLength leaves the rest zero, and a longer one is cut.
			byte[] buf = Pack(24 + sensorsLength, order_id, scene_id, sensorCount, param1, param2, sensorsLength);
			Put(buf, 24, sensors, sensorsLength);
			return buf;
		}
	}

	/**
	 * 4188: request reserved[4]; reply Sdcard_status byte @0, SdcardNeedManualFormat byte @1.
	 */
	public static class SMsgAVIoctrlSDcard
	{
		public byte Sdcard_status;
		public byte SdcardNeedManualFormat;

		public static byte[] parseContent()
		{
			return new byte[4];
		}
	}

	/**
	 * 928 get / 944 set, request and reply alike, 268 bytes: cbSize @0, nIsSupportTimeZone @4,
	 * nGMTDiff @8, szTimeZoneString[256] @12.
	 */
	public static class SMsgAVIoctrlTimeZone
	{
		public int cbSize;
		public int nIsSupportTimeZone;
		public int nGMTDiff;
		public byte[] szTimeZoneString = new byte[256];

		// 928: cbSize 268 @0, the rest zero (268 bytes)
		public static byte[] parseContent()
		{
			// cbSize carries the structure's own size: 4 + 4 + 4 + 256 = 268.
			return Pack(268, 268);
		}

		// 944: cbSize @0, nIsSupportTimeZone @4, nGMTDiff @8, szTimeZoneString[256] @12 (268 bytes)
		public static byte[] parseContent(int cbSize, int nIsSupportTimeZone, int nGMTDiff, byte[] szTimeZoneString)
		{
			// cbSize is written exactly as the caller passes it, not forced to 268.
			byte[] buf = Pack(268, cbSize, nIsSupportTimeZone, nGMTDiff);
			Put(buf, 12, szTimeZoneString, 256);
			return buf;
		}
	}

	/**
	 * 4128 arm status / 4132 set and 4134 get event recording time. RecTime is the 4 bytes of the
	 * 4134 reply.
	 */
	public static class SMsgAVIoctrlSetIsPirRecSecResp
	{
		public byte[] RecTime = new byte[4];

		// 4128 (arm status) and 4134 (0): value @0, reserved[3] @1 (4 bytes)
		public static byte[] parseContent(byte value)
		{
			// Only byte 0 carries data; the reserved bytes stay 0.
			byte[] buf = new byte[4];
			buf[0] = value;
			return buf;
		}

		// 4132: RecTime[4] @0 (4 bytes)
		public static byte[] parseContent(byte[] RecTime)
		{
			byte[] buf = new byte[4];
			// RecTime is copied as raw bytes; fewer than 4 leave trailing zeros.
			Put(buf, 0, RecTime, 4);
			return buf;
		}
	}

	// 4097: control @0, speed @1, point @2, limit @3, aux @4, channel @5, reserved[2] @6 (8 bytes)
	public static class SMsgAVIoctrlPtzCmd
	{
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel)
		{
			// Every field is a single byte in wire order, so no endianness applies.
			return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
		}
	}

	// 794: channel @0, command @4 (0 pause, 1 stop, 8 delete, 0x10 start), param @8, STimeDay @12, reserved[4] @20 (24 bytes)
	public static class SMsgAVIoctrlPlayRecord
	{
		public static byte[] parseContent(int channel, int command, int param, byte[] time)
		{
			// time is the 8-byte STimeDay form; fewer bytes leave zeros and more are cut.
			byte[] buf = Pack(24, channel, command, param);
			Put(buf, 12, time, 8);
			return buf;
		}

		public static byte[] parseContent(int channel, int command, int param, long startTime)
		{
			// startTime is epoch milliseconds, turned into UTC fields as in the 792 request.
			return parseContent(channel, command, param, new STimeDay(startTime).toByteArray());
		}
	}
}
