package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import java.util.ArrayList;

public class P2PTunnel extends AbstractObject.ITunnel {
	public static boolean ENTER_IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ;
	private String _UID = "";
	private int _avSessionID = -1;
	private int[] _avChID = new int[] { -1, -1 };
	private int[] _ConnectStatus = new int[_MaxChannelCount];

	private boolean _IsVideoForceDecode = false;
	private boolean _IsAVSyncEnable = false;
	private boolean _IsCleanBufferStartup = true;

	private boolean _isAVMuxTogether=false;
	private int _VideoBufferFrameTime = 0;

	private VideoThread _VideoThread = null;
	private AudioThread _AudioThread = null;
	public long _AVSyncInterval = 8000L;
	private boolean _singleMode = false;
	private boolean _IsDropFrame = true;
	private static int _IOTC_LIB_VERSION;

	private long _VideoStartPTS = -1;
	private long _VideoCurrentPTS = -1;

	private long _AudioStartPTS = -1;
	private long _AudioCurrentPTS = -1;

	private ArrayList<Integer> _SuccessCommandList = new ArrayList<Integer>();
	private AbstractObject.IVideoDataCallback _VideoCallback = null;
	private AbstractObject.IAudioDataCallback _AudioCallback = null;
	private ICommandCallback _CommandCallback = null;
	public static abstract class ICommandCallback extends AbstractObject.ICallback{
		public abstract void OnData(int _cmd,int _channel, byte[] _data);
	}

	private Thread _AllCommandCallBackThead = null;

