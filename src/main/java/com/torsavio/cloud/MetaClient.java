/*
 * Manages connections to remote video sources and routes each one's media from transport to
 * decoders to listeners. A Client owns one ITunnel and up to eight Channel slots, and each slot
 * holds a video and audio demuxer, decoders, an optional render Surface and a mute flag. The
 * tunnel's raw packets reach DefaultVideoCallback or DefaultAudioCallback, which call OnRawData;
 * that method notifies registered listeners and pushes the packet into the channel's demuxer.
 * Probe callbacks build decoders in PrepareVideoDecoder or PrepareAudioDecoder, and demuxed frames
 * are fed to those decoders through OnDemuxData. Decoded output is handed to listeners in
 * OnDecodedData, and BindCallback must run after any demuxer, decoder or tunnel is created so that
 * these callbacks are attached.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.torsavio.R;
import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.IAudioDataCallbackWithObserver;
import com.torsavio.cloud.AbstractObject.IAudioDecoder;
import com.torsavio.cloud.AbstractObject.IDemuxer;
import com.torsavio.cloud.AbstractObject.ITunnel;
import com.torsavio.cloud.AbstractObject.IVideoDataCallback;
import com.torsavio.cloud.AbstractObject.IVideoDataCallbackWithObserver;
import com.torsavio.cloud.AbstractObject.IVideoDecoder;
import com.torsavio.cloud.P2PCommand.STimeDay;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class MetaClient 
{
	/**
	 * Integer codes stored in Client._ClientType; InitStream picks the demuxer set from them, and
	 * the playback methods accept only ct_P2PClient.
	 */
	public static class ClientType
	{
		public static final int ct_UnknownClient = -1;
		public static final int ct_P2PClient     = 0;
		public static final int ct_USBClient     = 1;
		public static final int ct_DongleClient  = 2;
		public static final int ct_WifiAPClient  = 3;
	};
	
	/**
	 * Non-static inner class, so it needs an enclosing MetaClient; CreateP2PClient supplies the
	 * shared static instance.
	 */
	public class Client
	{
		/**
		 * Per-channel pipeline state; InitStream creates a Channel, Prepare*Decoder fill in its
		 * decoders, and ResetStream and Close clear them again.
		 */
		private class Channel 
		{
			public IDemuxer       _VideoDemuxer = null;
			public IDemuxer       _AudioDemuxer = null;
			public IVideoDecoder  _VideoDecoder = null;
			public IAudioDecoder  _AudioDecoder = null;
			public Surface        _RenderView   = null;
			/**
			 * Starts muted; SetAudioEnable changes this flag even before an audio decoder exists,
			 * and PrepareAudioDecoder and StartStream copy it onto the decoder.
			 */
			public boolean  	  _IsMute       = true; 
		};
		
		/**
		 * The single routing objects that BindCallback attaches to every demuxer, decoder and the
		 * tunnel; they forward into this Client's private handlers.
		 */
		private IVideoDataCallback _DefaultVideoCallback = null;
		private IAudioDataCallback _DefaultAudioCallback = null;
		private ITunnel            _Tunnel               = null;
		/**
		 * Eight slots, so valid channel numbers are 0 to 7; a null entry means InitStream has not
		 * run for that channel.
		 */
		private Channel[]          _Channels             = {null, null, null, null, null, null, null, null}; 
		
		/**
		 * Listeners receive probe, raw, demuxed and decoded data; the add and remove methods keep
		 * entries unique by _ID.
		 */
		private ArrayList<IVideoDataCallback>           _VideoCallbackList             = new ArrayList<IVideoDataCallback>();
		private ArrayList<IAudioDataCallback>           _AudioCallbackList             = new ArrayList<IAudioDataCallback>();	
		private ArrayList<IVideoDataCallbackWithObserver> _VideoCallbackWithObserverList = new ArrayList<IVideoDataCallbackWithObserver>();	
		private ArrayList<IAudioDataCallbackWithObserver> _AudioCallbackWithObserverList = new ArrayList<IAudioDataCallbackWithObserver>();	
		
		private String        _UID          = "";
		private Activity      _Parent       = null;
		/**
		 * Set only by CreateP2PTunnel in this code; until then it stays ct_UnknownClient, which
		 * makes InitStream use its default branch.
		 */
		private int           _ClientType   = ClientType.ct_UnknownClient;
		
		private int           _VideoRawDataErrorTick = 0;
		/**
		 * Passed as the first argument to every callback in the two observer-style lists.
		 */
		private Object        _StreamObserver        = null;
	
		/**
		 * Creates the default callbacks here so that BindCallback always has non-null objects to
		 * attach; a failure is logged and leaves them null.
		 */
		public Client() 
		{
			try
			{
				_DefaultVideoCallback = new DefaultVideoCallback(this);
				_DefaultAudioCallback = new DefaultAudioCallback(this);	
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Returns true only when the tunnel is built and InitStream has run for channel 0; any
		 * exception is logged and gives false.
		 */
		private boolean CreateP2PTunnel(Activity parent, String uid, int session_count, String parameter, String login, int login_timeout, Surface surface) 
		{
			try
			{
				_Parent     = parent;
				_UID        = uid;
				// A non-positive session count becomes 4, so 0 or -2 gives 4 while 6 stays 6.
				session_count       = (session_count <= 0)   ? 4 : session_count;
				_Tunnel     = new P2PTunnel(_UID, session_count, parameter, login, login_timeout);
				_ClientType = ClientType.ct_P2PClient;
				
				// Must come after _Tunnel and _ClientType are assigned, because the P2P branch of
				// InitStream casts _Tunnel and opens the channel on it.
				InitStream(0, surface);
			
				return true;
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;
		}
	
		/**
		 * P2P tunnels get the blocking flag through P2PTunnel.Start; other tunnel types fall back
		 * to Start(), which binds callbacks again.
		 */
		public void Start(boolean blocking)
		{		
			try
			{
				if(_Tunnel != null)
				{
					// Binds before starting so the first packets from the tunnel already reach the
					// default callbacks.
					BindCallback();
					
					if(_ClientType == ClientType.ct_P2PClient)
						((P2PTunnel)_Tunnel).Start(blocking);
					else
						Start();
				}				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Does nothing when no tunnel exists; otherwise it attaches callbacks and then starts the
		 * tunnel.
		 */
		public void Start()
		{		
			try
			{
				if(_Tunnel != null)
				{
					BindCallback();
					_Tunnel.Start();
				}
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Tears down in a fixed order: callbacks, then channel decoders and video demuxers, then
		 * the tunnel; Channel objects stay in _Channels.
		 */
		public void Close()
		{
			try
			{
				
				Tools.Log.Print(2, "MetaClient Closed : UnbindCallback");
				// Detaching first stops demuxers and decoders from calling back into channels
				// while those channels are being released.
				UnbindCallback();	
				
				Tools.Log.Print(2, "MetaClient Closed : Release Channels");
				// Each channel has its own try block, so an exception on one channel is logged and
				// the loop still releases the others.
				for(int i=0; i<_Channels.length; i++)				
				{
					try
					{
						if(_Channels[i] != null)
						{
							ReleaseVideoDecoder(i);			
							ReleaseAudioDecoder(i);
							
							if(_Channels[i]._VideoDemuxer != null)
							{	
								_Channels[i]._VideoDemuxer.Release();
								_Channels[i]._VideoDemuxer = null;
							}						
						}
					}
					catch(Exception ex) 
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}					
				}
				
				Tools.Log.Print(2, "MetaClient Closed : Release Tunnel");
				// The tunnel is released last and set to null, after which StartStream, StopStream
				// and IsAlive treat the client as closed.
				if(_Tunnel != null)
				{	
					_Tunnel.Release();		
					_Tunnel = null;
				}
				
				Tools.Log.Print(2, "MetaClient Closed : " + _UID);
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Reports the tunnel's state; it is false when there is no tunnel or when the query
		 * throws.
		 */
		public boolean IsAlive()
		{
			try
			{
				if(_Tunnel != null)
				{
					return _Tunnel.IsAlive();	
				}				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;			
		}
		
		/**
		 * A null parent is ignored; otherwise it sets the static path, which every Client shares,
		 * and runs the one-time MPEG-4 warm-up.
		 */
		public void SetParent(Activity parent)
		{
			try
			{
				if(parent != null)
				{
					_Parent = parent;	
					// If this line throws, the exception is logged and InitMarsMPEG4 is skipped
					// for this call.
					path = _Parent.getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath();
					InitMarsMPEG4();	
				}				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		public ITunnel GetTunnel()
		{
			return _Tunnel;
		}
		
		/**
		 * Locks on the decoder object itself so that a concurrent user of the same decoder
		 * finishes before Close runs; afterwards the slot is null until PrepareVideoDecoder builds
		 * a new one.
		 */
		public void ReleaseVideoDecoder(int ch)
		{
			try
			{
				if(_Channels[ch] == null)
					return;
				
				if(_Channels[ch]._VideoDecoder != null)
				{
					synchronized(_Channels[ch]._VideoDecoder)
					{
						Tools.Log.Print(2, "MetaClient ReleaseVideoDecoder");
						
						try
						{
							// Checked again inside the lock because another thread may have
							// cleared the field after the outer check.
							if(_Channels[ch]._VideoDecoder != null)			
								_Channels[ch]._VideoDecoder.Close();	
							
							_Channels[ch]._VideoDecoder = null;
						}
						catch(Exception ex) 
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}						
					}
				}
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}			
		}
		
		/**
		 * Same lock, re-check and clear sequence as ReleaseVideoDecoder, applied to the channel's
		 * audio decoder.
		 */
		public void ReleaseAudioDecoder(int ch)
		{
			try
			{
				if(_Channels[ch] == null)
					return;
					
				if(_Channels[ch]._AudioDecoder != null)
				{
					synchronized(_Channels[ch]._AudioDecoder)
					{
						Tools.Log.Print(2, "MetaClient ReleaseAudioDecoder");
						
						try
						{
							if(_Channels[ch]._AudioDecoder != null)			
								_Channels[ch]._AudioDecoder.Close();		
							
							_Channels[ch]._AudioDecoder = null;	
						}
						catch(Exception ex) 
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}							
					}
				}
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}			
		}
		
		/**
		 * Asks the tunnel to start the stream first; only on success is the local channel created
		 * or rewound and its decoders restarted, and the tunnel's result is returned.
		 */
		public boolean StartStream(int ch, boolean has_video, boolean has_audio) 
		{		
			if(_Tunnel == null)
				return false;
			else
			{		
				// Serializes StartStream calls on the same tunnel so that two callers do not set
				// up one channel at once.
				synchronized(_Tunnel)
				{
					try
					{
						Tools.Log.Print(2, "MetaClient StartStream : " + ch);
						boolean ret = _Tunnel.StartStream(ch, has_video, has_audio);
						
						if(ret)
						{	
							// Checked only after the tunnel accepted the request, so channel 8 or
							// higher can be started remotely but still returns false here.
							if(ch >= _Channels.length)
								return false;
							Log.i("aaaaa","00000");
							BindCallback();
							// A channel created here has no Surface, so PrepareVideoDecoder later
							// chooses FFMpegDecoder instead of HWVideoDecoder for M4V, H.264 and
							// H.265.
							if(_Channels[ch] == null)
							   InitStream(ch, null);
							
							if(_Channels[ch]._VideoDemuxer != null)
							   _Channels[ch]._VideoDemuxer.Reset();
							
							if(_Channels[ch]._AudioDemuxer != null)
							   _Channels[ch]._AudioDemuxer.Reset();
							
							if(_Channels[ch]._VideoDecoder != null)
							   _Channels[ch]._VideoDecoder.Start();
							
							if(_Channels[ch]._AudioDecoder != null)
							   _Channels[ch]._AudioDecoder.Start();
							
							// Reapplies the stored mute flag, because a decoder built earlier may
							// not match a SetAudioEnable call made since then.
							if(_Channels[ch]._AudioDecoder != null)
							   _Channels[ch]._AudioDecoder.SetMute(_Channels[ch]._IsMute);
						}
						
						Tools.Log.Print(2, "MetaClient StartStream : " + ch + "/" + ret);
										
						return ret;
					}
					catch(Exception ex) 
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			}	
			
			return false;
		}
		
		/**
		 * Shorthand that requests video only: has_video is true and has_audio is false.
		 */
		public boolean StartStream(int ch)
		{	
			try
			{
				return StartStream(ch, true, false);	
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;
		}

		/**
		 * Out-of-range or uninitialised channels are ignored; otherwise the tunnel stops the
		 * stream, and when reset is true local decoders are dropped as well.
		 */
		public void StopStream(int ch, boolean reset)
		{	
			if(_Tunnel == null)
				return;
			else
			{
				try
				{	
					if(_Tunnel != null)
					{
						if(ch >= 0 && ch < _Channels.length && _Channels[ch] != null)
						{
							Tools.Log.Print(2, "MetaClient StopStream : " + ch);
							
							_Tunnel.StopStream(ch);
							
							// The reset runs only if a decoder exists, so a channel that never
							// probed keeps its demuxer state untouched.
							if(reset && (_Channels[ch]._VideoDecoder != null || _Channels[ch]._AudioDecoder != null))
							   ResetStream(ch);
						}				
					}
				}
				catch(Exception ex) 
				{
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}
			}
		}
		
		/**
		 * Defaults to reset true, so the channel's decoders are released after the stream stops.
		 */
		public void StopStream(int ch)
		{
			try
			{
				StopStream(ch, true);
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}

		/**
		 * Works only for P2P clients; it prepares the channel, then returns the tunnel's JSON
		 * reply, or null on rejection, wrong client type or an exception.
		 */
		public JSONObject StartPlayback(int nCH, STimeDay playrecord_time,  int channel, int timeout)
		{
			try
			{
				if(_ClientType != ClientType.ct_P2PClient)
					return null;
				
				// On a channel that already exists, InitStream resets it, which drops its decoders
				// before playback starts.
				InitStream(nCH, null);
				
				if(_Tunnel != null && _Channels[nCH] != null)
				{
					// Playback always starts muted; audio stays off until SetAudioEnable is
					// called.
					_Channels[nCH]._IsMute = true;
					
					if(_Channels[nCH]._VideoDecoder != null)
					   _Channels[nCH]._VideoDecoder.Start();
								
					JSONObject result = ((P2PTunnel)_Tunnel).StartPlayback(nCH, playrecord_time, channel, timeout);
					
					if(result != null)
						return result;		
				}
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			Tools.Log.Print(4, "MetaClient StartPlayback Channel : FAIL");
			
			return null;
		}
		
		/**
		 * Resets the local pipeline only after the tunnel confirms the stop, and returns false
		 * when the client is not P2P or the channel is missing.
		 */
		public boolean StopPlayback(int nCH, STimeDay playrecord_time, int channel, int timeout)
		{
			try
			{
				if(_ClientType != ClientType.ct_P2PClient)
					return false;
				
				if(_Tunnel != null && _Channels[nCH] != null)
				{
					if(((P2PTunnel)_Tunnel).StopPlayback(nCH, playrecord_time, channel, timeout))
					{
						Tools.Log.Print(2, "MetaClient StopPlayback  : " + nCH);
						
						if(_Channels[nCH]._VideoDecoder != null || _Channels[nCH]._AudioDecoder != null)
						   ResetStream(nCH);
						
						return true;
					}					
				}	
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
				
			return false;			
		}
		
		/**
		 * Forwards to the tunnel with no local pipeline changes; returns false when the client is
		 * not P2P, the tunnel or channel is missing, or the call throws.
		 */
		public boolean PausePlayback(int nCH, STimeDay playrecord_time,  int channel, int timeout)
		{
			try
			{
				if(_ClientType != ClientType.ct_P2PClient)
					return false;
				
				Tools.Log.Print(2, "MetaClient PausePlayback");
				
				if(_Tunnel != null && _Channels[nCH] != null)
				{
					return ((P2PTunnel)_Tunnel).PausePlayback(nCH, playrecord_time, channel, timeout);	
				}
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;	
		}
		
		/**
		 * Every branch of InitStream creates an FFMpegDemuxer for video, so the cast holds for
		 * channels created there; a missing channel throws and is only logged.
		 */
		public void SetVideoParserEnable(int ch, boolean enable)
		{
			try
			{
				final Channel chObject = _Channels[ch];
				
				if(chObject._VideoDemuxer != null)
					((FFMpegDemuxer)chObject._VideoDemuxer).SetVideoParserEnable(enable);
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		// Runs the bundled raw init clip through an MPEG-4 demuxer/decoder once per process
		private void InitMarsMPEG4()
		{			
			try
			{
				if(_IsMPEG4Init || _Parent == null)
					return;
				
				// The buffer is sized from available() and filled with a single read call.
				InputStream       inStream   = _Parent.getResources().openRawResource(R.raw.init);
				byte[]            rawdata    = new byte[inStream.available()];
				FFMpegDemuxer     demuxer    = new FFMpegDemuxer(0);
				FFMpegDecoder     decoder    = new FFMpegDecoder(0, demuxer, 1280, 720);		
					
				inStream.read(rawdata);
				inStream.close();
					
				demuxer.SetVideoParserEnable(false);	
				// Parser off and a fixed m4v 1280x720 format mean the demuxer skips format
				// detection for this clip.
				demuxer.ForceVideoFormat("m4v", 1280, 720);				
				demuxer.PushRawData(2, rawdata, rawdata.length, 0);
				
				// Feeds the same clip to the decoder up to five times, 1 ms apart, and releases
				// both objects on the first accepted frame.
				for(int i=0; i<5; i++)
				{
					Thread.sleep(1);	
					
					if(decoder.PutFrameData(2, rawdata, rawdata.length, 0, true))
					{
						demuxer.Release();
						decoder.Close();
						break;
					}
				}
					
				// Set even if all five attempts fail, so later SetParent calls never repeat the
				// warm-up in this process.
				_IsMPEG4Init = true;
				
				Tools.Log.Print(2, "Init Mars Mpeg4 Probe Finish");
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		/**
		 * Creates the channel pipeline once; calling it again for a channel that already exists
		 * only resets that channel and ignores the new surface.
		 */
		public void InitStream(int ch, Surface surface)
		{
			try
			{
				Tools.Log.Print(2, _UID + " Try to InitStream : " + ch);
				
				// The surface is kept only on first creation, so switching surfaces needs a new
				// Client or a channel that has not been created yet.
				if(_Channels[ch] != null)
				{
					ResetStream(ch);
					return;	
				}
				
				Channel chObject = new Channel();
				
				switch(_ClientType)
				{
					case ClientType.ct_USBClient:
					{
						chObject._VideoDemuxer = new FFMpegDemuxer(ch);
						chObject._AudioDemuxer = null;
						Tools.Log.Print(2, _UID + " created as Unknown Client");
						break;
					}
					case ClientType.ct_DongleClient:
					{
						chObject._VideoDemuxer = new FFMpegDemuxer(ch);
						chObject._AudioDemuxer = null;
						Tools.Log.Print(2, _UID + " created as DongleClient");
						break;
					}
					case ClientType.ct_WifiAPClient:
					{
						chObject._VideoDemuxer = new FFMpegDemuxer(ch);
						chObject._AudioDemuxer = null;
						Tools.Log.Print(2, _UID + " created as WifiAPClient");
						break;
					}
					// P2P channels open a matching channel on the tunnel and use the two-argument
					// FFMpegDemuxer for video and a NullDemuxer for audio.
					case ClientType.ct_P2PClient:
					{
						((P2PTunnel)_Tunnel).OpenChannel(ch);
						chObject._VideoDemuxer = new FFMpegDemuxer(ch, 0);
						chObject._AudioDemuxer = new NullDemuxer(ch);
						Tools.Log.Print(2, _UID + " created as P2PClient");
						break;
					}
					// Reached by ct_UnknownClient and by any other value, and builds the same
					// demuxers as the P2P branch without opening a tunnel channel.
					default:
					{
						chObject._VideoDemuxer = new FFMpegDemuxer(ch, 0);	
						chObject._AudioDemuxer = new NullDemuxer(ch);								
						Tools.Log.Print(2, _UID + " created as MetaClient");
					}
				}
				
				chObject._RenderView   = surface; 				
				_Channels[ch] = chObject;
				
				// Attaches the default callbacks to the new demuxers; without this step their
				// output would reach no handler.
				BindCallback();
				
				Tools.Log.Print(2, _UID + " InitStream Done : " + ch + "/ audio  mute --->" + chObject._IsMute );
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Releases the channel's decoders and rewinds its demuxers but keeps the Channel, so the
		 * next probe callback builds fresh decoders.
		 */
		public void ResetStream(final int ch)
		{
			if(ch < 0)
				return;
			
			try
			{
				if(_Channels[ch] == null)
					return;
			
				Tools.Log.Print(2, _UID + " Try to ResetStream : " + ch);
				
				if(_Channels[ch]._VideoDemuxer != null)
				{
					// Locks on the demuxer so that releasing the decoder and calling Reset do not
					// interleave with other code that locks the same demuxer.
					synchronized(_Channels[ch]._VideoDemuxer)
					{
						try
						{
							Tools.Log.Print(2, _UID + " ResetVideoStream : " + ch);
							
							ReleaseVideoDecoder(ch);
							
							if(_Channels[ch]._VideoDemuxer != null)
							   _Channels[ch]._VideoDemuxer.Reset();
						}
						catch(Exception ex) 
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}							
					}
				}
				
				if(_Channels[ch]._AudioDemuxer != null)
				{
					synchronized(_Channels[ch]._AudioDemuxer)
					{
						try
						{
							Tools.Log.Print(2, _UID + " ResetAudioStream : " + ch);
							
							ReleaseAudioDecoder(ch);
							
							if(_Channels[ch]._AudioDemuxer != null)
							   _Channels[ch]._AudioDemuxer.Reset();
						}
						catch(Exception ex) 
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}							
					}	
				}	
			
				// Applies the tunnel's current AV-sync value to it again after the pipelines are
				// cleared.
				if(_Tunnel != null)
					_Tunnel.SetAVSync(_Tunnel.GetAVSync());
				
				Tools.Log.Print(2, _UID + " ResetStream Done : " + ch);
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}			
		}
		
		/**
		 * Null is rejected with false; a callback whose _ID is already listed is removed first, so
		 * re-adding moves it to the end rather than duplicating it.
		 */
		public boolean AddVideoCallback(IVideoDataCallback callback)
		{
			if(callback != null)
			{
				try
				{
					RemoveVideoCallback(callback);
					_VideoCallbackList.add(callback);
					Tools.Log.Print(2, "AddVideoCallback SUCCESS");
				}
				catch(Exception ex) 
				{
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					return false;
				}				
				
				return true;
			}			
			
			return false;
		}
		
		/**
		 * Matches by comparing _ID with ==, removes only the first match, and returns false when
		 * nothing matches or the callback is null.
		 */
		public boolean RemoveVideoCallback(IVideoDataCallback callback)
		{
			if(callback != null)
			{				
				try
				{
					for(int i=0; i<_VideoCallbackList.size(); i++)
					{
						if(_VideoCallbackList.get(i)._ID == callback._ID)
						{
							_VideoCallbackList.remove(i);
							Tools.Log.Print(2, "RemoveVideoCallback SUCCESS");
							return true;
						}						
					}
				}
				catch(Exception ex) 
				{
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}				
			}
			
			return false;
		}
		
		/**
		 * Same replace-then-append rule as AddVideoCallback, applied to the audio listener list.
		 */
		public boolean AddAudioCallback(IAudioDataCallback callback)
		{
			if(callback != null)
			{
				try
				{
					RemoveAudioCallback(callback);
					_AudioCallbackList.add(callback);
					Tools.Log.Print(2, "AddAudioCallback SUCCESS");
				}
				catch(Exception ex) 
				{
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					return false;
				}
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Audio counterpart of RemoveVideoCallback, with the same _ID matching and the same false
		 * results.
		 */
		public boolean RemoveAudioCallback(IAudioDataCallback callback)
		{
			if(callback != null)
			{
				try
				{
					for(int i=0; i<_AudioCallbackList.size(); i++)
					{
						if(_AudioCallbackList.get(i)._ID == callback._ID)
						{
							_AudioCallbackList.remove(i);
							Tools.Log.Print(2, "RemoveAudioCallback SUCCESS");
							return true;
						}						
					}
				}
				catch(Exception ex) 
				{
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}					
			}
			
			return false;
		}
		
		/**
		 * Asks the channel's current video decoder for a frame; it returns null and logs at level
		 * 3 when the channel is out of range, missing, has no decoder, or the decoder gives no
		 * bitmap.
		 */
		public Bitmap GetSnapshot(int ch)
		{
			try
			{
				if(ch >= 0 && ch < _Channels.length && _Channels[ch] != null)					
				{
					if(_Channels[ch]._VideoDecoder != null)
					{
						final Bitmap bitmap = _Channels[ch]._VideoDecoder.GetSnapshot();
						
						if(bitmap != null)
						{
							Tools.Log.Print(2, "GetSnapshot success ! : " + _UID);
							return bitmap;
						}	
					}	
				}				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
				
			Tools.Log.Print(3, "GetSnapshot FAIL ! : " + _UID);
			return null;
		}
		
		/**
		 * The flag is stored even without an audio decoder, but the method then returns false; the
		 * stored flag is applied when PrepareAudioDecoder later builds one.
		 */
		public boolean SetAudioEnable(int ch, boolean enable)
		{
			try
			{				
				if(ch >= 0 && ch < _Channels.length)
				{
					if(_Channels[ch] == null)
						return false;
					
					if(_Channels[ch] != null)
						_Channels[ch]._IsMute = !enable;
					
					if(_Channels[ch]._AudioDecoder != null)
					{
						Tools.Log.Print(2, "SetAudioEnable CH : " + ch + "/" + enable);
						
						return _Channels[ch]._AudioDecoder.SetMute(_Channels[ch]._IsMute);
					}	
				}				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
				
			return false;
		}
		
		/**
		 * Reads the decoder's own mute state rather than _IsMute, so it reports false until an
		 * audio decoder exists, even after SetAudioEnable(ch, true).
		 */
		public boolean IsAudioEnable(int ch)
		{			
			try
			{				
				if(ch >= _Channels.length)
					return false;
				
				if(_Channels[ch] == null)
					return false;
				
				if(_Channels[ch]._AudioDecoder != null)
					return !_Channels[ch]._AudioDecoder.IsMute();	
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;			
		}
				
		/**
		 * Safe to call repeatedly: it attaches the same two default callbacks to every component
		 * of every existing channel, then to the tunnel.
		 */
		private void BindCallback()
		{
			try
			{
				Tools.Log.Print(2, _UID + " BindCallback : " + _Channels.length);
				
				for(int ch=0; ch<_Channels.length; ch++)
				{
					if(_Channels[ch] == null)
					   continue;
						
					if(_Channels[ch]._VideoDecoder != null)
						_Channels[ch]._VideoDecoder.BindCallback(_DefaultVideoCallback);
					
					if(_Channels[ch]._VideoDemuxer != null)
						_Channels[ch]._VideoDemuxer.BindVideoCallback(_DefaultVideoCallback);
					
					if(_Channels[ch]._AudioDecoder != null)
						_Channels[ch]._AudioDecoder.BindCallback(_DefaultAudioCallback);
					
					if(_Channels[ch]._AudioDemuxer != null)
						_Channels[ch]._AudioDemuxer.BindAudioCallback(_DefaultAudioCallback);
				}
				
				// The tunnel gets both the video and the audio callback, since OnRawData later
				// splits packets by media type.
				if(_Tunnel != null)
					_Tunnel.BindVideoCallback(_DefaultVideoCallback);
				
				if(_Tunnel != null)
					_Tunnel.BindAudioCallback(_DefaultAudioCallback);
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Detaches only the channel components; the tunnel keeps its callbacks, and Close releases
		 * it afterwards.
		 */
		private void UnbindCallback()
		{
			try
			{
				for(int ch=0; ch<_Channels.length; ch++)
				{
					if(_Channels[ch] == null)
					   continue;
					
					if(_Channels[ch]._VideoDecoder != null)
						_Channels[ch]._VideoDecoder.BindCallback(null);
					
					if(_Channels[ch]._VideoDemuxer != null)
						_Channels[ch]._VideoDemuxer.BindVideoCallback(null);
					
					if(_Channels[ch]._AudioDecoder != null)
						_Channels[ch]._AudioDecoder.BindCallback(null);
					
					if(_Channels[ch]._AudioDemuxer != null)
						_Channels[ch]._AudioDemuxer.BindAudioCallback(null);
				}		
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		/**
		 * Called from a probe callback; it swaps in a decoder matching the detected codec and
		 * returns true only when one was created.
		 */
		private boolean PrepareVideoDecoder(int ch, String stream_type, int width, int height)
		{
			boolean ret = false;
			
			try
			{
				Log.i("aaaaa","3333");
				if(_Channels[ch] == null)
					return false;
				
				// The old decoder is closed first so each channel has at most one video decoder.
				ReleaseVideoDecoder(ch);
				
				// Demuxers that cannot detect formats themselves are told the probed type and size
				// explicitly.
				if(_Channels[ch]._VideoDemuxer != null && _Channels[ch]._VideoDemuxer._IsSupportFormatDetect == false)
				   _Channels[ch]._VideoDemuxer.ForceVideoFormat(stream_type, width, height);			
				
				final int codec_id = AVCodec.GetCodecID(stream_type);
				
				switch(codec_id)
				{
					case AVCodec.VCodecID_MJPG:
					{
						_Channels[ch]._VideoDecoder = new JPEGDecoder(ch);
						break;
					}
						
					case AVCodec.VCodecID_M4V:					
					case AVCodec.VCodecID_H264:
					case AVCodec.VCodecID_H265:														
					{
						// Hardware decoding needs both a Surface and a parent Activity; if either
						// is null, FFMpegDecoder decodes from the channel's demuxer instead.
						if(_Channels[ch]._RenderView != null && _Parent != null)
						   _Channels[ch]._VideoDecoder = new HWVideoDecoder(_Parent, _Channels[ch]._RenderView, ch, codec_id, width, height);	
						else
				           _Channels[ch]._VideoDecoder = new FFMpegDecoder(ch, (FFMpegDemuxer)_Channels[ch]._VideoDemuxer, width, height);
						
						break;
					}
					
					default:
					{
						Tools.Log.Print(3, "Unknown video codec : " + stream_type + ", try to decode");
						_Channels[ch]._VideoDecoder = new FFMpegDecoder(ch, (FFMpegDemuxer)_Channels[ch]._VideoDemuxer, width, height);
						break;						
					}				
				}
				
				if(_Channels[ch]._VideoDecoder != null)
				{
					Tools.Log.Print(2, "PrepareVideoDecoder : " + stream_type + " " + width + "x" + height);
					
					_Channels[ch]._VideoDecoder.BindCallback(_DefaultVideoCallback);
					
					// Only a probe with positive width and height, such as 1280x720, sends the
					// first-I-frame command; a 0x0 probe skips it.
					if(width > 0 && height > 0)
					{
						final ITunnel tunnel = (P2PTunnel)GetTunnel();
						
						if(tunnel != null)
						   tunnel.SendReceivedFirstIFrameCommand();
					}						
						
					// Listeners hear about the probe only after a decoder exists and is bound, so
					// they can rely on decoded output following.
					for(int i=0; i<_VideoCallbackList.size(); i++)
						_VideoCallbackList.get(i).OnProbeVideo(ch, stream_type, width, height);
					for(int i=0; i<_VideoCallbackWithObserverList.size(); i++)
						_VideoCallbackWithObserverList.get(i).OnProbeVideo(_StreamObserver, ch, stream_type, width, height);
					ret = true;	
				}
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return ret;			
		}
		
		/**
		 * Builds an audio decoder for PCM probes only; for any other codec the old decoder is
		 * still released, nothing replaces it, listeners are not notified, and the result is
		 * false.
		 */
		private boolean PrepareAudioDecoder(int ch, String stream_type, int sample_rate, int channels, int bits, int buffer_size)
		{
			boolean ret = false;
			
			try
			{
				if(_Channels[ch] == null)
					return false;
				
				ReleaseAudioDecoder(ch);
				
				if(_Channels[ch]._AudioDemuxer != null && _Channels[ch]._AudioDemuxer._IsSupportFormatDetect == false)
				   _Channels[ch]._AudioDemuxer.ForceAudioFormat(stream_type, sample_rate, channels, bits, buffer_size);
				
				// All six PCM variants share DefaultAudioDecoder, configured from the probed rate,
				// channel count, bit depth and buffer size.
				switch(AVCodec.GetCodecID(stream_type))
				{					
					case AVCodec.ACodecID_PCM_S8:
					case AVCodec.ACodecID_PCM_U8:						
					case AVCodec.ACodecID_PCM_S16BE:	
					case AVCodec.ACodecID_PCM_S16BEP:
					case AVCodec.ACodecID_PCM_U16PBE:
					case AVCodec.ACodecID_PCM_U16PLE:
					{
						_Channels[ch]._AudioDecoder = new DefaultAudioDecoder(ch, sample_rate, channels, bits, buffer_size);
						break;
					}						
					
					default:						
						break;				
				}
				
				if(_Channels[ch]._AudioDecoder != null)
				{
					Tools.Log.Print(2, "PrepareAudioDecoder : " + stream_type + " / mute --> " + _Channels[ch]._IsMute);
					
					// The stored mute flag is applied before binding, so a muted channel never
					// plays audio from its first frame.
					_Channels[ch]._AudioDecoder.SetMute(_Channels[ch]._IsMute);
					_Channels[ch]._AudioDecoder.BindCallback(_DefaultAudioCallback);				
					
					for(int i=0; i<_AudioCallbackList.size(); i++)
						_AudioCallbackList.get(i).OnProbeAudio(ch, stream_type, sample_rate, channels, bits, buffer_size);	
					
					for(int i=0; i<_AudioCallbackWithObserverList.size(); i++)
						_AudioCallbackWithObserverList.get(i).OnProbeAudio(_StreamObserver, ch, stream_type, sample_rate, channels, bits, buffer_size);
						
					ret = true;					
				}				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return ret;			
		}
		
		/**
		 * Entry point for tunnel packets; it returns false for a negative or uninitialised
		 * channel, and channels 8 or higher throw inside the try and also return false.
		 */
		private boolean OnRawData(int ch, int media_type, byte[] data, int data_size, long data_length)
		{
			try
			{
				if(ch < 0 || _Channels[ch] == null)
					return false;
				
				// Negative types are clamped to 0, so -1 routes as video, while 0x81 has bit 0x80
				// set and routes as audio.
				media_type = (media_type < 0) ? 0 : media_type;
				
				// Bit 0x80 marks audio packets
				if((media_type & 0x80) == 0x80)
				{
					// Listeners see each raw packet before the demuxer does, whether or not a
					// demuxer exists for the channel.
					for(int i=0; i<_AudioCallbackList.size(); i++)
						_AudioCallbackList.get(i).OnRawData(ch, media_type, data, data_size, data_length);
					
					for(int i=0; i<_AudioCallbackWithObserverList.size(); i++)
						_AudioCallbackWithObserverList.get(i).OnRawData(_StreamObserver, ch, media_type, data, data_size, data_length);
					
					if(_Channels[ch]._AudioDemuxer != null)
					   _Channels[ch]._AudioDemuxer.PushRawData(media_type, data, data_size, data_length);
				}
				else
				{
					for(int i=0; i<_VideoCallbackList.size(); i++)
						_VideoCallbackList.get(i).OnRawData(ch, media_type, data, data_size, data_length);
					
					for(int i=0; i<_VideoCallbackWithObserverList.size(); i++)
						_VideoCallbackWithObserverList.get(i).OnRawData(_StreamObserver, ch, media_type, data, data_size, data_length);
					
					if(_Channels[ch]._VideoDemuxer != null)
				    {				
						if(_Channels[ch]._VideoDemuxer.PushRawData(media_type, data, data_size, data_length))
					       _VideoRawDataErrorTick = 0;
						else
						   _VideoRawDataErrorTick++;
						
						if(_VideoRawDataErrorTick > 0) 
						{
							_VideoRawDataErrorTick = 0;
						}
				    }					
				}
									
				return true;
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;			
		}
		
		/**
		 * Sends a demuxed frame to the matching decoder and returns that decoder's result; with no
		 * decoder it returns false.
		 */
		private boolean OnDemuxData(int index, int media_type, byte[] dest_data, int dest_data_size, long data_length, boolean key_frame)
		{
			try
			{
				final Channel chObject = _Channels[index];
				
				if(chObject == null)
					return false;		
				
				if((media_type & 0x80) == 0x80)
				{
					if(chObject._AudioDecoder != null)
					   return chObject._AudioDecoder.PutFrameData(media_type, dest_data, dest_data_size, data_length, key_frame);
				}
				else
				{
					if(chObject._VideoDecoder != null)
				       return chObject._VideoDecoder.PutFrameData(media_type, dest_data, dest_data_size, data_length, key_frame);	
					else
					{
						// Without a video decoder, video frames go to the video listeners instead;
						// audio frames without an audio decoder go nowhere.
						for(int i=0; i<_VideoCallbackList.size(); i++)
							_VideoCallbackList.get(i).OnDemuxData(index, media_type, dest_data, dest_data_size, data_length, key_frame);
						
						for(int i=0; i<_VideoCallbackWithObserverList.size(); i++)
							_VideoCallbackWithObserverList.get(i).OnDemuxData(_StreamObserver, index, media_type, dest_data, dest_data_size, data_length, key_frame);
					}	
				}				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;			
		}
		
		/**
		 * Fans decoded output out to listeners by media-type bits and returns false in every path.
		 */
		private boolean OnDecodedData(int ch, int media_type, Object data, int data_buffer_size, long data_length)
		{
			try
			{
				if((media_type & AVCodec.VCodecID_IMAGE) == AVCodec.VCodecID_IMAGE)
				{
					for(int i=0; i<_VideoCallbackList.size(); i++)
					    _VideoCallbackList.get(i).OnDecodedData(ch, media_type, data, data_buffer_size, data_length);
					
					for(int i=0; i<_VideoCallbackWithObserverList.size(); i++)
					    _VideoCallbackWithObserverList.get(i).OnDecodedData(_StreamObserver, ch, media_type, data, data_buffer_size, data_length);
				}
				
				// Not an else branch, so a media type that sets both the image bits and 0x80
				// reaches both listener groups.
				if((media_type & 0x80) == 0x80)
				{					
					for(int i=0; i<_AudioCallbackList.size(); i++)
						_AudioCallbackList.get(i).OnDecodedData(ch, media_type, data, data_buffer_size, data_length);
					
					for(int i=0; i<_AudioCallbackWithObserverList.size(); i++)
						_AudioCallbackWithObserverList.get(i).OnDecodedData(_StreamObserver, ch, media_type, data, data_buffer_size, data_length);
				}			
				
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			
			return false;			
		}
		
		/**
		 * With no tunnel the null dereference is caught and logged, so the result is false rather
		 * than an exception.
		 */
		public boolean SendCommand(int protocol, String message)
		{
			try
			{

				return _Tunnel.SendCommand(protocol, message);			
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}			
			
			return false;			
		}

		/**
		 * Byte-array variant with the same false result when there is no tunnel or the send
		 * throws.
		 */
		public boolean SendCommand(int protocol, byte[] data)
		{
			try
			{			
				return _Tunnel.SendCommand(protocol, data);			
			}
			catch(Exception ex) 
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}			
			
			return false;			
		}
		
		/**
		 * Adapter that turns demuxer, decoder and tunnel events into calls on the owning Client's
		 * private handlers.
		 */
		private class DefaultVideoCallback extends IVideoDataCallback
		{
			private Client _Client = null;
			
			public DefaultVideoCallback(Client parent)
			{
				_Client = parent;
			}
			
			@Override
			public void OnProbeVideo(int ch, String stream_type, int video_width, int video_height) 
			{				
				try
				{
					// A video probe is what causes a decoder to be built; exceptions here are
					// swallowed without logging.
					_Client.PrepareVideoDecoder(ch, stream_type, video_width, video_height);
				}
				catch(Exception ex) 
				{
				}
			}

			@Override
			public boolean OnDecodedData(int ch, int media_type, Object bitmap, int width, long timestamp) 
			{			
				try
				{
					return _Client.OnDecodedData(ch, media_type, bitmap, width, timestamp);
				}
				catch(Exception ex) 
				{
				}
				
				// Reached only when the forwarded call throws, which reports true to the caller.
				return true;
			}

			@Override
			public boolean OnRawData(int ch, int media_type, Object data, int data_size, long timestamp) 
			{
				try
				{
					Log.i("aaaaa","111111");
					return _Client.OnRawData(ch, media_type, (byte[])data, data_size, timestamp);
				}
				catch(Exception ex) 
				{
				}
				
				return true;
			}

			@Override
			public boolean OnDemuxData(int ch, int media_type, Object data, int data_size, long timestamp, boolean key_frame) 
			{
				try
				{
					return _Client.OnDemuxData(ch, media_type, (byte[])data, data_size, timestamp, key_frame);
				}
				catch(Exception ex) 
				{
				}
				
				return true;
			}

			/**
			 * Errors are acknowledged with true and otherwise ignored.
			 */
			@Override
			public boolean OnError(int ch, int errCode, String message) 
			{
				return true;
			}			
		}
	
		/**
		 * Audio counterpart of DefaultVideoCallback; it forwards audio probes to
		 * PrepareAudioDecoder and raw and demuxed data to the shared handlers.
		 */
		private class DefaultAudioCallback extends IAudioDataCallback
		{
			private Client _Client = null;
			
			public DefaultAudioCallback(Client parent)
			{
				_Client = parent;
			}
			
			@Override
			public void OnProbeAudio(int ch, String stream_type, int sample_rate, int channels, int bits, int buffer_size) 
			{
				try
				{
					_Client.PrepareAudioDecoder(ch, stream_type, sample_rate, channels, bits, buffer_size);
				}
				catch(Exception ex) 
				{
				}
			}

			@Override
			public boolean OnRawData(int ch, int media_type, Object data, int data_size, long timeStamp) 
			{
				try
				{
					return _Client.OnRawData(ch, media_type, (byte[])data, data_size, timeStamp);
				}
				catch(Exception ex) 
				{
				}
				
				return true;
			}

			@Override
			public boolean OnDemuxData(int ch, int media_type, Object data, int data_size, long timestamp, boolean key_frame) 
			{
				try
				{
					return _Client.OnDemuxData(ch, media_type, (byte[])data, data_size, timestamp, key_frame);
				}
				catch(Exception ex) 
				{
				}
				
				return true;
			}

			@Override
			public boolean OnError(int ch, int errCode, String message) 
			{
				return true;
			}  		
		}
	};
		
	/**
	 * Returns the new client even when CreateP2PTunnel returned false, so callers can check
	 * IsAlive() or GetTunnel() for a usable tunnel; it returns null only if construction itself
	 * throws.
	 */
	public static Client CreateP2PClient(Activity parent, String uid, int session_count, String parameter, String login, int login_timeout, Surface surface)
	{
		try
		{
			// instance.new syntax is required because Client is an inner class bound to a
			// MetaClient object.
			final Client client = instance.new Client();
			client.CreateP2PTunnel(parent, uid, session_count, parameter, login, login_timeout, surface);		
			
			return client;
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}	
		
		return null;
	}
	
	/**
	 * The enclosing object that every Client built here shares; it holds no instance state of its
	 * own.
	 */
	private static MetaClient     instance      = new MetaClient();
	/**
	 * Process-wide guard for InitMarsMPEG4, shared by every Client.
	 */
	private static boolean        _IsMPEG4Init  = false;	
	/**
	 * Static, so the last SetParent call on any Client decides its value.
	 */
	public static String          path 			= "";
}
