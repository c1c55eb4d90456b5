/*
 * Feeds a URL or pushed raw stream bytes into an AVCodec.FFMpeg instance, probes its video and
 * audio streams, and forwards each demuxed packet to the bound video or audio callback, optionally
 * decoding video into a caller-supplied buffer. Reset builds the FFMpeg object and a fresh,
 * unstarted DemuxThread. The thread starts only after a stream probe succeeds, then calls
 * ReadFrame about every 15 ms until its _Demuxer link is cleared. PushRawData also calls ReadFrame
 * itself, before and after handing data over. Packet reads, decoding and pushes run under a lock
 * on the current _FFMpeg, and exceptions are logged rather than thrown.
 */
package com.torsavio.cloud;

import android.util.Log;

import org.json.JSONObject;

public class FFMpegDemuxer extends AbstractObject.IDemuxer
{
	//////////////////////////////////////////////////////////////////////////
	private DemuxThread _DemuxThread = null;
	/**
	 * Replaced on every Reset; its monitor guards packet reads, decoding and raw-data pushes.
	 */
	private AVCodec.FFMpeg _FFMpeg = null;
	private AbstractObject.IVideoDataCallback _VideoCallback = null;
	private AbstractObject.IAudioDataCallback _AudioCallback = null;
	
	private int  _Channel = -1;					//通道号
	private int  _MinKeepSize = 0;				//最小保持的数据

	/**
	 * An empty URL is logged as Live and means data arrives through PushRawData; a non-empty one
	 * makes ReadFrame ask for key frames.
	 */
	private String 		_URL = "";				//URL
	
	private JSONObject  _VideoInfo = null;		//视频信息
	private int 		_VideoStreamIndex = -1;	//视频索引
	public  int 		_VideoWidth = 0;		//视频宽度
	public  int 		_VideoHeight = 0;		//视频高度
	public  int			_VideoCodecID = 0;		//编码器ID
	/**
	 * Holds frame_count*base_den/base_num from the probe, in integer math.
	 */
	public  int			_VideoDuration = 0;		//时长
	
	private JSONObject 	_AudioInfo = null;		//音频信息
	private int 		_AudioStreamIndex = -1;	//音频索引
	private int 		_AudioSampleRate = 0;	//采样率
	private int 		_AudioChannels = 0;		//通道数量
	private int 		_AudioBits = 0;			//位数
	private int			_AudioCodecID = 0;		//编码器ID
	
	/**
	 * Last PTS pushed for video; when positive it replaces the packet PTS reported to the video
	 * callback, and Reset does not clear it.
	 */
	private long		_ForceVideoPTS = 0;
	private long		_ForceAudioPTS = 0;
	
	/**
	 * One payload buffer shared by both streams, sized by whichever probe needs more and only ever
	 * grown.
	 */
	private byte[] 		_PktBuffer = null;
	/**
	 * Set by SetDecodeBuffer; while null, video packets are forwarded but not decoded.
	 */
	private byte[] 		_DecodedBuffer = null;
	
	private boolean 	_IsDecodeSuccess = false;
	private long		_PrevReadFrameTime = 0;
	
