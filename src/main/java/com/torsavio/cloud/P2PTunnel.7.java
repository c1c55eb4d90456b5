package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements P2P tunnel APIs
 */
public class P2PTunnel extends AbstractObject.ITunnel
{
    private String _UID = "";
    private String _Account = "";
    private String _Password = "";

    private int _avSessionID = -1;
    private int[] _srvResend = { 1 };
    /**
     * Two AV channel ids, both -1 until started; the playback paths index this array with
     * _playbackIndex, so that index must be 0 or 1 before a playback starts.
     */
    private int[] _avChID = { -1, -1 };
    private int _playbackIndex = -1;
    /**
     * Cleared by StopPlayback so a stop issued during the avClientStart2 retry loop ends the
     * retries early.
     */
    private boolean _IsTryToPlayback = false;
    private VideoThread _VideoThread = null;
    private AudioThread _AudioThread = null;

//################################################################################################
    public JSONArray GetSceneDetail(int order_id,int scene_id,int timeout)
    {
    	JSONArray jSensorList = new JSONArray();
    	try
    	{
			Tools.Log_2.Print(2, _UID+" Get Sensors of Scene : "+scene_id);
	    	byte[] bytes = SendCommandAndWaitResp(0, 1564, P2PCommand.SMsgAVIoctrlGetSceneReq.parseContent(order_id, scene_id) , 2048, timeout);
	    	if(bytes != null)
	    	{
				int nSensorCount = P2PCommand.Packet.byteArrayToInt_Little(bytes, 12);
				byte[] szName = new byte[16];
				byte[] szOtherInfo = new byte[7];
				// Built from a null sensor only to learn the fixed record size, so parsing here
				// and packing in SetSceneDetail share one layout.
				final int SENSOR_SIZE = SensorToByte(null).length;
				// The reply has 12 leading bytes, then a little-endian sensor count at offset 12,
				// then the records.
				final int HEAD_SIZE = 12 + 4;
				for(int i = 0; i < nSensorCount; i++)
				{
					// Record i starts at 16 + SENSOR_SIZE * i; with a size of 27, record 2 starts
					// at 70.
					final int OFFSET = HEAD_SIZE + (SENSOR_SIZE * i);
					// Stops at a record that would run past the received bytes, so a count larger
					// than the payload yields only the records that fit; the test also drops a
					// final record that ends exactly at the buffer end.
					if(bytes.length <= (OFFSET + SENSOR_SIZE))
						break;
					
					// each sensor: 4-byte id, name, then the status bytes
					System.arraycopy(bytes, OFFSET + 4, szName, 0, szName.length);
					System.arraycopy(bytes, OFFSET + 4 + szName.length, szOtherInfo, 0, szOtherInfo.length);

					int id = P2PCommand.Packet.byteArrayToInt_Little(bytes, OFFSET + 0);
					String szName_str = Tools.ExtTrim(szName);
					
	    			JSONObject sensor = new JSONObject();
	    			sensor.put("id", id);
	    			sensor.put("name", szName_str);
	    			// Seven status bytes follow the name, in this order; they are stored as signed
	    			// bytes, so values above 127 come out negative.
	    			sensor.put("type", szOtherInfo[0]);
	    			sensor.put("status", szOtherInfo[1]);
	    			sensor.put("is_push_alarm_on", szOtherInfo[2]);
	    			sensor.put("battery", szOtherInfo[3]);
	    			sensor.put("is_siren_alarm_on", szOtherInfo[4]);
	    			sensor.put("is_health_type", szOtherInfo[5]);
	    			sensor.put("is_scene_affect", szOtherInfo[6]);
	    			
	    			jSensorList.put(sensor);
				}
				Tools.Log_2.Print(2, "GetSceneDetail : "+jSensorList.toString());
			}
			// An empty list is reported as failure and returns null, the same as no reply.
			if(jSensorList.length() > 0)
			{
				return jSensorList;
			}
    	}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return null;
    }
//################################################################################################
    public boolean SetSceneInfo(int order_id,JSONObject newinfo,int timeout)
    {    	
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
	    	int scene_id = newinfo.optInt("id",-1);
    		String newName = newinfo.optString("name", "none");
			byte[] szScene = new byte[256];
			// Copies newName.length() bytes, which is the character count, not the encoded byte
			// count; a name longer than 256 characters throws and ends up on the FAIL path.
			System.arraycopy(newName.getBytes(), 0, szScene, 0, newName.length());
	     	byte[] bytes = SendCommandAndWaitResp(0, 1566, P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(scene_id, szScene) , 2048, timeout);
			if(bytes != null)
			{
				Tools.Log_2.Print(2, _UID+" edit scene :  "+newName+" SUCCESS");
				return true;
			}
			else
			{
				// When the header edit gets no reply, the full scene with its sensor list is sent
				// instead; its result is not returned, so this call still reports false.
				SetSceneDetail(order_id, newinfo, timeout);
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
    }
//################################################################################################
    public boolean SetSceneDetail(int order_id,JSONObject newinfo,int timeout)
    {    	
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			JSONArray array = newinfo.optJSONArray("sensors");
			// Without a "sensors" array nothing is sent.
			if(array ==  null) return false;
			byte[] szSenesArray = null;
			for(int i = 0; i < array.length(); ++i)
			{
				byte[] szSensor = SensorToByte(array.getJSONObject(i));
				if(szSenesArray == null)
					szSenesArray = new byte[(array.length() * szSensor.length)];
				System.arraycopy(szSensor, 0, szSenesArray, i * szSensor.length, szSensor.length);
			}

			// An empty sensors array leaves szSenesArray null, so this line throws and the method
			// returns false without sending.
			byte[] bytes = SendCommandAndWaitResp(0, 1568, P2PCommand.SMsgAVIoctrlSetEditSceneReq.parseContent(order_id, newinfo.optInt("id",-1), array.length(), 0, 10, szSenesArray.length, szSenesArray) , 2048, timeout);
			if(bytes != null)
			{
				Tools.Log_2.Print(2, _UID+" SetSceneDetail :  "+newinfo.optInt("id",-1)+"/"+newinfo.optString("name", "")+" SUCCESS");
				return true;
			}
    	}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
    	Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
    }
//################################################################################################
  public JSONObject GetSDcardStatus(int timeout)
    {
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			byte[] bytes = SendCommandAndWaitResp(0, 4188, P2PCommand.SMsgAVIoctrlSDcard.parseContent() , 512, timeout);
			if(bytes != null)
			{
			    JSONObject jSDcard = null;
				P2PCommand.SMsgAVIoctrlSDcard sdcard = new P2PCommand.SMsgAVIoctrlSDcard();
				// The reply holds two single status bytes, at offsets 0 and 1.
				sdcard.Sdcard_status=bytes[0];
				sdcard.SdcardNeedManualFormat=bytes[1];
				jSDcard = new JSONObject();
				jSDcard.put("Sdcard_status",sdcard.Sdcard_status);
				jSDcard.put("SdcardNeedManualFormat",sdcard.SdcardNeedManualFormat);
				return jSDcard;
			}
    	}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return null;
    }
