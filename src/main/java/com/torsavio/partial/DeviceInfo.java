/*
 * Holds one camera entry and converts it to and from a flat JSONObject whose keys match the field
 * names, with snapshot slot 0 carried under "Snapshot" as Base64 of a quality-90 JPEG. The JSON
 * constructor and Assign both go through LoadFromJSONObject, so a missing key falls back to the
 * same value the field initialiser gives (ViewAccount "admin", TpnsInterval 180, VideoQuality 1,
 * ShowTipsForFormatSDCard true). Equals identifies an entry by the pair UID and ChannelIndex, and
 * IsEmpty looks only at UID.
 */
package com.torsavio.partial;

import android.graphics.Bitmap;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.Tools;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * One stored camera (one channel of a device): the login used for its tunnel, its push
 * interval and video quality, the details read from the device, and the last snapshot, which is
 * kept in the JSON as a Base64 JPEG.
 */
public class DeviceInfo extends AbstractObject.IDataItem
{
	public long DBID=0;
	public String UUID="";
	public String NickName="";
	public String UID="";
	public String ViewAccount="admin";
	public String ViewPassword="";
	public String Status="";
	public int EventNotification=0;
	public int ChannelIndex=0;
	public int TpnsInterval=180;
	public int VideoQuality=1;
	public boolean ShowTipsForFormatSDCard=true;
	/**
	 * Four slots, but the constructors and LoadFromJSONObject fill only index 0 and ToJSONObject
	 * saves only index 0; the other slots are carried over only by the array copy in Assign.
	 */
	public Bitmap[] Snapshots=new Bitmap[4];
	
	public String DeviceModelName="";
	public String DeviceModelVersion="";
	public String DeviceIP="";
	public String DeviceGatewayIP="";
	public String DeviceNetmask="";
	
	/**
	 * With a null obj LoadFromJSONObject returns false before touching anything, so every field
	 * keeps its initial value.
	 */
	public DeviceInfo(JSONObject obj)
	{
		_DataItemType="DeviceInfo";
		LoadFromJSONObject(obj);
	}
	
	/**
	 * Null strings become empty, so the UID.equals and length checks later never meet null; a null
	 * viewAccount becomes "" rather than the "admin" default. TpnsInterval, VideoQuality, the
	 * device details and ShowTipsForFormatSDCard keep their initial values.
	 */
	public DeviceInfo(long dbId,String uuid,String nickName,String uid,String viewAccount,String viewPassword,String status,int eventNotification,int channelIndex,Bitmap snapshot)
	{
		_DataItemType="DeviceInfo";
		DBID=dbId;
		UUID=uuid!=null ? uuid : "";
		NickName=nickName!=null ? nickName : "";
		UID=uid!=null ? uid : "";
		ViewAccount=viewAccount!=null ? viewAccount : "";
		ViewPassword=viewPassword!=null ? viewPassword : "";
		Status=status!=null ? status : "";
		EventNotification=eventNotification;
		ChannelIndex=channelIndex;
		Snapshots[0]=snapshot;
	}
	
	/**
	 * Chosen over the other constructor by its eleven arguments; it fixes EventNotification at 0
	 * and then replaces the 180 and 1 the delegated constructor left, e.g. arguments 180, 2 give
	 * VideoQuality 2.
	 */
	public DeviceInfo(long dbId,String uuid,String nickName,String uid,String viewAccount,String viewPassword,String status,int tpnsInterval,int videoQuality,int channelIndex,Bitmap snapshot)
	{
		this(dbId,uuid,nickName,uid,viewAccount,viewPassword,status,0,channelIndex,snapshot);
		TpnsInterval=tpnsInterval;
		VideoQuality=videoQuality;
	}
	