	//////////////////////////////////////////////////////////////////////////
	public FFMpegDemuxer(int channel)
	{
		try
		{
			_Channel = channel;
			// -1 is the minimum keep size when none is given.
			Reset("", -1);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	public FFMpegDemuxer(int channel , int minKeepSize)
	{
		try
		{
			_Channel = channel;
			Reset("", minKeepSize);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	@Override
	public void Release()
	{
		try
		{
			if(_DemuxThread != null)
			{
				// Clearing the link ends the run loop; join waits at most 100 ms, so a thread
				// still inside ReadFrame can finish after Release returns.
				_DemuxThread._Demuxer = null;
				_DemuxThread.join(100);
			}
			if(_FFMpeg!= null)
			{
				_FFMpeg.Release();
			}
			
			_DemuxThread = null;
			_FFMpeg = null;
		}
		catch(Exception e)
		{
			try
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
			catch (Exception e1)
			{
				Tools.ExceptionMsgPrintOut(e1, new Object(){}.getClass());
			}
		}
	}

	@Override
	public void Reset()
	{
		try
		{
			// Reset with no arguments keeps the URL and the minimum keep size.
			Reset(_URL, _MinKeepSize);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	public void Reset(String url, int minKeepSize)
	{
		try
		{
			Tools.Log_2.Print(2, "FFMpegDemuxer Reset : "+(url.length()>0?url:"Live"));
			// Release stops the old thread and frees the old FFMpeg, so each Reset starts from a
			// new instance.
			Release();

			_URL = url;
			_MinKeepSize = minKeepSize;
			_FFMpeg = AVCodec.CreateFFMpeg(_URL, _MinKeepSize);

			synchronized (_FFMpeg) 
			{
				try
				{
					_VideoStreamIndex = -1;
					_VideoWidth = 0;
					_VideoHeight = 0;
					_VideoCodecID = 0;
					_AudioStreamIndex = -1;
					_AudioSampleRate = 0;
					_AudioChannels = 0;
					_AudioBits = 0;
					_AudioCodecID = 0;
					
					_VideoInfo = null;
					_AudioInfo = null;

					_IsDecodeSuccess = false;
					if(_DemuxThread != null)
					{
						_DemuxThread._Demuxer = null;
					}
					
					// Not started here; the first successful video or audio probe starts it.
					_DemuxThread = new DemuxThread();
					_DemuxThread._Demuxer = this;
					
					Tools.Log_2.Print(2, "Reset FFMpegDemuxer Success");
				}
				catch(Exception e)
				{
					Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
				}
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	@Override
	public void ForceVideoFormat(String format, int width, int height) 
	{
		// No-op until Reset has created the FFMpeg instance.
		if(_FFMpeg == null)
		{
			return;
		}
		try 
		{
			_FFMpeg.ForceDecoder(format, width, height);
			Tools.Log_2.Print(2, "Force Video Format : "+format+" -> "+width+"x"+height);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	public void SetVideoParserEnable(boolean enable)
	{
		if(_FFMpeg == null)
		{
			return;
		}
		try
		{
			_FFMpeg.SetVideoParserEnable(enable);
			Tools.Log_2.Print(2, "SetVideoParserEnable : "+enable);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	/**
	 * The returned instance is released and replaced by the next Reset.
	 */
	public AVCodec.FFMpeg GetFFMpeg()
	{
		try
		{
			return _FFMpeg;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			return null;
		}
	}
	/**
	 * Accepts the video info only when width and height are both positive; then it sizes the
	 * payload buffer, calls OnProbeVideo, starts the poll thread and records index, codec id and
	 * duration.
	 */
	private JSONObject TryToGetVideoStreamInfo()
	{
		try
		{
			if(_FFMpeg == null)
			{
				return null;
			}
			else
			{
				Tools.Log_2.Print(2, "TryToGetVideoStreamInfo Start");
			}

			//JSONObject
			final JSONObject json_obj = _FFMpeg.GetVideoStreamInfo();
			if(json_obj != null)
			{
				//Check
				_VideoWidth = json_obj.optInt("width", 0);
				_VideoHeight = json_obj.optInt("height", 0);
				if(_VideoWidth <= 0 || _VideoHeight <= 0)
				{
					Tools.Log_2.Print(2, "TryToGetVideoStreamInfo Fail");
					return null;
				}

				final int width = _VideoWidth;
				final int height = _VideoHeight;
				final int width_x_height = width * height;
				
				//Param
				final String codec = json_obj.optString("codec", "");
				final int index = json_obj.optInt("index", -1);
				final int nFrameCount = json_obj.optInt("frame_count", -1);
				final int nBaseNum = json_obj.optInt("base_num", -1);
				final int nBaseDen = json_obj.optInt("base_den", -1);
				
				//Buffer
				if(_PktBuffer == null || _PktBuffer.length < (width_x_height*4))
				{
					_PktBuffer = new byte[width_x_height*4];
				}

				//Callback
				if(_VideoCallback != null)
				{
					_VideoCallback.OnProbeVideo(_Channel, codec, width, height);
				}
				
				//Thread
				if(_DemuxThread.isAlive() == false)
				{
					_DemuxThread.start();
				}

				//Info
				_VideoStreamIndex = index;
				_VideoCodecID = AVCodec.GetCodecID(codec);
				// E.g. frame_count 250, base_num 25, base_den 1 gives 10; with no positive
				// base_num the duration is 0.
				_VideoDuration = nBaseNum > 0 ? (nFrameCount*nBaseDen/nBaseNum) : 0;
				_VideoInfo = json_obj;
				//Log
				Tools.Log_2.Print(2, "Codec : "+_VideoInfo.toString());
				Tools.Log_2.Print(2, "Codec : "+codec+" / "+_VideoStreamIndex+" -> "+width+"x"+height);
				
				return _VideoInfo;
			}

			Tools.Log_2.Print(2, "TryToGetVideoStreamInfo Fail");
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return null;
	}
	/**
	 * Accepts the audio info only when sample rate, channels and bits are all positive, then
	 * records it, grows the payload buffer, calls OnProbeAudio and starts the poll thread.
	 */
	private JSONObject TryToGetAudioStreamInfo()
	{
		if(_FFMpeg == null)
		{
			return null;
		}
		try
		{
			final JSONObject json_obj = _FFMpeg.GetAudioStreamInfo();
			if(json_obj != null)
			{
				//Check
				_AudioSampleRate = json_obj.optInt("samplerate", 0);
				_AudioChannels = json_obj.optInt("channels", 0);
				_AudioBits = json_obj.optInt("bits", 0);
				if(_AudioSampleRate <= 0 || _AudioChannels <= 0 || _AudioBits <= 0)
				{
					return null;
				}
				
				//Param
				final int DecodeBufferSize = (_AudioSampleRate * _AudioChannels * _AudioBits / 8);
				final String codec = json_obj.optString("codec", "");
				
				//Param
				_AudioStreamIndex = json_obj.optInt("index", 0);
				_AudioCodecID = AVCodec.GetCodecID(codec);
				_AudioInfo = json_obj;

				//Buffer
				if(_PktBuffer == null || _PktBuffer.length < DecodeBufferSize)
				{
					_PktBuffer = new byte[DecodeBufferSize];
				}
				
				//Log 
				Tools.Log_2.Print(2, "Codec : "+codec+" -> "+_AudioSampleRate+"/"+_AudioChannels+"/"+_AudioBits);
				
				//Callback
				final int n1Second = _AudioSampleRate * _AudioChannels * _AudioBits / 8;
				// The callback is given a quarter second, 44100 bytes in that example.
				final int nCallbackBufferSize = n1Second/4;
				if(_AudioCallback != null)
				{
					_AudioCallback.OnProbeAudio(_Channel, codec, _AudioSampleRate, _AudioChannels, _AudioBits, nCallbackBufferSize);
				}

				//Thread
				if(_DemuxThread.isAlive() == false)
				{
					_DemuxThread.start();
				}

				return _AudioInfo;
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return null;
	}
	
	//////////////////////////////////////////////////////////////////////////
	private class DemuxThread extends Thread
	{
		/**
		 * Doubles as the stop flag for the loop below.
		 */
		private FFMpegDemuxer _Demuxer = null;
		@Override
		public void run()
		{
			try
			{
				while(_Demuxer != null)
				{
					try
					{
						// Sleeping before each read paces polling; exceptions inside an iteration
						// are swallowed so the loop keeps running.
						Thread.sleep(15);
						// Checked again because the link may be cleared during the sleep.
						if(_Demuxer != null)
						{
							_Demuxer.ReadFrame();
						}
					} 
					catch(Exception exp)
					{
						//Do nothing...
					}
				}
			}
			catch(Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
	};

	//////////////////////////////////////////////////////////////////////////
	private boolean ReadFrame()
	{
		try
		{
			return ReadFrame(false);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return false;
	}
	/**
	 * Returns true whenever ReadPacket yields a positive value, even if the payload is empty.
	 * Nothing is read until video info exists, so audio is forwarded only after a video probe has
	 * succeeded.
	 */
	private boolean ReadFrame(boolean GetPTS)
	{
		try
		{
			if(_FFMpeg == null || _VideoInfo == null)
			{
				return false;
			}
			
			// Live pushed data with GetPTS false takes packets as they come.
			boolean IsFindKeyFrame = _URL.length()>0 || GetPTS;
			synchronized (_FFMpeg)
			{

				long pkt = _FFMpeg.ReadPacket(0, false, IsFindKeyFrame);
				// The positive value from ReadPacket is handed back to ReadPacketPayload and
				// DecodePacket.
				if(pkt > 0  && _PktBuffer != null)
				{
					// Slot 0 of the filled array is matched against the stream indices, slot 1 is
					// the packet's PTS and slot 4 is treated as the key-frame flag.
					final long[] ChannelID_PTS_StartPos_Payload = new long[16];
					final int PayloadSize = _FFMpeg.ReadPacketPayload(pkt, ChannelID_PTS_StartPos_Payload, _PktBuffer);
					{
						// The key-frame flag is only logged here and passed to the video callback;
						// audio always gets false.
						if(ChannelID_PTS_StartPos_Payload[4] > 0)
						{
							Tools.Log_2.Print(0, "Key frame : "+PayloadSize);
						}
						
						//Video
						if(PayloadSize > 0 && ChannelID_PTS_StartPos_Payload[0] == _VideoStreamIndex)
						{
							if(_VideoCallback != null)
							{
								// A forced PTS from PushRawData is passed when positive, otherwise
								// the packet's own PTS, or 0 when the packet has none.
								_VideoCallback.OnDemuxData(_Channel, _VideoCodecID, _PktBuffer, PayloadSize, (_ForceVideoPTS>0?_ForceVideoPTS:Math.max(ChannelID_PTS_StartPos_Payload[1], 0)), (ChannelID_PTS_StartPos_Payload[4]>0));									
							}
						}
						//Audio
						if(PayloadSize > 0 && ChannelID_PTS_StartPos_Payload[0] == _AudioStreamIndex)
						{
							if(_AudioCallback != null)
							{
								_AudioCallback.OnDemuxData(_Channel, _AudioCodecID, _PktBuffer, PayloadSize, (_ForceAudioPTS>0?_ForceAudioPTS:Math.max(ChannelID_PTS_StartPos_Payload[1], 0)), false);
							}
						}
						
						//Decode
						if(PayloadSize > 0 && ChannelID_PTS_StartPos_Payload[0] == _VideoStreamIndex && _DecodedBuffer != null)
						{
							int[] widthX_height = new int[16];
							try
							{
								if(_FFMpeg != null)
								{
									_IsDecodeSuccess = (_FFMpeg.DecodePacket(pkt, widthX_height, _DecodedBuffer) > 0);
								}
								if(_IsDecodeSuccess)
								{
									if(widthX_height[0] > 0)
									{
										_VideoWidth = widthX_height[0];
									}
									if(widthX_height[1] > 0)
									{
										_VideoHeight = widthX_height[1];
									}
								}
								Tools.Log_2.Print(0, "IsDecodeSuccess : "+_IsDecodeSuccess);
							}
							catch(Exception exp)
							{
								Tools.ExceptionMsgPrintOut(exp, new Object(){}.getClass());
							}
						}
					}

					return true;
				}

			}
			return false;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return false;
	}
	/**
	 * Kept by reference and filled on whichever thread runs ReadFrame; passing null turns decoding
	 * off.
	 */
	public boolean SetDecodeBuffer(byte[] DestBuffer)
	{
		try
		{
			_DecodedBuffer = DestBuffer;
			return true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return false;
	}
	/**
	 * Reflects only the most recent decode attempt.
	 */
	public boolean IsDecodeSuccess()
	{
		return _IsDecodeSuccess;
	}


	/**
	 * Pushes one chunk and returns true only when PutStreamRawData accepts it; RawLen of 0 or less
	 * returns false without pushing.
	 */
	@Override
	public boolean PushRawData(int FrameFlag, byte[] RawData, int RawLen, long PTS) 
	{
		try
		{
			if(_FFMpeg == null)
			{
				return false;
			}
			
			synchronized (_FFMpeg) 
			{	
				// Reads one pending packet before adding new data.
				ReadFrame();
				
				if(RawLen > 0)
				{
					if(_FFMpeg.PutStreamRawData(RawData, RawLen) > 0)
					{
						// The top bit picks the stream: 0x81 is audio, 0x01 is video.
						final int iSrcType = (FrameFlag&0x80);
						//Video
						if(iSrcType==0x0 && _VideoInfo == null)
						{
							_VideoInfo = TryToGetVideoStreamInfo();
						}
						//Audio
						if(iSrcType==0x80 && _AudioInfo == null)
						{
							_AudioInfo = TryToGetAudioStreamInfo();
						}
						
						//PTS
						if(iSrcType==0x0 && PTS>=0)
						{
							_ForceVideoPTS = PTS;
						}
						if(iSrcType==0x80 && PTS>=0)
						{
							_ForceAudioPTS = PTS;
						}
						
						//Get
						ReadFrame();
						return true;
					}
				}
			}	
		} 
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		return false;
	}

	/**
	 * Binding probes if no video info exists yet, so OnProbeVideo may fire at once; it returns
	 * true even if that probe fails.
	 */
	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback VideoCallback) 
	{
		try 
		{
			Log.i("aaaaa", "22222");
			_VideoCallback = VideoCallback;
			if(_VideoInfo == null)
			{
				_VideoInfo = TryToGetVideoStreamInfo();
			}
			
			return true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}

	/**
	 * Same as the video binding: probes audio when needed and returns true even if the probe
	 * fails.
	 */
	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback AudioCallback) 
	{
		try
		{
			_AudioCallback = AudioCallback;
			if(_AudioInfo == null)
			{
				_AudioInfo = TryToGetAudioStreamInfo();
			}
			
			return true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return false;
	}

}