//################################################################################################
    public JSONObject GetTimeZone(int timeout)
    {
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			byte[] bytes = SendCommandAndWaitResp(0, 928, P2PCommand.SMsgAVIoctrlTimeZone.parseContent() , 512, timeout);
			if(bytes != null)
			{
			    JSONObject jTimeZone = null;
				P2PCommand.SMsgAVIoctrlTimeZone tz = new P2PCommand.SMsgAVIoctrlTimeZone();
				// The reply is three little-endian ints followed by the zone string at offset 12;
				// a reply shorter than the string buffer throws and returns null.
				tz.cbSize 				 = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0);
				tz.nIsSupportTimeZone 	 = P2PCommand.Packet.byteArrayToInt_Little(bytes, 4);
				tz.nGMTDiff 			 = P2PCommand.Packet.byteArrayToInt_Little(bytes, 8);
				System.arraycopy(bytes, 12, tz.szTimeZoneString, 0, tz.szTimeZoneString.length);
				jTimeZone = new JSONObject();
				jTimeZone.put("support_timezone", tz.nIsSupportTimeZone);
				jTimeZone.put("gmt_offset", tz.nGMTDiff);
				jTimeZone.put("time_zone",Tools.ExtTrim(tz.szTimeZoneString));
				return jTimeZone;
			}
    	}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
		return null;
    }
//################################################################################################
    public boolean SetTimeZone(int nIsSupportTimeZone, int nGMTDiff, byte[] szTimeZoneString,int timeout)
    {
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			// The 268 passed here is the size of the time zone structure, and the whole packed
			// payload is used as the reply buffer size.
			byte[] szTimeZone = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, nIsSupportTimeZone, nGMTDiff, szTimeZoneString);
			byte[] bytes = SendCommandAndWaitResp(0, 944, szTimeZone, szTimeZone.length, timeout);
			if(bytes != null)
			{
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  SUCCESS : "+new String(szTimeZoneString)+"/"+nGMTDiff);
				return true;
			}
    	}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
    }
//################################################################################################
	public byte[] GetEventRecordingTime(int timeout)
    {
    	try
		{
	    	Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
	        // The same one-byte request type is used only to build an empty query; the reply's
	        // leading bytes are copied out as the recording time.
	        byte[] bytes = SendCommandAndWaitResp(0, 4134, P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte)0), timeout);
        	if(bytes != null)
        	{
	        	P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp pir = new P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp();
	        	System.arraycopy(bytes, 0, pir.RecTime, 0, pir.RecTime.length);	        	
				return pir.RecTime;
        	}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return null;
    }
