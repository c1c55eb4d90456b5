/*
 * Keeps one device connection over the IOTC and AV libraries and builds live view, playback,
 * talk-back and device settings on it. TryToStart connects by UID and opens one AV channel per
 * reported stream in _avChID, leaving the last slot for playback, and records a state per slot in
 * _ConnectStatus; Release tears all of it down. StartStream sends the start commands and runs
 * VideoThread and AudioThread, which poll the channels and pass frames through OnData to the bound
 * callbacks. Settings go through SendCommand, or through SendCommandAndWaitResp, which holds
 * _avChID and waits for reply type cmd plus one. Every stream and command call needs a started
 * session.
 */
package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import org.json.JSONObject;
import java.util.ArrayList;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONArray;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import android.util.Log;

//P2P
public class P2PTunnel extends AbstractObject.ITunnel
{
	/**
	 * Read only by StartStreamThread: an audio receive thread is created only while this is true
	 * and audio is not muxed into the video stream. Playback also goes through StartStreamThread,
	 * so playback audio depends on this flag too.
	 */
	private boolean						isFromLiveView = false;
	/**
	 * Device UID passed to IOTC_Connect_ByUID and put at the front of every log line of this
	 * tunnel.
	 */
	private String 						_UID = "";
	/**
	 * Login name for avClientStart2; OpenChannel replaces a null or empty value with "admin"
	 * before the first channel opens.
	 */
	private String 						_Account = "";
	/**
	 * Login secret for avClientStart2; SetPassword overwrites it once the device answers, so later
	 * channel opens and reconnects use the new value.
	 */
	private String 						_Password = "";
	//---------------------------------------------------------------
	private boolean						_CreatingSessionLock = false;
	/**
	 * Session number reserved through IOTC_Get_SessionID for the connect loop in TryToStart. The
	 * loop keeps retrying only while this stays non-negative, so Release (-100) and Stop (-1) can
	 * end it from another thread.
	 */
	private int							_AllocatedSessionID = -1;
	/**
	 * Connected session, or a negative marker: -1000 while TryToStart is connecting, -100 after
	 * Release, and the failing library code after a failed start. Every command, receive and
	 * keep-alive path first checks it for >= 0.
	 */
	private int 						_avSessionID = -1;
	/**
	 * One-element out-parameter that avClientStart2 fills with the service-type bit mask. All
	 * channels share it, so the IsSupport methods see the value from the most recent open attempt,
	 * and -1 before the first one.
	 */
	private int							_srvType[] = { -1 };
	/**
	 * Out-parameter for the resend-support value from avClientStart2, reused for every stream
	 * channel and for the playback channel.
	 */
	private int[]						_srvResend = { 1 };
	/**
	 * Channel ID per slot, negative when closed. The constructor replaces this two-slot array. The
	 * array object is also the lock that serialises request and reply pairs in
	 * SendCommandAndWaitResp.
	 */
	private int 						_avChID[] = { -1, -1 };
	/**
	 * Slot count kept beside _avChID.length; OpenChannel uses it for its already-open shortcut,
	 * and TryToStart forces a single stream when it is 2 or less.
	 */
	private int							_MaxChannelCount = _avChID.length;
	/**
	 * When true, StartStream requests video only, StartStreamThread creates no audio thread and a
	 * running AudioThread leaves its loop. SetAVInOneStream sets it directly and IsSupportAVMux
	 * sets it from the service-type bits.
	 */
	private boolean						_isAVMuxTogether = false;
	/**
	 * Current video receive thread. StopStreamThread and the thread itself set it back to null,
	 * and StartStream only starts a stream while both thread references are null.
	 */
	private VideoThread					_VideoThread = null;
	/**
	 * Current audio receive thread, null when none runs; AudioThread clears it in its finally
	 * block on exit.
	 */
	private AudioThread					_AudioThread = null;
	/**
	 * Keep-alive thread; its loop ends as soon as this field no longer refers to it, which is how
	 * EnableKeepAlive(false) and Release stop it.
	 */
	private Thread						_KeepAliveThread = null;

	/**
	 * Time of the last successful IOTC_Session_Check. IsAlive asks the library at most once per
	 * second and answers true from this cache in between.
	 */
	private long                        _prevIsAliveCheckTime = 0;
	/**
	 * Checked once after TryToStart opens its channels to decide whether the keep-alive thread is
	 * started.
	 */
	private boolean						_needSendKeepAlive = true;
	/**
	 * Set by SetForceRLYMode; while true, every connect attempt first sets the P2P and LAN
	 * connection timeouts to 0 before calling IOTC_Connect_ByUID.
	 */
	private boolean				    	_forceRLYMode = false;
	/**
	 * When true, the receive threads and the audio commands use slot 0 whatever index the caller
	 * gives, and TryToStart asks the device for its RX firmware state after channel 0 opens.
	 */
	private boolean						_singleMode = false;
	/**
	 * Set by ShareLiveviewChannelEnable; ClosePlaybackChannel then skips the library exit and stop
	 * calls and only marks the slot closed.
	 */
	private boolean						_ShareLiveviewChannel = false;
	/**
	 * Returned as-is by GetInformation; holds "uid" from the constructor, "SessionID" after a
	 * connect and "Session" from GetSessionInfo.
	 */
	private  	JSONObject				_TunnelInfo = new JSONObject();
	/**
	 * Stream channels confirmed for this session: -1 before the first start and after Release, and
	 * at least 1 once TryToStart has asked the device.
	 */
	private	 	int						_StreamCount = -1;
    /**
     * Receives audio frames and audio errors from OnData and OnError, plus the format probe from
     * StartStreamThread; null drops them.
     */
    private AbstractObject.IAudioDataCallback 			_AudioCallback = null;



