/*
 * Wraps two native libraries behind Java objects. FFMpeg opens a media source, probes its streams,
 * and reads and decodes packets through opaque native handles. Speex runs echo and noise
 * cancellation on 16-bit PCM frames through an int handle. Both are non-static inner classes, so
 * the static factories build them on one shared outer instance, which is created when the class
 * loads, after the libraries are loaded. GetCodecID maps codec name strings to the integer IDs
 * declared here: video IDs are below 0x80 and audio IDs carry the 0x80 bit. The methods catch
 * exceptions, report them through Tools and return a fallback value instead of throwing.
 */
package com.torsavio.cloud;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AVCodec
{	
	/**
	 * Runs once, on first use of the class: it loads both native libraries and then creates the
	 * single outer instance that the factories need.
	 */
	static
	{
		try
		{
			System.loadLibrary("ffmpeg3");
			System.loadLibrary("speex3");
		}catch(Exception ex){
			// Passes the Class of an empty anonymous class declared at this spot, whose enclosing
			// scope identifies where the exception was caught; the same pattern is repeated in
			// every catch below.
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		
		_thisIterator = new AVCodec();
	}
	
	/**
	 * Needed only because FFMpeg and Speex are inner classes and so need an enclosing instance; it
	 * holds no state of its own.
	 */
	private static AVCodec _thisIterator;
	
	public final static int AVCodecID_Unknown								= -1;
	/**
	 * Separates audio from video IDs. Each audio ID below is this mask ORed with a small index, so
	 * id & CodecType_MASK is nonzero only for audio, e.g. ACodecID_MP3 = 0x80 | 1 = 0x81.
	 */
	public final static int CodecType_MASK									= 0x80;
	public final static int VCodecID_FLAG 									= 	  0;
	public final static int VCodecID_IMAGE 									=  	0x70;
	public final static int VCodecID_BITMAP 								=  	0x71;
	public final static int VCodecID_MJPG 									=  	  1;
	public final static int VCodecID_M4V 									=  	  2;
	public final static int VCodecID_H264 									=  	  3;	//0x03
	public final static int VCodecID_H265									=  	  4;
	public final static int VCodecID_FLV									=  	  5;
	public final static int VCodecID_VP6									= 	 34;
	public final static int VCodecID_VP7									= 	 37;
	public final static int VCodecID_VP8									= 	 38;
	public final static int VCodecID_VP9									= 	 39;	
	public final static int ACodecID_FLAG 									= CodecType_MASK |   0;
	public final static int ACodecID_PCM_S8 								= CodecType_MASK |   0;
	public final static int ACodecID_PCM_U8 								= CodecType_MASK |   1;
	public final static int ACodecID_PCM_S8P 								= CodecType_MASK |   2;
	public final static int ACodecID_PCM_S16BE 								= CodecType_MASK |   4;
	public final static int ACodecID_PCM_S16BEP 							= CodecType_MASK |   5;
	public final static int ACodecID_PCM_U16PBE 							= CodecType_MASK |   6;
	public final static int ACodecID_PCM_U16PLE								= CodecType_MASK |   7;	
	public final static int ACodecID_MP3 									= CodecType_MASK |   1;	//0x81
	public final static int ACodecID_AC3 									= CodecType_MASK |   4;
	public final static int ACodecID_AAC									= CodecType_MASK |   2;
	public final static int ACodecID_OGG									= CodecType_MASK |   3;
	
	
	/**
	 * Matches the lowercased name against a fixed list of aliases. Null, empty or unlisted names
	 * give AVCodecID_Unknown. Example: "AVC" becomes "avc", hits the H.264 branch and returns 3;
	 * "pcm_16bits" returns ACodecID_PCM_U16PBE, 0x86.
	 */
	public static int GetCodecID(String codec)
	{
		try
		{
			if(codec==null || codec.length()<=0)
				return AVCodecID_Unknown;
			
			codec = codec.toLowerCase();
			if(codec.equals("mjpg") || codec.equals("mjpeg") || codec.equals("mpjpeg") )
				return VCodecID_MJPG;
			else if(codec.equals("mp4") || codec.equals("m4v") || codec.equals("mpeg4") || codec.equals("divx") )
				return VCodecID_M4V;
			else if(codec.equals("h264") || codec.equals("avc"))
				return VCodecID_H264;
			else if(codec.equals("hevc") || codec.equals("h265"))
				return VCodecID_H265;
			else if(codec.equals("flv1") || codec.equals("flv"))
				return VCodecID_FLV;
			else if(codec.equals("vp6"))
				return VCodecID_VP6;
			else if(codec.equals("vp7"))
				return VCodecID_VP7;
			else if(codec.equals("vp8"))
				return VCodecID_VP8;
			else if(codec.equals("vp9"))
				return VCodecID_VP9;

			else if(codec.equals("pcm_s8"))
				return ACodecID_PCM_S8;
			else if(codec.equals("pcm_s8_planar"))
				return ACodecID_PCM_S8P;
			else if(codec.equals("pcm_u8") || codec.equals("pcm_8bits"))
				return ACodecID_PCM_U8;
			else if(codec.equals("pcm_s16be"))
				return ACodecID_PCM_S16BE;
			else if(codec.equals("pcm_s16be_planar"))
				return ACodecID_PCM_S16BEP;
			else if(codec.equals("pcm_u16be") || codec.equals("pcm_16bits"))
				return ACodecID_PCM_U16PBE;
			else if(codec.equals("pcm_u16le"))
				return ACodecID_PCM_U16PLE;
			else if(codec.equals("mp3"))
				return ACodecID_MP3;
			else if(codec.equals("aac"))
				return ACodecID_AAC;
			else if(codec.equals("ogg"))
				return ACodecID_OGG;
			else if(codec.equals("ac3"))
				return ACodecID_AC3;
			
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
		}
		// Reached for names that match no branch and after a caught exception.
		return AVCodecID_Unknown;
	}
	
	
	/**
	 * Returns null only if construction throws. The FFMpeg constructor catches native failures
	 * itself, so a non-null result may still hold a zero source handle.
	 */
	public static FFMpeg CreateFFMpeg(String url, int minKeepSize)
	{
		try
		{
			return _thisIterator.new FFMpeg(url, minKeepSize);
		}catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return null;
	}
	/**
	 * Owns up to four native handles, where 0 means never created or already released; methods
	 * that need the source check it before calling native code. Stream info and the supported
	 * format and codec lists are fetched from native code once and then cached as JSON.
	 */
	public class FFMpeg 
	{
		private long _SrcHandle=0;
		private long _DecoderHandle=0;
		private long _EncoderHandle=0;
		private long _DstHandle=0;
		private JSONArray _SupportFormat=null;
		private JSONArray _SupportCodec=null;
		private JSONObject _VideoInfo=null;
		private JSONObject _AudioInfo=null;
		/**
		 * Set by GuessOutputFormat, together with the three fields that follow it, from the URL's
		 * scheme and file extension.
		 */
		private boolean _isGuestOutputFormat=false;
		private VideoEncodeInfo _VideoEncodeInfo=new VideoEncodeInfo();
		private boolean _isLiveStreaming=false;
		private boolean _isUsing_AnnexB=false;
		private boolean _isUsing_GlobalHeader=false;
		private String _OutputFormat="";
		private String _OutputURL="";
		
		
		
		/**
		 * Frees native handles that were never released explicitly. Release zeroes the handles, so
		 * after an explicit Release this call frees nothing.
		 */
		protected void finalize()
		{
			Release();
		}
		
		/**
		 * jniInit must run before the source is created. With a non-empty URL the stream is probed
		 * at once, which fills both the video and the audio info caches; with a null or empty URL
		 * the source is created without probing.
		 */
		public FFMpeg(String url, int minKeepSize)
		{
			try
			{
				this.jniInit();
				_SrcHandle = this.jniCreateSource(url, minKeepSize);
				Log.i("_SrcHandle", _SrcHandle + "/" + url + "/" + minKeepSize);
				if(url!=null && url.length()>0)
					GetVideoStreamInfo();
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}	
		
		/**
		 * Same as the two-argument constructor with minKeepSize -1, except that it runs under the
		 * object's lock and does not log the handle.
		 */
		public FFMpeg(String url)
		{
			try
			{
				synchronized(this)
				{
					this.jniInit();
					_SrcHandle = this.jniCreateSource(url, -1);
					if(url!=null && url.length()>0)
						GetVideoStreamInfo();
				}
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Frees each non-zero handle and then zeroes all four, under the object's lock. A second
		 * call, or finalize after an explicit call, therefore never frees the same handle twice.
		 */
		public void Release()
		{
			try
			{
				synchronized(this)
				{
					if(_SrcHandle!=0)
						jniReleaseObject(_SrcHandle);
					if(_DecoderHandle!=0)
						jniReleaseObject(_DecoderHandle);
					if(_EncoderHandle!=0)
						jniReleaseObject(_EncoderHandle);
					if(_DstHandle!=0)
						jniReleaseObject(_DstHandle);
					
					_SrcHandle=0;
					_DecoderHandle=0;
					_EncoderHandle=0;
					_DstHandle=0;
				}
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Parses the native JSON text on the first call and returns the cached array after that.
		 * If parsing fails, the cache stays null, null is returned, and the next call tries again.
		 */
		public JSONArray GetSupportFormats()
		{
			try
			{
				if(_SupportFormat==null)
				{
					_SupportFormat = new JSONArray( jniGetSupportFormats() );
					Tools.Log_2.Print(2, "FFMpeg support formats : " + _SupportFormat.toString());
				}
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return _SupportFormat;
		}
		
		
		/**
		 * Same lazy caching and retry-on-failure as GetSupportFormats, applied to the codec list.
		 */
		public JSONArray GetSupportCodec()
		{
			try
			{
				if(_SupportCodec==null)
				{
					_SupportCodec = new JSONArray( jniGetSupportCodec() );
					Tools.Log_2.Print(2, "FFMpeg support codec : " + _SupportCodec.toString());
				}
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return _SupportCodec;
		}
		
		/**
		 * Unlike most methods here, it does not check _SrcHandle before calling native code.
		 */
		public void ForceDecoder(String codec,int width,int height)
		{
			try
			{
				jniForceDecoder(_SrcHandle, codec, width, height);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}	
		
		public void SetVideoParserEnable(boolean setting)
		{
			try
			{
				jniSetVideoParserEnable(_SrcHandle,setting);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * One native call returns JSON holding both "vstream" and "astream", and both caches are
		 * filled from it. The query repeats only while the video cache is null, for example when
		 * the source has no video stream. Returns null when there is no source, no video stream,
		 * or parsing fails.
		 */
		public JSONObject GetVideoStreamInfo()
		{
			try
			{
				if(_SrcHandle>0 && _VideoInfo==null)
				{
					byte[] b = jniGetStreamInfo(_SrcHandle);
					if(b!=null)
					{
						// The native reply arrives as bytes and is decoded as UTF-8 before JSON
						// parsing.
						String s = new String(b, "UTF-8");
						JSONObject info = new JSONObject( s );
						_VideoInfo = info.optJSONObject("vstream");
						_AudioInfo = info.optJSONObject("astream");
					}
				}
				if(_VideoInfo!=null)
					return _VideoInfo;
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return null;
		}
		
		/**
		 * Mirrors GetVideoStreamInfo but keys on the audio cache; a query made here also
		 * overwrites the video cache from the same reply.
		 */
		public JSONObject GetAudioStreamInfo()
		{
			try
			{
				if(_SrcHandle>0 && _AudioInfo==null)
				{
					byte[] b = jniGetStreamInfo(_SrcHandle);
					if(b!=null)
					{
						String s = new String(b, "UTF-8");
						JSONObject info = new JSONObject( s );
						_VideoInfo = info.optJSONObject("vstream");
						_AudioInfo = info.optJSONObject("astream");
					}
				}
				if(_AudioInfo!=null)
					return _AudioInfo;
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return null;
		}
		
		public class VideoEncodeInfo
		{
			public VideoEncodeInfo()
			{
				_codec = "";
				_w=_h=_gop=_bitrate=_fps=0;
			}
			public String _codec;
			public int _w;
			public int _h; 
			public int _gop;
			public int _bitrate;
			public int _fps;
		}
		
		public boolean GuessOutputFormat(String url)
		{
			try
			{
				// Any rtsp or http(s) URL means live output with a global header and no Annex B,
				// whatever its extension.
				if(url.startsWith("rtsp") || url.startsWith("http") )
				{
					_isLiveStreaming = true;
					_isUsing_GlobalHeader = true;
					_isUsing_AnnexB=false;
				}else{
					_isLiveStreaming = false;
					
					if(url.toLowerCase().endsWith(".avi"))
					{
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB=true;
					}
					else if(url.toLowerCase().endsWith(".mp4"))
					{
						_isUsing_GlobalHeader = true;
						_isUsing_AnnexB=true;
					}
					else if(url.toLowerCase().endsWith(".flv"))
					{
						_isUsing_GlobalHeader = true;
						_isUsing_AnnexB=false;
					}
					else if(url.toLowerCase().endsWith(".h264"))
					{
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB=true;
					}
					else if(url.toLowerCase().endsWith(".bin"))
					{
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB=true;
					}else{
						// Extensions not listed above clear both flags.
						_isUsing_GlobalHeader = false;
						_isUsing_AnnexB=false;
					}
				}
				_isGuestOutputFormat = true;
				return true;
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		
		/**
		 * Returns the native result, or -1 when no source exists or the call throws.
		 */
		public int PutStreamRawData(byte[] data,int size)
		{
			try
			{
				Tools.Log_2.Print(2, "PutStreamRawData : " + size);
				if(_SrcHandle!=0)
					return jniPutStreamRawData(_SrcHandle, data, size);
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return -1;
		}
		
		/**
		 * Falls back to 0 when no source exists or the call throws.
		 */
		public int GetVideoStreamID()
		{	
			try
			{
				if(_SrcHandle!=0)
					return jniGetVideoStreamID(_SrcHandle);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return 0;
		}
		
		/**
		 * Returns an opaque native packet pointer, or 0 when there is no source or the call
		 * throws. This pointer is what ReadPacketPayload and DecodePacket(long, ...) take.
		 */
		public long ReadPacket(int index,boolean eof,boolean keyframe)
		{
			try
			{
				if(_SrcHandle!=0)
					return jniReadPacket(_SrcHandle, index, eof, keyframe);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return 0;
		}
		
		/**
		 * Fills the caller's buffer and pts_dts from a native packet. Returns -100 for a
		 * non-positive pointer, a null buffer, or an exception; otherwise returns the native
		 * result.
		 */
		public int ReadPacketPayload(long packet, long[] pts_dts, byte[] fromNativeData)
		{
			if(packet<=0 || fromNativeData==null)
				return -100;
			try
			{
				return jniReadPacketData(packet, pts_dts, fromNativeData);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return -100;
		}
		
		
		/**
		 * When pkt is 0, it first reads the next packet itself through ReadPacket(-1, false,
		 * false), then decodes that packet into fromNativeData, passing param through. Returns 0
		 * when there is no source, no packet was read, the buffer is null, or the call throws.
		 */
		public int DecodePacket( long pkt, int[] param, byte[] fromNativeData)
		{
			try
			{
				if(pkt==0)
					pkt = ReadPacket(-1,false, false);
				if(_SrcHandle>0 && pkt!=0 && fromNativeData!=null)
					return jniDecodePacket(_SrcHandle, pkt, param, fromNativeData);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return 0;
		}
		
		/**
		 * Decodes a Java byte array instead of a native packet, passing the array's full length as
		 * the byte count. Returns 0 when the source, the input or the output buffer is missing.
		 */
		public int DecodePacket(int index, byte[] src, byte[] fromNativeData)
		{
			try
			{
				if(_SrcHandle!=0 && src!=null && fromNativeData!=null)
					return jniDecodePacket2(_SrcHandle, index, src, src.length, fromNativeData);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return 0;
		}
		
		
		
		private native void 	jniInit();
		private native long 	jniCreateSource(String url,int minKeepSize);
		private native void 	jniForceDecoder(long src,String codec,int width,int height);
		private native void 	jniSetVideoParserEnable(long src, boolean setting);
		private native byte[] 	jniGetStreamInfo(long src);
		private native int 		jniPutStreamRawData(long src,byte[] data,int size);
		private native int 		jniGetVideoStreamID(long src);
		private native int 		jniGetAudioStreamID(long src);
		private native long 	jniReadPacket(long src,int index,boolean eof,boolean keyframe);
		private native int 		jniReadPacketData(long packet,long[] pts_dts, byte[] fromNativeData);
		private native int 		jniDecodePacket(long src,long pkt, int[] param, byte[] fromNativeData);
		private native int 		jniDecodePacket2(long src,int pkt, byte[] data, int bytes, byte[] fromNativeData);
		private native String	jniGetSupportFormats();
		private native String	jniGetSupportCodec();
		private native boolean	jniReleaseObject(long obj);
		public native String	jniTest();
		
	}
	
	/**
	 * Returns null only if construction throws. The Speex constructor catches native failures
	 * itself, so a returned object may still hold a negative handle.
	 */
	public static Speex CreateSpeex(int frameSize, int sampling_rate, int filter_length)
	{
		try
		{
			return _thisIterator.new Speex(frameSize, sampling_rate, filter_length);
		}catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return null;
	}
	
	/**
	 * Echo cancellation and noise suppression on 16-bit PCM frames through one native int handle.
	 * There are two echo paths: PutPlaybackBuffer with CancelEcho hands each frame straight to
	 * native code, while PutPlaybackBufferAdv with CacelEchoAdv queue playback frames in Java and
	 * pair each recorded frame with the oldest queued one.
	 */
	public class Speex
	{
		/**
		 * Stays -1 unless jniInitAudioAEC returns. The constructor treats values of 0 or more as
		 * success, but the other methods pass the handle on without checking it.
		 */
		private int _NativeHandle=-1;
		
		public Speex(int frameSize, int sampling_rate, int filter_length)
		{
			try
			{
				_NativeHandle= jniInitAudioAEC(frameSize, sampling_rate, filter_length);
				// Logs only on success, so the printed flag is always true.
				if(_NativeHandle>=0)
					Tools.Log_2.Print(2, "Speex " + " jniInitAudioAEC : " + (_NativeHandle>=0));
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Destroys the noise canceller before exiting the echo canceller; the noise destroy call
		 * takes no handle.
		 */
		public void Close()
		{
			try
			{
				jniCancelNoiseDestroy();
				jniExitAudioAEC(_NativeHandle);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		public void CancelNoise(short[] pcmBuffer)
		{
			try
			{
				jniCancelNoisePreprocess(_NativeHandle, pcmBuffer);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		public int PutPlaybackBuffer(short[] pcmBuffer)
		{
			try
			{
				return jniAudioEchoPlayback(_NativeHandle, pcmBuffer);
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return -1;
		}
		
		/**
		 * Writes the cleaned frame to cleanBuffer, using playback frames given earlier through
		 * PutPlaybackBuffer. When the native result is 0 or less, the recorded frame is copied
		 * through unchanged and that result is still returned. cleanBuffer must be at least as
		 * long as recBuffer, or the copy throws and -1 is returned.
		 */
		public int CancelEcho( short[] recBuffer, short[] cleanBuffer )
		{
			try
			{
				int ret = jniAudioEchoCapture(_NativeHandle, recBuffer, cleanBuffer);
				if(ret<=0)
				{
					System.arraycopy(recBuffer, 0, cleanBuffer, 0, recBuffer.length);
					Tools.Log_2.Print(2, "CacelEcho by pass buffer");
				}
				return ret;
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return -1;
		}
		
		/**
		 * First-in, first-out queue of playback frames for CacelEchoAdv. Arrays are stored by
		 * reference, so changing a queued array changes the frame that will later be used.
		 */
		private ArrayList<short[]> _PlaybackBuffer=new ArrayList<short[]>();
		
		/**
		 * Queues the frame and returns 1 in every case, including when add throws.
		 */
		public int PutPlaybackBufferAdv(short[] pcmBuffer)
		{
			try
			{
				_PlaybackBuffer.add(pcmBuffer);
				return 1;
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return 1;
		}
		
		/**
		 * Takes the oldest queued playback frame, runs native echo cancellation with it and the
		 * recorded frame, and returns the native result. Each call uses up one queued frame: after
		 * three PutPlaybackBufferAdv calls, the next three calls use frames 1, 2 and 3 in order,
		 * and a fourth call takes the copy branch and returns 1.
		 */
		public int CacelEchoAdv(short[] recBuffer, short[] cleanBuffer)
		{
			int ret;
			try
			{
				if(_PlaybackBuffer.size()>0)
				{
					short[] playback_buffer=null;
					playback_buffer = _PlaybackBuffer.get(0);
					// The frame is removed before the native call, so it is dropped even if
					// processing throws.
					_PlaybackBuffer.remove(0);
					ret = jniAudioAECProc(_NativeHandle, recBuffer, playback_buffer, cleanBuffer);
					return ret;
				}
				else
				{
					// No queued playback frame: pass the recorded buffer through unchanged
					System.arraycopy(recBuffer, 0, cleanBuffer, 0, recBuffer.length);
					return 1;
				}
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return -1;
		}
		
		private native int jniInitAudioAEC(int nFrameSize, int sampling_rate, int filter_length);
		private native int jniExitAudioAEC(int handle);
		private native int jniAudioEchoPlayback( int handle, short[] pcmBuffer);
		private native int jniAudioEchoCapture( int handle, short[] recBuffer, short[] out);
		private native int jniAudioAECProc( int handle, short[] recBuffer, short[] playback, short[] cleanBuffer);
		private native int jniCancelNoiseInit(int nFrameSize, int sampling_rate);
		private native int jniCancelNoisePreprocess(  int handle, short[] cleanBuffer );
		private native int jniCancelNoiseDestroy();
	}
}