	public boolean SetAudio(final int _index, boolean _IsOpen) {
		try {
			int _cmd = _IsOpen ? 768 : 769; // 768 starts audio, 769 stops it

			if (_singleMode) {
				// In single mode the buffer and stream id of channel 0 are used for every _index,
				// though the command is still sent on _index.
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
			// In muxed mode the audio request is skipped and a single video-only stream carries
			// both.
			if (_isAVMuxTogether){
				return StartVideoStreamOnly(_index,_stop_before_start);
			}

			if (_avSessionID < 0) {
				return false;
			}

			// Starts only when no stream thread exists. A second call while streaming just logs,
			// then returns true if the channel id is valid.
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

						if (RequestVideoLiveStreamAgain(_index, _stop_before_start, _async) == false) {
							Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
							return;
						}

						if (RequestAudioLiveStreamAgain(_index, _stop_before_start, _async) == false) {
							Tools.Log_2.Print(4, _UID + " -------- request audio stream FAIL --------");
							return;
						}

						if (StartStreamThread(_index, _index) == false) {
							Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
							return;
						}

						// Re-applying the current flag clears all four PTS markers to -1, so sync
						// starts again from the new stream's first frames.
						SetAVSync(GetAVSync()); // resets the A/V sync state

						SetConnectStatus(_index, 4);

						Tools.Log_2.Print(2, _UID + ":" + _index + "  -------- start live stream success --------");
					}
				}).start();

			} else {
				if (_VideoThread != null || _AudioThread != null) {
					Tools.Log_2.Print(2, _UID + " stream had been started : " + _avSessionID + "/" + _index + " (" + _avChID[_index] + ")");
				}
			}

			Tools.Log_2.Print(2, _UID + " ChannelID is ch (" + _avChID[_index] + ")");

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

						// The async flag is always true here, whatever the caller passed.
						if (RequestVideoLiveStreamAgain(_index, _stop_before_start, true) == false) {
							Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
							return;
						}

						if (StartStreamThread(_index, _index) == false) {
							Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
							return;
						}


						SetConnectStatus(_index, 4);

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

			if (_avSessionID >= 0 && _index >= 0 && _index < _avChID.length && _avChID[_index] >= 0) {
				// nothing to stop unless the channel is playing
				if (_ConnectStatus[_index] < 4) {
					return true;
				}

				Tools.Log_2.Print(2, _UID + " try stop stream thread : " + _index);

				Tools.Log_2.Print(2, _UID + " try stop audio stream : " + _index);
				// The audio stop uses channel 0's id whatever _index is. In single mode no audio
				// stop is sent here at all.
				if (!_singleMode) {
					SendCommand(_index, 769,
							P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]));
				}

				Tools.Log_2.Print(2, _UID + " try stop video stream : " + _index);
				SendCommand(_index, 767,
						P2PCommand.SMsgAVIoctrlAVStream.parseContent(_index));

				SetAVSync(GetAVSync());
				StopStreamThread(_index);

				Tools.Log_2.Print(2, _UID + " stop stream success : " + _index);

				return true;
			}
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}finally {
			// This runs on every exit path, including early returns and exceptions. It leaves the
			// status at 2 while the tunnel is alive and at 0 otherwise, which replaces any 4 left
			// by StartStream.
			SetConnectStatus(_index, IsAlive() ? 2 : 0 );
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

	public void ClearVideoBuffer(int _index) {
		try {
			// When the library version flag is 1, no local clearing is done and only the log line
			// runs.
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

	public void ClearAllBuffer(int _index) {
		try {
			if (_index < 0 || _index >= _avChID.length) {
				return;
			}

			// Holding the lock keeps the three clearing calls together against concurrent clears
			// and buffer-size changes on this object.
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
	 * The three-argument form also resets the PTS markers through the one-argument form, before
	 * storing the interval and startup flag.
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

	public void SetVideoBufferTime(int _frameTimeMS) {
		try {
			_VideoBufferFrameTime = _frameTimeMS;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	private void OnData(int _STREAM_CH, int _IO_TYPE, Object _param, int _size, long _PTS) {
		// Only bit 0x80 of the IO type is tested. Any type with it set goes to the audio callback
		// and every other type goes to video.
		int _TypeCode=_IO_TYPE & 0x80; // bit 0x80 marks audio data
		boolean isAudio=_TypeCode == 0x80;

		try {
			// Frames with a size of zero or less are dropped silently.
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

	private void OnError(int _STREAM_CH, int _IO_TYPE, int _error, String _error_message) {
		int _TypeCode=_IO_TYPE & 0x80; // bit 0x80 marks audio data
		boolean isAudio=_TypeCode == 0x80;

		try {
			// These two codes tear the whole tunnel down through Release(true) instead of reaching
			// the callbacks. SendCommand handles the same codes the same way.
			if (_error == -20016 || _error == -20015) {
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

	public boolean SendCommand(final int _ch,final int _cmd,final byte[] _content) {
		return SendCommand(_ch, _cmd,  _content,3);
	};
	public boolean SendCommand(final int _ch_index, final int _cmd,final  byte[] _content,int _resend) {
		try {
			// Out-of-range indexes return false before _avChID is indexed, so the 255 default
			// below is never the value sent.
			if (_ch_index < 0 || _ch_index >= _avChID.length) {
				return false;
			}

			int _ch = 255;

			if (_ch_index < _avChID.length && _ch_index >= 0) {
				_ch = _avChID[_ch_index];
			}

			// Returns false on a missing session, a closed channel or null content, without
			// attempting a send.
			if (_avSessionID < 0 || _ch < 0 || _content == null) {
				return false;
			}

			// Clamps the attempt count to the range 1..3, so 0, negative and large values still
			// send at least once and at most three times.
			if(_resend<=0) _resend=1;
			if(_resend>3) _resend=3;

			int _ret = -20000;

			// Each pass sends at most twice: once normally, and once more after a 100 ms pause if
			// the first send returned -20021. With _resend clamped to 3, that is at most 6
			// avSendIOCtrl calls per command. The loop breaks on the first result of 0 or more.
			for (int i=0;i< _resend;i++) {
				if (_avSessionID >= 0 && _avChID[_ch_index] >= 0) {
					_ret = AVAPIs.avSendIOCtrl(_ch, _cmd, _content, _content.length);

					Tools.Log_2.Print(0, "SendCommand avSendIOCtrl -> cmd : " + _cmd + "/" + _resend + "/_ret : " + _ret);
					if (_cmd == 0x320) {
						ENTER_IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = true;
					}

					// retry once after a short pause
					if (_ret == -20021) {
						Thread.sleep(100);
						_ret = AVAPIs.avSendIOCtrl(_ch, _cmd, _content, _content.length);

						Tools.Log_2.Print(0, "Resend avSendIOCtrl -> cmd : " + _cmd + "; _ret : " + _ret);
					}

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

			// -20021 counts as success here even after its retry. The caller gets true, and the
			// response listener still starts.
			if (_ret >= 0 || _ret == -20021) {
				// wait for the response in the background
				if (_CommandCallback != null) {
					(new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								byte[] _getData= new byte[2048];
								// The response is read into a local buffer and dropped, so this
								// only uses up the reply to _cmd+1 in the background. Replies are
								// always matched as request code plus one, for example 768 to 769.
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
				if (_ret == -20015) {
					Release(true);
				}

				if (_ret == -20016) {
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

	public byte[] SendCommandAndWaitResp(int _channel, int _cmd, byte[] _content, int _mSec) {
		try {
			return SendCommandAndWaitResp(_channel, _cmd, _content, 1024, _mSec);
		} catch (Exception _e) {
			Tools.ExceptionMsgPrintOut(_e, new Object() {}.getClass());
		}

		return null;
	}

	public byte[] SendCommandAndWaitResp(int _ch, int _cmd, byte[] _content, int _buffSize, int _mSec) {
		try {
			// Locking _avChID means only one send-and-wait runs at a time across all channels, so
			// two callers cannot take each other's replies.
			synchronized (_avChID) {
				if (_ch >= 0 && _ch < _avChID.length && _avChID[_ch] >= 0 && SendCommand(_ch, _cmd, _content,3)) {
					byte[] _get_v = new byte[_buffSize];

					int _resp_cmd = _cmd + 1;

					if (GetCommand(_ch, _resp_cmd, _get_v, _mSec)) {
						Tools.Log_2.Print(0, "SendCommandAndWaitResp : " + _resp_cmd + "; data length : " + _get_v.length);
						// The whole buffer is returned at its allocated length, not at the length
						// actually received.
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

	private boolean DequeueSuccessCommand(int _ch, int _cmd) {
		try {
			// Removes only the first matching entry, so duplicate codes are used up one per call.
			// The _ch argument is not used.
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

	public void SetGetCommandCallback(ICommandCallback _cb) {
		_CommandCallback = _cb;
	}

	public void StartAllCommandCallback() {
		try {
			if (_CommandCallback == null) {
				return;
			}

			// A second start is ignored while a poller already exists.
			if (_AllCommandCallBackThead != null) {
				return;
			}

			_AllCommandCallBackThead = (new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Clearing the field stops the loop, and each pass waits up to 30 ms per
						// open channel. The content buffer is passed at its full 2048 bytes,
						// whatever was received.
						while (_AllCommandCallBackThead != null) {
							try {
								Thread.sleep(1);

								for (int i = 0; i < _avChID.length; i++) {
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

	public void StopAllCommandCallback() {
		try {
			if (_AllCommandCallBackThead == null) {
				return;
			}

			// The field is cleared before the join so the loop sees null and exits. The poller
			// gets 100 ms to finish, then it is interrupted.
			Thread cloneThread = _AllCommandCallBackThead;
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
}