	/**
	 * Sizes the channel table as session_count stream slots plus one playback slot; for
	 * session_count 2, slots 0 and 1 carry streams and slot 2 playback. A negative count makes the
	 * array allocation throw, which is logged, and the object keeps the two default slots with
	 * _playbackIndex at -1.
	 */
	public P2PTunnel(String uid, int session_count, String account, String password, int login_timeout)
	{
		try
		{
			_UID = uid;
			_Account = account;
			_Password = password;
			// one slot per stream channel plus the last one, which TryToStart leaves for playback
			_avChID = new int[session_count + 1];
			// Fills every slot with -1, the closed marker that OpenChannel and the command methods
			// test for.
			for(int i=0; i<_avChID.length; i++)
				_avChID[i] = -1;
			_MaxChannelCount = _avChID.length;
			// Replaces the two-entry status array that the field initialiser built before this
			// body ran, so the array has one entry per slot.
			_ConnectStatus = new int[_MaxChannelCount];
			// Channel -1 means every slot, so all slots start as Initial.
			SetConnectStatus(-1, ConnectStatus.Initial);
			// The last slot is for playback: StartPlayback writes its channel ID there, and
			// TryToStart's loop for extra stream channels stops before it.
			_playbackIndex = _avChID.length - 1;
			// Seeds the object that GetInformation hands out.
			_TunnelInfo.put("uid", uid);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Same as the two-argument form with debug option 0.
	 */
	public static boolean WaitForP2PLibReady(int waitTimeInMilli)
	{
		return WaitForP2PLibReady(waitTimeInMilli, 0);
	}

	/**
	 * Calls IOTC_Initialize2 every 100 ms until it succeeds or reports the library as already
	 * initialised, or until waitTimeInMilli has passed. A wait of 0 still makes one attempt. AV is
	 * initialised only when this call did the IOTC start, so a second caller does not initialise
	 * AV twice. debugOption is only written to the log.
	 */
	public static boolean WaitForP2PLibReady(int waitTimeInMilli, int debugOption)
	{
		try
		{
			// Compared after each failed attempt and before the sleep, so the call ends right
			// after the first failure past the deadline.
			long endTime = System.currentTimeMillis() + waitTimeInMilli;
			while(true)
			{
				int ret = IOTCAPIs.IOTC_Initialize2(0);
				// -3 : already initialised
				if(ret == 0 || ret == IOTCAPIs.IOTC_ER_ALREADY_INITIALIZED)
				{
					// 0 means this call did the initialisation, so setting up AV belongs to it.
					if(ret == 0)
						AVAPIs.avInitialize(32); // AV channels of all sessions together
					Tools.Log_2.Print(2, "P2P lib ready : IOTC " + IOTCAPIs.GetVersion() + " / AV " + AVAPIs.GetVersion() + " (debug option " + debugOption + ")");
					return true;
				}
				Tools.Log_2.Print(3, "P2P lib not ready : " + Tools.GetIOTCAPIErrorDescription(ret));
				if(System.currentTimeMillis() >= endTime)
					break;
				Thread.sleep(100);
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		// false on timeout, or when initialisation threw.
		return false;
	}

	/**
	 * IOTC_Connect_Stop takes no session argument, so this is not tied to one tunnel; TryToStart
	 * makes the same call before each new connect.
	 */
	public static void StopAllConnection()
	{
		try
		{
			IOTCAPIs.IOTC_Connect_Stop();
			Tools.Log_2.Print(2, "stop all connection");
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Shuts down AV before IOTC, the reverse of the order in WaitForP2PLibReady.
	 */
	public static void DeInit()
	{
		try
		{
			AVAPIs.avDeInitialize();
			IOTCAPIs.IOTC_DeInitialize();
			Tools.Log_2.Print(2, "P2P lib deinitialized");
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Runs a LAN search of up to timeoutInMS and returns one object per device with uid, ipaddr
	 * and port. No reply or an error gives an empty array, never null.
	 */
	public static JSONArray SearchByLan(int timeoutInMS)
	{
		JSONArray result = new JSONArray();
		try
		{
			int[] num = new int[1];
			IOTCAPIs.st_LanSearchInfo[] devices = IOTCAPIs.IOTC_Lan_Search(num, timeoutInMS);
			// Bounded by both the reported count and the array length, so a count larger than the
			// array cannot index past its end.
			for(int i=0; devices != null && i<num[0] && i<devices.length; i++)
			{
				JSONObject device = new JSONObject();
				device.put("uid", Tools.ExtTrim(devices[i].UID));
				device.put("ipaddr", Tools.ExtTrim(devices[i].IP));
				device.put("port", devices[i].port);
				result.put(device);
			}
			Tools.Log_2.Print(2, "search by LAN : " + result.length() + " found");
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return result;
	}

	/**
	 * Blocks the caller for the whole connect; same as Start(true).
	 */
	@Override
	public boolean Start()
	{
		return TryToStart();
	}

	/**
	 * With blocking false the connect runs on a new thread and this returns true at once, before
	 * any result is known; callers then poll IsAlive or GetConnectStatus.
	 */
	public boolean Start(boolean blocking)
	{
		try
		{
			if(blocking)
				return TryToStart();
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					TryToStart();
				}
			}).start();
			return true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}

	/**
	 * Replaces any earlier video callback. null is allowed, since OnData and OnError test for it.
	 */
	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback)
	{
		_VideoCallback = callback;
		return true;
	}

	/**
	 * Replaces any earlier audio callback; the new one also receives the format probe sent when
	 * stream threads start.
	 */
	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback)
	{
		_AudioCallback = callback;
		return true;
	}

	/**
	 * Returns the tunnel's own object, not a copy, so later connects and session checks change
	 * what the caller holds.
	 */
	public JSONObject GetInformation()
	{
		return _TunnelInfo;
	}

	/**
	 * Must be set before StartStream or StartPlayback for audio to be received, since the audio
	 * thread is created only while this is true.
	 */
	public void setFromLiveView(boolean fromLiveView)
	{
		isFromLiveView = fromLiveView;
	}

	/**
	 * Client count that VideoThread copies from each frame header; 0 until frames arrive.
	 */
	public int GetOnLineUserCount()
	{
		return _OnLineUserCount;
	}

	/**
	 * An out-of-range ch throws inside, is logged, and gives ConnectStatus.Unknown (-255).
	 */
	public int GetConnectStatus(int ch)
	{
		try
		{
			return _ConnectStatus[ch];
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ConnectStatus.Unknown;
	}

	/**
	 * Compares with >=, so Retrieving (3) and Streaming (4) count as connected too, while every
	 * failure code is negative.
	 */
	public boolean IsConnected(int ch)
	{
		return GetConnectStatus(ch) >= ConnectStatus.Connected;
	}

	@Override
	public boolean IsAlive()
	{
		try
		{
			// a session counts once its first channel is open (as TryToStart leaves it)
			if(_avSessionID < 0 || IsCreating() || _avChID[0] < 0)
				return false;
			// the session is asked again at most once a second
			if(System.currentTimeMillis() - _prevIsAliveCheckTime >= 1000)
			{
				// A failed check returns false without updating the timestamp, so the next call
				// asks the library again.
				if(IOTCAPIs.IOTC_Session_Check(_avSessionID, new IOTCAPIs.St_SInfo()) < 0)
					return false;
				_prevIsAliveCheckTime = System.currentTimeMillis();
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
	 * True from the moment TryToStart claims the session until it finishes; Release also clears
	 * it.
	 */
	private boolean IsCreating()
	{
		return _CreatingSessionLock;
	}

	/**
	 * Reserves a session number from the library; prevSessionID appears only in the log. Returns
	 * -1 if the call throws, and TryToStart's connect loop then never starts.
	 */
	private int NewSessionID(int prevSessionID)
	{
		try
		{
			int sid = IOTCAPIs.IOTC_Get_SessionID();
			Tools.Log_2.Print(2, _UID + " new session ID : " + prevSessionID + " -> " + sid);
			return sid;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return -1;
	}

	/**
	 * ch -1 sets every channel. A failure set for the whole session keeps a channel's
	 * WrongPassword, the more telling reason; a new connect (Connecting) clears it.
	 */
	private void SetConnectStatus(int ch, int status)
	{
		// Example with 3 slots and slot 1 at WrongPassword: (-1, Disconnect) sets slots 0 and 2
		// and leaves slot 1; (-1, Connecting) sets all three, because Connecting is above
		// Disconnect; (1, Disconnect) overwrites slot 1, since only ch -1 protects it. A ch past
		// the last slot changes nothing.
		try
		{
			for(int i=0; i<_ConnectStatus.length; i++)
			{
				if(ch >= 0 && ch != i)
					continue;
				if(ch < 0 && status <= ConnectStatus.Disconnect && _ConnectStatus[i] == ConnectStatus.WrongPassword)
					continue;
				_ConnectStatus[i] = status;
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * false only drops the reference, and the running thread notices within one 100 ms tick and
	 * ends. true while a thread is already referenced does nothing, so repeated calls start at
	 * most one thread.
	 */
	private void EnableKeepAlive(boolean enable)
	{
		try
		{
			if(enable == false)
			{
				_KeepAliveThread = null;
				return;
			}
			if(_KeepAliveThread != null)
				return;
			_KeepAliveThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// ends when the session is released or the thread is dropped
						for(int tick=1; _avSessionID >= 0 && _KeepAliveThread == Thread.currentThread(); tick++)
						{
							// Ticks every 100 ms; ticks 100, 200 and so on come about every 10 s,
							// and each sends a keep-alive command on slot 0.
							Thread.sleep(100);
							if(tick % 100 == 0)
								SendKeepAliveCMD();
						}
					}
					catch(Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
					}
				}
			});
			// Daemon, so it does not keep the process alive if the tunnel is never released.
			_KeepAliveThread.setDaemon(true);
			_KeepAliveThread.start();
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Asks the library for the session's mode and remote address and caches them under "Session"
	 * in _TunnelInfo. Mode 0 is written as P2P, 1 as RLY and any other value as LAN. Returns null
	 * with no session or when the check fails, leaving the cached entry unchanged.
	 */
	private JSONObject GetSessionInfo()
	{
		try
		{
			IOTCAPIs.St_SInfo info = new IOTCAPIs.St_SInfo();
			if(_avSessionID >= 0 && IOTCAPIs.IOTC_Session_Check(_avSessionID, info) >= 0)
			{
				JSONObject sessionInfo = new JSONObject();
				sessionInfo.put("NetMode", info.Mode == 0 ? "P2P" : (info.Mode == 1 ? "RLY" : "LAN"));
				sessionInfo.put("RemoteIP", Tools.ExtTrim(info.RemoteIP));
				sessionInfo.put("RemotePort", info.RemotePort);
				_TunnelInfo.put("Session", sessionInfo);
				return sessionInfo;
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return null;
	}

	/**
	 * Connects the session and opens its stream channels, and returns true only when channel 0 and
	 * every extra stream channel opened. While it runs _CreatingSessionLock is set, so a
	 * concurrent call returns false at once instead of waiting. On failure the session is released
	 * and the library code is mapped to a ConnectStatus on every slot.
	 */
	private boolean TryToStart()
	{
		boolean ret = false;
		
		try
		{
			// Only the check-and-claim step holds the monitor; the connect loop runs outside it,
			// so Release or Stop on another thread can end that loop by changing
			// _AllocatedSessionID.
			synchronized (this)
			{
				if(IsCreating())
					return ret;

				// Already connected: nothing is reopened and running channels are left alone.
				if(IsAlive())
					return true;
				
				_CreatingSessionLock = true;

				//--------------------------------------------------------------------------------
				//close channels left from a previous session
				for(int i=0; i<_avChID.length; i++)
				{
					// Channels left from an earlier session are exited by slot index before the
					// slots are marked closed, so a reconnect does not reuse stale IDs.
					if(_avSessionID >= 0 && _avChID[i] >= 0)
					{
						AVAPIs.avClientExit(_avSessionID, i);
						Tools.Log_2.Print(2, _UID + " try to close prev channel : "+i);
					}
				}
				for(int i=0; i<_avChID.length; i++)
					_avChID[i] = -1;

				//--------------------------------------------------------------------------------
				IOTCAPIs.IOTC_Connect_Stop();
				Tools.Log_2.Print(2, _UID + " start to connect session");
				// A new session number is reserved after the connect stop above. If this gives -1
				// the loop below never runs and every slot ends as Disconnect.
				_AllocatedSessionID = NewSessionID(_AllocatedSessionID);
				// Whatever the allocation returned, _avSessionID ends as -1000, a negative marker
				// that lets the loop below start.
				_avSessionID = _AllocatedSessionID<0?_AllocatedSessionID:-1000;
	            _avSessionID = -1000;
			}
	        System.currentTimeMillis();
	        // Retries the connect, with no pause between attempts, until it succeeds, a listed
	        // code stops it, another thread makes _AllocatedSessionID negative, or no new session
	        // number can be reserved.
	        while(_AllocatedSessionID >= 0 && _avSessionID < 0)
	        {
				// Each attempt marks every slot Connecting; since Connecting is above Disconnect,
				// this also clears a WrongPassword left from before.
				SetConnectStatus(-1, ConnectStatus.Connecting);

				//set P2P connection timeout if P2P is disable
				if(_forceRLYMode)
				{
					// Applied before every attempt while forced relay mode is on.
					IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
					IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
				}
		            
		        //connect to remote site
		        if(_AllocatedSessionID >= 0)
		        	_avSessionID = IOTCAPIs.IOTC_Connect_ByUID(_UID);

				//process init connection error
				if(_avSessionID >= 0)
					break;

				// The failed code stays in _avSessionID. An invalid-session code reserves a fresh
				// number, and any code not listed below loops back to connect again.
				Tools.Log_2.Print(2, _UID + " session connecting FAIL : "+ Tools.GetIOTCAPIErrorDescription(_avSessionID));
				if(_avSessionID == IOTCAPIs.IOTC_ER_INVALID_SID)
					_AllocatedSessionID = NewSessionID(_AllocatedSessionID);

				//stop retrying on these errors
				if(	_avSessionID == -90 || _avSessionID == -41 || _avSessionID == -19 ||
					_avSessionID == -24 || _avSessionID == -6 || _avSessionID == -22 ||
					_avSessionID == -91 || _avSessionID == -61 || _avSessionID == -64 ||
					_avSessionID == -59 || _avSessionID == -58 || _avSessionID == -57 ||
					_avSessionID == -52 || _avSessionID == -48 || _avSessionID == -45 ||
					_avSessionID == -10 || _avSessionID == -13 || _avSessionID == -1)
	            	break;
			}
	        // The reservation is used up either way, so Release and Stop have nothing left to
	        // cancel.
	        _AllocatedSessionID = -1;
			if(_avSessionID >= 0)
			{
				_TunnelInfo.put("SessionID", _avSessionID);
				Tools.Log_2.Print(2, _UID + " session builded : "+_avSessionID);
				Tools.Log_2.Print(2, _UID + " -------- session init success --------");

				//--------------------------------------------------------------------------------------------------------
				//open video channel
				int open_session_error_code = _avSessionID;
				// Channel 0 has to open first: the stream count is asked over it, and
				// SendKeepAliveCMD and many settings calls use slot 0.
				if(OpenChannel(0) == true)
				{
					// ResetRXFW_Update stores the device's answer at _RXFW_hasUpdate[session]; a
					// session number of 4 or more throws inside that method and is only logged.
					if(_singleMode)
						ResetRXFW_Update(_avSessionID, 2000);

					//confirm stream count
					_StreamCount = GetStreamCount(2000);
					// With two or fewer slots (session_count 1 or less) there is room for only one
					// stream, so one is used whatever the device reported.
					if(_MaxChannelCount <= 2)
						_StreamCount = 1;
					// No reply or a zero count falls back to a single stream.
					if(_StreamCount <= 0)
						_StreamCount = 1;
	
					//open the other stream channels
					for(int i=1;  i<(_avChID.length-1); i++)
					{
						// Example: 4 slots (session_count 3) and a device reporting 2 streams open
						// slot 1 only, and slot 3 stays for playback. A device that reports more
						// streams than there are slots is limited by the slot count.
						if(i >= _StreamCount)
							break;
						
						if(OpenChannel(i) == false)
						{
							// The failing slot holds the library error, which becomes the session
							// result after Release.
							open_session_error_code = _avChID[i];
							break;
						}
					}

					// Success needs every extra channel to have opened; by this point _StreamCount
					// is at least 1.
					if(open_session_error_code >= 0 && _StreamCount > 0)
					{
						// Started only on success, so a failed connect leaves no keep-alive thread
						// behind.
						if(_needSendKeepAlive)
							EnableKeepAlive(true);

						//successful
						_CreatingSessionLock = false;
						// Counts this moment as a fresh liveness check, so an IsAlive call right
						// after the start does not ask the library again.
						_prevIsAliveCheckTime = System.currentTimeMillis();
						// Caches the network mode and remote address in _TunnelInfo.
						GetSessionInfo();
						Tools.Log_2.Print(2, _UID + " Session init OK , channels count : "+_StreamCount);
						Tools.Log_2.Print(2, _UID + " Session Mode : "+this.GetSessionMode());
						Tools.Log_2.Print(2, _UID + " -------- session start success --------");
						return true;
					}
				}
				else
				{
					// Channel 0's error code becomes the session result.
					open_session_error_code = _avChID[0];
				}
				// Tears down the half-built session. Release sets _avSessionID to -100 in its
				// finally block, so the error code has to be stored after this call.
				Release(true);
				// Carries the channel error into the switch below, for example a wrong-login code
				// from OpenChannel.
				_avSessionID = open_session_error_code;
			}
			// Maps the connect or channel code to a status on every slot. Codes not listed,
			// including the -1000 marker when no session number was reserved, give Disconnect.
			// Every status set here is at or below Disconnect, so a slot already at WrongPassword
			// keeps it.
			switch(_avSessionID)
			{
				case -48:
					SetConnectStatus(-1, ConnectStatus.MaxSession);
					break;
				case -90:
				case -24:
				case -12:
				case -19:
					SetConnectStatus(-1, ConnectStatus.Offline);
					break;
				case -10:
					// -7 is the value of ConnectStatus.Unlicense.
					SetConnectStatus(-1, -7);
					break;
				case -6:
	            	// Reinitialises the library socket before reporting SessionFail for this code.
	            	IOTCAPIs.IOTC_ReInitSocket(0);
					SetConnectStatus(-1, ConnectStatus.SessionFail);
	            	break;
				case -22:
				case -14:
				case -1:
				case -18:
					SetConnectStatus(-1, ConnectStatus.SessionFail);
					break;
				default:
					SetConnectStatus(-1, ConnectStatus.Disconnect);
			}
			Tools.Log_2.Print(4, _UID + " --------> session init FAIL : "+ Tools.GetIOTCAPIErrorDescription(_avSessionID));
		}
		catch(Exception ec)
		{
			// Cleared on an exception so that later starts are not locked out.
			_CreatingSessionLock = false;
			Tools.ExceptionMsgPrintOut(ec, new Object(){}.getClass());
		}
		_CreatingSessionLock = false;
		// false on every path that reaches this point; success returns from inside.
		return ret;
	}

	/**
	 * Public release, forced: it goes straight to Release(true).
	 */
	@Override
	public boolean Release()
	{
		boolean ret = false;
		try
		{
			return ret = Release(true);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return ret;
	}

	/**
	 * Closes every channel, stops the keep-alive thread, closes the session and resets the session
	 * markers. With must false it first waits up to about 100 ms for a running TryToStart; every
	 * call in this class passes true, so none waits. Returns true unless something throws, and the
	 * finally block resets the state either way.
	 */
	private boolean Release(boolean must)
	{
		boolean ret = false;

		try
		{
			// A connect loop still running in TryToStart sees the negative value and stops
			// retrying.
			if(_AllocatedSessionID >= 0)
				_AllocatedSessionID = -100;

			int max = 100;
			// Up to 100 sleeps of 1 ms while another thread is still creating the session.
			for(int i=0; i<max && must==false && _CreatingSessionLock; i++)
				Thread.sleep(1);

			// Cleared here and again in finally, so TryToStart can run again.
			_CreatingSessionLock = false;
			if( _avSessionID >= 0 )
			{
				Tools.Log_2.Print(3, _UID + " try to release session : "+_avSessionID);
				//stop Channel
				for(int i=0; i<_avChID.length; i++)
				{
					// Every slot, open or not, goes through CloseChannel followed by a 50 ms
					// pause, so 3 slots take at least 150 ms. A failure on one slot is swallowed
					// so the rest still close.
					try
					{
						CloseChannel(i);
						_avChID[i] = -1;
						Thread.sleep(50);
					}
					catch (Exception ee){	}
				}
				Tools.Log_2.Print(2, _UID + " release all streams : "+_avSessionID);

				//close connection
				SetConnectStatus(-1, ConnectStatus.Disconnect);

				//close keep alive thread
				if(_KeepAliveThread != null)
				{
					// Waits up to 100 ms. The thread ends at its next tick once this reference is
					// cleared or the session marker turns negative.
					_KeepAliveThread.join(100);
					_KeepAliveThread = null;
				}

				//close session
				Tools.Log_2.Print(2, _UID + " try to stop session : "+_avSessionID);
				// Closes the session, stops it by session number, then runs the connect stop, in
				// that order.
				if(_avSessionID >= 0)
					IOTCAPIs.IOTC_Session_Close(_avSessionID);
				if(_avSessionID >= 0)
					IOTCAPIs.IOTC_Connect_Stop_BySID(_avSessionID);
				if(_avSessionID >= 0)
					IOTCAPIs.IOTC_Connect_Stop();
				Tools.Log_2.Print(2, _UID + " stop session OK : "+_avSessionID);
			}
			ret = true;
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		finally
		{
			// Runs even after an exception, so the tunnel always ends with no session, no stream
			// count and no reservation.
			_CreatingSessionLock = false;
			_StreamCount = -1;
			// -100 marks a released tunnel; IsAlive and every command path then fail at once.
			_avSessionID = -100;
			_AllocatedSessionID = -100;
		}
		return ret;
	}

	@Override
	public boolean Stop()
	{
		boolean ret = false;
		try
		{
			// Enough to stop a TryToStart loop on another thread, which checks this value on each
			// pass.
			if(_AllocatedSessionID >= 0)
				_AllocatedSessionID = -1;

			//Session ID
			if(_avSessionID >= 0)
				Release();
			ret = true;
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}

	/**
	 * Opens the AV client channel for one slot over the current session, with up to three tries,
	 * and stores the ID in _avChID. An already open slot is only marked Connected. A wrong-login
	 * code releases the whole session and marks the slot WrongPassword. Returns false with no
	 * session, a negative index or any failure.
	 */
	public boolean OpenChannel(int _avDirChIndex)
	{
		boolean ret = false;
		
		if(_avDirChIndex < 0)
			return ret;

		try
		{
			// Shortcut for an open slot; no library call is made.
			if( _avDirChIndex < _MaxChannelCount && _avChID[_avDirChIndex] >= 0 )
			{
				SetConnectStatus(_avDirChIndex, ConnectStatus.Connected);
	    		return true;
			}

			if( _avSessionID < 0 )
				return false;

			// Changes the stored account, so later opens also use "admin".
			if(_Account==null || _Account.length()<=0)
				_Account = "admin";

	    	// Marks only this slot as connecting.
	    	SetConnectStatus(_avDirChIndex, ConnectStatus.Connecting);
			//av channel
			Tools.Log_2.Print(2, _UID + "  -------- try to open channel : "+_avDirChIndex);

			//create an av channel for receiving
			for(int i=0; i<3; i++) //try limit counts
			{
				// An index past the last slot leaves the loop at once; the read after the loop
				// then throws, and the method ends on the FAIL path with false.
				if(_avDirChIndex >= _avChID.length || _avChID[_avDirChIndex]>=0)
					break;
				
				// Cleared so the log below shows this attempt's values, not those of an earlier
				// channel.
				_srvType[0] = -1;
				_srvResend[0] = -1;
             	// The first attempt passes 8 as the flag and retries pass 0.
             	int flag = 8;
             	if(i != 0)
             		flag = 0;
		    	_avChID[_avDirChIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, flag, _srvType, _avDirChIndex, _srvResend);
		    	// A channel ID or one of these error codes ends the tries. Any other error is
		    	// retried without a pause, three attempts in all.
		    	if( _avChID[_avDirChIndex] >= 0 ||
		    		_avChID[_avDirChIndex] == -20009 ||
		    		_avChID[_avDirChIndex] == -20024 ||
		    		_avChID[_avDirChIndex] == -20015 ||
		    		_avChID[_avDirChIndex] == -20017 ||
		    		_avChID[_avDirChIndex] == -20018 ||
		    		_avChID[_avDirChIndex] == -20020 ||
		    		_avChID[_avDirChIndex] == -20023 ||
		    		_avChID[_avDirChIndex] == -20006 ||
		    		_avChID[_avDirChIndex] == -20007 )
		    		break;

		    	Tools.Log_2.Print(2, _UID + " try to open channel fail : "+ Tools.GetAVAPIErrorDescription(_avChID[_avDirChIndex]));
			}
	        if(_avChID[_avDirChIndex] >= 0)
	        {
            	SetConnectStatus(_avDirChIndex, ConnectStatus.Connected);
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" had been builded : ID is "+_avChID[_avDirChIndex]);
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" connection type : "+_srvType[0]);
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" support resend : "+_srvResend[0]);
    			// Bit 0x800 of the service type is logged as multi-channel support.
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" support MultiChannel : "+((_srvType[0]&0x800)>0));
				Tools.Log_2.Print(2, _UID + "  -------- open channel success --------");
	    		return true;
	        }
	        else 
	        {
		    	Tools.Log_2.Print(4, _UID + " channel can't be builded : " + _avDirChIndex + " -> " + Tools.GetAVAPIErrorDescription(_avChID[_avDirChIndex]) + "/" + _avChID[_avDirChIndex] +"/" + _srvType[0]);
            	// The slot is marked closed before the wrong-login check.
            	SetConnectStatus(_avDirChIndex, ConnectStatus.Disconnect);
	        	if(_avChID[_avDirChIndex] == -20009 || 
				    _avChID[_avDirChIndex] == -20024 )
		    	{
	        		// Closes the whole session, then marks this slot WrongPassword. When this
	        		// happens inside TryToStart, its later Release finds no session, and its
	        		// Disconnect for all slots leaves this WrongPassword in place.
	        		Release(true); //needs to close immediately
	        		SetConnectStatus(_avDirChIndex, ConnectStatus.WrongPassword);
		        	Tools.Log_2.Print(4, _UID + " used error password : " + _Account);
		    	}
	        }
        }
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		Tools.Log_2.Print(4, _UID + "  -------- open channel FAIL --------");

		return ret;
	}

	/**
	 * Stops any stream on the slot, stops the AV client if the slot holds a valid ID, exits the
	 * channel by index and marks the slot -100. avClientExit also runs for a slot that was never
	 * open. Returns false only for an out-of-range index or an exception.
	 */
	public boolean CloseChannel(int _avDirChIndex)
	{
		boolean ret = false;
		
		try
		{
			if(_avDirChIndex<0 || _avDirChIndex>=_avChID.length)
				return false;

            Tools.Log_2.Print(2, _UID + " try to close channel : " + _avDirChIndex);
			if(_avChID[_avDirChIndex] >= 0)
			{
				try
				{
					// StopStream sends the stop commands and ends the receive threads only when
					// this slot is streaming.
					StopStream(_avDirChIndex);
					SetConnectStatus(_avDirChIndex, ConnectStatus.Disconnect);
				}
	            catch(Exception e)
	            {
	                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
	            }

				AVAPIs.avClientStop(_avChID[_avDirChIndex]);
			}
			AVAPIs.avClientExit(_avSessionID, _avDirChIndex);
			// -100 marks a slot closed by this call; other code only tests for a negative value.
			_avChID[_avDirChIndex] = -100;
			Tools.Log_2.Print(2, _UID + " close channel : " + _avDirChIndex);
			ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return ret;
	}

	/**
	 * Stops the live stream of direct_channel and closes the playback slot. A playback slot that
	 * is already negative returns true without any other action. When the live view channel is
	 * shared, the library calls are skipped and only the slot is marked closed.
	 */
	public boolean ClosePlaybackChannel(int direct_channel, int playbackChannel)
	{
		boolean ret = false;
		
		try
		{
			if(direct_channel<0 || direct_channel>=_avChID.length)
				return false;
			if(playbackChannel<0 || playbackChannel>=_avChID.length)
				return false;
			if(_avChID[playbackChannel] < 0)
				return true;
			
            Tools.Log_2.Print(2, _UID + " ClosePlaybackChannel");
			StopStream(direct_channel);
			Tools.Log_2.Print(2, _UID + " try to close playback channel : " + direct_channel + "/" + playbackChannel);

			if(_ShareLiveviewChannel == false)
			{
				// Here the exit by slot index comes before stopping the client ID, the reverse of
				// the order in CloseChannel.
				AVAPIs.avClientExit(_avSessionID, playbackChannel);
				AVAPIs.avClientStop(_avChID[playbackChannel]);
			}
			_avChID[playbackChannel] = -100;
			Tools.Log_2.Print(2, _UID + " close playback channel : " + direct_channel + "/" + playbackChannel);
			ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}

	/**
	 * Starts the receive threads for a slot: video whenever none runs, and audio only for live
	 * view with audio not muxed. _avDirChIndex is the slot frames are read from and direct_channel
	 * the channel reported to callbacks; for playback they differ. Returns true when at least one
	 * thread started, and then the audio callback receives a fixed format probe.
	 */
	public boolean StartStreamThread(int direct_channel, int _avDirChIndex)
	{
		boolean ret = false;

		//try set real channel ID
		if(direct_channel < 0)
			direct_channel = _avDirChIndex;

		// Old threads are stopped first, and after five tries the loop gives up and starts anyway.
		// StopStreamThread clears both references, so one pass is the normal case.
		int checkCount = 0;
		try
		{
			while(true)
			{
				if(_AudioThread != null || _VideoThread != null)
				{
					StopStreamThread(_avDirChIndex);
					if(checkCount>3)
						break;
					checkCount++;
				}
				else
					break;
			}
            if( _AudioThread==null && _isAVMuxTogether==false &&
                isFromLiveView == true)
			{
				//audio thread only for live view
				_AudioThread = new AudioThread(this, direct_channel, _avDirChIndex, 8000, 500);
				// The audio thread gets an 8000-byte receive buffer.
				_AudioThread.start();
				ret = true;
			}
			if(_VideoThread==null)
			{
				// The video thread clears the receive buffers itself when both indexes are equal.
				_VideoThread = new VideoThread(this, direct_channel, _avDirChIndex);
				_VideoThread.start();
				ret = true;
			}
			if(ret && _AudioCallback != null)
			{
	        	// These format values are fixed here and do not come from the device.
	        	_AudioCallback.OnProbeAudio(direct_channel, "pcm_8bits", 16000, 1, 8, 8000);
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			ret = false;
		}
		return ret;
	}

	/**
	 * Signals both threads to stop by setting their receive index to -1, waits up to 100 ms for
	 * each, then interrupts them and drops the references. Buffers of children_ch are cleared only
	 * when a thread existed. The waits are bounded, so a thread still inside a library call can be
	 * running when this returns.
	 */
	public void StopStreamThread(int children_ch)
	{
		try
		{
			if(_VideoThread != null || _AudioThread != null)
			{
				if(_VideoThread != null)
				{
					_VideoThread._avRecvChIndex = -1;
					_VideoThread.join(100);
				}
				if(_AudioThread != null)
				{
					_AudioThread._avRecvChIndex = -1;
					_AudioThread.join(100);
				}
				if(_VideoThread != null)
					_VideoThread.interrupt();
				if(_AudioThread != null)
					_AudioThread.interrupt();
				_VideoThread = null;
				_AudioThread = null;
			
				ClearAllBuffer(children_ch);
			}
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * -1 until the first open attempt has filled the service type.
	 */
	public int GetServiceType()
	{
		try
		{
			return _srvType[0];
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return -1;
	}

	/**
	 * A set bit 1 in the service type means disabled. With the starting value -1 every bit is set,
	 * so every IsSupport method returns false before a channel has opened.
	 */
	public boolean IsSupportMicrophone()
	{
		boolean ret = false;
		try
		{
			int flag = 1; 
			boolean isDisabled = ((_srvType[0]&flag) != 0);
			if(isDisabled == false)
				ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
	/**
	 * Same test on bit 2.
	 */
	public boolean IsSupportTalkBack()
	{
		boolean ret = false;
		try
		{
			int flag = 2; 
			boolean isDisabled = ((_srvType[0]&flag) != 0);
			if(isDisabled == false)
				ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
	/**
	 * Same test on bit 0x00080000.
	 */
	public boolean IsSupportPIR()
	{
		boolean ret = false;

		try
		{
    		int flag = 0x00080000;
            boolean isDisabled = ((_srvType[0]&flag) != 0);
            if(isDisabled == false)
            	ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
	
	/**
	 * Same test on bit 0x00200000.
	 */
	public boolean IsSupportFW_Resend()
	{
		boolean ret = false;

		try
		{
    		int flag = 0x00200000;
            boolean isDisabled = ((_srvType[0]&flag) != 0);
            if(isDisabled == false)
            	ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
	/**
	 * A clear 0x00400000 bit means audio and video share one stream. This call also stores the
	 * answer in _isAVMuxTogether, which changes StartStream and the audio thread.
	 */
	public boolean IsSupportAVMux()
	{
		boolean ret = false;
		try
		{
    		int flag = 0x00400000;
            _isAVMuxTogether = ((_srvType[0]&flag) == 0);
            ret = _isAVMuxTogether;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
	
    /**
     * Takes effect on the next receive or command; running threads read the field on every pass.
     */
    public void SetAVSingleMode(boolean enable)
    {
    	try
    	{
    		this._singleMode = enable;
    	}
    	catch(Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }

    /**
     * Stops any running video stream on the device before asking for it again.
     */
    public boolean RequestVideoLiveStreamAgain(int _ch, boolean runAsync)
    {
    	try
    	{
    		return RequestVideoLiveStreamAgain(_ch, true, runAsync);
    	}
    	catch(Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    	return false;
    }
	/**
	 * Clears the local video buffer, sends the stop command if asked, then sends the start command
	 * for slot _ch. Returns true once the work has run or been handed to a thread; the outcome of
	 * the commands is only logged. SendCommand reports this start command as sent once its index,
	 * session and channel checks pass, so the FAIL log appears only when those fail or something
	 * throws.
	 */
	public boolean RequestVideoLiveStreamAgain(final int _ch, final boolean _stop_before_start, boolean runAsync)
	{
	    boolean ret = false;
	    
	    try
	    {
		    Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                	try
                	{
				    	// Cleared first so frames queued from the previous request are not shown
				    	// after the restart.
				    	ClearVideoBuffer(_ch);

						boolean startOK = false;
						if(_stop_before_start)
						{
							//try stop if maybe had start, DO NOT check return value!!
		                    SendCommand(_ch, 767, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]));
						}		                
						//start to request stream
						startOK = SendCommand(_ch, 511, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]));
		                if(startOK)
		                {
		                	P2PCommand.Packet.intToByteArray_Little(_avChID[_ch]);
		    				Tools.Log_2.Print(2, _UID + "  -------- start video stream again success ("+GetSessionMode()+") --------");
		                	return;
		                }
                	}
                	catch(Exception ec)
                	{
                		Tools.ExceptionMsgPrintOut(ec, new Object(){}.getClass());
                	}
                	Tools.Log_2.Print(3, _UID + "  -------- start video stream again FAIL ("+GetSessionMode()+") --------");
                }
            };
	        // With runAsync the call returns before any command is sent.
	        if(runAsync)
	        	new Thread(r).start();
	        else
                r.run();
	        ret = true;
	    }
	    catch (Exception e)
	    {
	    	Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
	    }
	    return ret;
	}

	/**
	 * Reads one frame from the slot's channel into data, passing the full array lengths. Returns
	 * the library result, or -1 when the slot index is out of range or the call throws.
	 */
	public int RecvVideoRawData(int _avDirChIndex, byte[] data, byte[] frameinfo, int[] frameinfosize)
	{
		try
		{
			return AVAPIs.avRecvFrameData(_avChID[_avDirChIndex], data, data.length, frameinfo, frameinfo.length, frameinfosize);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return -1;
	}

	/**
	 * Returns the byte count only when the library result equals both the frame size and the
	 * buffer size it reported, so a partial frame gives -1 even if bytes were copied. Negative
	 * library codes are returned unchanged.
	 */
	public int RecvVideoRawData2(final int _avDirChIndex, final byte[] data, final byte[] frameinfo, final int[] frameinfosize)
	{
		try
		{
            int[] outBufSize = new int[1];
            int[] outFrmSize = new int[1];
            int[] outFrmInfoBufSize = new int[1];

			// frameinfosize sits in the last position, where VideoThread passes its frame-index
			// array.
			int ret = AVAPIs.avRecvFrameData2(_avChID[_avDirChIndex], data, data.length, outBufSize, outFrmSize, frameinfo, frameinfo.length, outFrmInfoBufSize, frameinfosize);
			if(ret < 0)
			{
				return ret;
			}

			if(ret == outFrmSize[0] && ret == outBufSize[0])
				return ret;

		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		return -1;
	}
	
	/**
	 * Default form: stops audio on the device before asking again.
	 */
	public boolean RequestAudioLiveStreamAgain(int _ch, boolean runAsync)
	{
		try
		{
			return RequestAudioLiveStreamAgain(_ch, true, runAsync);
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
	/**
	 * Same flow as the video request, using the audio commands 769 and 768. In single mode slot
	 * 0's buffer is cleared and slot 0's channel ID goes in the content, while the command itself
	 * still goes over slot _ch. Returns true once the work has run or been handed to a thread.
	 */
	public boolean RequestAudioLiveStreamAgain(final int _ch, final boolean _stop_before_start, boolean runAsync)
	{
	    boolean ret = false;
	    
	    try
	    {
	    	Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
        	    	try
    	    		{
        	    		if(_singleMode)
        	    		{
        			    	//single mode uses channel 0
					    	ClearAudioBuffer(0);
    	    	    		if(_stop_before_start)
    	    	    		{
        	                	SendCommand(_ch, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]));
    	    	    		}
        	            	boolean isOK = SendCommand(_ch, 768, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]));
        	                if(isOK)
        	                {
        	    				Tools.Log_2.Print(2, _UID + "-------- start audio stream again success --------");
                            	return;
        	                }
        	    		}
        	    		else
        	    		{
					    	ClearAudioBuffer(_ch);
    	    	    		if(_stop_before_start)
    	    	    		{
                            	SendCommand(_ch, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]));
    	    	    		}
                            boolean isOK = SendCommand(_ch, 768, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]));
                            if(isOK)
                            {
				    			Tools.Log_2.Print(2, _UID + "-------- start audio stream again success --------");
		                    	return;
                            }
        	    		}
    	    		}
    	    		catch(Exception ec)
    	    		{
                		Tools.ExceptionMsgPrintOut(ec, new Object(){}.getClass());
    	    		}
                	Tools.Log_2.Print(3, _UID + "-------- start audio stream again FAIL --------");
                }
            };
            if(runAsync)
            	new Thread(r).start();
            else
            	r.run();
            ret = true;
	    }
	    catch (Exception e)
	    {
	    	Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
	    }
	    return ret;
	}

	/**
	 * Reads one audio frame from the slot's channel; -1 when the index is bad or the call throws.
	 */
	public int RecvAudioRawData(int _avDirChIndex, byte[] data, byte[] frameinfo, int[] frameinfosize)
	{
		int ret = -1;
		try
		{
			ret =  AVAPIs.avRecvAudioData(_avChID[_avDirChIndex], data, data.length, frameinfo, frameinfo.length, frameinfosize);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return ret;
	}

	/**
	 * Static, so shared by every tunnel. SendCommand sets it when command 0x320 (800, the code
	 * SetStreamCtrl sends) is sent, and nothing here resets it.
	 */
	public static boolean ENTER_IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ;
	/**
	 * Built by the field initialiser from the two default slots; the constructor then replaces it
	 * with one entry per slot.
	 */
	private int[] _ConnectStatus = new int[_MaxChannelCount];

	/**
	 * When true, lost or incomplete frames do not make VideoThread withhold frames until the next
	 * key frame.
	 */
	private boolean _IsVideoForceDecode = false;
	/**
	 * When true, VideoThread clears the channel buffers every _AVSyncInterval ms and then waits
	 * for a key frame again.
	 */
	private boolean _IsAVSyncEnable = false;
	/**
	 * When false, VideoThread starts its sync timer at the first queued frame. When true the timer
	 * stays at 0, so with sync on the very first frame already triggers a buffer clear.
	 */
	private boolean _IsCleanBufferStartup = true;

	/**
	 * Hold time in ms for which VideoThread keeps frames queued before display; 0 delivers them at
	 * once.
	 */
	private int _VideoBufferFrameTime = 0;

	/**
	 * Interval in ms between the forced buffer clears while A/V sync is on.
	 */
	public long _AVSyncInterval = 8000L;
	private boolean _IsDropFrame = true;
	/**
	 * The buffer-clearing calls run only when this is not 1; it starts at 0.
	 */
	private static int _IOTC_LIB_VERSION;

	/**
	 * Timestamp of the first video frame; the PTS passed to callbacks is relative to it. -1 means
	 * not yet known.
	 */
	private long _VideoStartPTS = -1;
	/**
	 * PTS of the last video frame taken off the queue.
	 */
	private long _VideoCurrentPTS = -1;

	/**
	 * Timestamp of the first audio frame; audio PTS values are relative to it.
	 */
	private long _AudioStartPTS = -1;
	/**
	 * PTS of the last audio frame taken off the queue.
	 */
	private long _AudioCurrentPTS = -1;

	/**
	 * List of command codes guarded by its own monitor; DequeueSuccessCommand removes entries from
	 * it.
	 */
	private ArrayList<Integer> _SuccessCommandList = new ArrayList<Integer>();
	private AbstractObject.IVideoDataCallback _VideoCallback = null;
	/**
	 * Receives every IO control read by GetCommand and by the callback thread, matching or not.
	 */
	private ICommandCallback _CommandCallback = null;
	/**
	 * OnData gets the IO type, the slot index and the whole receive buffer, not cut to the reply
	 * length.
	 */
	public static abstract class ICommandCallback extends AbstractObject.ICallback{
		public abstract void OnData(int _cmd,int _channel, byte[] _data);
	}

	/**
	 * Polling thread started by StartAllCommandCallback; setting it to null ends the loop.
	 */
	private Thread _AllCommandCallBackThead = null;

	/**
	 * Starts or stops audio on the device without touching the receive threads. Single mode clears
	 * slot 0's buffer and puts slot 0's channel ID in the content, while the command goes over
	 * _index. Returns true whenever SendCommand's checks passed, since it reports these two
	 * commands as sent without the library result.
	 */
	public boolean SetAudio(final int _index, boolean _IsOpen) {
		try {
			int _cmd = _IsOpen ? 768 : 769; // 768 starts audio, 769 stops it

			if (_singleMode) {
				ClearAudioBuffer(0);

				if (SendCommand(_index, _cmd, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]))) {
					Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _IsOpen + "; is Success.");
					return true;
				} else {
					Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _IsOpen + "; is Fail.");
					return false;
				}
			} else {
				ClearAudioBuffer(_index);
				if (SendCommand(_index, _cmd, P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_index]))) {
					Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _IsOpen + "; is Success.");
					return true;
				} else {
					Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _IsOpen + "; is Fail.");
					return false;
				}
			}
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}


		return false;
	}

	/**
	 * Sets the mux flag directly, overriding what IsSupportAVMux found.
	 */
	public void SetAVInOneStream(boolean _isInOne){
		try{
			_isAVMuxTogether=_isInOne;
		}catch (Exception _e){
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}
	}

	@Override
	public boolean StartStream(final int _index, final boolean _stop_before_start, final boolean _async) {
		try {
			if (_isAVMuxTogether){
				return StartVideoStreamOnly(_index,_stop_before_start);
			}

			// Checked after the mux branch; StartVideoStreamOnly makes the same check.
			if (_avSessionID < 0) {
				return false;
			}

			// A receive thread running for any slot blocks a new start, because the thread
			// references are shared by the whole tunnel.
			if (_avChID[_index] >= 0 && _VideoThread == null && _AudioThread == null) {
				if (_stop_before_start) {
					// StopStream acts only if this slot is already Streaming.
					StopStream(_index);
				}
				StopStreamThread(_index);

				Tools.Log_2.Print(2, _UID + " start stream ch : " + _index + "[" + _avChID[_index] + "]");

				(new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
					// Runs on its own thread so the caller does not wait for the device.
					@Override
					public void Processor() {
						ClearAllBuffer(_index);
						ClearAudioBuffer(_index);
						ClearVideoBuffer(_index);

						// With _async true each request runs on another thread and returns at
						// once, so the receive threads can start before the device has got the
						// start commands.
						if (RequestVideoLiveStreamAgain(_index, _stop_before_start, _async) == false) {
							Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
							return;
						}

						if (RequestAudioLiveStreamAgain(_index, _stop_before_start, _async) == false) {
							Tools.Log_2.Print(4, _UID + " -------- request audio stream FAIL --------");
							return;
						}

						// The same slot serves as display and receive index, so the video thread
						// clears the slot's buffers when it is built.
						if (StartStreamThread(_index, _index) == false) {
							Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
							return;
						}

						SetAVSync(GetAVSync()); // resets the A/V sync state

						// Set only after every step has succeeded; a failed step leaves the slot
						// in its previous state.
						SetConnectStatus(_index, ConnectStatus.Streaming);

						Tools.Log_2.Print(2, _UID + ":" + _index + "  -------- start live stream success --------");
					}
				}).start();

			} else {
				if (_VideoThread != null || _AudioThread != null) {
					Tools.Log_2.Print(2, _UID + " stream had been started : " + _avSessionID + "/" + _index + " (" + _avChID[_index] + ")");
				}
			}

			Tools.Log_2.Print(2, _UID + " ChannelID is ch (" + _avChID[_index] + ")");

			// An index past the slots has already thrown and returns false through the catch.
			if (_avChID[_index] >= 0) {
				return true;
			} else {
				Tools.Log_2.Print(4, _UID + " ChannelID is Illegal : " + _avSessionID + "/" + _index + " (" + _avChID[_index] + ")");
			}
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object().getClass());
		}

		return false;
	}

	/**
	 * Default live start: stop first, then send the requests synchronously on the worker thread.
	 */
	@Override
	public boolean StartStream(int _index) {
		try {
			return StartStream(_index, true,  false);
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}
		return false;
	}

	@Override
	public boolean StartVideoStreamOnly(final int _index, final boolean _stop_before_start) {
		try {
			if (_avSessionID < 0) {
				return false;
			}

			if (_avChID[_index] >= 0 && _VideoThread == null && _AudioThread == null) {
				if (_stop_before_start) {
					StopStream(_index);
				}
				StopStreamThread(_index);

				Tools.Log_2.Print(2, _UID + " start stream ch : " + _index + "[" + _avChID[_index] + "]");

				(new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
					@Override
					public void Processor() {
						ClearAllBuffer(_index);
						ClearAudioBuffer(_index);
						ClearVideoBuffer(_index);

						if (RequestVideoLiveStreamAgain(_index, _stop_before_start, true) == false) {
							Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
							return;
						}

						if (StartStreamThread(_index, _index) == false) {
							Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
							return;
						}


						SetConnectStatus(_index, ConnectStatus.Streaming);

						Tools.Log_2.Print(2, _UID + "  -------- start live stream success (video stream only) --------");
					}
				}).start();
			} else {
				if (_VideoThread != null || _AudioThread != null) {
					Tools.Log_2.Print(2, _UID + " stream had been started : " + _avSessionID + "/" + _index + " (" + _avChID[_index] + ")");
				}
			}

			if (_avChID[_index] >= 0) {
				return true;
			} else {
				Tools.Log_2.Print(4, _UID + " ChannelID is Illegal : " + _avSessionID + "/" + _index + " (" + _avChID[_index] + ")");
			}
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}

		return false;
	}

	@Override
	public boolean StopStream(int _index) {
		try {
			if (_avSessionID < 0 || _index < 0) {
				return false;
			}

			// The conditions are checked again, so an index past the slots falls through to the
			// FAIL log.
			if (_avSessionID >= 0 && _index >= 0 && _index < _avChID.length && _avChID[_index] >= 0) {
				// nothing to stop unless the channel is playing
				if (_ConnectStatus[_index] < ConnectStatus.Streaming) {
					return true;
				}

				Tools.Log_2.Print(2, _UID + " try stop stream thread : " + _index);

				Tools.Log_2.Print(2, _UID + " try stop audio stream : " + _index);
				// Single mode leaves audio running; the other path puts slot 0's channel ID in the
				// audio stop content whatever _index is.
				if (!_singleMode) {
					SendCommand(_index, 769,
							P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]));
				}

				Tools.Log_2.Print(2, _UID + " try stop video stream : " + _index);
				// The video stop carries this slot's own channel ID.
				SendCommand(_index, 767,
						P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_index]));

				SetAVSync(GetAVSync());
				// Runs after the stop commands are sent; StopStreamThread also clears this slot's
				// buffers.
				StopStreamThread(_index);

				Tools.Log_2.Print(2, _UID + " stop stream success : " + _index);

				return true;
			}
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}finally {
			// Runs after every return above, including the early ones: the slot becomes Connected
			// while the session is alive and Disconnect otherwise. With _index -1 this sets every
			// slot, since SetConnectStatus treats -1 as all; an index past the slots changes
			// nothing.
			SetConnectStatus(_index, IsAlive() ? ConnectStatus.Connected : ConnectStatus.Disconnect );
		}

		Tools.Log_2.Print(4, _UID + " stop stream  FAIL ~");

		return false;
	}

	public void SetDropFrameEnable(boolean _isDropFrame) {
		try {
			_IsDropFrame = _isDropFrame;
			Tools.Log_2.Print(0, _UID + " SetDropFrameEnable : " + _IsDropFrame);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}

	/**
	 * Clears the local video buffer, then the general local buffer, of the slot's channel. There
	 * is no range check: a bad index throws inside and is only logged.
	 */
	public void ClearVideoBuffer(int _index) {
		try {
			if (P2PTunnel._IOTC_LIB_VERSION != 1) {
				if (_avChID[_index] >= 0) {
					AVAPIs.avClientCleanLocalVideoBuf(_avChID[_index]);
				}
			}

			if (P2PTunnel._IOTC_LIB_VERSION != 1) {
				if (_avChID[_index] >= 0) {
					AVAPIs.avClientCleanLocalBuf(_avChID[_index]);
				}
			}

			Tools.Log_2.Print(0, _UID + " force clear video buffer : " + _index);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Clears the slot's general local buffer; video has its own call in ClearVideoBuffer.
	 */
	public void ClearAudioBuffer(int _index) {
		try {
			if (P2PTunnel._IOTC_LIB_VERSION != 1) {
				if (_avChID[_index] >= 0) {
					AVAPIs.avClientCleanLocalBuf(_avChID[_index]);
				}
			}

			Tools.Log_2.Print(0, _UID + " force clear audio buffer : " + _index);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * avClientSetMaxBufSize takes no channel argument, so the size is not tied to any one slot.
	 */
	public void SetBufferSize(int _bufferSize) {
		try {
			synchronized (this) {
				AVAPIs.avClientSetMaxBufSize(_bufferSize);
				Tools.Log_2.Print(2, _UID + " SetBufferSize : " + _bufferSize);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Clears the video, audio and client buffers of one slot under the tunnel's monitor. An index
	 * outside the slots returns without any action.
	 */
	public void ClearAllBuffer(int _index) {
		try {
			if (_index < 0 || _index >= _avChID.length) {
				return;
			}

			synchronized (this) {
				ClearVideoBuffer(_index);
				ClearAudioBuffer(_index);

				if (_avChID[_index] >= 0) {
					AVAPIs.avClientCleanBuf(_avChID[_index]);
				}

				Tools.Log_2.Print(0, _UID + " force clear all buffer : " + _index);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Returns true in every case.
	 */
	public boolean SetVideoForceDecode(boolean _force) {
		try {
			_IsVideoForceDecode = _force;
			Tools.Log_2.Print(0, _UID + " SetVideoForceDecode : " + _IsVideoForceDecode);
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}

		return true;
	}

	@Override
	public boolean SetAVSync(boolean _en) {
		try {
			_IsAVSyncEnable = _en;

			_VideoStartPTS = -1;
			_VideoCurrentPTS = -1;
			_AudioStartPTS = -1;
			_AudioCurrentPTS = -1;

			Tools.Log_2.Print(0, _UID + " SetAVSync : " + _IsAVSyncEnable);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}

		return true;
	}

	/**
	 * Sets sync first, then the startup-clean flag and the interval, which VideoThread reads on
	 * its next pass.
	 */
	public boolean SetAVSync(boolean _IsAVSyncEnable, long _SyncInterval, boolean _IsCleanBufferStartup) {
		try {
			SetAVSync(_IsAVSyncEnable);

			this._IsCleanBufferStartup = _IsCleanBufferStartup;

			this._AVSyncInterval = _SyncInterval;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}

		return true;
	}

	@Override
	public boolean GetAVSync() {
		try {
			return _IsAVSyncEnable;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			return false;
		}
	}

	/**
	 * Hold time in ms, applied from VideoThread's next pass.
	 */
	public void SetVideoBufferTime(int _frameTimeMS) {
		try {
			_VideoBufferFrameTime = _frameTimeMS;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Sends non-empty frames to the callback of their kind. Frames of size 0 or less, and kinds
	 * with no callback, are dropped. Callback exceptions are caught here so the receive thread
	 * keeps running.
	 */
	private void OnData(int _STREAM_CH, int _IO_TYPE, Object _param, int _size, long _PTS) {
		int _TypeCode=_IO_TYPE & 0x80; // bit 0x80 marks audio data
		boolean isAudio=_TypeCode == 0x80;

		try {
			if (!isAudio && _VideoCallback!=null && _size > 0) {
				_VideoCallback.OnRawData(_STREAM_CH, _IO_TYPE, _param, _size, _PTS);
			}
			if (isAudio && _AudioCallback!=null && _size > 0) {
				_AudioCallback.OnRawData(_STREAM_CH, _IO_TYPE, _param, _size, _PTS);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * A remote timeout or a close by the device releases the whole session and is not passed to
	 * the callbacks. Any other error goes to the callback of the frame's kind.
	 */
	private void OnError(int _STREAM_CH, int _IO_TYPE, int _error, String _error_message) {
		int _TypeCode=_IO_TYPE & 0x80; // bit 0x80 marks audio data
		boolean isAudio=_TypeCode == 0x80;

		try {
			if (_error == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT || _error == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
				Release(true);
			} else {
				if(!isAudio){
					if (_VideoCallback!=null)
						_VideoCallback.OnError(_STREAM_CH, _error, _error_message);
				}
				if(isAudio){
					if (_AudioCallback!=null)
						_AudioCallback.OnError(_STREAM_CH, _error, _error_message);
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Sends with up to three tries.
	 */
	public boolean SendCommand(final int _ch,final int _cmd,final byte[] _content) {
		return SendCommand(_ch, _cmd,  _content,3);
	};
	/**
	 * Sends an IO control over slot _ch_index's channel with up to _resend tries. Returns true
	 * when the library accepted it, when the code is -20021 after its retry, or unconditionally
	 * for the listed commands once the checks pass. With a command callback set and _avChID not
	 * held by the caller, a thread waits up to 3000 ms for reply cmd+1 so the callback gets it. A
	 * remote close or timeout on the send releases the session.
	 */
	public boolean SendCommand(final int _ch_index, final int _cmd,final  byte[] _content,int _resend) {
		try {
			if (_ch_index < 0 || _ch_index >= _avChID.length) {
				return false;
			}

			int _ch = 255;

			if (_ch_index < _avChID.length && _ch_index >= 0) {
				_ch = _avChID[_ch_index];
			}

			// A closed slot, no session or null content fails at once, without a library call.
			if (_avSessionID < 0 || _ch < 0 || _content == null) {
				return false;
			}

			// _resend is clamped to 1..3: SetArm_DisArmSchedule passes 3000 and gets 3, while
			// SendKeepAliveCMD passes 2.
			if(_resend<=0) _resend=1;
			if(_resend>3) _resend=3;

			int _ret = -20000;

			for (int i=0;i< _resend;i++) {
				// Checked again on every try, so a Release on another thread stops the remaining
				// tries.
				if (_avSessionID >= 0 && _avChID[_ch_index] >= 0) {
					_ret = AVAPIs.avSendIOCtrl(_ch, _cmd, _content, _content.length);

					Tools.Log_2.Print(0, "SendCommand avSendIOCtrl -> cmd : " + _cmd + "/" + _resend + "/_ret : " + _ret);
					// 0x320 is 800 decimal, the code SetStreamCtrl sends.
					if (_cmd == 0x320) {
						ENTER_IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = true;
					}

					// retry once after a short pause
					if (_ret == -20021) {
						// Pauses 100 ms and sends once more within the same try.
						Thread.sleep(100);
						_ret = AVAPIs.avSendIOCtrl(_ch, _cmd, _content, _content.length);

						Tools.Log_2.Print(0, "Resend avSendIOCtrl -> cmd : " + _cmd + "; _ret : " + _ret);
					}

					// A success ends the tries; a failure waits 5 ms before the next one.
					if(_ret>=0){
						break;
					}else {
						Thread.sleep(5);
					}
				}
			}


			// these commands report success without checking the send result
			if (_cmd == 511) {
				return true;
			} else if (_cmd == 767) {
				return true;
			} else if (_cmd == 768) {
				return true;
			} else if (_cmd == 769) {
				return true;
			} else if (_cmd == 848) {
				return true;
			} else if (_cmd == 849) {
				return true;
			} else if (_cmd == 1096) {
				return true;
			} else if (_cmd == 4099) {
				return true;
			} else if (_cmd == 4098) {
				return true;
			} else if (_cmd == 794) {
				return true;
			}

			// Reached only by commands not in the list above; -20021 after its retry still counts
			// as sent.
			if (_ret >= 0 || _ret == -20021) {
				// wait for the response in the background, unless SendCommandAndWaitResp (which
				// holds _avChID) waits for it itself
				if (_CommandCallback != null && !Thread.holdsLock(_avChID)) {
					(new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Waits on the same slot with its own 2048-byte buffer; GetCommand
								// hands what it reads to the callback.
								byte[] _getData= new byte[2048];
								GetCommand(_ch_index, _cmd+1, _getData, 3000);
							}catch (Exception _e){
								Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
							}
						}
					})).start();
				}

				return true;
			} else {
				Tools.Log_2.Print(4,
						"SendCommand FAIL : " + _cmd + "/" + Tools.GetAVAPIErrorDescription(_ret));
				// The listed commands returned true before this point, so a failed send of one of
				// them never triggers this release.
				if (_ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
					Release(true);
				}

				if (_ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
					Release(true);
				}
			}
		} catch (Exception e) {
			try {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			} catch (Exception e1) {
				Tools.ExceptionMsgPrintOut(e1, new Object() {}.getClass());
			}
		}

		return false;
	}

	/**
	 * Waits with a 1024-byte reply buffer.
	 */
	public byte[] SendCommandAndWaitResp(int _channel, int _cmd, byte[] _content, int _mSec) {
		try {
			return SendCommandAndWaitResp(_channel, _cmd, _content, 1024, _mSec);
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}

		return null;
	}

	/**
	 * Sends _cmd on slot _ch and waits up to _mSec for reply type _cmd + 1, returning the whole
	 * _buffSize buffer; callers read fixed offsets from it. Null when the slot is closed, the send
	 * fails or no matching reply arrives in time. For the listed commands SendCommand reports
	 * success without the library result, so a failed send still goes on to wait.
	 */
	public byte[] SendCommandAndWaitResp(int _ch, int _cmd, byte[] _content, int _buffSize, int _mSec) {
		try {
			// Holding _avChID serialises request and reply pairs across threads, and tells
			// SendCommand not to start its background reader on the same channel.
			synchronized (_avChID) {
				if (_ch >= 0 && _ch < _avChID.length && _avChID[_ch] >= 0 && SendCommand(_ch, _cmd, _content,3)) {
					byte[] _get_v = new byte[_buffSize];

					// Example: command 816 waits for reply type 817.
					int _resp_cmd = _cmd + 1;

					if (GetCommand(_ch, _resp_cmd, _get_v, _mSec)) {
						Tools.Log_2.Print(0, "SendCommandAndWaitResp : " + _resp_cmd + "; data length : " + _get_v.length);
						return _get_v;
					}
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}

		Tools.Log_2.Print(4, Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL : " + _cmd);

		return null;
	}

	/**
	 * Removes the first entry equal to _cmd and returns true; false when none matches or on an
	 * error.
	 */
	private boolean DequeueSuccessCommand(int _ch, int _cmd) {
		try {
			synchronized (_SuccessCommandList) {
				for (int i = 0; i < _SuccessCommandList.size(); i++) {
					if (_SuccessCommandList.get(i).equals(_cmd)) {
						_SuccessCommandList.remove(i);
						return true;
					}
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		return false;
	}

	/**
	 * The callback also receives every message GetCommand reads; StopAllCommandCallback clears it.
	 */
	public void SetGetCommandCallback(ICommandCallback _cb) {
		_CommandCallback = _cb;
	}

	/**
	 * Starts one polling thread; it needs a callback set first, and a second call while it runs
	 * does nothing. The thread sweeps every open slot with a 30 ms receive timeout, sleeps 1 ms
	 * between sweeps and hands each IO control to the callback with its slot index.
	 */
	public void StartAllCommandCallback() {
		try {
			if (_CommandCallback == null) {
				return;
			}

			if (_AllCommandCallBackThead != null) {
				return;
			}

			_AllCommandCallBackThead = (new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (_AllCommandCallBackThead != null) {
							try {
								Thread.sleep(1);

								for (int i = 0; i < _avChID.length && _AllCommandCallBackThead != null; i++) {
									// Read fresh on every sweep, so slots that close or open later
									// are followed without a restart.
									int _ch = _avChID[i];

									if (_ch >= 0) {
										int[] _io_type = new int[]{-1};
										byte[] _content = new byte[2048];

										int _ret = AVAPIs.avRecvIOCtrl(_ch, _io_type, _content, _content.length, 30);

										if (_ret >= 0 && _CommandCallback != null) {
											_CommandCallback.OnData(_io_type[0], i, _content);
										}
									}
								}
							} catch (Exception e) {
								Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
							}
						}
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			}));

			_AllCommandCallBackThead.start();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Also clears the callback, then waits up to 100 ms and interrupts the thread if it is still
	 * alive.
	 */
	public void StopAllCommandCallback() {
		try {
			if (_AllCommandCallBackThead == null) {
				return;
			}

			Thread cloneThread = _AllCommandCallBackThead;
			// Cleared before the join, so the loop ends at its next check.
			_AllCommandCallBackThead = null;
			_CommandCallback = null;

			if (cloneThread != null) {
				if (cloneThread.isAlive()) {
					cloneThread.join(100);
				}

				if (cloneThread.isAlive()) {
					cloneThread.interrupt();
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}


	/**
	 * Session the talk-back server was started on; kept so avServExit uses it even if _avSessionID
	 * has changed since.
	 */
	private int _TalkingSessionID = -1;

	/**
	 * AV server index for talk-back, -1 when off; the recorder threads keep sending while it is
	 * non-negative.
	 */
	private int _SpeakerIndex = -1;

	/**
	 * Recorder thread. The thread clears it when it ends, which lets the next DoTalking call start
	 * a new one.
	 */
	private Thread _SendTalkThread = null;


	/**
	 * Last avRecvFrameData2 result stored by VideoThread; -1 before the first read.
	 */
	private int _receiveData_ErrorCode = -1;

	/**
	 * Window in ms for FPS, failed FPS and BPS. It is a divisor, so 0 makes every VideoThread pass
	 * throw before any frame is handled, and each throw is caught and logged.
	 */
	private int _CalcInterval = 1000;
	/**
	 * Frames delivered per second over the last window.
	 */
	private int _FPS = 0;
	/**
	 * Lost or incomplete frames per second over the last window.
	 */
	private int _FailFPS = 0;
	/**
	 * Frames taken off the queue plus failed frames, reset when a VideoThread starts.
	 */
	private int _FrameCount = 0;
	private int _FailFrameCount = 0;
	/**
	 * Bits per second of delivered video over the last window.
	 */
	private long _BPS = 0;
	/**
	 * Input level in dB, measured by DoTalking_NEW.
	 */
	private double _AudioVolume = 0;
	/**
	 * Talk-back packets the library accepted, counted by SendAudioBuffer.
	 */
	private int _AudioPKCount = 0;
	private int _FailAudioPKCount = 0;

	/**
	 * 24-byte frame-info block sent unchanged with every talk-back packet.
	 */
	private byte[] _FrameInfo = new byte[24];
	/**
	 * One-byte content of the keep-alive command.
	 */
	private byte[] _isAliveData = new byte[1];



	//Command
	public boolean GetCommand( int channelIndex , int cmd , byte[] bResp , int timeout )
	{
		// Reads IO controls from slot channelIndex until one of type cmd arrives or timeout ms
		// pass; a read whose return value equals cmd also counts. Every message read, matching or
		// not, goes to the command callback, and non-matching ones are then dropped. The timeout
		// is raised to at least 100 ms, and each read is given the full timeout, so the total wait
		// can run past it.
		int _resp = -1;

		try
		{
			int minTimeout = 100;

			// With no session or a closed slot this returns false at once; an index past the slots
			// throws and also gives false.
			if( _avSessionID >= 0 && _avChID[ channelIndex ] >= 0 )
			{
				if( timeout <= minTimeout )
				{
					timeout = minTimeout;
				}

				long startTick = System.currentTimeMillis();

				while( true )
				{
					if( System.currentTimeMillis() - startTick > timeout )
					{
						break;
					}

					// Checked again on every pass, so no read is made on a released session.
					if( _avSessionID >= 0 && _avChID[ channelIndex ] >= 0 )
					{
						int[] ioCmd = {-1};

						_resp = AVAPIs.avRecvIOCtrl( _avChID[ channelIndex ] , ioCmd , bResp , bResp.length , timeout );

						Tools.Log_2.Print(0 , "P2PTunnel GetCommand _cmd is : " + cmd + "; _resp : " + _resp );

						if( _resp >= 0 )
						{
							if( _CommandCallback != null )
							{
								_CommandCallback.OnData( ioCmd[0] , channelIndex , bResp );
							}

							if( ioCmd[0] == cmd || _resp == cmd )
							{
								return true;
							}
						}
					}
				}
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );
		}

		Tools.Log_2.Print(0 , "Get command : " + cmd + " --> Fail : (" + Tools.GetAVAPIErrorDescription( _resp ) + ")");

		return false;
	}

	/**
	 * Runs under the tunnel's monitor. mode true sends 849 and then 848 on channelIndex, starts an
	 * AV server on the session for avIndex and, on success, sets a 1 MiB resend size, resets its
	 * buffer and starts the recorder thread. mode false sends 849, stops and exits the server and
	 * clears the indexes, which ends the recorder loop. Returns false only when the server fails
	 * to start or something throws.
	 */
	public boolean SetTalkingEx( int channelIndex , int avIndex , boolean mode , int timeout )
	{
		boolean result = true;

		try
		{
			byte[] acParam = P2PCommand.SMsgAVIoctrlAVStream.parseContent( avIndex );
			
			synchronized( this )
			{
				if( mode )
				{
					Tools.Log_2.Print( 1 , "Try to start talking service around " + timeout + " seconds" );

					int[] nIOType = { 1 };

					// 849, the command the off path sends, goes out before 848.
					SendCommand( channelIndex , 849 , acParam );

					SendCommand( channelIndex , 848 , acParam );

					_TalkingSessionID = _avSessionID;

					// timeout is passed through and 60 is the fixed next argument; a negative
					// result is an error code.
					_SpeakerIndex = AVAPIs.avServStart(_TalkingSessionID, null, null, timeout, 60, avIndex);

					if( _SpeakerIndex < 0 )
					{
						Tools.Log_2.Print( 4 , "Start talking service fail : " + Tools.GetAVAPIErrorDescription( _SpeakerIndex ) );

						result = false;
					}
					else
					{
						AVAPIs.avServSetResendSize( _SpeakerIndex , 1024 * 1024 );

						AVAPIs.avServResetBuffer( _SpeakerIndex , 2 , 500 );

						DoTalking();

						Tools.Log_2.Print( 1 , "Set talking : On " );

						return true;
					}
				}

				// After a failed start _SpeakerIndex is already negative, so nothing is stopped;
				// only a running talk-back is torn down.
				if( !mode || result == false  ) // disable talking
				{
					if( _SpeakerIndex >= 0 )
					{
						SendCommand( channelIndex , 849 , acParam );

						AVAPIs.avServStop( _SpeakerIndex );

						AVAPIs.avServExit( _TalkingSessionID, avIndex );

						_TalkingSessionID = -1;
						_SpeakerIndex = -1;
					}
				}

				// Reached with mode true only when the start failed.
				if( mode )
				{
					Tools.Log_2.Print( 1 , "Force talking : Off" );
				}

				if( !mode )
				{
					Tools.Log_2.Print( 1 , "Set talking : Off " );
				}
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );

			result = false;
		}

		return result;
	}

	/**
	 * Same flow as SetTalkingEx, with DoTalking_Test as the recorder; testmode is handed on to it.
	 */
	public boolean SetTalkingEx_Test( int channelIndex , int avIndex , boolean mode , int testmode , int timeout )
	{
		boolean result = true;

		try
		{
			byte[] acParam = P2PCommand.SMsgAVIoctrlAVStream.parseContent( avIndex );

			synchronized( this )
			{
				if( mode )
				{
					Tools.Log_2.Print( 1 , "Try to start talking service around " + timeout + " seconds" );

					int[] nIOType = { 1 };

					SendCommand( channelIndex , 849 , acParam );

					SendCommand( channelIndex , 848 , acParam );

					_TalkingSessionID = _avSessionID;

					_SpeakerIndex = AVAPIs.avServStart( _TalkingSessionID , null , null , timeout , 60 , avIndex );

					if( _SpeakerIndex < 0 )
					{
						Tools.Log_2.Print( 4 , "Start talking service fail : " + Tools.GetAVAPIErrorDescription( _SpeakerIndex ) );

						result = false;
					}
					else
					{
						AVAPIs.avServSetResendSize( _SpeakerIndex , 1024 * 1024 );

						AVAPIs.avServResetBuffer( _SpeakerIndex , 2 , 500 );

						DoTalking_Test(testmode);

						Tools.Log_2.Print( 1 , "Set talking : On " );

						return true;
					}
				}

				if( !mode || result == false  ) // disable talking
				{
					if( _SpeakerIndex >= 0 )
					{
						SendCommand( channelIndex , 849 , acParam );

						AVAPIs.avServStop( _SpeakerIndex );

						AVAPIs.avServExit( _TalkingSessionID, avIndex );

						_TalkingSessionID = -1;
						_SpeakerIndex = -1;
					}
				}

				if( mode )
				{
					Tools.Log_2.Print( 1 , "Force talking : Off" );
				}

				if( !mode )
				{
					Tools.Log_2.Print( 1 , "Set talking : Off " );
				}
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );

			result = false;
		}

		return result;
	}

	/**
	 * Talk-back on AV index 1.
	 */
	public boolean SetTalking( int channelIndex , boolean mode , int timeout )
	{
		boolean result = true;

		try
		{
			result = SetTalkingEx( channelIndex , 1 , mode , timeout );
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );

			result = false;
		}

		return result;
	}

	/**
	 * Variant that sends only 848 on start, passes 0 where SetTalkingEx passes 60, and records
	 * with DoTalking_NEW, which also measures the input level.
	 */
	public boolean SetTalking_NEW( int channelIndex , boolean mode , int avIndex , int timeout )
	{
		boolean result = true;

		try
		{
			final int POSITIVE_TURN_OFF = 0;

			byte[] acParam = P2PCommand.SMsgAVIoctrlAVStream.parseContent( avIndex );

			synchronized( this )
			{
				if( mode )
				{
					Tools.Log_2.Print( 1 , "Try to start talking service around " + timeout + " seconds" );

					SendCommand( channelIndex , 848 , acParam );

					_TalkingSessionID = _avSessionID;

					_SpeakerIndex = AVAPIs.avServStart( _TalkingSessionID , null , null , timeout , POSITIVE_TURN_OFF , avIndex );

					if( _SpeakerIndex < 0 )
					{
						Tools.Log_2.Print( 4 , "Start talking service fail : " + Tools.GetAVAPIErrorDescription( _SpeakerIndex ) );

						result = false;
					}
					else
					{
						AVAPIs.avServSetResendSize( _SpeakerIndex , 1024 * 1024 );

						AVAPIs.avServResetBuffer( _SpeakerIndex , 2 , 500 );

						DoTalking_NEW();

						Tools.Log_2.Print( 1 , "Set talking : On " );

						return true;
					}
				}

				if( !mode || result == false  ) // disable talking
				{
					if( _SpeakerIndex >= 0 )
					{
						SendCommand( channelIndex , 849 , acParam );

						AVAPIs.avServStop( _SpeakerIndex );

						AVAPIs.avServExit( _TalkingSessionID, avIndex );

						_TalkingSessionID = -1;
						_SpeakerIndex = -1;
					}
				}

				if( !mode )
				{
					Tools.Log_2.Print( 1 , "Set talking : Off " );
				}
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );

			result = false;
		}

		return result;
	}

	/**
	 * Test variant on AV index 1.
	 */
	public boolean SetTalking_Test( int channelIndex , boolean mode , int testmode , int timeout )
	{
		boolean result = true;

		try
		{
			result = SetTalkingEx_Test( channelIndex , 1 , mode , testmode , timeout );
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );

			result = false;
		}

		return result;
	}

	/**
	 * True while the talk-back server index is set.
	 */
	public boolean IsTalking()
	{
		boolean result = _SpeakerIndex >= 0;

		return result;
	}

	/**
	 * Starts one recorder thread when talk-back is on and none runs. It records 16 kHz mono 16-bit
	 * PCM in 512-byte reads, which is 256 samples or 16 ms each, and sends every read to the AV
	 * server until _SpeakerIndex turns negative. The recorder is released in finally. Returns
	 * false in every case.
	 */
	private boolean DoTalking()
	{
		final int AV_SAMPLE_RATE = 16000;

		try
		{
			if( _SpeakerIndex >= 0 && _SendTalkThread == null )
			{
				_SendTalkThread = new Tools.SafeThread( null , Tools.GetFunctionName( new Object().getClass() ) )
				{
					public void Processor()
					{
						// Locks the thread object itself, not the tunnel.
						synchronized( this )
						{
							byte[] PCMBuffer = new byte[ 512 ];

							// Voice-communication source on API 16 and later, plain microphone
							// below that; the record buffer is 512 bytes.
							AudioRecord av_recorder = new AudioRecord( ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC ), AV_SAMPLE_RATE , AudioFormat.CHANNEL_IN_MONO , AudioFormat.ENCODING_PCM_16BIT , PCMBuffer.length );

							try
							{
								av_recorder.startRecording();
								while( _SpeakerIndex >= 0 )
								{
									int ret = av_recorder.read( PCMBuffer , 0 , PCMBuffer.length );

									if( ret > 0 )
									{
										// A copy goes out so the next read cannot change bytes
										// still being sent; the whole 512 bytes are sent whenever
										// read returns a positive count.
										byte[] PCMBuffer_copy = PCMBuffer.clone();

										SendAudioBuffer( PCMBuffer_copy , PCMBuffer_copy.length );
									}
								}
							}
							catch( Exception ex )
							{
								Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
							}
							finally
							{
								av_recorder.stop();
								av_recorder.release();
							}

							// Cleared on the way out so the next start can create a new thread.
							_SendTalkThread = null;

							Tools.Log_2.Print( 2 , "DoTalking Stop" );
						}
					}
				};

				_SendTalkThread.start();
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}

		return false;
	}

	/**
	 * Like DoTalking, but 8-bit PCM in 256-byte reads, 16 ms each at 16 kHz, with a 1280-byte
	 * record buffer.
	 */
	private boolean DoTalking_Test( final int testmode )
	{
		final int AV_SAMPLE_RATE = 16000;

		try
		{
			if( _SpeakerIndex >= 0 && _SendTalkThread == null )
			{
				_SendTalkThread = new Tools.SafeThread( null , Tools.GetFunctionName( new Object().getClass() ) )
				{
					public void Processor()
					{
						synchronized( this )
						{
							final int bytes_pkt = 256;
							byte[] PCMBuffer = new byte[ bytes_pkt ];

							// 7 and 1 are the platform values of the voice-communication and
							// microphone sources, the same choice DoTalking makes by name.
							AudioRecord av_recorder = new AudioRecord( ( (android.os.Build.VERSION.SDK_INT >= 16 ) ? 7 : 1 ), AV_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, PCMBuffer.length*5);

							try
							{
								av_recorder.startRecording();

								while( _SpeakerIndex >= 0 )
								{
									int ret = av_recorder.read( PCMBuffer , 0 , PCMBuffer.length );
									if( ret > 0 )
									{
										Tools.Log_2.Print(2, "DoTalking  : " + ret);

										byte[] PCMBuffer_copy = PCMBuffer.clone();

										SendAudioBuffer( PCMBuffer_copy , PCMBuffer_copy.length );
									}
								}
							}
							catch( Exception ex )
							{
								Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
							}
							finally
							{
								av_recorder.stop();
								av_recorder.release();
							}

							_SendTalkThread = null;

							Tools.Log_2.Print( 2 , "DoTalking Stop" );
						}

					}
				};

				_SendTalkThread.start();
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		return false;
	}

	/**
	 * Like DoTalking, with the microphone source, 8-bit PCM and 512-byte reads (32 ms at 16 kHz);
	 * after every read it also updates _AudioVolume.
	 */
	private void DoTalking_NEW()
	{
		final int AV_SAMPLE_RATE = 16000;

		try
		{
			if( _SpeakerIndex >= 0 && _SendTalkThread == null )
			{
				_SendTalkThread = new Tools.SafeThread( null , Tools.GetFunctionName( new Object(){}.getClass() ) )
				{
					public void Processor()
					{
						synchronized( this )
						{
							// Reset so each session starts from silence.
							_AudioVolume = 0;

							byte[] bytebuf = new byte[512];

							AudioRecord recorder = new AudioRecord( MediaRecorder.AudioSource.MIC , AV_SAMPLE_RATE , AudioFormat.CHANNEL_IN_MONO , AudioFormat.ENCODING_PCM_8BIT, bytebuf.length);

							try
							{
								recorder.startRecording();
								while( _SpeakerIndex >= 0 )
								{
									if( recorder.read( bytebuf , 0 , bytebuf.length ) > 0 )
									{
										byte[] bytebuf_copy = bytebuf.clone();

										// This sender only logs failures; the packet counters are
										// not touched.
										SendAudioBuffer_NEW( bytebuf_copy , bytebuf_copy.length );
									}

									// estimate the input level of the buffer in dB
									double sum = 0;
									// Samples are read in byte pairs, so this loop needs an even
									// buffer length; with 512 bytes it runs 256 times. Each byte is
									// one unsigned 8-bit sample around 0x80, the zero level.
									for( int i = 0 ; i < bytebuf.length ; i += 2 )
									{
										// Example: byte 0x90 gives 16 and byte 0x70 gives -16, so
										// this pair adds 32 to the sum.
										int octet1 = (bytebuf[i] & 0xff) - 0x80;

										int octet2 = (bytebuf[i + 1] & 0xff) - 0x80;

										int temp = Math.abs( octet1 ) + Math.abs( octet2 );

										sum += temp;
									}
									// The sum is divided by the byte count and then halved, which
									// gives half the mean sample distance from the zero level. The
									// level is 10*log10(1 + average), so silence gives 0 dB and a
									// full-scale buffer (average 64) about 18 dB.
									double average = sum / bytebuf.length;
									average /= 2;

									// Computed on every pass, also when the read returned nothing,
									// from whatever the buffer last held.
									_AudioVolume = 10.0 * Math.log10( 1.0 + average );

									Tools.Log_2.Print( 2 , "DoTalking_NEW(): _AudioVolume = " + _AudioVolume );
								}
							}
							catch( Exception ex )
							{
								Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );
							}
							finally
							{
								recorder.stop();
								recorder.release();
							}

							_SendTalkThread = null;

							Tools.Log_2.Print( 2 , "DoTalking Stop" );
						}
					}
				};

				_SendTalkThread.start();
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );
		}
	}
	
	/**
	 * Window in ms used from the next rate update on; a value of 0 makes the rate division throw.
	 */
	public void SetFPSCalcInterval( int interval )
	{
		_CalcInterval = interval;
	}

	/**
	 * Example: a 1000 ms window with 25 frames gives 25, and a 2000 ms window with 50 frames also
	 * gives 25.
	 */
	public int GetFPS()
	{
		return _FPS;
	}

	public int GetFailFPS()
	{
		return _FailFPS;
	}

	public int GetAudioPKCount()
	{
		return _AudioPKCount;
	}

	public int GetFailAudioPKCount()
	{
		return _FailAudioPKCount;
	}
	
	/**
	 * Clears both talk-back packet counters.
	 */
	public void ResetAudioPKCount()
	{
		_AudioPKCount = 0;
		_FailAudioPKCount = 0;
	}

	/**
	 * Reset to 0 whenever a VideoThread starts.
	 */
	public int GetFrameCount()
	{
		return _FrameCount;
	}

	public int GetFailFrameCount()
	{
		return _FailFrameCount;
	}

	/**
	 * Example: 250,000 bytes in a 1000 ms window give 2,000,000.
	 */
	public long GetBPS()
	{
		return _BPS;
	}
	
	public double GetAudioVolume()
	{
		return _AudioVolume;
	}

	/**
	 * Reads the reference once, so a thread that ends in between cannot cause a null dereference.
	 */
	public boolean GetReceiveFirstIFrame()
	{
		VideoThread thread = _VideoThread;

		boolean result = thread != null && thread._isGetFirstIFrame;

		return result;
	}

	/**
	 * Read by the next connect attempt.
	 */
	public void SetForceRLYMode( boolean in )
	{
		_forceRLYMode = in;
	}

	public boolean GetForceRLYMode()
	{
		return _forceRLYMode;
	}

	public int GetReceiveDataCode()
	{
		return _receiveData_ErrorCode;
	}

	/**
	 * "P2P", "RLY" or "LAN" for a live session and "" otherwise; each call also refreshes the
	 * cached session info.
	 */
	public String GetSessionMode()
	{
		String sessionMode = "";

		try
		{
			JSONObject sessionInfo = GetSessionInfo();

			if( sessionInfo != null )
			{
				sessionMode = sessionInfo.get( "NetMode" ).toString();
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );
		}

		return sessionMode;
	}

	/**
	 * Sends one talk-back packet and counts accepted and rejected ones; false while talk-back is
	 * off.
	 */
	private boolean SendAudioBuffer( byte[] PCMBuffer , int len )
	{
		int _resp = -1;

		try
		{
			if( _SpeakerIndex >= 0 )
			{
				_resp = AVAPIs.avSendAudioData( _SpeakerIndex , PCMBuffer , len , _FrameInfo , 24 );

				if( _resp >= 0 )
				{
					_AudioPKCount++;

					return true;
				}
				else
				{
					_FailAudioPKCount++;
				}
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );
		}

		return false;
	}

	/**
	 * Same send without the counters; failures are logged.
	 */
	private boolean SendAudioBuffer_NEW( byte[] PCMBuffer , int len )
	{
		int _resp = -1;

		try
		{
			if( _SpeakerIndex >= 0 )
			{
				_resp = AVAPIs.avSendAudioData( _SpeakerIndex , PCMBuffer , len , _FrameInfo , 24 );

				if( _resp >= 0 )
				{
					return true;
				}
				else
				{
					Tools.Log_2.Print( 2 , "SendAudioBuffer_NEW fail : " + _resp );
				}
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );
		}

		return false;
	}

	/**
	 * Sends command 1096 on slot 0 with up to two tries and returns true whenever a session
	 * exists; SendCommand's result is not looked at.
	 */
	public boolean SendKeepAliveCMD()
	{
		try
		{
			if( _avSessionID >= 0 )
			{
				SendCommand( 0 , 1096 , _isAliveData , 2 );

				Tools.Log_2.Print(0 , _UID + " SendKeepAliveCMD");

				return true;
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );
		}

		return false;
	}

	/**
	 * Sends command 1030 with fw_status on the slot's channel and reads the reply: status at byte
	 * 0, tx status at byte 1, little-endian version at 4 and tx version at 8. The slot's buffers
	 * are cleared after a reply. Null when the slot is closed or no reply arrives.
	 */
	public JSONObject SetFwUpgradeCtrl( int channelIndex , byte fw_status , int timeout )
	{
		try
		{
			Tools.Log_2.Print(2 , _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			int channel = -1;

			if( channelIndex >= 0 && channelIndex < _avChID.length )
			{
				channel = _avChID[channelIndex];                                                        // find the AV channel by index
			}

			if( channel >= 0 )
			{
				JSONObject jsResult = new JSONObject();

				byte[] paramSetFwUpgradeCtrl = P2PCommand.SMsgAVIoctrlFwUpgradeCtrlReq.parseContent( channel , fw_status );

				byte[] getParam = SendCommandAndWaitResp( channelIndex , 1030 , paramSetFwUpgradeCtrl , timeout );

				if( getParam != null )
				{
					ClearAllBuffer( channelIndex );

					P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp getFwUpgradeCtrlResp = new P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp();

					getFwUpgradeCtrlResp.status = getParam[0];
					getFwUpgradeCtrlResp.tx_status = getParam[1];
					getFwUpgradeCtrlResp.version = P2PCommand.Packet.byteArrayToInt_Little( getParam , 4 );
					getFwUpgradeCtrlResp.tx_version = P2PCommand.Packet.byteArrayToInt_Little( getParam , 8 );

					jsResult.put( "rx_status" , getFwUpgradeCtrlResp.status );
					jsResult.put( "tx_status" , getFwUpgradeCtrlResp.tx_status );
					jsResult.put( "rx_version" , getFwUpgradeCtrlResp.version );
					jsResult.put( "tx_version" , getFwUpgradeCtrlResp.tx_version );

					// The four keys are always present here, so this returns whenever a reply was
					// parsed.
					if( jsResult.length() > 0 ) return jsResult;
				}
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );
		}

		Tools.Log_2.Print( 4 , _UID + " " + Tools.GetFunctionName( new Object(){}.getClass() ) + "  FAIL" );

		return null;
	}

	/**
	 * Two requests, each with 64 zero bytes as content. 816 gives model (bytes 0-15), vendor
	 * (16-31), versions at 32 and 36 and storage totals at 40 and 44. 1082 gives device IP at 4,
	 * gateway at 20 and netmask at 36, 16 bytes each. Either can fail alone and the result holds
	 * what arrived; null only when both fail or the slot is closed.
	 */
	public JSONObject GetDeviceInfo( int channelIndex , int timeout )
	{
		try
		{
			Tools.Log_2.Print(2 , _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

			int channel = -1;

			if( channelIndex >= 0 && channelIndex < _avChID.length )
			{
				channel = _avChID[channelIndex];                                                        // find the AV channel by index
			}

			if( channel >= 0 )
			{
				JSONObject jsResult = new JSONObject();

				{
					byte[] getParam = new byte[64];                                                         // no param, stuffing with zero

					getParam = SendCommandAndWaitResp( channelIndex , 816 , getParam , timeout );

					if( getParam != null )
					{
						byte[] modelName = new byte[16];
						byte[] vendor_str = new byte[16];

						int sdcard_total = 0;
						int sdcard_free = 0;

						sdcard_total = P2PCommand.Packet.byteArrayToInt_Little( getParam , 40 );
						sdcard_free = P2PCommand.Packet.byteArrayToInt_Little( getParam , 44 );

						System.arraycopy( getParam , 0 , modelName , 0 , modelName.length );
						System.arraycopy( getParam , 16 , vendor_str , 0 , vendor_str.length );

						jsResult.put( "model" , Tools.ExtTrim(modelName));
						jsResult.put( "vender" , Tools.ExtTrim(vendor_str));

						jsResult.put( "version" , P2PCommand.Packet.byteArrayToInt_Little( getParam , 32 ) );
						jsResult.put( "tx_version" , P2PCommand.Packet.byteArrayToInt_Little( getParam , 36 ) );

						jsResult.put( "storage_total" , sdcard_total );
						jsResult.put( "storage_free" , sdcard_free );
					}
				}

				{
					byte[] getParam = new byte[64]; // no param, stuffing with zero

					getParam = SendCommandAndWaitResp( channelIndex , 1082 , getParam , timeout );

					if( getParam != null )
					{
						byte[] ipaddr = new byte[16];
						byte[] gateway_ipaddr = new byte[16];
						byte[] netmask = new byte[16];
						byte[] reserved = new byte[18];

						System.arraycopy( getParam , 4 , ipaddr , 0 , ipaddr.length );
						System.arraycopy( getParam , 20 , gateway_ipaddr , 0 , gateway_ipaddr.length );
						System.arraycopy( getParam , 36 , netmask , 0 , netmask.length );
						System.arraycopy( getParam , 52 , reserved , 0 , reserved.length );

						jsResult.put( "device_ipaddr" , Tools.ExtTrim(ipaddr));
						jsResult.put( "gateway_ipaddr" , Tools.ExtTrim(gateway_ipaddr));
						jsResult.put( "netmask" , Tools.ExtTrim(netmask));
					}
				}

				Tools.Log_2.Print( 2 , jsResult.toString() );

				if(jsResult.length() > 0) return jsResult;
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );
		}

		Tools.Log_2.Print(4 , _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");

		return null;
	}


    /**
     * Indexed by session number, so only sessions 0 to 3 have an entry; filled by
     * ResetRXFW_Update.
     */
    private int[]             _RXFW_hasUpdate        = {0, 0, 0, 0};

    /**
     * Sends 4144 on slot 0 with a 90-byte reply buffer and reads five version strings from offsets
     * 0, 20, 40, 60 and 80. Null when no reply arrives.
     */
    public JSONObject GetDeviceInfoEx(int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            JSONObject jsResult = new JSONObject();
            byte[] resultData = SendCommandAndWaitResp(0, 4144, new byte[1], 90, timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp resp = new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
                System.arraycopy(resultData, 0, resp.Cam1_Version, 0, resp.Cam1_Version.length);
                System.arraycopy(resultData, 20, resp.Cam2_Version, 0, resp.Cam2_Version.length);
                System.arraycopy(resultData, 40, resp.Cam3_Version, 0, resp.Cam3_Version.length);
                System.arraycopy(resultData, 60, resp.Cam4_Version, 0, resp.Cam4_Version.length);
                System.arraycopy(resultData, 80, resp.SD_Card_Version, 0, resp.SD_Card_Version.length);

                jsResult.put("cam1_version", Tools.ExtTrim(resp.Cam1_Version));
                jsResult.put("cam2_version", Tools.ExtTrim(resp.Cam2_Version));
                jsResult.put("cam3_version", Tools.ExtTrim(resp.Cam3_Version));
                jsResult.put("cam4_version", Tools.ExtTrim(resp.Cam4_Version));
                jsResult.put("sdcard_version", Tools.ExtTrim(resp.SD_Card_Version));
            }

            Tools.Log_2.Print(2, jsResult.toString());
            if (jsResult.length() > 0) {
                return jsResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Command 808 on slot 0; the first little-endian int of the reply is the stream count, and -1
     * means no reply.
     */
    public int GetStreamCount(int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter P2PTnnel GetStreamCount");

            byte[] resultData = SendCommandAndWaitResp(0, 808, P2PCommand.SMsgAVIoctrlGetSupportStreamReq.parseContent(), timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlGetSupportStreamResp resp = new P2PCommand.SMsgAVIoctrlGetSupportStreamResp();
                resp.number = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                Tools.Log_2.Print(2, _UID + " P2PTnnel GetStreamCount SUCCESS : " + resp.number);
                return resp.number;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, _UID + " P2PTnnel GetStreamCount  FAIL");
        return -1;
    }

    /**
     * Reads the entry of the current session. After Release the index is -100, which throws inside
     * and gives 0.
     */
    public int GetRXFW_Update()
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            return _RXFW_hasUpdate[_avSessionID];

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return 0;
    }

    /**
     * Sends 1127 on slot 0 and stores the reply's result at _RXFW_hasUpdate[session]; without a
     * reply the entry keeps its old value.
     */
    private void ResetRXFW_Update(int session, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] request = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0);
            byte[] resultData = SendCommandAndWaitResp(0, 1127, request, timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp resp = new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(resultData);
                _RXFW_hasUpdate[session] = resp.result;
                Tools.Log_2.Print(2, "ResetRXFW_Update result -> UID : " + _UID + "; _RXFW_hasUpdate[" + session + "] = " + _RXFW_hasUpdate[session]);
            } else {
                Tools.Log_2.Print(4, _UID + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            return;
        }
    }

    /**
     * Nothing here turns sharing off again.
     */
    public void ShareLiveviewChannelEnable()
    {
        try {
            _ShareLiveviewChannel = true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Lists recorded events between time_st and time_ed. Old list replies are drained first, then
     * 792 is sent on slot 0 and up to five 793 reply packets are read, each waiting timeout/4 ms.
     * Records with a positive year and a matching channel become JSON objects. A channel below 0
     * becomes 0xFF, which accepts every record. Returns the list gathered so far even when a read
     * fails, and null only if setup throws.
     */
    public JSONArray GetEventList(int channel, long time_st, long time_ed, int eventStatus, int Internal_Outside_CloudAPI, int Category, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel < 0)
                channel = 0xFF;

            int Nmaxtotal = -1;
            JSONArray jaRetEvent = new JSONArray();
            byte[] request = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, time_st, time_ed, (byte)0, (byte)0);
            try {
                byte[] RespBuf = new byte[8*1024];

                Calendar cdTestTime = Calendar.getInstance();
                Date startTime = new Date();
                Date endTime = new Date();
                cdTestTime.setTime(new Date());
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
                startTime = Calendar.getInstance().getTime();
                endTime = Calendar.getInstance().getTime();
                startTime.setTime(time_st);
                endTime.setTime(time_ed);
                Tools.Log_2.Print(0, "GetEventList -> start : " + channel + "/" + df.format(startTime) + "; end : " + df.format(endTime));

                // drop stale list-event responses left from an earlier request
                for (int retry = 0; retry < 5; retry++) {
                    // Each drain read waits at least 100 ms, so five stale replies cost about half
                    // a second.
                    if (!GetCommand(0, 793, RespBuf, 20)) {
                        break;
                    }
                }

                if (SendCommand(0, 792, request, 3)) {
                    for (int retry = 0; retry < 5; retry++) {
                        if (!GetCommand(0, 793, RespBuf, timeout / 4)) {
                            break;
                        }

                        P2PCommand.SMsgAVIoctrlListEventResp resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                        // Header: big-endian total at byte 4, then index, end flag, record count
                        // and a reserved byte at bytes 8 to 11.
                        resp.total = P2PCommand.Packet.byteArrayToInt_Big(RespBuf, 4, 4);
                        resp.index = RespBuf[8];
                        resp.endflag = RespBuf[9];
                        resp.count = RespBuf[10];
                        resp.reserved = RespBuf[11];
                        resp.stEvent = new P2PCommand.SAvEvent();

                        Tools.Log_2.Print(2, _UID + " get data : " + resp.index + "/" + resp.count + "/" + resp.total);

                        // End flag 2 adds a lone {"endflag":2} object and stops, without reading
                        // records from this packet.
                        if (resp.endflag == 2) {
                            JSONObject jxObj = new JSONObject();
                            jxObj.put("endflag", resp.endflag);
                            jaRetEvent.put(jxObj);
                            break;
                        }
                        // A total of 0 or less ends the listing.
                        if (resp.total <= 0) {
                            break;
                        }

                        if (Nmaxtotal < resp.total) {
                            Nmaxtotal = resp.total;
                        }

                        for (int index = 0, offset = 0; index < resp.count && offset < RespBuf.length; index++) {
                            try {
                                // Records start at byte 12, each SAvEvent.getTotalSize() bytes
                                // long: time bytes first, event at +8, status at +9 and channel at
                                // +10.
                                offset = (P2PCommand.SAvEvent.getTotalSize() * index) + 12;
                                System.arraycopy(RespBuf, offset, resp.stEvent.utctime, 0, resp.stEvent.utctime.length);
                                resp.stEvent.event = RespBuf[offset + 8];
                                resp.stEvent.status = RespBuf[offset + 9];
                                resp.channel = RespBuf[offset + 10];
                                System.arraycopy(RespBuf, offset + 10, resp.stEvent.reserved, 0, resp.stEvent.reserved.length);


                                P2PCommand.STimeDay stTime = new P2PCommand.STimeDay(resp.stEvent.utctime);

                                if (stTime.year > 0) {
                                    // The argument is zero-based and the record's channel
                                    // one-based: channel 0 keeps records whose channel byte is 1.
                                    if ((channel == 0xFF) || (resp.channel == (channel + 1))) {
                                        JSONObject jxObj = new JSONObject();
                                        jxObj.put("channel", resp.channel);
                                        try {
                                            jxObj.put("localtime", stTime.getTimeInMillis(false));
                                            jxObj.put("utctime", stTime.getTimeInMillis(true));
                                            // The raw time bytes are kept as Base64 next to the
                                            // converted times.
                                            jxObj.put("time_buffer", Tools.BytesToBase64(resp.stEvent.utctime).trim());
                                            jxObj.put("event", resp.stEvent.event);
                                            jxObj.put("status", resp.stEvent.status);

                                            jaRetEvent.put(jxObj);

                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }

                        // Any positive end flag marks this packet as the last one.
                        if (resp.endflag > 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return jaRetEvent;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return null;
    }

    /**
     * Single-reply form: drains every stale 793 reply, then makes one SendCommandAndWaitResp with
     * a 1024-byte buffer. The channel filter compares the record's channel with the argument as
     * is, and each object also carries the packet's end flag. Null when no reply arrives.
     */
    public JSONArray GetEventList_NEW(int channel, long time_st, long time_ed, int eventStatus, int Internal_Outside_CloudAPI, int Category, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel < 0)
                channel = 0xFF;

            JSONArray jaRetEvent = new JSONArray();
            byte[] RespBuf = new byte[1024];
            // Runs until a read finds nothing; each read waits at least 100 ms.
            while (true) {
                if (GetCommand(0, 793, RespBuf, 20)) {
                    Tools.Log_2.Print(0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + RespBuf.length);
                } else {
                    break;
                }
            }

            byte[] request = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, time_st, time_ed, (byte)0, (byte)0);
            byte[] resultData = SendCommandAndWaitResp(0, 792, request, timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlListEventResp resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                resp.total = P2PCommand.Packet.byteArrayToInt_Big(resultData, 4, 4);
                resp.index = resultData[8];
                resp.endflag = resultData[9];
                resp.count = resultData[10];
                resp.reserved = resultData[11];
                resp.stEvent = new P2PCommand.SAvEvent();

                Tools.Log_2.Print(2, _UID + " Get event list data : " + resp.index + "/" + resp.count + "/" + resp.total + "/" + resp.endflag);

                if (resp.endflag == 2) {
                    JSONObject jxObj = new JSONObject();
                    jxObj.put("endflag", resp.endflag);
                    jaRetEvent.put(jxObj);

                    return jaRetEvent;
                }
                if (resp.total <= 0) {
                    return jaRetEvent;
                }

                for (int index = 0, offset = 0; index < resp.count && offset < resultData.length; index++) {
                    offset = (P2PCommand.SAvEvent.getTotalSize() * index) + 12;
                    System.arraycopy(resultData, offset, resp.stEvent.utctime, 0, resp.stEvent.utctime.length);
                    resp.stEvent.event = resultData[offset + 8];
                    resp.stEvent.status = resultData[offset + 9];
                    resp.channel = resultData[offset + 10];
                    System.arraycopy(resultData, offset + 10, resp.stEvent.reserved, 0, resp.stEvent.reserved.length);

                    P2PCommand.STimeDay stTime = new P2PCommand.STimeDay(resp.stEvent.utctime);

                    if (stTime.year > 0) {
                        // No plus-one here: channel 0 keeps records whose channel byte is 0.
                        if ((channel == 0xFF) || (resp.channel == channel)) {
                            JSONObject jxObj = new JSONObject();
                            jxObj.put("channel", resp.channel);
                            jxObj.put("localtime", stTime.getTimeInMillis(false));
                            jxObj.put("utctime", stTime.getTimeInMillis(true));
                            jxObj.put("time_buffer", Tools.BytesToBase64(resp.stEvent.utctime).trim());
                            jxObj.put("event", resp.stEvent.event);
                            jxObj.put("status", resp.stEvent.status);
                            jxObj.put("endflag", resp.endflag);

                            jaRetEvent.put(jxObj);
                        }
                    }
                }
                return jaRetEvent;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return null;
    }

    /**
     * Same request, reading and parsing as GetEventList, without the time log line.
     */
    public JSONArray GetEventList_NEW2(int channel, long time_st, long time_ed, int eventStatus, int Internal_Outside_CloudAPI, int Category, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel < 0)
                channel = 0xFF;

            int Nmaxtotal = -1;
            JSONArray jaRetEvent = new JSONArray();
            byte[] request = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, time_st, time_ed, (byte)0, (byte)0);
            try {
                byte[] RespBuf = new byte[8*1024];

                // drop stale list-event responses left from an earlier request
                for (int retry = 0; retry < 5; retry++) {
                    if (!GetCommand(0, 793, RespBuf, 20)) {
                        break;
                    }
                }

                if (SendCommand(0, 792, request, 3)) {
                    for (int retry = 0; retry < 5; retry++) {
                        if (!GetCommand(0, 793, RespBuf, timeout / 4)) {
                            break;
                        }

                        P2PCommand.SMsgAVIoctrlListEventResp resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                        resp.total = P2PCommand.Packet.byteArrayToInt_Big(RespBuf, 4, 4);
                        resp.index = RespBuf[8];
                        resp.endflag = RespBuf[9];
                        resp.count = RespBuf[10];
                        resp.reserved = RespBuf[11];
                        resp.stEvent = new P2PCommand.SAvEvent();

                        Tools.Log_2.Print(2, _UID + " get data : " + resp.index + "/" + resp.count + "/" + resp.total);

                        if (resp.endflag == 2) {
                            JSONObject jxObj = new JSONObject();
                            jxObj.put("endflag", resp.endflag);
                            jaRetEvent.put(jxObj);
                            break;
                        }
                        if (resp.total <= 0) {
                            break;
                        }

                        if (Nmaxtotal < resp.total) {
                            Nmaxtotal = resp.total;
                        }

                        for (int index = 0, offset = 0; index < resp.count && offset < RespBuf.length; index++) {
                            try {
                                offset = (P2PCommand.SAvEvent.getTotalSize() * index) + 12;
                                System.arraycopy(RespBuf, offset, resp.stEvent.utctime, 0, resp.stEvent.utctime.length);
                                resp.stEvent.event = RespBuf[offset + 8];
                                resp.stEvent.status = RespBuf[offset + 9];
                                resp.channel = RespBuf[offset + 10];
                                System.arraycopy(RespBuf, offset + 10, resp.stEvent.reserved, 0, resp.stEvent.reserved.length);


                                P2PCommand.STimeDay stTime = new P2PCommand.STimeDay(resp.stEvent.utctime);

                                if (stTime.year > 0) {
                                    if ((channel == 0xFF) || (resp.channel == (channel + 1))) {
                                        JSONObject jxObj = new JSONObject();
                                        jxObj.put("channel", resp.channel);
                                        try {
                                            jxObj.put("localtime", stTime.getTimeInMillis(false));
                                            jxObj.put("utctime", stTime.getTimeInMillis(true));
                                            jxObj.put("time_buffer", Tools.BytesToBase64(resp.stEvent.utctime).trim());
                                            jxObj.put("event", resp.stEvent.event);
                                            jxObj.put("status", resp.stEvent.status);

                                            jaRetEvent.put(jxObj);

                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }

                        if (resp.endflag > 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return jaRetEvent;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return null;
    }

    /**
     * Command 1068: little-endian channel at 0 and the resolution byte at 5 of the reply; -1 when
     * the slot is closed or no reply arrives.
     */
    public int GetResolution(int channel, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlGetResolutionReq.parseContent(_avChID[channel], channel);
                byte[] resultData = SendCommandAndWaitResp(channel, 1068, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlGetResolutionResp resp = new P2PCommand.SMsgAVIoctrlGetResolutionResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                    resp.nResolution = resultData[5];

                    Tools.Log_2.Print(2, _UID + " Get Resolution  : " + resp.nResolution);
                    return resp.nResolution;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Command 1066; returns the little-endian int at 4 of the reply.
     */
    public int SetResolution(int channel, byte resolution, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(_avChID[channel], resolution);
                byte[] resultData = SendCommandAndWaitResp(channel, 1066, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlSetResolutionResp resp = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
                    resp.nResolution = P2PCommand.Packet.byteArrayToInt_Little(resultData, 4);

                    Tools.Log_2.Print(2, _UID + " Set Resolution : " + resolution);
                    return resp.nResolution;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Command 802; returns the quality byte at 4.
     */
    public int GetStreamCtrl(int channel, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(_avChID[channel]);
                byte[] resultData = SendCommandAndWaitResp(channel, 802, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlGetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlGetStreamCtrlResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                    resp.quality = resultData[4];

                    Tools.Log_2.Print(2, _UID + " Get StreamCtrl  : " + resp.quality);

                    return resp.quality;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Command 800; after a reply the slot's buffers are cleared and the int at 0 is returned.
     */
    public int SetStreamCtrl(int channel, byte quality, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {
                byte[] request = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(_avChID[channel], quality);
                byte[] resultData = SendCommandAndWaitResp(channel, 800, request, timeout);
                if (resultData != null) {
                    ClearAllBuffer(channel);
                    P2PCommand.SMsgAVIoctrlSetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
                    resp.result = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);

                    Tools.Log_2.Print(2, _UID + " Set StreamCtrl : " + quality);

                    return resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Command 882; returns the mode byte at 5.
     */
    public int GetVideoFlipMode(int channel, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlGetVideoModeReq.parseContent(_avChID[channel]);
                byte[] resultData = SendCommandAndWaitResp(channel, 882, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoModeResp resp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                    resp.mode = resultData[5];

                    Tools.Log_2.Print(2, _UID + " Get video flip mode  : " + resp.mode);
                    return resp.mode;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }


	/**
	 * Command 880; the reply is read like the get reply, with the mode byte at 5.
	 */
	public int SetVideoFlipMode(int index, byte mode, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 880, P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent(_avChID[index], mode), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlGetVideoModeResp CurrMode = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
					
					CurrMode.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
					CurrMode.mode = bResult[5];
											
					Tools.Log_2.Print( 2, _UID + " Get video flip mode  : " + CurrMode.mode);
				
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
	
	/**
	 * Command 866; mode byte at 4.
	 */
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
					
					env.channel = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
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
	
	/**
	 * Command 864; result byte at 4.
	 */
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
	 * Command 806; the sensitivity is the little-endian int at 4.
	 */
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
	

	/**
	 * Command 804; result byte at 0.
	 */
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
	
	/**
	 * Command 786; the record type is the int at 4.
	 */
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
	
	/**
	 * Command 784; result byte at 0.
	 */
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
	 * Command 832 on slot 0 with a 2048-byte reply: the entry count as a little-endian int at 0,
	 * then entries of SWifiAp.getTotalSize() bytes from byte 4. Entries with an empty SSID are
	 * skipped. Null when no reply arrives or on an error.
	 */
	public JSONArray GetWifiList(int timeout)
	{
		JSONArray jsArray = null;
		
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			
			byte[] bResult = SendCommandAndWaitResp(0, 832, P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent(), 2048, timeout);
		
			if (bResult != null)
			{
				jsArray = new JSONArray();
				
				P2PCommand.SMsgAVIoctrlListWifiApResp AP = new P2PCommand.SMsgAVIoctrlListWifiApResp();
				
				int cbSize = P2PCommand.SWifiAp.getTotalSize();
				
				AP.number = com.torsavio.cloud.P2PCommand.Packet.byteArrayToInt_Little(bResult, 0);
				
				for(int i = 0; i < AP.number; i++)
				{
					// each entry: 32-byte SSID followed by mode, enctype, signal and status bytes
					int offset = i * cbSize + 4;
					
					// Only the entry's start is checked; an entry running past the buffer throws,
					// and the whole list becomes null.
					if (offset >= bResult.length)
						break;
					
					byte [] ssid = new byte[32];
					
					byte mode    = bResult[offset + 32];
					byte enctype = bResult[offset + 33];
					byte signal  = bResult[offset + 34];
					byte status  = bResult[offset + 35];
					
					System.arraycopy(bResult, offset, ssid, 0, ssid.length);
	
					// Logs the raw 32 bytes, padding included.
					Tools.Log_2.Print(2, "SSID : " + new String(ssid, "UTF-8"));
					
					JSONObject js = new JSONObject();
					
					String s = Tools.ExtTrim(ssid);
					
					if (s.length() > 0)
					{
						js.put("ssid", s);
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
			jsArray = null;
		}
		
		if (jsArray == null)
			Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return jsArray;
	}
  
	/**
	 * Command 834 on slot 0 with SSID, password, mode and encryption type; true when a reply
	 * arrives.
	 */
	public boolean SetWifi(String ssid, String psd, int mode, int  enctype, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			// mode and enctype are cast to a byte, keeping only the low 8 bits (300 becomes
			// 44). getBytes() uses the platform default charset, and a null ssid or psd throws and
			// ends up as false.
			byte[] bResult = SendCommandAndWaitResp(0, 834, P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), psd.getBytes(), (byte)mode, (byte)enctype), timeout);
			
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
	

	
	/**
	 * Command 818 on slot index with the old and the new password.
	 */
	public boolean SetPassword(int index, String oldPSD, String newPSD, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 818, P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(oldPSD, newPSD), timeout);
				if(bResult != null)
				{		
					// Success means a response arrived; the device's verdict is not parsed.
					// Reconnects log in with the new code from now on.
					_Password = newPSD;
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
	
    /**
     * Command 896; true when byte 5 of the reply is positive.
     */
    public boolean SetFormatStorage(int index, int type, int timeout)
    {
    	boolean bSuccess = false;
    	
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 896, P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(_avChID[index]), timeout);
				
				if (bResult != null)
				{
					P2PCommand.SMsgAVIoctrlFormatExtStorageResp resp = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();
					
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
		
		if (!bSuccess)
			Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return false;
    }
   
    /**
     * Command 1044; the overwrite mode is byte 4.
     */
    public int GetOverWritingMode(int index, int timeout)
	{
		try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1044, P2PCommand.SMsgAVIoctrlGetOverWritingReq.parseContent(_avChID[index], 0), timeout);
				
				if (bResult != null)
				{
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
	
    /**
     * Command 1046; returns the int at 4.
     */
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
 
    /**
     * Command 1050; the duration is the signed byte at 4, so values above 127 come back negative.
     */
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
					int duration = bResult[4];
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
    
    /**
     * Command 1052; returns the int at 4.
     */
    public int SetRecordingDuration(int index, int resoluation, int timeout)
    {
    	try
		{
			Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );
			
			if (index >= 0 && index < _avChID.length && _avChID[index] >= 0)
			{
				byte[] bResult = SendCommandAndWaitResp(index, 1052, P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(_avChID[index], resoluation), timeout);
				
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
    
    /**
     * Command 1058; returns the int at 4.
     */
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
    /**
     * Command 1060; returns the int at 4.
     */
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
    
    /**
     * Command 1064 with type; returns the int at 4.
     */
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
    
    /**
     * Command 1062; returns the int at 4.
     */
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
    
    /**
     * Command 1074; returns the int at 4.
     */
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


	/**
	 * Command 1072; channel goes into the request beside the slot's channel ID, and the int at 4
	 * is returned.
	 */
	public int SetDeviceAlarm(int index, int channel, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (0 <= index && index < _avChID.length && _avChID[index] >= 0) 
			{
				byte[] abyBuf = P2PCommand.SMsgAVIoctrlSetDeviceAlarmReq.parseContent(_avChID[index], channel);
				byte []_abyBuf=SendCommandAndWaitResp(index, 1072 , abyBuf, timeout);

				if( _abyBuf!=null)
				{
					P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp _change = new P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp();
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
	/**
	 * Command 1090; returns the int at 4.
	 */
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
	/**
	 * Command 1088; returns the int at 4.
	 */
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
	/**
	 * Command 1078; returns the int at 4.
	 */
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
	/**
	 * Command 1076; returns the int at 4.
	 */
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
	/**
	 * Command 1550 on slot 0, with the name as UTF-8 in a 256-byte zero-padded field and index in
	 * the request. A null name or one over 256 bytes throws and gives false.
	 */
	public boolean AddRoomInfo(int index, String roomName, int timeout) 
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[] name = roomName.getBytes("UTF-8");
			byte[] name_buf = new byte[256];
			System.arraycopy(name, 0, name_buf, 0, name.length);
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
	/**
	 * Command 1554 on slot 0 with index and room ID.
	 */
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
	/**
	 * Sends 1548 on slot index, then reads 1549 replies until the rooms collected reach the
	 * reported total or a read times out. Header: index, total, start index and a count at 0, 4, 8
	 * and 12; 200-byte records follow from byte 16.
	 */
	public JSONArray GetRoomInfo(int index, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (SendCommand(index, 1548 , P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(index))) 
			{
				JSONArray rooms = new JSONArray();
				byte[] data = new byte[2048];

				while (true) 
				{
					if (GetCommand(index, 1549 , data, timeout)) 
					{
						int _index = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
						int total = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
						int needstartindex = P2PCommand.Packet.byteArrayToInt_Little(data, 8);
						int reerved 	   = P2PCommand.Packet.byteArrayToInt_Little(data, 12);
						// Example: total 12 with count 5 gives 5 records here; a count of 0 uses
						// total.
						int rcount = reerved > 0 ?  Math.min(reerved, total): total;
						Tools.Log_2.Print(2, _UID + " GetRoomInfo : " + index+ "/" + rcount+ "/" + total);
						byte[] name_buff = new byte[64];
						byte[] sensors_buff = new byte[128];
						int totalSize = name_buff.length + sensors_buff.length + 4 + 4;
						for (int startIndex = 0; startIndex < rcount; startIndex++) 
						{
							int calculate = 16 + startIndex * (totalSize);
							// With the 2048-byte buffer a reply yields ten records at most: record
							// 10 would start at 2016 and end past the buffer.
							if (calculate + totalSize >= data.length) {
								break;
							}

							// Record layout: int ID, 64-byte name, int sensor count at 68, then
							// 128 bytes of sensor IDs from 72.
							System.arraycopy(data, calculate + 4, name_buff, 0, name_buff.length);
							System.arraycopy(data, calculate + 8 + name_buff.length, sensors_buff, 0, sensors_buff.length);

							int roomId = P2PCommand.Packet.byteArrayToInt_Little(data, calculate);
							int sensorCount = P2PCommand.Packet.byteArrayToInt_Little(data, calculate + 4 + name_buff.length);

							// Rooms with an ID of 0 or less are skipped and not counted, so a
							// reply with such rooms can end the loop only by timeout.
							if (roomId > 0) 
							{
								String name = Tools.ExtTrim(name_buff);
								JSONArray sesorsArrays = new JSONArray();
								// At most 32 IDs fit in 128 bytes; IDs of 0 or less are left out.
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
	/**
	 * Builds the record GetRoomInfo reads (ID, name at 4, sensor count at 68, sensor IDs from 72)
	 * in a 1024-byte body and sends it as 1552. The ID must be positive; a missing name or sensor
	 * list throws and gives false.
	 */
	public boolean SetRoomInfo(int index, JSONObject room, int timeout)
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			int id = room.optInt("id",-1);
			JSONArray sensors = room.optJSONArray("sensors");
			if(id <= 0){
				return false;
			}
			String name = room.optString("name",null);
			byte[] body = new byte[1024];

			byte[] o_data_buff = P2PCommand.Packet.intToByteArray_Little(id);

			byte[] _name = name.getBytes("UTF-8");
			System.arraycopy(o_data_buff, 0, body, 0, 4);
			System.arraycopy(_name, 0, body, 4 , _name.length);
			System.arraycopy(P2PCommand.Packet.intToByteArray_Little(sensors.length()), 0, body, 68, 4);
			// Up to 238 IDs fit before the body ends, (1024 - 72) / 4; more make the copy throw
			// and give false.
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
	/**
	 * Command 1536 on slot 0 with a 4096-byte reply; the header is as in GetRoomInfo, followed by
	 * 48-byte records of ID, 16-byte name and 7 status bytes.
	 */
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
				
				// A positive count below total limits the records; otherwise total is used.
				int rcount		= (reerved >0 && reerved < total) ? reerved : total;				
				Tools.Log_2.Print(2, _UID + " GetSensorInfo : " + rcount  + "/" + total);
				byte [] name_buff = new byte[16];
				byte [] sensor_other = new byte[7];
				int sensorLength  = SensorToByte(null).length;
				for(int k=0; k< rcount; k++)
				{
					int count =16+ k * sensorLength ;
					// Stops at a record that would reach the buffer end, so at most 84 records
					// fit: record 84 would start at 4048 and end at 4096.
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
	/**
	 * Command 1538 on slot 0; true when the device replies.
	 */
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
	/**
	 * Command 1542 on slot 0 with the sensor ID.
	 */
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
	/**
	 * Packs a sensor into the 48-byte record: little-endian ID at 0, name from byte 4 in the
	 * platform charset, and seven status bytes at 20 to 26. null gives an all-zero record, which
	 * callers use for its length. A missing name throws and gives null.
	 */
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
				// A name over 16 bytes runs into the status bytes, which are written afterwards;
				// one over 44 bytes throws.
				System.arraycopy(name.getBytes(), 0, o_data, 4, name.getBytes().length);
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
	/**
	 * Needs a positive ID, then sends the packed record as 1540 on slot 0.
	 */
	public boolean SetSensorInfo(int index,  JSONObject e, int timeout) 
	{
		try 
		{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			int id = e.optInt("id",-1);
			if(id <= 0){
				return false;
			}
			// Returns true only when the device replies, like the other set calls.
			if(SendCommandAndWaitResp(0, 1540, P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(index, SensorToByte(e)), timeout) != null)
				return true;
		} 
		catch (Exception e2) {
			Tools.ExceptionMsgPrintOut(e2, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return(false);
	}	
	/**
	 * Command 1562 on slot 0; the name is cut to 256 bytes.
	 */
	public boolean AddSceneInfo(int index, String sceneName, int timeout) 
	{
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[] name_buff = new byte[256];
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
	/**
	 * Command 1570 on slot 0 with the scene ID.
	 */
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

	/**
	 * Command 1560 on slot 0, then one GetSceneDetail request per scene with a 3000 ms wait each,
	 * so three scenes can add about nine seconds. "selected" marks the scene whose ID equals the
	 * header index. Null when no scene was parsed.
	 */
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
				// Same count rule as in GetSensorInfo.
				int rcount = (reerved > 0 && reerved < total)?reerved:total;
				Tools.Log_2.Print(2, _UID + " GetSceneInfo : " + _index  + "/" + rcount  + "/" + total);
				byte[] name_buff = new byte[64];				
				for(int k=0; k< rcount; k++)
				{
					// Scene records are 68 bytes: int id then a 64-byte name, starting after the
					// 16-byte header; a record that would run past the buffer end stops the loop.
					int count = 16 + k * 68;
					if(count + 68 > _abyBuf.length){
						break;
					}
					System.arraycopy(_abyBuf, count + 4, name_buff, 0, name_buff.length);
					int scene_id= P2PCommand.Packet.byteArrayToInt_Little(_abyBuf, count);
					String scene_name = Tools.ExtTrim(name_buff);
					JSONObject json = new JSONObject();
					json.put("id", scene_id);
					json.put("name",scene_name);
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
					JSONArray sensors = GetSceneDetail(index, json.optInt("id",-1), 3000);
					if(sensors != null){
						json.put("sensors",sensors);
					}
				}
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

/**
 * Implements P2P tunnel APIs
 */

    private int _playbackIndex = -1;
    /**
     * Set by StartPlayback while it retries the channel open; StopPlayback clears it to end the
     * retries.
     */
    private boolean _IsTryToPlayback = false;

//################################################################################################
    public JSONArray GetSceneDetail(int order_id,int scene_id,int timeout)
    {
    	// Command 1564 with order ID and scene ID. The sensor count is the little-endian int at
    	// 12, and 48-byte records follow from byte 16. Null when no reply arrives or no sensor was
    	// parsed.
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
				final int SENSOR_SIZE = SensorToByte(null).length;
				final int HEAD_SIZE = 12 + 4;
				for(int i = 0; i < nSensorCount; i++)
				{
					final int OFFSET = HEAD_SIZE + (SENSOR_SIZE * i);
					// Stops at a record that would run past the received bytes, so a count larger
					// than the payload yields only the records that fit.
					if(bytes.length < (OFFSET + SENSOR_SIZE))
						break;
					
					// each sensor: 4-byte id, name, then the status bytes
					System.arraycopy(bytes, OFFSET + 4, szName, 0, szName.length);
					System.arraycopy(bytes, OFFSET + 4 + szName.length, szOtherInfo, 0, szOtherInfo.length);

					int id = P2PCommand.Packet.byteArrayToInt_Little(bytes, OFFSET + 0);
					String szName_str = Tools.ExtTrim(szName);
					
	    			JSONObject sensor = new JSONObject();
	    			sensor.put("id", id);
	    			sensor.put("name", szName_str);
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
    	// Command 1566 with the scene ID and a 256-byte name field. When no reply arrives it still
    	// sends the sensor list through SetSceneDetail, but returns false.
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
	    	int scene_id = newinfo.optInt("id",-1);
    		String newName = newinfo.optString("name", "none");
			byte[] szScene = new byte[256];
			// Copies every encoded byte of the name; a name longer than 256 bytes throws and ends
			// up on the FAIL path.
			byte[] nameBytes = newName.getBytes();
			System.arraycopy(nameBytes, 0, szScene, 0, nameBytes.length);
	     	byte[] bytes = SendCommandAndWaitResp(0, 1566, P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(scene_id, szScene) , 2048, timeout);
			if(bytes != null)
			{
				Tools.Log_2.Print(2, _UID+" edit scene :  "+newName+" SUCCESS");
				return true;
			}
			else
			{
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
    	// Packs every sensor with SensorToByte and sends them as 1568; three sensors give 144
    	// bytes. An empty list leaves the array null, which throws and gives false. The 0 and 10
    	// arguments are fixed values in the request.
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			JSONArray array = newinfo.optJSONArray("sensors");
			if(array ==  null) return false;
			byte[] szSenesArray = null;
			for(int i = 0; i < array.length(); ++i)
			{
				byte[] szSensor = SensorToByte(array.getJSONObject(i));
				if(szSenesArray == null)
					szSenesArray = new byte[(array.length() * szSensor.length)];
				System.arraycopy(szSensor, 0, szSenesArray, i * szSensor.length, szSensor.length);
			}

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
    	// Command 4188 on slot 0; status at byte 0 and the manual-format flag at byte 1.
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			byte[] bytes = SendCommandAndWaitResp(0, 4188, P2PCommand.SMsgAVIoctrlSDcard.parseContent() , 512, timeout);
			if(bytes != null)
			{
			    JSONObject jSDcard = null;
				P2PCommand.SMsgAVIoctrlSDcard sdcard = new P2PCommand.SMsgAVIoctrlSDcard();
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
    	// Command 928: three little-endian ints at 0, 4 and 8, and the zone string from byte 12.
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			byte[] bytes = SendCommandAndWaitResp(0, 928, P2PCommand.SMsgAVIoctrlTimeZone.parseContent() , 512, timeout);
			if(bytes != null)
			{
			    JSONObject jTimeZone = null;
				P2PCommand.SMsgAVIoctrlTimeZone tz = new P2PCommand.SMsgAVIoctrlTimeZone();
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
    	// Command 944 with 268 as the size field; the reply buffer is as long as the request.
    	try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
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
    	// Command 4134; returns a copy of the RecTime bytes from the start of the reply.
    	try
		{
	    	Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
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
    	// Command 4132; true when a reply arrives.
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
		// Command 4097 on slot order_id, sent without waiting. cmd, arg1 and order_id are cast to
		// bytes, so 300 becomes 44. True when the library accepts the send.
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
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
		// Command 4128 with one status byte, the same command SetPirSchedule uses.
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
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
		// Asks the device to play from timeDay, opens the channel it reports into the playback
		// slot, and starts receive threads that read that slot and report as order_id. The reply
		// holds a code at 0, the device channel at 4 and the duration at 8. A negative device
		// channel comes back in the result with no cleanup; other failures close the playback slot
		// and give null. On success A/V sync is turned off.
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
			byte[] call_header;
			// channel + order_id is the request channel and 0x10 the command value; the first two
			// ints are read back for the log.
			call_header = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel+order_id, 0x10, 0, timeDay.toByteArray());
			int nChannel = P2PCommand.Packet.byteArrayToInt_Little(call_header, 0x00);
			int nCommand = P2PCommand.Packet.byteArrayToInt_Little(call_header, 0x04);
			Tools.Log_2.Print(2, _UID+" AVIOCTRL_RECORD_PLAY_START : "+nChannel+" / "+nCommand);
			
			byte[] bytes = SendCommandAndWaitResp(order_id, 794, call_header , timeout);
			if(bytes != null)
			{
				JSONObject jPlayInfo = new JSONObject();
				int errno = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x00);
				int pbch = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x04);
				int duration = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x08);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" : "+timeDay.getTimeInMillis(true));
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" parse playback --> index = "+pbch+", state = "+errno+", duration = "+duration);
				if(pbch < 0)
				{
					jPlayInfo.put("channel", pbch);
					jPlayInfo.put("duration", duration);
					return jPlayInfo;
				}
				
				_IsTryToPlayback = true;
				// Up to three tries, each after a 300 ms pause, as long as StopPlayback has not
				// cleared the flag.
				for(int retry = 0; (retry < 3) && (_IsTryToPlayback == true); ++retry)
				{
					Thread.sleep(300L);
					// (timeout/1000)+1 goes where OpenChannel passes its flag; 3000 ms gives 4.
					_avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, (timeout/1000)+1, new int[]{-1}, pbch, _srvResend);
					if(_avChID[_playbackIndex] >= 0)
						break;
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" Try avClientStart FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
				}

				if(_avChID[_playbackIndex] < 0)
				{
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
					// With the device channel back in the slot, ClosePlaybackChannel treats the
					// slot as open and exits and stops it.
					_avChID[_playbackIndex] = pbch; //recover _avChID[_playbackIndex]
					ClosePlaybackChannel(order_id, _playbackIndex);
					return null;
				}
				// When order_id and the playback slot differ, the video thread does not clear
				// buffers on start.
				if(StartStreamThread(order_id, _playbackIndex))
				{
					// A duration of 0 or less is reported as 1000.
					if(duration <= 0) duration = 1000;
					jPlayInfo.put("channel", _playbackIndex);
					jPlayInfo.put("duration", duration);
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
		// Same as the STimeDay form with a millisecond start time and no log per retry. Here a
		// negative device channel is stored in the slot, ClosePlaybackChannel is called and null
		// is returned.
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
			byte[] bytes = SendCommandAndWaitResp(order_id, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel+order_id, 16, 0, startTime), timeout);
			if(bytes != null)
			{
				JSONObject jPlayInfo = new JSONObject();
				int errno = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x00);
				int pbch = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x04);
				int duration = P2PCommand.Packet.byteArrayToInt_Little(bytes, 0x08);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" : "+startTime);
				Tools.Log_2.Print(2, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" parse playback --> index = "+pbch+", state = "+errno+", duration = "+duration);
				if(pbch < 0)
				{
					Tools.Log_2.Print(4, _UID+" "+Tools.GetFunctionName(new Object().getClass())+" FAIL : "+Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
					// The stored value is negative, so ClosePlaybackChannel returns true after its
					// range checks and the slot keeps this code.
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
		// Returns true at once when no receive thread runs. Otherwise it ends the open retries,
		// stops the threads for both slots, sends 794 with command value 1, and closes the
		// playback slot only when the device replies. A null timeDay sends 16 zero bytes.
		try
		{
			if(_VideoThread == null && _AudioThread == null)	//have stopped
				return true;

			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
			_IsTryToPlayback = false;
			StopStreamThread(_playbackIndex);
			StopStreamThread(order_id);
			if(SendCommandAndWaitResp(order_id, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + order_id, 1, 0, (timeDay!=null)?timeDay.toByteArray():new byte[16] ), timeout) != null)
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
	/**
	 * Same stop, but the command is sent without waiting; SendCommand reports 794 as sent once its
	 * checks pass, so the playback slot is closed whenever slot and session are valid.
	 */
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
		// Command value 0 over slot 0 whatever order_id is; true when a reply arrives.
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object().getClass()));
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
		// Command value 8; success needs byte 0 of the reply to be 8 and byte 4 to be 0.
		try
		{
			Tools.Log_2.Print(2, _UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));
			byte[] bytes = SendCommandAndWaitResp(order_id, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + order_id, 8, 0, (timeDay!=null)?timeDay.toByteArray():new byte[16]), timeout);
			if(bytes != null)
			{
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

    /**
     * Wait in ms for the arm schedule calls, and the resend count SetArm_DisArmSchedule passes to
     * SendCommand.
     */
    private int _TimeOut = 3000;


    /**
     * Video receive loop for one slot: reads a frame every 10 ms, keeps rate statistics, queues
     * frames with timestamps and delivers at most one per pass through OnData. After a lost,
     * incomplete or dropped frame it withholds frames until the next key frame. It ends when
     * _avRecvChIndex turns negative or a fatal receive code arrives, and clears the parent's
     * reference on the way out.
     */
    private class VideoThread extends Thread {
        /**
         * 1 MiB receive buffer reused for every frame; StreamFrame copies each frame out of it.
         */
        private int _BUF_SIZE = 1048576;
        private P2PTunnel _Parent = null;
        /**
         * Channel reported to callbacks; differs from the receive slot during playback.
         */
        private int _avDisplayChIndex = -1;
        /**
         * Slot read from; StopStreamThread sets -1 to stop the loop.
         */
        private int _avRecvChIndex = -1;
        /**
         * Highest frame index delivered so far.
         */
        private int _PrevFrameIndex = -1;
        /**
         * Also set on every pass while frames are held back for buffering.
         */
        private boolean _IsWaitForTimeStamp = false;

        private byte[] _videoBuffer = new byte[_BUF_SIZE];
        private byte[] _audioBuffer = null;

        /**
         * Set at the first key frame; GetReceiveFirstIFrame reads it.
         */
        public boolean _isGetFirstIFrame = false;

        public VideoThread(P2PTunnel Parent, int avDisplayChIndex, int avRecvChIndex) {
            _Parent = Parent;
            _avDisplayChIndex = avDisplayChIndex;
            _avRecvChIndex = avRecvChIndex;
            _IsWaitForTimeStamp = (_avDisplayChIndex != _avRecvChIndex);
            // For live view both indexes match, and the slot's buffers are cleared so old frames
            // are not shown.
            if ( _IsWaitForTimeStamp == false)
                _Parent.ClearAllBuffer(_avRecvChIndex);

        }

        /**
         * Same stop signal StopStreamThread sends, without any waiting.
         */
        public void finish() {
            try {
                _avDisplayChIndex = -1;
                _avRecvChIndex = -1;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            }
        }

        /**
         * Codec 76 is passed to OnData as AVCodec.VCodecID_M4V and any other codec as type 0; null
         * or empty frames are skipped.
         */
        private void DeliverFrame(int avDisplayChIndex, int CodecID, byte[] videoFrame, int frameSize, long _TimeStamp, int FrameIndex) {
            try {
                // The counter is bumped before the size and null check.
                frameCount++;
                Tools.Log_2.Print(2, "PutStreamRawData : " + frameSize + "....");
                if(frameSize>0 && videoFrame!=null) {
                    if (_PrevFrameIndex < FrameIndex)_PrevFrameIndex = FrameIndex;
                    if (CodecID == 76)
                        _Parent.OnData(avDisplayChIndex, AVCodec.VCodecID_M4V, videoFrame, frameSize, _TimeStamp);
                    if (CodecID != 76)
                        _Parent.OnData(avDisplayChIndex, 0, videoFrame, frameSize, _TimeStamp);
                }
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
        }

        private int frameCount = 0;

        /**
         * write frame file
         */
        private void writeFile(String filePath, byte[] frameBuffer) {
            try {
                // Overwrites the file at filePath; errors are printed and not rethrown.
                FileOutputStream fout = new FileOutputStream(filePath);
                FileChannel fc = fout.getChannel();
                fc.write(ByteBuffer.wrap(frameBuffer));
                fc.force(true);
                fc.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int i = 0;

        @Override
        public void run() {
            try {
                byte[] frameInfo = new byte[24];
                int[] outFrameSize = new int[1];
                int[] outExpectedFrameSize = new int[1];
                int[] outFrameInfoSize = new int[1];
                int[] outFrameIndex = new int[1];
                p2pFrameInfo _FrameInfo = new p2pFrameInfo();
                ArrayList<StreamFrame> videoBufferQueue = new ArrayList<StreamFrame>();
                //
                _isGetFirstIFrame = false;
                // Statistics restart with each thread.
                _Parent._BPS = 0;
                _Parent._FrameCount = 0;
                _Parent._FailFrameCount = 0;
                _Parent._VideoStartPTS = -1;
                Tools.Log_2.Print(2,
                        _Parent._UID + " video thread start : ch " +
                                _avDisplayChIndex + "/" +
                                _avRecvChIndex + "[" + _Parent._avChID[_avRecvChIndex] + "]");
                //
                int[] ret = new int[1];
                // true at start, so nothing is shown before the first key frame.
                boolean IsCorruptFrameFlag = true;
                int FPS_Counter=0,FailFPS_Counter=0;
                long BPS_Counter=0;
                long FPS_Timer = 0;
                long BaseAVSyncTimer = 0;
                long VideoOutTick = 0;
                // Index of the last delivered frame, used only for the order check.
                int PrevousIndex = 0;
                //
                while(_avRecvChIndex >= 0 && _Parent != null) {
                    // Each pass updates the rates, reads one frame, then delivers at most one
                    // queued frame.
                    try {
                        // The 10 ms sleep caps delivery at about 100 frames a second.
                        Thread.sleep(10);
                        long tickNow = System.currentTimeMillis();
                        // Example: a 1000 ms window with 30 frames and 150,000 bytes gives _FPS 30
                        // and _BPS 1,200,000.
                        if(tickNow - FPS_Timer >= _Parent._CalcInterval) {
                            FPS_Timer = tickNow;
                            _Parent._FPS = FPS_Counter * 1000 / _Parent._CalcInterval;
                            _Parent._FailFPS = FailFPS_Counter * 1000 / _Parent._CalcInterval;
                            _Parent._BPS = BPS_Counter * 8 * 1000 / _Parent._CalcInterval;
                            FPS_Counter = 0;
                            FailFPS_Counter = 0;
                            BPS_Counter = 0;
                        }
                        outFrameSize[0] = 0;
                        outExpectedFrameSize[0] = 0;
                        outFrameIndex[0] = 0;
                        // Covers a stop signal that arrives after the loop check.
                        if(_avRecvChIndex == -1) {
                            if(_Parent != null) {
                                _Parent._VideoStartPTS = -1;
                                _Parent._VideoThread = null;
                            }
                            return;
                        }else {

                            // Single mode reads slot 0 whatever the receive index is.
                            if(!_singleMode) {
                                ret[0] = AVAPIs.avRecvFrameData2(_Parent._avChID[_avRecvChIndex],
                                        _videoBuffer, _BUF_SIZE,
                                        outFrameSize, outExpectedFrameSize,
                                        frameInfo, frameInfo.length,
                                        outFrameInfoSize, outFrameIndex);
                            }else {
                                ret[0] = AVAPIs.avRecvFrameData2(_Parent._avChID[0],
                                        _videoBuffer, _BUF_SIZE,
                                        outFrameSize, outExpectedFrameSize,
                                        frameInfo, frameInfo.length,
                                        outFrameInfoSize, outFrameIndex);
                            }
                            _receiveData_ErrorCode = ret[0];
                        }

                        // No-data codes are normal between frames and are not logged.
                        if (ret[0] < 0 && ret[0] != AVAPIs.AV_ER_DATA_NOREADY) {
                            Tools.Log_2.Print(4,
                                    "VideoThread avRecvFrame Error : " +
                                            Tools.GetAVAPIErrorDescription(ret[0]));
                        }
                        // These three codes end the thread; OnError releases the session for the
                        // first two.
                        if(ret[0] == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                            break;
                        }else if(ret[0] == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                            break;
                        }else if(ret[0] == AVAPIs.AV_ER_INVALID_SID) {
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                            break;
                        }else if(ret[0] == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                            // Counted as received and as failed; with force decode off, frames are
                            // withheld until the next key frame.
                            if(!_Parent._IsVideoForceDecode) IsCorruptFrameFlag = true;
                            else IsCorruptFrameFlag = false;
                            _Parent._FrameCount++;_Parent._FailFrameCount++;
                            FailFPS_Counter++;
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                        }else if(ret[0] == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
                            if(!_Parent._IsVideoForceDecode) IsCorruptFrameFlag = true;
                            else IsCorruptFrameFlag = false;
                            _Parent._FrameCount++;_Parent._FailFrameCount++;
                            FailFPS_Counter++;
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                        } else if(ret[0] > 0) {
                            // Parses the 24-byte header the read filled in.
                            _FrameInfo.Update(frameInfo);

                            //
                            boolean IsKeyFrame = false;
                            // Only flag value 1 counts as a key frame.
                            if(_FrameInfo._Flags == 1) IsKeyFrame = true;

                            Log.i("dddddddd", IsKeyFrame + "");
                            //
                            if(IsKeyFrame) Tools.Log_2.Print(0, "Get video Key Frame : " + outFrameIndex[0] + " -> " + _FrameInfo._CodecID + "/" + ret[0] + "/" + _FrameInfo._TimeStamp);
                            // Example: timestamp 5000 and _Reserve2 200 set the start to 4800, so
                            // this frame's PTS is 200. A key frame with index 0 resets the start
                            // again.
                            if(IsKeyFrame && (!_isGetFirstIFrame || outFrameIndex[0] == 0)) {
                                _Parent._VideoStartPTS = _FrameInfo._TimeStamp - _FrameInfo._Reserve2;
                                //
                                _isGetFirstIFrame = true;
                                // the first key frame is queued here one tick later and once more below
                                videoBufferQueue.add(new StreamFrame(outFrameIndex[0], _FrameInfo._CodecID, IsKeyFrame, _videoBuffer, ret[0], _FrameInfo._TimeStamp + 1L));
                                Tools.Log_2.Print(2,
                                        "video stream get first Key Frame : time --> " +
                                                _FrameInfo._CamID + "/" +
                                                outFrameIndex[0] + "/" +
                                                _FrameInfo._TimeStamp + " , size --> " +
                                                ret[0]);
                            }
                            _Parent._OnLineUserCount = _FrameInfo._OnlineClientNum;
                            //
                            if(_Parent._VideoStartPTS > _FrameInfo._TimeStamp) {
                                // A start later than the frame is pulled back so the PTS does not
                                // go negative.
                                Tools.Log_2.Print(3, "video start time is incorrect : " + _Parent._VideoStartPTS + " < - > " + _FrameInfo._TimeStamp);
                                _Parent._VideoStartPTS = _FrameInfo._TimeStamp;
                            }
                            //
                            videoBufferQueue.add(new StreamFrame(outFrameIndex[0], _FrameInfo._CodecID, IsKeyFrame, _videoBuffer, ret[0], _FrameInfo._TimeStamp));
                        }
                        //Process VideoStream, one frame per pass
                        while(videoBufferQueue != null && videoBufferQueue.size() > 500) {
                            // More than 500 queued frames are dropped together, and display waits
                            // for a key frame.
                            videoBufferQueue.clear();
                            IsCorruptFrameFlag = true;
                        }
                        if(videoBufferQueue != null && videoBufferQueue.size() > 0) {
                            // Frames are taken oldest first.
                            StreamFrame sf = videoBufferQueue.get(0);
                            // Starts the sync timer at the first queued frame when startup
                            // cleaning is off.
                            if(!_Parent._IsCleanBufferStartup && VideoOutTick <= 0) VideoOutTick = tickNow;
                            // A start PTS reset by SetAVSync is taken from the next frame.
                            if(_Parent._VideoStartPTS < 0) {
                                _Parent._VideoStartPTS = sf._TimeStamp;
                                _Parent._VideoCurrentPTS = 0;
                            }
                            //
                            long dwCurrentPTS = sf._TimeStamp - _Parent._VideoStartPTS;
                            // While the timer is still 0 this is true at once, so with sync on the
                            // first frame triggers a clear; after that the clear repeats every
                            // _AVSyncInterval ms.
                            boolean IsOutSyncRange = tickNow - VideoOutTick >= _Parent._AVSyncInterval;
                            if(_Parent.GetAVSync() && IsOutSyncRange) {
                                _Parent.ClearAllBuffer(_avRecvChIndex);
                                if(!IsOutSyncRange)
                                    Tools.Log_2.Print(4, "AV Sync out of range (video) : " + sf._Index + "/" + sf._TimeStamp);
                                IsCorruptFrameFlag = true;
                                VideoOutTick = tickNow;
                            }
                            //
                            long timeCurrent = tickNow - BaseAVSyncTimer;
                            // When the frame is due: the hold time plus its PTS, measured from the
                            // first delivery.
                            long timeFrame = (_Parent._VideoBufferFrameTime + dwCurrentPTS);
                            //
                            _IsWaitForTimeStamp = false;
                            // Example with a 500 ms hold: frames are held until the queue spans
                            // 500 ms of timestamps; after the first delivery a frame with PTS 1000
                            // waits until 1500 ms have passed, unless the queue already spans 500
                            // ms.
                            if(_Parent._VideoBufferFrameTime > 0) {
                                if(videoBufferQueue.get(videoBufferQueue.size() - 1)._TimeStamp - sf._TimeStamp < _Parent._VideoBufferFrameTime) {
                                    if(BaseAVSyncTimer > 0) {
                                        if(timeCurrent < timeFrame) _IsWaitForTimeStamp = true;
                                        else _IsWaitForTimeStamp = false;
                                    } else
                                        _IsWaitForTimeStamp = true;
                                }
                            }
                            // Held frames stay queued while the next pass reads more.
                            if(_IsWaitForTimeStamp) continue;
                            if(sf._Index < PrevousIndex) {
                                Tools.Log_2.Print(3,
                                        "video Frame Index Error : " +
                                                PrevousIndex + " -> " +
                                                sf._Index);
                            }

                            // The first delivery fixes the base time for later due times.
                            if(BaseAVSyncTimer <= 0) BaseAVSyncTimer = tickNow;
                            PrevousIndex = sf._Index;
                            _Parent._VideoCurrentPTS = dwCurrentPTS;
                            _Parent._FrameCount++;
                            FPS_Counter++;
                            // Removed even when it is withheld below, so withheld frames are
                            // dropped rather than delayed.
                            videoBufferQueue.remove(0);
                            // after a corrupt frame, wait for the next key frame
                            if(IsCorruptFrameFlag) {
                                // A key frame lifts the hold and is delivered itself.
                                if(sf._isKeyFrame) IsCorruptFrameFlag = false;
                            }
                            if(IsCorruptFrameFlag) continue;
                            if(sf._Buf == null || sf._Buf.length <= 0) continue;
                            // Counts bytes; the rate update multiplies by 8.
                            BPS_Counter += sf._Buf.length;
                            if(_FrameInfoDebug)
                                Tools.Log_2.Print(3, "Get video Frame : " + _FrameInfo._CamID + "/" + sf._Index + " -> " + sf._isKeyFrame + "/" + sf._Buf.length + "/" + sf._TimeStamp + "/" + dwCurrentPTS);
                            // Passes the PTS relative to the stream start.
                            DeliverFrame(_avDisplayChIndex, sf._Codec, sf._Buf, sf._Buf.length, dwCurrentPTS, sf._Index);
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
                try {
                    if(videoBufferQueue != null) videoBufferQueue.clear();
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            } catch (Error err) {
                // On a JVM Error the parent's references are cleared before the error is rethrown.
                if(_Parent != null) {
                    _Parent._VideoStartPTS = -1;
                    _Parent._VideoThread = null;
                }
                throw err;
            }
            // Clears the parent's video reference and start PTS on every normal exit.
            if(_Parent != null) {
                _Parent._VideoStartPTS = -1;
                _Parent._VideoThread = null;
                Tools.Log_2.Print(2, "VideoThread : Close");
            } else
                Tools.Log_2.Print(2, "VideoThread : Close");
        }
    }

    /**
     * Command 4154 with four zero bytes and a 4-byte reply buffer, waiting _TimeOut; returns the
     * raw reply.
     */
    public byte[] GetArm_DisArmSchedule() {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buffer = SendCommandAndWaitResp(0, 4154, new byte[4], 4, _TimeOut);
            if (buffer != null) return buffer;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Reports whether the request was sent. The device's reply is not read.
     */
    public boolean SetArm_DisArmSchedule(byte[] params) {

        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // The third argument is the resend count, so 3000 is clamped to 3.
            return SendCommand(0, 4152, params, _TimeOut);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Command 4130 with the camera in byte 0 of a 36-byte request. The reply holds the camera at
     * byte 0 and seven entries spread over 7-byte columns: week from byte 1, start hour from 8,
     * start minute from 15, end hour from 22 and end minute from 29. Example: entry 2 reads bytes
     * 3, 10, 17, 24 and 31.
     */
    public JSONArray GetPirSchedule(int Camera, int Timeout){
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] buffer = new byte[4 * 9];

            buffer[0] = (byte) Camera;

            buffer = SendCommandAndWaitResp(0, 4130, buffer, buffer.length, Timeout);
            if (null != buffer) {
                JSONArray jsonArray = new JSONArray();
                for(int i=0;i<7;i++){
                    JSONObject object = new JSONObject();
                    object.put("Camera",buffer[0]);
                    object.put("week",buffer[i+1]);
                    object.put("StartDateHour",buffer[i+1+7]);
                    object.put("StartDateMinute",buffer[i+1+14]);
                    object.put("EndDateHour",buffer[i+1+21]);
                    object.put("EndDateMinute",buffer[i+1+28]);
                    jsonArray.put(object);
                }
                return jsonArray;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Writes the layout GetPirSchedule reads, with the camera from the first object, and sends it
     * as 4128. Needs seven objects with all five keys; a missing one throws and gives false.
     * Values are cast to bytes.
     */
    public boolean SetPirSchedule(int Camera, int connect_mode, JSONArray jsonArray, int Timeout){
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] buf = new byte[4 * 9];

            buf[0] = (byte) Integer.parseInt(jsonArray.getJSONObject(0).get("Camera").toString());
            for(int i=0;i<7;i++){
                buf[i+1] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("week").toString());
                buf[i+1+7] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("StartDateHour").toString());
                buf[i+1+14] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("StartDateMinute").toString());
                buf[i+1+21] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("EndDateHour").toString());
                buf[i+1+28] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("EndDateMinute").toString());
            }

            return SendCommandAndWaitResp(0, 4128, buf, buf.length, Timeout) != null;

        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        // Parsing or sending threw, so the schedule was not set.
        return false;
    }

    /**
     * Command 4106 with the camera at byte 14 of a 24-byte request; returns the raw 24-byte reply,
     * or null.
     */
    public byte[] GetBatteryStatus(int Camera, int Timeout) {
        try {
            Tools.Log_2.Print(0, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] buf = new byte[6 * 4];
            buf[14] = (byte)Camera;
            return SendCommandAndWaitResp(0, 4106, buf, buf.length, Timeout);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Command 4148 with four zero bytes and a 64-byte reply buffer.
     */
    public byte[] GetPairCamera(int Timeout){

        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] buf = new byte[1 * 4];

            byte[] buffer = SendCommandAndWaitResp(0, 4148, buf, 16*4, Timeout);

            if (null != buffer) {

                Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");

                return buffer;

            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Command 4146 with Value in one byte; returns the raw 64-byte reply.
     */
    public byte[] SetPairCamera(int Value, int timeOut) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] buf = new byte[1];
            buf[0] = (byte)Value;
            byte[] buffer = SendCommandAndWaitResp(0, 4146, buf, 16*4, timeOut);

            if (null != buffer) {

                Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");

                return buffer;

            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Command 4150 with Value in one byte and a 65-byte reply buffer.
     */
    public byte[] DeletePairCamera(int Value, int timeOut){
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] buf = new byte[1];
            buf[0] = (byte)Value;
            byte[] buffer = SendCommandAndWaitResp(0, 4150, buf, 16*4+1, timeOut);

            if (null != buffer) {

                Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " successsuccess");

                return buffer;

            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    @Override
    public void SendReceivedFirstIFrameCommand() {
        // Sends 4098 on a new thread over the video thread's receive slot. Nothing is sent when no
        // video thread runs, and a stopping thread's -1 slot makes SendCommand return false.
        try {
            Thread startThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_VideoThread != null) {
                            Tools.Log_2.Print(2, "Received First Key Frame --> Send P2PCommand.IOTYPE_USER_IPCAM_RECEIVE_FIRST_IFRAME");
                            SendCommand(_VideoThread._avRecvChIndex, 4098, new byte[1]);
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
            startThread.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
    }


    @Override
    public void CloseTCPService() {

    }

    public  boolean IsOnly2_Camera()
    {
        return true;
    }

    /**
     * Audio Thread class used by P2PTunnel
     */
    private class AudioThread extends Thread{
        /**
         * Receive buffer size; 2048 unless the five-argument constructor sets it.
         */
        private int _BUF_SIZE = 2048;
        private P2PTunnel _Parent = null;
        private int _avDisplayChIndex = -1;
        private int _avRecvChIndex = -1;

        /**
         * Uses avChIndex as both display and receive index.
         */
        public AudioThread(P2PTunnel Parent,
                           int avChIndex,
                           int avRecvChIndex,
                           int type) {
            _Parent = Parent;
            _avDisplayChIndex = avChIndex;
            _avRecvChIndex = avChIndex;
        }

        /**
         * The buffer size comes from BufSize; StartStreamThread passes 8000.
         */
        public AudioThread(P2PTunnel Parent,
                           int avDisplayChIndex,
                           int avRecvChIndex,
                           int BufSize,
                           int type) {
            _Parent = Parent;
            _BUF_SIZE = BufSize;
            _avDisplayChIndex = avDisplayChIndex;
            _avRecvChIndex = avRecvChIndex;
        }

        /**
         * Close Thread and reset the value of variables.
         */
        public void finish(){
            try{
                _avDisplayChIndex = -1;
                _avRecvChIndex = -1;
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Clear all Audio Buffer
         */
        public void ClearRemainBuffer(){
            // Reads remaining audio frames while reads return data. Returns at once when the
            // receive index is -1, which StopStreamThread sets before the thread ends, so a normal
            // stop skips this drain.
            try{
                if (_avRecvChIndex == -1) return ;

                byte[] frameBuffer = new byte[_BUF_SIZE];
                byte[] frameInfo = new byte[24];
                int[] pFrmNo = new int[1];
                while (AVAPIs.avRecvAudioData(_Parent._avChID[_avRecvChIndex], frameBuffer, frameBuffer.length, frameInfo, frameInfo.length, pFrmNo) > 0){
                    Thread.sleep(1);
                }
            }catch(Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Main method of Audio Thread
         */
        @Override
        public void run(){
            // Checks the buffered frame count every millisecond, reads a frame only when at least
            // two are buffered, and delivers the oldest queued frame each pass. Fatal codes end
            // the loop; the finally block drains and clears the parent's references.
            try {
                Tools.Log_2.Print(2, _Parent._UID + " audio thread start : ch " + _avDisplayChIndex + "[" + _Parent._avChID[_avDisplayChIndex] + "]");

                byte[] frameBuffer = new byte[_BUF_SIZE];
                byte[] frameInfo = new byte[24];
                int[] pFrmNo = new int[1];
                int _ret;
                p2pFrameInfo frameInfo2 = new p2pFrameInfo();
                StreamFrame sAudioFrame = null;
                ArrayList<StreamFrame> dataQueue = new ArrayList<StreamFrame>(); // PTS

                _Parent._AudioStartPTS = -1;

                // Also ends once audio is marked as muxed into the video stream.
                while (_avRecvChIndex>=0 && _Parent!=null && (_Parent._isAVMuxTogether==false)) {
                    try {
                        Thread.sleep(1);

                        // Single mode reads slot 0.
                        if (P2PTunnel.this._singleMode)
                            _ret = AVAPIs.avCheckAudioBuf(_Parent._avChID[0]);
                        else
                            _ret = AVAPIs.avCheckAudioBuf(_Parent._avChID[_avRecvChIndex]);



                        // Other errors go to OnError on every pass, and polling continues.
                        if (_ret < 0 && _ret != AVAPIs.AV_ER_DATA_NOREADY) {// error
                            Tools.Log_2.Print(0, "Get Audio Frame : _ret < 0");
                            _Parent.OnError(_avDisplayChIndex, 128, _ret, _Parent._UID + " init audio Fail");
                            continue;
                        } else if (_ret == AVAPIs.AV_ER_DATA_NOREADY) {// no data
                            Tools.Log_2.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");
                            Thread.sleep(1);
                            continue;
                        } else if (_ret < 2) {// fewer buffered frames than needed
                            Tools.Log_2.Print(0, "Get Audio Frame : _ret < _wait4packet");
                            Thread.sleep(1);
                            continue;
                        } else {
                            if (P2PTunnel.this._singleMode)
                                _ret = AVAPIs.avRecvAudioData(_Parent._avChID[0], frameBuffer, frameBuffer.length, frameInfo, frameInfo.length, pFrmNo);
                            else
                                _ret = AVAPIs.avRecvAudioData(_Parent._avChID[_avRecvChIndex], frameBuffer, frameBuffer.length, frameInfo, frameInfo.length, pFrmNo);




                            // These three codes end the thread; OnError releases the session for
                            // the first two.
                            if (_ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                break;
                            } else if (_ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                break;
                            } else if (_ret == AVAPIs.AV_ER_INVALID_SID) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                break;
                            } else if (_ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                continue;
                            } else if (_ret < 0) // other error
                                continue;
                            else if (_ret > 0) {
                                frameInfo2.Update(frameInfo);
                                // StreamFrame copies the bytes, so the buffer can be reused on the
                                // next read.
                                sAudioFrame = new StreamFrame(pFrmNo[0], frameInfo2._CodecID, false, frameBuffer, _ret, frameInfo2._TimeStamp);

                                dataQueue.add(sAudioFrame);
                                // The first frame fixes the start for relative audio PTS.
                                if (_Parent._AudioStartPTS<0)
                                    _Parent._AudioStartPTS = frameInfo2._TimeStamp;
                            }
                        }

                        // More than 500 queued frames are dropped at once.
                        if (dataQueue.size()>500)
                            dataQueue.clear();

                        if (dataQueue.size()>0) {
                            sAudioFrame = dataQueue.get(0);
                            // PTS relative to the first audio frame, also kept in
                            // _AudioCurrentPTS.
                            long pts = sAudioFrame._TimeStamp - _Parent._AudioStartPTS;
                            long diff = Math.abs(pts - _Parent._VideoCurrentPTS);

                            Tools.Log_2.Print(0,"Get Audio Frame : " + sAudioFrame._Index + " -> " + sAudioFrame._TimeStamp + "/" + pts);
                            _Parent._AudioCurrentPTS = pts;
                            dataQueue.remove(0);
                            // Only codec 140 reaches the callback, as IO type 128, which OnData
                            // routes to audio; other codecs are dropped.
                            if (frameInfo2._CodecID == 140)
                                _Parent.OnData(_avDisplayChIndex, 128, sAudioFrame._Buf, sAudioFrame._Buf.length,_Parent._AudioCurrentPTS);
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
                dataQueue.clear();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }finally {
                    // Runs on every exit.
                    ClearRemainBuffer();
                    if(_Parent!=null){
                        _Parent._AudioStartPTS = -1;
                        _Parent._AudioThread = null;
                    }
            }
            Tools.Log_2.Print(2, "AudioThread : Close");
        }
    }










    /**
     * Static switch for a log line per delivered frame in every VideoThread.
     */
    public static boolean _FrameInfoDebug = false;



    /**
     * Online client count from the latest video frame header.
     */
    private int _OnLineUserCount = 0;
    /**
     * One received frame holding its own copy of the bytes.
     */
    private class StreamFrame {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean _isKeyFrame = false;
        public StreamFrame(int index, int codec, boolean isKeyFrame, byte[] buf, int size, long ts) {
            try {
                _Index = index;
                _isKeyFrame = isKeyFrame;
                _Codec = codec;
                _TimeStamp = ts;
                // A size above the source length leaves a zeroed buffer of that size and a
                // negative size leaves _Buf null; both errors are swallowed, and VideoThread skips
                // null or empty buffers.
                _Buf = new byte[size];
                System.arraycopy(buf, 0, _Buf, 0, _Buf.length);
            } catch(Exception ex) {
            }
        }
    }


	/**
	 * Order matters: failures are negative, Disconnect is 0, and the connected states rise from
	 * Connected 2 through Retrieving 3 to Streaming 4. IsConnected, StopStream and
	 * SetConnectStatus compare these values.
	 */
	public static class ConnectStatus {
		static public final int Connected = 2;
		static public final int Connecting = 1;
		static public final int Disconnect = 0;
		static public final int Initial = -1;
		static public final int MaxSession = -8;
		static public final int NoRespone = -3;
		static public final int Offline = -5;
		static public final int Reset = -2;
		static public final int Retrieving = 3;
		static public final int SessionFail = -6;
		static public final int Streaming = 4;
		static public final int Unknown = -255;
		static public final int Unlicense = -7;
		static public final int WrongPassword = -4;
	}

	/**
	 * Decoded 24-byte frame header shared by both receive threads.
	 */
	public static class p2pFrameInfo
	{
		public short _CodecID = 0;
		public byte _Flags = 0;
		public byte _CamID = -1;
		public byte _OnlineClientNum = 0;
		public byte[] _Reserve1 = new byte[3];
		public int _Reserve2 = 0;
		public long _TimeStamp = 0;

		public p2pFrameInfo() {}

		public p2pFrameInfo(byte[] b) {
			try
			{
				Update(b);
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
		}

		/**
		 * Layout: 2-byte codec, flags at 2, camera at 3, online clients at 4, reserve bytes 5-7, a
		 * 4-byte value at 8 and the 4-byte timestamp at 12; bytes 16 to 23 are not read.
		 */
		public boolean Update(byte[] b) {
			try {
				if(null != b && b.length >= 24) {
					// Big-endian frame header; returns false when the buffer is too short
					_CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(b, 0, 2);
					_Flags =  b[2];
					_CamID =  b[3];
					_OnlineClientNum =  b[4];
					_Reserve1[0] =  b[5];
					_Reserve1[1] =  b[6];
					_Reserve1[2] =  b[7];
					_Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(b, 8, 4);
					_TimeStamp = P2PCommand.Packet.byteArrayToInt_Big(b, 12, 4);
					return true;
				}
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
			return false;
		}
	}




/**
 * Keeps the tunnel passed to its constructor in _Outer.
 */
class P2PTunnel$24
{
    final P2PTunnel _Outer;

    P2PTunnel$24(P2PTunnel Tunnel)
    {
        _Outer = Tunnel;
    }
}
}
