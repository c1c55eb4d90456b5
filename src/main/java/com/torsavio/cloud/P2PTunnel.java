package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import org.json.JSONObject;

//P2P
public class P2PTunnel extends AbstractObject.ITunnel
{
	private boolean						isFromLiveView = false;
	private String 						_UID = "";
	private String 						_Account = "";
	private String 						_Password = "";
	//---------------------------------------------------------------
	private boolean						_CreatingSessionLock = false;
	private int							_AllocatedSessionID = -1;
	private int 						_avSessionID = -1;
	private int							_srvType[] = { -1 };
	private int[]						_srvResend = { 1 };
	private int 						_avChID[] = { -1, -1 };
	private int							_MaxChannelCount = _avChID.length;
	private boolean						_isAVMuxTogether = false;
	private VideoThread					_VideoThread = null;
	private AudioThread					_AudioThread = null;
	private Thread						_KeepAliveThread = null;

	private long                        _prevIsAliveCheckTime = 0;
	private boolean						_needSendKeepAlive = true;
	private boolean				    	_forceRLYMode = false;
	private boolean						_singleMode = false;
	private boolean						_ShareLiveviewChannel = false;
	private  	JSONObject				_TunnelInfo = new JSONObject();
	private	 	int						_StreamCount = -1;
    private AbstractObject.IAudioDataCallback 			_AudioCallback = null;



