/*
 * Declares abstract base types. They cover data items that convert to and from JSON, callbacks for
 * messages, byte and string data, JSON results and stream events, and the tunnel, decoder and
 * demuxer roles that work with stream callbacks and frame data. Most non-abstract methods are
 * defaults that do nothing or return false or null, so a subclass overrides only the hooks it
 * needs. Because of this, a caller seeing false cannot tell an unsupported operation from a failed
 * one. Stream callbacks come in two forms; the second passes an extra observer object first.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbstractObject 
{
	/**
	 * Contract for a value that converts to and from JSONObject and can be assigned, compared and
	 * tested for emptiness. _DataItemType defaults to the string "null", not to a null reference.
	 */
	public static abstract class IDataItem
	{
		protected String _DataItemType="null";
		public abstract JSONObject ToJSONObject();
		public abstract boolean LoadFromJSONObject(JSONObject input);
		
		public abstract boolean Assign(AbstractObject.IDataItem dstDataItem);
		public abstract boolean Equals(AbstractObject.IDataItem srcDataItem);
		public abstract boolean IsEmpty();
	}
	
	/**
	 * Common base of the callback types; it carries only an ID.
	 */
	public static abstract class ICallback
	{
		/**
		 * Stamped with the creation time in milliseconds, so two callbacks created in the same
		 * millisecond get the same ID.
		 */
		protected long _ID = System.currentTimeMillis();
	}
	public static abstract class IMessageCallback extends ICallback
	{
		public abstract boolean OnMessage(String msg);
		public abstract boolean OnDisconnect();
	}
	
	public static abstract class IStringDataCallback extends ICallback
	{
		public abstract void OnData(String str);	
	}
	
	public static abstract class IByteArrayDataCallback extends ICallback
	{
		public abstract void OnData(byte[] buffer);	
	}
	
	public static abstract class IJSONObjectCallback extends ICallback
	{
		public abstract boolean OnResult(JSONObject json);	
	}
	
	public static abstract class IJSONArrayCallback extends ICallback
	{
		public abstract boolean OnResults(JSONArray jsonResult);	
	}
	
	public static abstract class IFwUpdateCallback extends ICallback
	{
		protected abstract void OnResults(JSONObject jsonResult);	
	}
	
	/**
	 * Every hook returns false by default, so a subclass overrides only the events it handles.
	 * OnDemuxData is the only hook that also carries an iframe flag.
	 */
	public static abstract class IStreamCallback extends ICallback
	{
		protected boolean OnDecodedData(int streamID, int type,Object obj, int size, long duration)
		{
			return false;
		}
		
		protected boolean OnRawData(int streamID, int type,Object obj, int size, long duration)
		{
			return false;
		}
		
		protected boolean OnDemuxData(int streamID, int type,Object obj, int size, long duration,boolean iframe)
		{
			return false;
		}
		
		protected boolean OnError(int errorCode, int winError, String errorMsg)
		{
			return false;
		}
	}
	
	public static abstract class IVideoDataCallback  extends IStreamCallback
	{
		protected abstract void OnProbeVideo(int channel, String codecName,int width,int height);
	}
	
	public static abstract class IAudioDataCallback extends IStreamCallback 
	{
		protected abstract void OnProbeAudio(int channel, String codecName,int sampleRate,int channels,int bit,int bufferSize);
	}
	
	/**
	 * Same four hooks as IStreamCallback, with the observer object passed as the first argument.
	 */
	public static abstract class IStreamCallbackWithObserver extends ICallback
	{
		protected boolean OnDecodedData(Object observer, int streamID, int type,Object obj, int size, long duration)
		{
			return false;
		}
		
		protected boolean OnDemuxData(Object observer, int streamID, int type,Object obj, int size, long duration,boolean iframe)
		{
			return false;
		}
		
		protected boolean OnRawData(Object observer, int streamID, int type,Object obj, int size, long duration)
		{
			return false;
		}
		
		protected boolean OnError(Object observer, int errorCode, int winError, String errorMsg)
		{
			return false;
		}
	}
	
	public static abstract class IVideoDataCallbackWithObserver  extends IStreamCallbackWithObserver
	{
		protected abstract void OnProbeVideo(Object observer, int channel, String codecName,int width,int height);
	}
	
	public static abstract class IAudioDataCallbackWithObserver extends IStreamCallbackWithObserver 
	{	
		protected abstract void OnProbeAudio(Object observer, int channel, String codecName,int sampleRate,int channels,int bit,int bufferSize);
	}
	

	
	/**
	 * A tunnel must implement Start, Stop, BindVideoCallback, BindAudioCallback and
	 * CloseTCPService. Every other method is a default that returns false or null or does nothing.
	 * Its _ID is stamped from the clock in the same way as ICallback's.
	 */
	public static abstract class ITunnel 
	{
		protected long _ID = System.currentTimeMillis();
	    public abstract boolean Start();
	    public abstract boolean Stop();
	    public boolean Release()
	    {
	    	return false;
	    }
	    public boolean IsAlive()
	    {
	    	return false;
	    }
	    
	    public boolean SetAVSync(boolean enable)
	    {
	    	return false;
	    }
	    
	    public boolean GetAVSync()
	    {
	    	return false;
	    }
	    
	    public void SendReceivedFirstIFrameCommand()
	    {	
	    }
	    
	    public boolean StartVideoStreamOnly(int channel, boolean enable)
		{
			return false;
		}
		
		public boolean StartAudioStreamOnly(int channel, boolean enable)
		{
			return false;
		}
	    
	    
	    public boolean StartStream(int channel, boolean videoEventHandle,boolean audioEventHandle)
	    {
	    	return false;
	    }
	    
	    public boolean StartStream(int channel)
	    {
	    	return false;
	    }
	   
		public boolean StopStream(int channel)
		{
			return false;
		}
	    
	    public boolean SendCommand(int command, byte[] data)
	    {
	    	return false;
	    }
	    
	    public boolean SendCommand(int command, String data)
	    {
	    	return false;
	    }

	    public Object GetBindingObject()
	    {
	    	return null;
	    }
	    
	    public JSONObject GetInfo()
	    {
	    	return null;
	    }
	    
	    public abstract boolean BindVideoCallback(IVideoDataCallback callback);
		
		public abstract boolean BindAudioCallback(IAudioDataCallback callback);
		
		
		public boolean BindCommandCallback(IJSONObjectCallback callback)
		{
			return false;
		}
		
		public abstract void CloseTCPService();
	}
	
	
	/**
	 * Base for frame consumers: only PutFrameData is required, and Start, Stop and
	 * GetBindingObject default to doing nothing or returning null.
	 */
	public static abstract class IDecoder 
	{
		/**
		 * Stays false unless a subclass sets it; IsHWDecode reports its value.
		 */
		protected boolean _IsSupportHWAcc=false;
		public abstract boolean PutFrameData(int streamID,byte[] data, int size, long duration,boolean iframe);
		public void Start()
		{
			
		}
		public void Stop()
		{
			
		}
		public boolean IsHWDecode()
		{
			return _IsSupportHWAcc;
		}
		public Object GetBindingObject()
		{
			return null;
		}
	}
	
	/**
	 * Redeclares PutFrameData, Start, Stop and GetBindingObject with the same behaviour as
	 * IDecoder. It adds rendering, snapshot and video callback binding.
	 */
	public static abstract class IVideoDecoder extends IDecoder
	{
		public void Close()
		{
			
		}
		
		public abstract boolean BindCallback(IVideoDataCallback callback);
		public abstract Bitmap GetSnapshot();
		public boolean SetRender(Object output)
		{
			return false;
		}
		public Object GetBindingObject()
		{
			return null;
		}
		public abstract boolean PutFrameData(int streamID,byte[] data, int size, long duration,boolean iframe);
		public void Start()
		{
			
		}
		public void Stop()
		{
			
		}
	}
	
	/**
	 * Adds mute control and audio callback binding to IDecoder; Close does nothing by default.
	 */
	public static abstract class IAudioDecoder extends IDecoder
	{
		public void Close()
		{
			
		}
		public abstract boolean SetMute(boolean bMute);
		public abstract boolean IsMute();
		public abstract boolean BindCallback(IAudioDataCallback callback);
		public abstract boolean PutFrameData(int streamID,byte[] data, int size, long duration,boolean iframe);
		public Object GetBindingObject()
		{
			return null;
		}
		public void Start()
		{
			
		}
		public void Stop()
		{
			
		}
	}
	
	/**
	 * Only PushRawData is required. Format forcing, callback binding, Reset and Release default to
	 * doing nothing or returning false.
	 */
	public static abstract class IDemuxer 
	{
		/**
		 * Defaults to true, unlike IDecoder's hardware flag; nothing in this class reads it.
		 */
		protected boolean _IsSupportFormatDetect=true;
		public void ForceVideoFormat(String formatname,int width,int height)
		{
			
		}
		
		public void ForceAudioFormat( String codecName, int sampleRate, int channels, int bit, int bufferSize )
		{
			
		}
		
		public boolean BindVideoCallback(IVideoDataCallback callback)
		{
			return false;
		}
		
		public boolean BindAudioCallback(IAudioDataCallback callback)
		{
			return false;
		}
		
		public abstract boolean PushRawData(int streamID,byte[] rawData,int size,long duration);
		public void Reset()
		{
			
		}
		
		public void Release()
		{
			
		}
		
		public Object GetBindingObject()
		{
			return null;
		}
		
		
	}
}
