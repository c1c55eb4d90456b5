package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps device get/set requests as request/response exchanges over the channel IDs in _avChID.
 * Every int getter and setter returns -1 when the index is rejected, no response arrives or an
 * exception is caught.
 */
public class P2PTunnel extends AbstractObject.ITunnel
{
	private String _UID = "";
	/**
	 * Holds two channel slots; a negative entry marks a slot that cannot be used, and every
	 * indexed method checks for that before sending.
	 */
	private int [] _avChID = {-1, -1};

	public int SetVideoFlipMode(int index, byte mode, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			// Rejects an index outside 0..1 or a slot still at -1 before anything is sent, so a
			// bad index returns -1 rather than throwing.
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				// The response is treated as a little-endian int channel followed by payload
				// bytes, but the mode here is read from offset 5, not 4.
				byte[] bResult = SendCommandAndWaitResp(index, 880, P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent(_avChID[index], mode), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetVideoModeResp CurrMode = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
					
					CurrMode.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
					// A Java byte is signed, so a raw 0xFF mode comes back as -1, which matches
					// the failure value.
					CurrMode.mode = bResult[5];
											
					Tools.Log_2.Print( 2, _UID + " Get video flip mode  : " + CurrMode.mode);
				
					// Whatever value the device reports is returned as it stands, without any
					// range check.
					return CurrMode.mode;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	
	public int GetVideoEnvironmentMode(int index, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 866, P2PCommand.SMsgAVIoctrlGetEnvironmentReq.parseContent(_avChID[index]), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetEnvironmentResp env = new P2PCommand.SMsgAVIoctrlGetEnvironmentResp();
					
					// Four little-endian bytes make the channel, so 01 00 00 00 gives 1.
					env.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
					// The signed byte is widened to int, so values 0x80..0xFF come back negative.
					env.mode = bResult[4];
						
					Tools.Log_2.Print( 2, _UID + " Get video environment mode  : " + env.mode);
					return env.mode;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	
	public int SetVideoEnviromentMode(int index, byte mode, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 864, P2PCommand.SMsgAVIoctrlSetEnvironmentReq.parseContent(_avChID[index], mode), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlSetEnvironmentResp CurrMode = new P2PCommand.SMsgAVIoctrlSetEnvironmentResp();
					
					CurrMode.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
					CurrMode.result = bResult[4];
						
					
					Tools.Log_2.Print( 2, _UID + " Set video enviroment mode  : " + CurrMode.result);
					// The device's result byte is returned directly, so a caller cannot tell a
					// device result of -1 from a local failure.
					return CurrMode.result;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	
	
	
	public int GetMoitionDetectMode(int index, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 806,P2PCommand.SMsgAVIoctrlGetMotionDetectReq.parseContent(_avChID[index]),  timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetMotionDetectResp CurrMode  = new P2PCommand.SMsgAVIoctrlGetMotionDetectResp();
					
					CurrMode.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
					// Sensitivity is a full little-endian int at offset 4, e.g. 32 00 00 00 gives
					// 50.
					CurrMode.sensitivity = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);
						
					
					Tools.Log_2.Print( 2, _UID + " GetMoitionDetectMode  : " + CurrMode.sensitivity);
					return CurrMode.sensitivity;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	

	public int SetMoitionDetectMode(int index, int sensitivity, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 804, P2PCommand.SMsgAVIoctrlSetMotionDetectReq.parseContent(_avChID[index], sensitivity), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlSetMotionDetectResp CurrMode = new P2PCommand.SMsgAVIoctrlSetMotionDetectResp();
					
					// The set response carries only a result byte at offset 0, with no leading
					// channel.
					CurrMode.result = bResult[0];
											
					Tools.Log_2.Print( 2, _UID + " SetMoitionDetectMode  : " + CurrMode.result);
					return CurrMode.result;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	
	public int GetRecordingMode(int index, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 786, P2PCommand.SMsgAVIoctrlGetRecordReq.parseContent(_avChID[index]), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetRecordResp CurrMode = new  P2PCommand.SMsgAVIoctrlGetRecordResp();
					
					CurrMode.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
					// The record type is a full int at offset 4, unlike the single-byte modes read
					// elsewhere.
					CurrMode.recordType = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);
						
					
					Tools.Log_2.Print( 2, _UID + " GetRecordingMode  : " + CurrMode.recordType);
					return CurrMode.recordType;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	
	public int SetRecordingMode(int index, int recordType, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 784, P2PCommand.SMsgAVIoctrlSetRecordReq.parseContent(_avChID[index], recordType), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlSetRecordResp CurrMode = new P2PCommand.SMsgAVIoctrlSetRecordResp();
					
					// Only byte 0 is read as the result; any other bytes in the response are
					// ignored.
					CurrMode.result = bResult[0];
										
					Tools.Log_2.Print( 2, _UID + " SetRecordingMode  : " + CurrMode.result);
					return CurrMode.result;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	
	/**
	 * Returns one JSON object per access point that has a non-blank SSID, an empty array when none
	 * qualify, and null on no response or any exception.
	 */
	public JSONArray GetWifiList(int timeout)
	{
		JSONArray jsArray = null;
		
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			
			// Asks for a response buffer of up to 2048 bytes, which caps how many entries can come
			// back. This request always uses channel 0 and does not check _avChID.
			byte[] bResult = SendCommandAndWaitResp(0, 832, P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent(), 2048, timeout);
		
			if (bResult != null)
			{
				jsArray = new JSONArray();
				
				P2PCommand.SMsgAVIoctrlListWifiApResp AP = new P2PCommand.SMsgAVIoctrlListWifiApResp();
				
				// cbSize is the size of one access-point record. Entry i starts at i * cbSize + 4
				// because the first 4 bytes hold the count.
				int cbSize = P2PCommand.SWifiAp.getTotalSize();
				
				AP.number = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
				
				// The loop trusts the device's count, so the offset check below is the only guard
				// against a count larger than the payload.
				for(int i = 0; i < AP.number; i++)
				{
					// each entry: 32-byte SSID followed by mode, enctype, signal and status bytes
					int offset = i * cbSize + 4;
					
					// This check covers only the first byte of the entry. A truncated last entry
					// can still read past the end, and the catch below then turns the whole list
					// into null.
					if (offset >= bResult.length)
						break;
					
					byte [] ssid = new byte[32];
					
					byte mode    = bResult[offset + 32];
					byte enctype = bResult[offset + 33];
					byte signal  = bResult[offset + 34];
					byte status  = bResult[offset + 35];
					
					System.arraycopy(bResult, offset, ssid, 0, ssid.length);
	
					// This log decodes all 32 bytes, including any trailing padding.
					Tools.Log_2.Print(2, "SSID : " + new String(ssid, "UTF-8"));
					
					JSONObject js = new JSONObject();
					
					String s = Tools.ExtTrim(ssid);
					
					// Blank SSIDs, such as all-padding entries, are left out, so the array can be
					// shorter than the reported count.
					if (s.length() > 0)
					{
						js.put("ssid", s);
						// The mode, enctype, signal and status values are signed bytes, so any
						// value above 127 is stored as a negative number.
						js.put("mode", mode);
						js.put("enctype", enctype);
						js.put("signal", signal);
						js.put("status", status);
						
						jsArray.put(js);
					}
				}
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			// Discards any entries already collected, so callers see either a complete list or
			// null.
			jsArray = null;
		}
		
		if (jsArray == null)
			Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return jsArray;
	}
  
	public boolean SetWifi(String ssid, String psd, int enctype, int  bandwidth, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			// enctype and bandwidth are cast to a byte, keeping only the low 8 bits (300 becomes
			// 44). getBytes() uses the platform default charset, and a null ssid or psd throws and
			// ends up as false.
			byte[] bResult = SendCommandAndWaitResp(0, 834, P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), psd.getBytes(), (byte)enctype, (byte)bandwidth), timeout);
			
			// Any response counts as success; its content is not inspected.
			if (bResult != null)
			{
				Tools.Log_2.Print( 2, _UID + " set wifi to : " + ssid);
				return true;
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}
	

	
	public boolean SetPassword(int index, String oldPSD, String newPSD, int timeout)
	{
		try
		{
			// Anonymous subclasses are used here, so the class name passed for logging differs
			// from the plain Object used in other methods.
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				// The channel ID is not part of this payload, but the slot must still be valid for
				// the request to be sent.
				byte[] bResult = SendCommandAndWaitResp(index, 818, P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(oldPSD, newPSD), timeout);
				if(bResult != null)
				{		
					// Success means a response arrived; the device's verdict is not parsed.
					return true;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
		
		return false;
	}
	
    public boolean SetFormatStorage(int index, int type, int timeout)
    {
    	boolean bSuccess = false;
    	
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				// Only the channel ID goes into the payload; the type argument is not sent.
				byte[] bResult = SendCommandAndWaitResp(index, 896, P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(_avChID[index]), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlFormatExtStorageResp resp = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();
					
					// A result of 1..127 means success. Zero, and bytes 0x80..0xFF (negative once
					// signed), return false.
					resp.result = bResult[5];
					
					if (resp.result > 0)
						bSuccess = true;
					
					return bSuccess;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		// bSuccess is always false here, because the success path has already returned.
		if (!bSuccess)
			Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return false;
    }
   
    public int GetOverWritingMode(int index, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				// The second field of the request is always 0.
				byte[] bResult = SendCommandAndWaitResp(index, 1044, P2PCommand.SMsgAVIoctrlGetOverWritingReq.parseContent(_avChID[index], 0), timeout);
				
				if (bResult != null)
				{
					// The mode is a single signed byte at offset 4, right after the little-endian
					// channel int.
					int overwriteMode = bResult[4];
					return overwriteMode;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
	
    public int SetOverWritingMode(int index, int isOverWriting, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1046, P2PCommand.SMsgAVIoctrlSetOverWritingReq.parseContent(_avChID[index], isOverWriting), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlSetOverWritingResp resp = new P2PCommand.SMsgAVIoctrlSetOverWritingResp();
					
					resp.channel       = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);;
					// The value echoed back by the device is returned rather than the value that
					// was requested.
					resp.isOverWriting = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);;
					
					return resp.isOverWriting;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
	}
 
    public int GetRecordingDuration(int index, int type, int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1050, P2PCommand.SMsgAVIoctrlGetRecordingDurationReq.parseContent(_avChID[index], type), timeout);
				
				if (bResult != null)
				{
					int duration = bResult[index];
					return duration;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
    }
    
    public int SetRecordingDuration(int index, int resoluation, int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1050, P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(_avChID[index], resoluation), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlSetRecordingDurationResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingDurationResp();
					
					resp.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);;
					resp.bRecordingDuration = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);;
					
					return resp.bRecordingDuration;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
    }
    
    public int GetRecordingEnable(int index, int type, int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1058, P2PCommand.SMsgAVIoctrlGetRecordingSetupReq.parseContent(_avChID[index], type), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetRecordingSetupResp resp = new P2PCommand.SMsgAVIoctrlGetRecordingSetupResp();
					
					resp.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);;
					// Returns the setup value the device reports as a full little-endian int at
					// offset 4.
					resp.recordingSetup = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);;
					
					return resp.recordingSetup;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
    }
    public int SetRecordingEnable(int index, int enable, int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1060, P2PCommand.SMsgAVIoctrlSetRecordingSetupReq.parseContent(_avChID[index], enable), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlSetRecordingSetupResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingSetupResp();
					
					resp.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);;
					// Returns the value echoed back by the device, so a caller can compare it with
					// the requested enable value.
					resp.recordingSetup = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);;
					
					return resp.recordingSetup;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
    }
    
    public int GetVideoBrighness(int index, int type , int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1064, P2PCommand.SMsgAVIoctrlGetBrightnessReq.parseContent(_avChID[index], type), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlGetBrightnessResp();
					
					resp.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
					resp.nBresoluationValue = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);
					
					// Logged at level 2 with the same enter prefix, then marked as SUCCESS.
					Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) + " SUCCESS : " + resp.nBresoluationValue);
					
					return resp.nBresoluationValue;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
    }
    
    public int SetVideoBrighness(int index, int brightness, int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1062, P2PCommand.SMsgAVIoctrlSetBrightnessReq.parseContent(_avChID[index], brightness), timeout);;
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlSetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlSetBrightnessResp();
					
					resp.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);;
					resp.nBrightnessValue = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);;
					
					// Returns the brightness the device applied, which may differ from the
					// requested value.
					return resp.nBrightnessValue;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;
    }
    
    public int GetDeviceAlarm(int index, int alarmType, int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1074, P2PCommand.SMsgAVIoctrlGetDeviceAlarmReq.parseContent(_avChID[index], alarmType), timeout);;
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp resp = new P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp();
					
					resp.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);;
					// Returns the alarm flag as a little-endian int at offset 4; 0 and positive
					// values are device data, and only -1 signals failure.
					resp.isDeviceAlarm = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 4);;
					
					return resp.isDeviceAlarm;
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return -1;

    }
}