	private boolean TryToStart()
	{
		boolean ret = false;
		
		try
		{
			synchronized (this)
			{
				if(IsCreating())
					return ret;

				if(IsAlive())
					return true;
				
				// Set inside the monitor so a second caller sees IsCreating() and returns false
				// instead of starting a parallel connect; every exit path below clears it again.
				_CreatingSessionLock = true;

				//--------------------------------------------------------------------------------
				//close channels left from a previous session
				for(int i=0; i<_avChID.length; i++)
				{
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
				_AllocatedSessionID = NewSessionID(_AllocatedSessionID);
				// Overwritten on the next line: the session ID always starts at -1000, which is
				// negative so the connect loop below runs at least once while a session ID is
				// allocated.
				_avSessionID = _AllocatedSessionID<0?_AllocatedSessionID:-1000;
	            _avSessionID = -1000;
			}
	        System.currentTimeMillis();
	        // The loop ends when a session connects, when Release() or Stop() sets
	        // _AllocatedSessionID negative from another thread, or on one of the fatal error codes
	        // listed below; any other failure retries immediately.
	        while(_AllocatedSessionID >= 0 && _avSessionID < 0)
	        {
				SetConnectStatus(-1, 1);

				//set P2P connection timeout if P2P is disable
				if(_forceRLYMode)
				{
					// Zero timeouts for the P2P and LAN attempts leave only the relay path when
					// _forceRLYMode is set.
					IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
					IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
				}
		            
		        //connect to remote site
		        if(_AllocatedSessionID >= 0)
		        	_avSessionID = IOTCAPIs.IOTC_Connect_ByUID(_UID);

				//process init connection error
				if(_avSessionID >= 0)
					break;

				Tools.Log_2.Print(2, _UID + " session connecting FAIL : "+ Tools.GetIOTCAPIErrorDescription(_avSessionID));
				// On -14 a fresh session ID is allocated before the next attempt; the other
				// retryable codes reuse the current one.
				if(_avSessionID == -14)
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
	        // Cleared whatever the outcome, so a later Release() or Stop() has no pending
	        // allocation to cancel.
	        _AllocatedSessionID = -1;
			if(_avSessionID >= 0)
			{
				_TunnelInfo.put("SessionID", _avSessionID);
				Tools.Log_2.Print(2, _UID + " session builded : "+_avSessionID);
				Tools.Log_2.Print(2, _UID + " -------- session init success --------");

				//--------------------------------------------------------------------------------------------------------
				//open video channel
				int open_session_error_code = _avSessionID;
				if(OpenChannel(0) == true)
				{
					if(_singleMode)
						ResetRXFW_Update(_avSessionID, 2000);

					//confirm stream count
					_StreamCount = GetStreamCount(2000);
					// With only two channel slots, one stream is used regardless of what the
					// device reports; a zero or negative report also falls back to one stream.
					if(_MaxChannelCount <= 2)
						_StreamCount = 1;
					if(_StreamCount <= 0)
						_StreamCount = 1;
	
					//open the other stream channels
					for(int i=1;  i<(_avChID.length-1); i++)
					{
						if(i >= _StreamCount)
							break;
						
						if(OpenChannel(i) == false)
						{
							open_session_error_code = _avChID[i];
							break;
						}
					}

					if(open_session_error_code >= 0 && _StreamCount > 0)
					{
						if(_needSendKeepAlive)
							EnableKeepAlive(true);

						//successful
						_CreatingSessionLock = false;
						_prevIsAliveCheckTime = System.currentTimeMillis();
						GetSessionInfo();
						Tools.Log_2.Print(2, _UID + " Session init OK , channels count : "+_StreamCount);
						Tools.Log_2.Print(2, _UID + " Session Mode : "+this.GetConnectionMode());
						Tools.Log_2.Print(2, _UID + " -------- session start success --------");
						return true;
					}
				}
				else
				{
					open_session_error_code = _avChID[0];
				}
				// Release resets _avSessionID to -100, so the saved error code is restored
				// afterwards for the status mapping.
				Release(true);
				_avSessionID = open_session_error_code;
			}
			// Maps the final connect or channel error code to a status value for SetConnectStatus;
			// codes not listed report status 0.
			switch(_avSessionID)
			{
				case -48:
					SetConnectStatus(-1, -8);
					break;
				case -90:
				case -24:
				case -12:
				case -19:
					SetConnectStatus(-1, -5);
					break;
				case -10:
					SetConnectStatus(-1, -7);
					break;
				case -6:
	            	// This code also reinitialises the socket layer before reporting.
	            	IOTCAPIs.IOTC_ReInitSocket(0);
					SetConnectStatus(-1, -6);
	            	break;
				case -22:
				case -14:
				case -1:
				case -18:
					SetConnectStatus(-1, -6);
					break;
				default:
					SetConnectStatus(-1, 0);
			}
			Tools.Log_2.Print(4, _UID + " --------> session init FAIL : "+ Tools.GetIOTCAPIErrorDescription(_avSessionID));
		}
		catch(Exception ec)
		{
			_CreatingSessionLock = false;
			Tools.ExceptionMsgPrintOut(ec, new Object(){}.getClass());
		}
		_CreatingSessionLock = false;
		return ret;
	}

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
	 * must=false waits up to about 100 ms for an in-progress connect to clear its lock; must=true
	 * skips the wait. Either way the session and allocation IDs end at -100 and the stream count
	 * at -1, even if closing throws.
	 */
	private boolean Release(boolean must)
	{
		boolean ret = false;

		try
		{
			// Forces the connect loop in TryToStart to exit on its next check.
			if(_AllocatedSessionID >= 0)
				_AllocatedSessionID = -100;

			int max = 100;
			for(int i=0; i<max && must==false && _CreatingSessionLock; i++)
				Thread.sleep(1);

			_CreatingSessionLock = false;
			if( _avSessionID >= 0 )
			{
				Tools.Log_2.Print(3, _UID + " try to release session : "+_avSessionID);
				//stop Channel
				for(int i=0; i<_avChID.length; i++)
				{
					// Each channel is closed in its own try so one failure does not keep the
					// others open; the 50 ms pause spaces the closes.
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
				SetConnectStatus(-1, 0);

				//close keep alive thread
				if(_KeepAliveThread != null)
				{
					// Waits at most 100 ms; the thread reference is dropped even if it has not
					// finished.
					_KeepAliveThread.join(100);
					_KeepAliveThread = null;
				}

				//close session
				Tools.Log_2.Print(2, _UID + " try to stop session : "+_avSessionID);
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
			_CreatingSessionLock = false;
			_StreamCount = -1;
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
			// Cancels a connect still in progress; the session itself is released only once it has
			// a valid ID.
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
	 * Returns true at once if the slot is already open. An empty account is replaced by "admin"
	 * before connecting.
	 */
	public boolean OpenChannel(int _avDirChIndex)
	{
		boolean ret = false;
		
		if(_avDirChIndex < 0)
			return ret;

		try
		{
			if( _avDirChIndex < _MaxChannelCount && _avChID[_avDirChIndex] >= 0 )
			{
				SetConnectStatus(_avDirChIndex, 2);
	    		return true;
			}

			if( _avSessionID < 0 )
				return false;

			if(_Account==null || _Account.length()<=0)
				_Account = "admin";

	    	SetConnectStatus(_avDirChIndex, 1);
			//av channel
			Tools.Log_2.Print(2, _UID + "  -------- try to open channel : "+_avDirChIndex);

			//create an av channel for receiving
			for(int i=0; i<3; i++) //try limit counts
			{
				if(_avDirChIndex >= _avChID.length || _avChID[_avDirChIndex]>=0)
					break;
				
				_srvType[0] = -1;
				_srvResend[0] = -1;
             	int flag = 8;
             	if(i != 0)
             		flag = 0;
		    	_avChID[_avDirChIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, flag, _srvType, _avDirChIndex, _srvResend);
		    	// Success or any of these error codes ends the retries, because repeating the same
		    	// call would not change the result.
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
            	SetConnectStatus(_avDirChIndex, 2);
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" had been builded : ID is "+_avChID[_avDirChIndex]);
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" connection type : "+_srvType[0]);
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" support resend : "+_srvResend[0]);
    			Tools.Log_2.Print(2, _UID + " channel "+_avDirChIndex+" support MultiChannel : "+((_srvType[0]&0x800)>0));
				Tools.Log_2.Print(2, _UID + "  -------- open channel success --------");
	    		return true;
	        }
	        else 
	        {
		    	Tools.Log_2.Print(4, _UID + " channel can't be builded : " + _avDirChIndex + " -> " + Tools.GetAVAPIErrorDescription(_avChID[_avDirChIndex]) + "/" + _avChID[_avDirChIndex] +"/" + _srvType[0]);
            	SetConnectStatus(_avDirChIndex, 0);
	        	// These two codes end in a forced release of the whole session and status -4,
	        	// logged together with the account name.
	        	if(_avChID[_avDirChIndex] == -20009 || 
				    _avChID[_avDirChIndex] == -20024 )
		    	{
	        		Release(true); //needs to close immediately
	        		SetConnectStatus(_avDirChIndex, -4);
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
	 * Calls avClientExit on the slot even if no channel was open, and always marks the slot -100
	 * afterwards.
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
					StopStream(_avDirChIndex);
					SetConnectStatus(_avDirChIndex, 0);
				}
	            catch(Exception e)
	            {
	                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
	            }

				AVAPIs.avClientStop(_avChID[_avDirChIndex]);
			}
			AVAPIs.avClientExit(_avSessionID, _avDirChIndex);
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

	public boolean ClosePlaybackChannel(int direct_channel, int plyabackChannel)
	{
		boolean ret = false;
		
		try
		{
			if(direct_channel<0 || direct_channel>=_avChID.length)
				return false;
			if(plyabackChannel<0 || plyabackChannel>=_avChID.length)
				return false;
			if(_avChID[plyabackChannel] < 0)
				return true;
			
            Tools.Log_2.Print(2, _UID + " ClosePlaybackChannel");
			StopStream(direct_channel);
			Tools.Log_2.Print(2, _UID + " try to close playback channel : " + direct_channel + "/" + plyabackChannel);

			// A shared live-view channel is only marked closed here, so live view keeps its AV
			// channel.
			if(_ShareLiveviewChannel == false)
			{
				AVAPIs.avClientExit(_avSessionID, plyabackChannel);
				AVAPIs.avClientStop(_avChID[plyabackChannel]);
			}
			_avChID[plyabackChannel] = -100;
			Tools.Log_2.Print(2, _UID + " close playback channel : " + direct_channel + "/" + plyabackChannel);
			ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}

	public boolean StartStreamThread(int direct_channel, int _avDirChIndex)
	{
		boolean ret = false;

		//try set real channel ID
		if(direct_channel < 0)
			direct_channel = _avDirChIndex;

		// Stops the old threads up to five times before starting new ones; after that the null
		// checks below only start threads whose slot is free.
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
            // A separate audio thread is started only for live view and only when audio is not
            // muxed into the video stream.
            if( _AudioThread==null && _isAVMuxTogether==false &&
                isFromLiveView == true)
			{
				//audio thread only for live view
				_AudioThread = new AudioThread(this, direct_channel, _avDirChIndex, 8000, 500);
				_AudioThread.start();
				ret = true;
			}
			if(_VideoThread==null)
			{
				_VideoThread = new VideoThread(this, direct_channel, _avDirChIndex);
				_VideoThread.start();
				ret = true;
			}
			if(ret && _AudioCallback != null)
			{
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

	public void StopStreamThread(int children_ch)
	{
		try
		{
			if(_VideoThread != null || _AudioThread != null)
			{
				if(_VideoThread != null)
				{
					// Setting the receive index to -1 signals each thread to stop; interrupt
					// follows only after a 100 ms join has passed.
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
	 * In the service type bits a set bit means the feature is disabled, so a clear bit means it is
	 * supported. The same holds for talkback, PIR and FW resend below.
	 */
	public boolean IsSupportMicrophone()
	{
		boolean ret = false;
		try
		{
			int bit1 = 1; 
			boolean isDisabled = ((_srvType[0]&bit1) != 0);
			if(isDisabled == false)
				ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
	public boolean IsSupportTalkBack()
	{
		boolean ret = false;
		try
		{
			int bit1 = 2; 
			boolean isDisabled = ((_srvType[0]&bit1) != 0);
			if(isDisabled == false)
				ret = true;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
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
	public boolean IsSupportAVMux()
	{
		boolean ret = false;
		try
		{
    		int flag = 0x00400000;
            // Also caches the result in _isAVMuxTogether, which StartStreamThread reads to decide
            // on a separate audio thread.
            _isAVMuxTogether = ((_srvType[0]&flag) == 0);
            ret = _isAVMuxTogether;
		}
		catch(Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return ret;
	}
	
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
	 * Returns true once the request is dispatched; with runAsync the result of the stream commands
	 * is only logged.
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
				    	ClearVideoBuffer(_ch);

						boolean startOK = false;
						// Any stop reply is ignored: the stream may not have been running.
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
		    				Tools.Log_2.Print(2, _UID + "  -------- start video stream again success ("+GetConnectionMode()+") --------");
		                	return;
		                }
                	}
                	catch(Exception ec)
                	{
                		Tools.ExceptionMsgPrintOut(ec, new Object(){}.getClass());
                	}
                	Tools.Log_2.Print(3, _UID + "  -------- start video stream again FAIL ("+GetConnectionMode()+") --------");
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

	public int RecvVideoRawData2(final int _avDirChIndex, final byte[] data, final byte[] frameinfo, final int[] frameinfosize)
	{
		try
		{
            int[] outBufSize = new int[1];
            int[] outFrmSize = new int[1];
            int[] outFrmInfoBufSize = new int[1];

			int ret = AVAPIs.avRecvFrameData2(_avChID[_avDirChIndex], data, data.length, outBufSize, outFrmSize, frameinfo, frameinfo.length, outFrmInfoBufSize, frameinfosize);
			if(ret < 0)
			{
				return ret;
			}

			// A frame counts only when it was received whole, i.e. the returned size equals both
			// the frame size and the buffer size; anything else returns -1.
			if(ret == outFrmSize[0] && ret == outBufSize[0])
				return ret;

		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}

		return -1;
	}
	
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
        	    		// Single mode sends the audio commands with channel 0's AV channel ID,
        	    		// whatever _ch is.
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
}