//################################################################################################
	public boolean SetEventRecordingTime(byte[] RecTime,int timeout)
    {
    	try
		{
	    	Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
	    	byte[] recTimeContent = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent(RecTime);
	        byte[] bytes = SendCommandAndWaitResp(0, 4132, recTimeContent, recTimeContent.length, timeout);
        	if(bytes != null)
        	{
	        	return true;
        	}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
    }
//################################################################################################
	public boolean SetPTZ(int order_id, int cmd, int arg1, int arg2)
	{
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			// A one-way send with no reply; cmd and arg1 are cut to a byte, and order_id also
			// rides in the last byte of the payload.
			if (SendCommand(order_id, 4097, P2PCommand.SMsgAVIoctrlPtzCmd.parseContent((byte)cmd, (byte)arg1, (byte)0, (byte)0, (byte)0, (byte)order_id)))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}
//################################################################################################
	public boolean SetArmSchedule(int armStatus,int timeout)
	{
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			// The arm status travels as a single byte, so only its low 8 bits reach the device.
			byte[] bytes = SendCommandAndWaitResp(0, 4128, P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte)armStatus), timeout);
			if(bytes != null)
        	{
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  SUCCESS");
				return true;
        	}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}
//################################################################################################
	public JSONObject StartPlayback(int order_id, P2PCommand.STimeDay timeDay, int channel,int timeout)
	{
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
			byte[] call_header;
			// Sub-command 0x10 starts playback; the target channel is channel + order_id. The two
			// header ints are read back only for the log line below.
			call_header = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel+order_id, 0x10, 0, timeDay.toByteArray());
			int nChannel = P2PCommand.Packet.byteArrayToInt_Little(call_header, 0x00);
			int nCommand = P2PCommand.Packet.byteArrayToInt_Little(call_header, 0x04);
			Tools.Log_2.Print(2, _UID+" AVIOCTRL_RECORD_PLAY_START : "+nChannel+" / "+nCommand);
			
			byte[] bytes = SendCommandAndWaitResp(order_id, 794, call_header , timeout);
			if(bytes != null)
			{
				JSONObject jPlayInfo = new JSONObject();
				// The reply holds three little-endian ints: state at 0, playback channel at 4,
				// duration at 8.
				int errno = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x00);
				int pbch = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x04);
				int duration = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x08);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" : "+timeDay.getTimeInMillis(true));
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" parse playback --> index = "+pbch+", state = "+errno+", duration = "+duration);
				// A negative playback channel is handed back to the caller as is, with no AV
				// channel opened.
				if(pbch < 0)
				{
					jPlayInfo.put("channel", pbch);
					jPlayInfo.put("duration", duration);
					return jPlayInfo;
				}
				
				_IsTryToPlayback = true;
				for(int retry = 0; (retry < 3) && (_IsTryToPlayback == true); ++retry)
				{
					// Waits before each attempt; at most three tries, about 0.9 s of sleeping in
					// all, and each try has a timeout of timeout/1000 + 1 seconds.
					Thread.sleep(300L);
					_avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, (timeout/1000)+1, new int[]{-1}, pbch, _srvResend);
					if(_avChID[_playbackIndex] >= 0)
						break;
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" Try avClientStart FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
				}

				if(_avChID[_playbackIndex] < 0)
				{
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
					// Stores the device's playback channel in the slot so ClosePlaybackChannel
					// acts on that channel rather than on the failed negative result.
					_avChID[_playbackIndex] = pbch; //recover _avChID[_playbackIndex]
					ClosePlaybackChannel(order_id, _playbackIndex);
					return null;
				}
				if(StartStreamThread(order_id, _playbackIndex))
				{
					// A duration of zero or less is replaced with 1000 so callers always get a
					// positive value.
					if(duration <= 0) duration = 1000;
					jPlayInfo.put("channel", _playbackIndex);
					jPlayInfo.put("duration", duration);
					// A/V sync is turned off for playback streams.
					SetAVSync(false);
					Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" SUCCESS --> ch "+order_id+"["+_playbackIndex+"] = "+_avChID[_playbackIndex]+" / "+duration);
					return jPlayInfo;
				}
				else
				{
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
					_avChID[_playbackIndex] = pbch; //recover _avChID[_playbackIndex]
					ClosePlaybackChannel(order_id, _playbackIndex);
					return null;
				}
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}
//################################################################################################
	public JSONObject StartPlayback(int order_id, long startTime,int channel,int timeout)
	{
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			// Same start request as the STimeDay overload, but here the start time is given as a
			// long.
			byte[] bytes = SendCommandAndWaitResp(order_id, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel+order_id, 16, 0, startTime), timeout);
			if(bytes != null)
			{
				JSONObject jPlayInfo = new JSONObject();
				int errno = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x00);
				int pbch = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x04);
				int duration = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x08);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" : "+startTime);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" parse playback --> index = "+pbch+", state = "+errno+", duration = "+duration);
				// Unlike the other overload, a negative playback channel here is logged, stored in
				// the slot and closed, and the method returns null.
				if(pbch < 0)
				{
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
					_avChID[_playbackIndex] = pbch; //recover _avChID[_playbackIndex]
					ClosePlaybackChannel(order_id, _playbackIndex);
					return null;
				}
				
				_IsTryToPlayback = true;
				for(int retry = 0; (retry < 3) && (_IsTryToPlayback == true); ++retry)
				{
					Thread.sleep(300L);
					_avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, (timeout/1000)+1, new int[]{-1}, pbch, _srvResend);
					if(_avChID[_playbackIndex] >= 0)
						break;
				}

				if(_avChID[_playbackIndex] < 0)
				{
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
					_avChID[_playbackIndex] = pbch; //recover _avChID[_playbackIndex]
					ClosePlaybackChannel(order_id, _playbackIndex);
					return null;
				}
				if(StartStreamThread(order_id, _playbackIndex))
				{
					if(duration <= 0) duration = 1000;
					jPlayInfo.put("channel", _playbackIndex);
					jPlayInfo.put("duration", duration);
					SetAVSync(false);
					Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" SUCCESS --> ch "+_playbackIndex+"["+_avChID[_playbackIndex]+"] / "+duration);
					return jPlayInfo;
				}
				else
				{
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
					_avChID[_playbackIndex] = pbch; //recover _avChID[_playbackIndex]
					ClosePlaybackChannel(order_id, _playbackIndex);
					return null;
				}
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return null;
	}
	
