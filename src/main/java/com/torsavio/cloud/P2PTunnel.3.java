package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.tutk.IOTC.AVAPIs;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel
{
	private String _UID = "";

	private int _TalkingSessionID = -1;

	private int _avSessionID = -1;
	private int[] _avChID = new int[]{ -1 , -1 };
	private int _SpeakerIndex = -1;

	private VideoThread _VideoThread = null;
	private Thread _SendTalkThread = null;

	private boolean _forceRLYMode = false;

	private int _receiveData_ErrorCode = -1;

	private int _CalcInterval = 1000;
	private int _FPS = 0;
	private int _FailFPS = 0;
	private int _FrameCount = 0;
	private int _FailFrameCount = 0;
	private long _BPS = 0;
	private double _AudioVolume = 0;
	private int _AudioPKCount = 0;
	private int _FailAudioPKCount = 0;

	private byte[] _FrameInfo = new byte[24];
	private byte[] _isAliveData = new byte[1];

	private ICommandCallback _CommandCallback = null;


	//Command
	public boolean GetCommand( int channelIndex , int cmd , byte[] bResp , int timeout )
	{
		int _resp = -1;

		try
		{
			int minTimeout = 100;

			// With no open session or AV channel, no receive is tried and the method logs a
			// failure and returns false. The channel index must be 0 or 1, or an exception is
			// caught and false is returned.
			if( _avSessionID >= 0 && _avChID[ channelIndex ] >= 0 )
			{
				// The timeout is raised to at least 100 ms, so a zero or negative value still
				// waits briefly instead of returning at once.
				if( timeout <= minTimeout )
				{
					timeout = minTimeout;
				}

				long startTick = System.currentTimeMillis();

				// The deadline is checked only at the top of each pass, and each receive may
				// itself block for up to the whole timeout, so a call can take about twice the
				// timeout. If the session or channel closes mid-wait, the loop spins without
				// receiving until the deadline.
				while( true )
				{
					if( System.currentTimeMillis() - startTick > timeout )
					{
						break;
					}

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

					// Both stream commands are sent before the service starts, so the device gets
					// the stop-then-start pair before the client waits for it to connect.
					SendCommand( channelIndex , 849 , acParam );

					SendCommand( channelIndex , 848 , acParam );

					// Talk reuses the current AV session; the saved ID is what is used later to
					// exit the service.
					_TalkingSessionID = _avSessionID;

					_SpeakerIndex = AVAPIs.avServStart(_TalkingSessionID, null, null, timeout, 60, avIndex);

					if( _SpeakerIndex < 0 )
					{
						Tools.Log_2.Print( 4 , "Start talking service fail : " + Tools.GetAVAPIErrorDescription( _SpeakerIndex ) );

						result = false;
					}
					else
					{
						// Resend buffer size 1 MiB (1024 * 1024 bytes).
						AVAPIs.avServSetResendSize( _SpeakerIndex , 1024 * 1024 );

						AVAPIs.avServResetBuffer( _SpeakerIndex , 2 , 500 );

						// The sender thread starts only after the speaker index is set, because
						// its loop ends at once on a negative index.
						DoTalking();

						Tools.Log_2.Print( 1 , "Set talking : On " );

						return true;
					}
				}

				// Cleanup also runs when starting failed, but only does work when a speaker index
				// is set; after a failed start it is negative, so nothing is torn down.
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

				// Reaching this point with mode on means the start failed.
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

	public boolean SetTalking( int channelIndex , boolean mode , int timeout )
	{
		boolean result = true;

		try
		{
			// Always uses AV index 1.
			result = SetTalkingEx( channelIndex , 1 , mode , timeout );
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object().getClass() );

			result = false;
		}

		return result;
	}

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

					// Unlike the other start paths, this sends only the start command and no stop
					// command first.
					SendCommand( channelIndex , 848 , acParam );

					_TalkingSessionID = _avSessionID;

					// Passes 0 where the other start paths pass 60.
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

	public boolean IsTalking()
	{
		// Talking means a non-negative speaker index; the sender thread may still be finishing
		// after the index is reset.
		boolean result = _SpeakerIndex >= 0;

		return result;
	}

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
						synchronized( this )
						{
							byte[] PCMBuffer = new byte[ 512 ];

							// The recorder's buffer size is the 512-byte read size; 16 kHz mono
							// 16-bit audio means each read holds 256 samples, which is 16 ms.
							AudioRecord av_recorder = new AudioRecord( ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC ), AV_SAMPLE_RATE , AudioFormat.CHANNEL_IN_MONO , AudioFormat.ENCODING_PCM_16BIT , PCMBuffer.length );

							try
							{
								av_recorder.startRecording();
								// The loop runs while the speaker index is non-negative, so
								// stopping talk by setting it to -1 is also what ends this thread
								// and releases the recorder.
								while( _SpeakerIndex >= 0 )
								{
									int ret = av_recorder.read( PCMBuffer , 0 , PCMBuffer.length );

									if( ret > 0 )
									{
										// A copy is sent so the next read into the same buffer
										// cannot change data that is still being sent.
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

							// Clearing the reference after the loop ends allows a later talk start
							// to create a new thread; while it is set, starting talk again does
							// not start a second sender.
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

							// 8-bit samples with a 1280-byte recorder buffer, five times the
							// 256-byte read size.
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
							// Reset so a level from an earlier talk session is not reported before
							// the first buffer is measured.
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

										SendAudioBuffer_NEW( bytebuf_copy , bytebuf_copy.length );
									}

									// estimate the input level of the buffer in dB
									double sum = 0;
									// Samples are read in byte pairs, so this loop needs an even
									// buffer length; with 512 bytes it runs 256 times. The mask on
									// a signed byte keeps its sign bits (a byte of -1 becomes
									// 0xffff), so the sum reflects those raw values.
									for( int i = 0 ; i < bytebuf.length ; i += 2 )
									{
										int octet1 = bytebuf[i] & 0xffff;

										int octet2 = bytebuf[i + 1] & 0xffff;

										int temp = octet1 + (octet2 << 16);

										if( temp >= 0x8000 )
										{
											temp = 0xffff - temp;
										}

										sum += Math.abs( temp );
									}
									// The sum is divided by the byte count and then halved, which
									// gives a quarter of the mean per pair. The level is
									// 10*log10(1 + average), so silence gives 0 dB and an average
									// of 99 gives 20 dB.
									double average = sum / bytebuf.length;
									average /= 2;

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
	
	public void SetFPSCalcInterval( int interval )
	{
		_CalcInterval = interval;
	}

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
	
	public void ResetAudioPKCount()
	{
		_AudioPKCount = 0;
		_FailAudioPKCount = 0;
	}

	public int GetFrameCount()
	{
		return _FrameCount;
	}

	public int GetFailFrameCount()
	{
		return _FailFrameCount;
	}

	public long GetBPS()
	{
		return _BPS;
	}
	
	public double GetAudioVolume()
	{
		return _AudioVolume;
	}

	public boolean GetReceiveFirstIFrame()
	{
		// Read into a local once, so the thread cannot become null between the null check and the
		// field read.
		VideoThread thread = _VideoThread;

		boolean result = thread != null && thread._isGetFirstIFrame;

		return result;
	}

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

	public String GetSessionMode()
	{
		String sessionMode = "";

		try
		{
			JSONObject sessionInfo = GetSessionInfo();

			if( sessionInfo != null )
			{
				// Throws when "NetMode" is missing; that is caught and an empty string is
				// returned.
				sessionMode = sessionInfo.get( "NetMode" ).toString();
			}
		}
		catch( Exception ex )
		{
			Tools.ExceptionMsgPrintOut( ex , new Object(){}.getClass() );
		}

		return sessionMode;
	}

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
					// Counters are updated without a lock, from the sender thread, and reset from
					// other threads.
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

	public boolean SendKeepAliveCMD()
	{
		try
		{
			if( _avSessionID >= 0 )
			{
				// Sends the one-byte payload on channel 0; true means only that a session existed,
				// not that the device replied.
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

	public JSONObject SetFwUpgradeCtrl( int channelIndex , byte fw_status , int timeout )
	{
		try
		{
			Tools.Log_2.Print(2 , _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			int channel = -1;

			// An out-of-range index leaves the channel at -1, and the method returns null.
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

					// Reply layout: rx status at byte 0, tx status at 1, little-endian rx version
					// at 4 and tx version at 8.
					getFwUpgradeCtrlResp.status = getParam[0];
					getFwUpgradeCtrlResp.tx_status = getParam[1];
					getFwUpgradeCtrlResp.version = P2PCommand.Packet.byteArrayToInt_Little( getParam , 4 );
					getFwUpgradeCtrlResp.tx_version = P2PCommand.Packet.byteArrayToInt_Little( getParam , 8 );

					jsResult.put( "rx_status" , getFwUpgradeCtrlResp.status );
					jsResult.put( "tx_status" , getFwUpgradeCtrlResp.tx_status );
					jsResult.put( "rx_version" , getFwUpgradeCtrlResp.version );
					jsResult.put( "tx_version" , getFwUpgradeCtrlResp.tx_version );

					// This is always non-empty once filled, so any reply returns the object.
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
					// The 64-byte zero buffer is only the request payload; it is replaced by the
					// reply, or by null on failure.
					byte[] getParam = new byte[64];                                                         // no param, stuffing with zero

					getParam = SendCommandAndWaitResp( channelIndex , 816 , getParam , timeout );

					if( getParam != null )
					{
						byte[] modelName = new byte[16];
						byte[] vendor_str = new byte[16];

						int sdcard_total = 0;
						int sdcard_free = 0;

						// Reply layout: model at bytes 0-15, vendor at 16-31, versions at 32 and
						// 36, storage total and free at 40 and 44, all little-endian.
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

						// Reply layout: IP, gateway and netmask are 16-byte strings at offsets 4,
						// 20 and 36; the reserved bytes at 52 are copied but not used.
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

				// Returns partial results when only one of the two queries answered; null only
				// when both fail.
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
}