	@Override
	public boolean LoadFromJSONObject(JSONObject obj)
	{
		try
		{
			if(obj!=null)
			{
				DBID=obj.optLong("DBID",0);
				UUID=obj.optString("UUID","");
				NickName=obj.optString("NickName","");
				UID=obj.optString("UID","");
				ViewAccount=obj.optString("ViewAccount","admin");
				ViewPassword=obj.optString("ViewPassword","");
				Status=obj.optString("Status","");
				EventNotification=obj.optInt("EventNotification",0);
				ChannelIndex=obj.optInt("ChannelIndex",0);
				TpnsInterval=obj.optInt("TpnsInterval",180);
				VideoQuality=obj.optInt("VideoQuality",1);
				ShowTipsForFormatSDCard=obj.optBoolean("ShowTipsForFormatSDCard",true);
				DeviceModelName=obj.optString("DeviceModelName","");
				DeviceModelVersion=obj.optString("DeviceModelVersion","");
				DeviceIP=obj.optString("DeviceIP","");
				DeviceGatewayIP=obj.optString("DeviceGatewayIP","");
				DeviceNetmask=obj.optString("DeviceNetmask","");
				// Slot 0 is overwritten on every load, whether or not the JSON has a snapshot;
				// slots 1 to 3 are not touched.
				Snapshots[0]=Tools.DecodeImage(Tools.Base64ToBytes(obj.optString("Snapshot","")));
				return true;
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		// Reached for a null obj or after a throw; a throw part-way leaves the fields read before
		// it already replaced.
		return false;
	}
	
	@Override
	public JSONObject ToJSONObject()
	{
		try
		{
			JSONObject result=new JSONObject();
			// Written for the reader of the JSON, but LoadFromJSONObject does not read it back;
			// _DataItemType is set only by the constructors.
			result.put("DataItemType",_DataItemType);
			result.put("DBID",DBID);
			result.put("UUID",UUID);
			result.put("NickName",NickName);
			result.put("UID",UID);
			result.put("ViewAccount",ViewAccount);
			result.put("ViewPassword",ViewPassword);
			result.put("Status",Status);
			result.put("EventNotification",EventNotification);
			result.put("ChannelIndex",ChannelIndex);
			result.put("TpnsInterval",TpnsInterval);
			result.put("VideoQuality",VideoQuality);
			result.put("ShowTipsForFormatSDCard",ShowTipsForFormatSDCard);
			result.put("DeviceModelName",DeviceModelName);
			result.put("DeviceModelVersion",DeviceModelVersion);
			result.put("DeviceIP",DeviceIP);
			result.put("DeviceGatewayIP",DeviceGatewayIP);
			result.put("DeviceNetmask",DeviceNetmask);
			// With no snapshot the key is left out, and a later load then sees the "" default.
			if(Snapshots[0]!=null)
			{
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				// JPEG is lossy, so a save and load gives a similar but not identical bitmap.
				Snapshots[0].compress(Bitmap.CompressFormat.JPEG,90,out);
				result.put("Snapshot",Tools.BytesToBase64(out.toByteArray()));
			}
			return result;
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		// Callers get null rather than a partly filled object when any step throws.
		return null;
	}
	
	@Override
	public boolean Assign(AbstractObject.IDataItem other)
	{
		try
		{
			// Another item type makes the cast throw, which is caught and gives false.
			DeviceInfo otherDevice=(DeviceInfo)other;
			// Copies every field the JSON carries by a round trip, which also re-encodes and
			// decodes the snapshot; the next line then puts the other item's own Bitmap objects in
			// place of the decoded ones.
			boolean result=LoadFromJSONObject(otherDevice.ToJSONObject());
			// clone copies the array, not the Bitmaps, so both items then share the same Bitmap
			// objects.
			Snapshots=otherDevice.Snapshots.clone();
			return result;
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
	
	@Override
	public boolean IsEmpty()
	{
		return UID==null || UID.length()==0;
	}
	
	@Override
	public boolean Equals(AbstractObject.IDataItem other)
	{
		try
		{
			DeviceInfo otherDevice=(DeviceInfo)other;
			// The same UID on another channel is a different item. A null other passes the cast,
			// throws on the field read and gives false.
			return UID.equals(otherDevice.UID) && ChannelIndex==otherDevice.ChannelIndex;
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
}