//################################################################################################
	public boolean StopPlayback(int order_id, P2PCommand.STimeDay timeDay, int channel,int timeout)
	{
		try
		{
			// Both stream threads being null means playback is already stopped, so the call
			// succeeds without sending anything.
			if(_VideoThread == null && _AudioThread == null)	//have stopped
				return true;

			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
			// Cleared first so a start still retrying gives up before the channel is closed.
			_IsTryToPlayback = false;
			// Both the playback slot and the live channel for order_id have their stream threads
			// stopped.
			StopStreamThread(_playbackIndex);
			StopStreamThread(order_id);
			// Sub-command 1 stops playback; a missing time is sent as 16 zero bytes. The channel
			// is closed only after the device accepts the stop, and the method returns false
			// otherwise.
			if(SendCommand(order_id, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + order_id, 1, 0, (timeDay!=null)?timeDay.toByteArray():new byte[16] ),3))
			{
				ClosePlaybackChannel(order_id, _playbackIndex);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  SUCCESS");
				return true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}
	public boolean StopPlayback_NEW(int order_id, P2PCommand.STimeDay timeDay, int channel,int timeout)
	{
		try
		{
			if(_VideoThread == null && _AudioThread == null)	//have stopped
				return true;

			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
			_IsTryToPlayback = false;
			StopStreamThread(_playbackIndex);
			StopStreamThread(order_id);
			if(SendCommand(order_id, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + order_id, 1, 0, (timeDay!=null)?timeDay.toByteArray():new byte[16] ),3))
			{
				ClosePlaybackChannel(order_id, _playbackIndex);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  SUCCESS");
				return true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
		return false;
	}
//################################################################################################
	public boolean PausePlayback(int order_id, P2PCommand.STimeDay timeDay, int channel,int timeout)
	{
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			// Sub-command 0 pauses playback. The request is sent on session channel 0, not on
			// order_id.
			byte[] bytes = SendCommandAndWaitResp(0, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(order_id + channel, 0, 0, (timeDay!=null)?timeDay.toByteArray():new byte[16]), timeout);
			if(bytes != null)
			{
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  SUCCESS");
				return true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}
//################################################################################################
	public boolean DeletePlayback(int order_id, P2PCommand.STimeDay timeDay, int channel,int timeout)
	{
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
			// Sub-command 8 deletes a recording.
			byte[] bytes = SendCommandAndWaitResp(order_id, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + order_id, 8, 0, (timeDay!=null)?timeDay.toByteArray():new byte[16]), timeout);
			if(bytes != null)
			{
				// Success needs the reply to echo command 8 in its first byte and 0 in the byte at
				// offset 4; only those low bytes are checked, and any other reply counts as
				// failure.
				if(bytes[0] == 8 && bytes[4] == 0)
					return true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
		return false;
	}
}
