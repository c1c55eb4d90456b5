package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel
{
	private String _UID = "";
	private int[] _avChID = {-1, -1};

	public int SetDeviceAlarm(int index, int channel, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			// Only the two slots of _avChID exist, and a negative channel id means that slot is
			// not open, so nothing is sent.
			if (0 <= index && index < _avChID.length && _avChID[index] >= 0) 
			{
				byte[] abyBuf = P2PCommand.SMsgAVIoctrlSetDeviceAlarmReq.parseContent(_avChID[index], channel);
				byte []_abyBuf=SendCommandAndWaitResp(index, 1072 , abyBuf, timeout);

				if( _abyBuf!=null)
				{
					P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp _change = new P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp();
					// The reply holds two little-endian ints: the channel at offset 0 and the
					// state at offset 4, which is returned; -1 means no reply, a closed slot or an
					// error.
					_change.channel       = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 0);
					_change.isDeviceAlarm = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 4);
					return _change.isDeviceAlarm;
				}
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(-1);
	}
	public int GetDeviceBuzzer(int index, int channel, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (0 <= index && index < _avChID.length && _avChID[index] >= 0) 
			{
				byte[] abyBuf = P2PCommand.SMsgAVIoctrlGetDeviceBuzzerReq.parseContent(_avChID[index], channel);
				byte []_abyBuf=SendCommandAndWaitResp(index, 1090 , abyBuf, timeout);

				if( _abyBuf!=null)
				{
					P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp _change = new P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp();
					_change.channel       = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 0);
					_change.isDeviceBuzzer = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 4);
					return _change.isDeviceBuzzer;
				}
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(-1);
	}
	public int SetDeviceBuzzer(int index, int channel, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (0 <= index && index < _avChID.length && _avChID[index] >= 0) 
			{
				byte[] abyBuf = P2PCommand.SMsgAVIoctrlSetDeviceBuzzerReq.parseContent(_avChID[index], channel);
				byte []_abyBuf=SendCommandAndWaitResp(index, 1088 , abyBuf, timeout);

				if( _abyBuf!=null)
				{
					P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp _change = new P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp();
					_change.channel       = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 0);
					_change.isDeviceBuzzer = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 4);
					return  _change.isDeviceBuzzer;
				}
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(-1);
	}
	public int GetVideoOut(int index, int channel, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (0 <= index && index < _avChID.length && _avChID[index] >= 0) 
			{
				byte[] abyBuf = P2PCommand.SMsgAVIoctrlGetVideoOutReq.parseContent(_avChID[index], channel);
				byte []_abyBuf=SendCommandAndWaitResp(index, 1078 , abyBuf, timeout);

				if( _abyBuf!=null)
				{
					P2PCommand.SMsgAVIoctrlGetVideoOutResp _change = new P2PCommand.SMsgAVIoctrlGetVideoOutResp();
					_change.channel       = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 0);
					_change.isVideoOut    = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 4);				
					return  _change.isVideoOut;
				}
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(-1);
	}
	public  int SetVideoOut(int index, int channel, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (0 <= index && index < _avChID.length && _avChID[index] >= 0) 
			{
				byte[] abyBuf = P2PCommand.SMsgAVIoctrlSetVideoOutReq.parseContent(_avChID[index], channel);
				byte []_abyBuf=SendCommandAndWaitResp(index, 1076 , abyBuf, timeout);

				if( _abyBuf!=null)
				{
					P2PCommand.SMsgAVIoctrlSetVideoOutResp _change = new P2PCommand.SMsgAVIoctrlSetVideoOutResp();
					_change.channel       = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 0);
					_change.isVideoOut    = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 4);				
					return  _change.isVideoOut;
				}
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(-1);
	}
	public boolean AddRoomInfo(int index, String roomName, int timeout) 
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[] name = roomName.getBytes("UTF-8");
			// Names are sent in a fixed 256-byte field, zero padded; a UTF-8 name longer than 256
			// bytes throws and the method returns false.
			byte[] name_buf = new byte[256];
			System.arraycopy(name, 0, name_buf, 0, name.length);
			// The room, sensor and scene commands always go through slot 0; the index argument
			// only goes into the payload.
			byte []_abyBuf = SendCommandAndWaitResp(0, 1550 , P2PCommand.SMsgAVIoctrlSetAddRoomReq.parseContent(index, name_buf), 2048, timeout);
			if(_abyBuf != null){
				Tools.Log_2.Print(2, _UID + " add room :  " + roomName + " SUCCESS");
				return true;
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}
	public boolean RemoveRoomInfo(int index, int roomID, int timeout) 
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[] buff = P2PCommand.SMsgAVIoctrlSetDelRoomReq.parseContent(index, roomID);
			byte []_abyBuf = SendCommandAndWaitResp(0, 1554 , buff, 2048, timeout);
			if(_abyBuf != null){
				Tools.Log_2.Print(2, _UID + " remove room :  " + roomID + " SUCCESS");
				return true;
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}
	public JSONArray GetRoomInfo(int index, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			// Unlike the other list calls, this one sends and reads on the slot given by index and
			// collects replies itself instead of waiting for one response.
			if (SendCommand(index, 1548 , P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(index))) 
			{
				JSONArray rooms = new JSONArray();
				byte[] data = new byte[2048];

				// The device may answer in several 1549 replies; the loop keeps reading until the
				// collected rooms reach total or a read fails, and still returns what was
				// gathered.
				while (true) 
				{
					if (GetCommand(index, 1549 , data, timeout)) 
					{
						int _index = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
						int total = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
						int needstartindex = P2PCommand.Packet.byteArrayToInt_Little(data, 8);
						int reerved 	   = P2PCommand.Packet.byteArrayToInt_Little(data, 12);
						// A positive count in the header limits how many records are read, never
						// more than total; zero or negative means read total records.
						int rcount = reerved > 0 ?  Math.min(reerved, total): total;
						Tools.Log_2.Print(2, _UID + " GetRoomInfo : " + index+ "/" + rcount+ "/" + total);
						byte[] name_buff = new byte[64];
						byte[] sensors_buff = new byte[128];
						int totalSize = name_buff.length + sensors_buff.length + 4 + 4;
						for (int startIndex = 0; startIndex < rcount; startIndex++) 
						{
							// Records follow a 16-byte header of four little-endian ints: index,
							// total, start index and a count of records in this reply.
							int calculate = 16 + startIndex * (totalSize);
							// The bound uses >=, so a record whose end lands exactly on the
							// 2048-byte buffer end is dropped as well; each record is 200 bytes
							// (64 name + 128 sensor ids + 4 id + 4 count), so records start at 16,
							// 216, 416.
							if (calculate + totalSize >= data.length) {
								break;
							}

							System.arraycopy(data, calculate + 4, name_buff, 0, name_buff.length);
							System.arraycopy(data, calculate + 8 + name_buff.length, sensors_buff, 0, sensors_buff.length);

							int roomId = P2PCommand.Packet.byteArrayToInt_Little(data, calculate);
							int sensorCount = P2PCommand.Packet.byteArrayToInt_Little(data, calculate + 4 + name_buff.length);

							if (roomId > 0) 
							{
								String name = Tools.ExtTrim(name_buff);
								JSONArray sesorsArrays = new JSONArray();
								// The sensor area is 128 bytes, room for 32 ints, so at most 32
								// ids are read whatever count the record claims; zero or negative
								// ids are skipped.
								for (int i = 0; i < sensorCount && i < 32; i++)
								{
									int tmp = P2PCommand.Packet.byteArrayToInt_Little(sensors_buff, i * 4);
									if (tmp > 0){
										sesorsArrays.put(tmp);
									}
								}
								JSONObject json = new JSONObject();
								json.put("id", roomId);
								json.put("name", name);
								json.put("sensors", sesorsArrays);
								rooms.put(json);
							}
						}

						/**
						 * 如果一次性返回了所有 房间信息则退出并且返回
						 */
						if (rooms.length() >= total) {
							break;
						}
					} else {
						break;
					}
				}
				return rooms;
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}
	public boolean SetRoomInfo(int index, JSONObject room, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			int id = room.optInt("id",-1);
			JSONArray sensors = room.optJSONArray("sensors");
			// A missing or non-positive id returns false before anything is sent and without the
			// FAIL log.
			if(id <= 0){
				return false;
			}
			String name = room.optString("name",null);
			byte[] body = new byte[1024];

			byte[] o_data_buff = P2PCommand.Packet.intToByteArray_Little(id);

			// Layout sent: int id at 0, name from 4, sensor count at 68, sensor ids from 72 in a
			// 1024-byte body; the name must stay within 64 bytes or it runs into the count field.
			byte[] _name = name.getBytes("UTF-8");
			System.arraycopy(o_data_buff, 0, body, 0, 4);
			System.arraycopy(_name, 0, body, 4 , _name.length);
			// The count written is the full array length, but only ids above zero are copied, so
			// the count can exceed the ids that follow.
			System.arraycopy(P2PCommand.Packet.intToByteArray_Little(sensors.length()), 0, body, 68, 4);
			int x=0, offset = 72;
			while(x<sensors.length())
			{
				int t = sensors.optInt(x,0);
				if(t > 0){
					System.arraycopy(P2PCommand.Packet.intToByteArray_Little(t), 0, body, offset, 4);
					offset+=4;
				}
				x++;
			}
			byte []_abyBuf = SendCommandAndWaitResp(0, 1552 , P2PCommand.SMsgAVIoctrlSetEditRoomReq.parseContent(index, body), timeout);
			if(_abyBuf != null){
				return true;
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}
	public JSONArray GetSensorInfo(int index, int timeout) 
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte []_abyBuf = SendCommandAndWaitResp(0, 1536, P2PCommand.SMsgAVIoctrlGetSensorLstReq.parseContent(index), 4096,timeout);
			if(_abyBuf!=null)
			{
				int _index  = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 0);
				int total		= P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 4);
				int needstartindex = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 8);
				int reerved		   = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 12);
				JSONArray sensors = new JSONArray();
				
				// Unlike GetRoomInfo, a count equal to total falls back to total here, which gives
				// the same result.
				int rcount		= (reerved >0 && reerved < total) ? reerved : total;				
				Tools.Log_2.Print(2, _UID + " GetSensorInfo : " + rcount  + "/" + total);
				byte [] name_buff = new byte[16];
				byte [] sensor_other = new byte[7];
				// Record size comes from SensorToByte(null), which yields an empty 48-byte block,
				// so the parse layout and the encode layout stay the same length.
				int sensorLength  = SensorToByte(null).length;
				for(int k=0; k< rcount; k++)
				{
					// Each 48-byte record: int id at 0, 16-byte name at 4, then seven single-byte
					// fields at 20 to 26; the rest is padding.
					int count =16+ k * sensorLength ;
					if(count + sensorLength >= _abyBuf.length){
						break;
					}
					System.arraycopy(_abyBuf, count + 4, name_buff, 0, name_buff.length);
					System.arraycopy(_abyBuf, count + 4 + name_buff.length, sensor_other, 0, sensor_other.length);					
					
					int sensorId 	=  P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, count);					
					String sensorName = Tools.ExtTrim(name_buff);
					
					JSONObject json = new JSONObject();
					json.put("id",sensorId);
					json.put("name",sensorName);
					// Bytes are stored as Java signed values, so a device value above 127 appears
					// negative in the JSON.
					json.put("type",sensor_other[0]);
					json.put("status", sensor_other[1]);
					json.put("is_push_alarm_on",sensor_other[2]);//byte	 是否推送告警
					json.put("battery", sensor_other[3]);//byte	电池电量
					json.put("is_siren_alarm_on",sensor_other[4]);//byte	是否开启声光报警
					json.put("is_health_type",sensor_other[5]);//byte	是否是家庭健康安全型传感器
					json.put("is_scene_affect",sensor_other[6]);//byte	是否影响情景
					sensors.put(json);					
				}
				return sensors ;
			}
		}
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}
	public boolean AddSensorInfo(int index, int timeout) 
	{
		try 
		{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte []_abyBuf = SendCommandAndWaitResp(0, 1538, P2PCommand.SMsgAVIoctrlSetAddSensorReq.parseContent(index),2048,  timeout);
			if(_abyBuf != null)
			{
				Tools.Log_2.Print(2, _UID + " add sensor :  SUCCESS");
				return true;
			}
		} 
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}
	public boolean RemoveSensorInfo(int index, int sensorID, int timeout)
	{
		try 
		{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte []_abyBuf = SendCommandAndWaitResp(0, 1542, P2PCommand.SMsgAVIoctrlSetDelSensorReq.parseContent(index, sensorID), 2048, timeout);
			if(_abyBuf != null){
				Tools.Log_2.Print(2, _UID + " remove sensor : " + sensorID + " SUCCESS");
				return true;
			}
		} 
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}
	public  byte[]SensorToByte(JSONObject e)
	{
		try
		{
			byte[] o_data = new byte[48];
			if(e != null){
				int id = e.optInt("id",-1);		
				String name = e.optString("name",null);
				byte[] data_id = P2PCommand.Packet.intToByteArray_Little(id);
				System.arraycopy(data_id, 0, o_data, 0, data_id.length);
				// The name goes into a 16-byte slot at offset 4 using the default charset; a
				// longer name spills over the type and status bytes from offset 20.
				System.arraycopy(name.getBytes(), 0, o_data, 4, name.getBytes().length);
				// Type and status default to -1, stored as byte 0xFF, when absent; the other flags
				// default to 0.
				o_data[20] = (byte)e.optInt("type",-1);
				o_data[21] = (byte)e.optInt("status",-1);
				o_data[22] = (byte)e.optInt("is_push_alarm_on",0);
				o_data[23] = (byte)e.optInt("battery",0);
				o_data[24] = (byte)e.optInt("is_siren_alarm_on",0);
				o_data[25] = (byte)e.optInt("is_health_type",0);
				o_data[26] = (byte)e.optInt("is_scene_affect",0);
			}
			return o_data;
		}
		catch (Exception e2) 
		{
			Tools.ExceptionMsgPrintOut(e2, new Object().getClass());
		}
		return null;
	}
	public boolean SetSensorInfo(int index,  JSONObject e, int timeout) 
	{
		try 
		{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			int id = e.optInt("id",-1);
			if(id <= 0){
				return false;
			}
			// Returns true once the request is sent, whether or not a reply arrives; only a thrown
			// exception yields false.
			SendCommandAndWaitResp(0, 1540, P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(index, SensorToByte(e)), timeout);
			return true;
		} 
		catch (Exception e2) {
			Tools.ExceptionMsgPrintOut(e2, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}	
	public boolean AddSceneInfo(int index, String sceneName, int timeout) 
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[] name_buff = new byte[256];
			// Unlike AddRoomInfo, the scene name is cut at 256 bytes instead of failing; it uses
			// the platform default charset, not UTF-8.
			System.arraycopy(sceneName.getBytes(), 0, name_buff,0, Math.min(sceneName.getBytes().length, name_buff.length));
			byte []_abyBuf = SendCommandAndWaitResp(0, 1562, P2PCommand.SMsgAVIoctrlSetAddSceneHeadReq.parseContent(index, name_buff),2048,  timeout);
			if(_abyBuf != null){
				Tools.Log_2.Print(2, _UID + " add scene :  " + sceneName + " SUCCESS");
				return true;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}
	public boolean RemoveSceneInfo(int index, int sceneId, int timeout) 
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte []_abyBuf = SendCommandAndWaitResp(0, 1570, P2PCommand.SMsgAVIoctrlSetDelSceneReq.parseContent(index, sceneId),2048, timeout);
			if(_abyBuf != null){
				Tools.Log_2.Print(2, _UID + " remove scene : " + sceneId + " SUCCESS");
				return true;
			}
		} 
		catch (Exception e) 
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}

	public JSONArray GetSceneInfo(int index, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			JSONArray scenes = new JSONArray();
			byte []_abyBuf = SendCommandAndWaitResp(0, 1560, P2PCommand.SMsgAVIoctrlGetSceneLstReq.parseContent(index),2048,  timeout);
			if(_abyBuf != null){
				int _index = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 0);
				int total = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 4);
				int needstartindex = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 8);
				int reerved = P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, 12);
				int rcount = (reerved > 0 && reerved < total)?reerved:total;
				Tools.Log_2.Print(2, _UID + " GetSceneInfo : " + _index  + "/" + rcount  + "/" + total);
				byte[] name_buff = new byte[64];				
				for(int k=0; k< rcount; k++)
				{
					// Scene records are 68 bytes: int id then a 64-byte name, starting after the
					// 16-byte header; the >= bound drops a record that ends exactly at the buffer
					// end.
					int count = 16 + k * 68;
					if(count + 68 >= _abyBuf.length){
						break;
					}
					System.arraycopy(_abyBuf, count + 4, name_buff, 0, name_buff.length);
					int scene_id= P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, count);
					String scene_name = Tools.ExtTrim(name_buff);
					JSONObject json = new JSONObject();
					json.put("id", scene_id);
					json.put("name",scene_name);
					// In this reply the first header int is compared with each scene id to mark
					// the active scene.
					json.put("selected",scene_id == _index);
					json.put("sensors",new JSONArray());
					scenes.put(json);
				}
				/**
				 * 每个场景单独获取传感器列表信息
				 */
				for(int i=0; i<scenes.length(); i++)
				{
					JSONObject json = scenes.getJSONObject(i);
					// One extra round trip per scene, each with a fixed 3000 ms wait, so total
					// time grows with the scene count regardless of timeout.
					JSONArray sensors = GetSceneDetail(index, json.optInt("id",-1), 3000);
					if(sensors != null){
						json.put("sensors",sensors);
					}
				}
				// An empty list is reported as failure and returns null, not an empty array.
				if(scenes.length() > 0){
					return scenes;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}
}
