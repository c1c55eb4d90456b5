/*
 * Shows the live video of one camera channel and its controls, streaming over a P2PTunnel taken
 * from a MetaClient looked up by device UID. onResume calls ResetLayout; on the first run it binds
 * the views in ShowInfo and calls SetCurrentCH. SetCurrentCH stops the previous channel, fetches
 * client and tunnel on a worker thread, registers the video, audio and command callbacks, and
 * calls InitStream, which starts the stream, a 1-second status timer and the light-support query.
 * Decoded bitmaps reach the ImageView through VideoCallback and runOnUiThread, and command replies
 * from the tunnel drive the light, PIR and alarm panels. mTunnel, _Client, mSelectedChannel and
 * the _is* flags are shared by the UI thread, worker threads, timers and callbacks. onStop and
 * back both call ExitThisPage, which stores a last snapshot in the device record, stops the stream
 * and callbacks, and then finishes the activity.
 */
package com.jaldemex.mycamview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.AVCodec;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as a ViewSwitcher.ViewFactory through makeView.
 */
public class LiveViewActivity extends AppCompatActivity implements ViewSwitcher.ViewFactory {

	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

	private static final int REQUEST_CODE_ALBUM = 99;
	/**
	 * Request code matched in onRequestPermissionsResult to save the snapshot once storage access
	 * is granted. The record-audio code 2 has no branch there, so after granting it the microphone
	 * button has to be tapped again.
	 */
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_PERMISSION_RECORD_AUDIO = 2;
	/**
	 * Compared with Build.VERSION.SDK_INT in ShowInfo: the tiled action-bar backgrounds are
	 * applied only below API level 14.
	 */
	private static final int BUILD_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
	/**
	 * Minimum gap in milliseconds between two accepted taps on the light button. A tap 1000 ms
	 * after the last accepted one is dropped; one 1600 ms after goes through.
	 */
	private static final int FAST_CLICK_DELAY_TIME_1500 = 1500;
	private static final int STS_SNAPSHOT_SCANED = 98;
	private static boolean _isRecording;
	public boolean isTimeOut;
	/**
	 * Display size, read in onCreate and refreshed by ResetLayout. InitStream and SetCurrentCH
	 * treat width smaller than height as portrait.
	 */
	private DisplayMetrics _metrics = null;
	private String TAG = "LiveViewActivity";
	/**
	 * The three callback objects are created once and reused. SetCurrentCH points their _Activity
	 * at this activity and registers them, and SetCurrentCH and ExitThisPage unregister these same
	 * instances.
	 */
	private VideoCallback _VideoCallback = new VideoCallback();
	private AudioCallback _AudioCallback = new AudioCallback();
	private CommandCallback _CommandCallback = new CommandCallback();
	/**
	 * Touch listener on the video view. InitStream detaches render and PTZ (channel -1) before a
	 * stream starts, and OnVideoFrame reattaches them with the frame size once a frame is decoded.
	 */
	private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();
	private MetaClient.Client _Client = null;
	private P2PTunnel mTunnel = null;
	private DeviceInfo mDevice = null;
	private Timer UpdateInfoTimer = null;
	private String mDevUID = null;
	/**
	 * Size of the last decoded frame, with 0 meaning no frame yet. InitStream reads mVideoHeight
	 * above 0 as a stream already running, and ResetLayout tests mVideoWidth above 0 before
	 * ModifyRenderSize divides by these values.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * -1 until onCreate reads the camera_channel extra. SetCurrentCH replaces it on its worker
	 * thread, after the old stream was stopped under the old value.
	 */
	private int mSelectedChannel = -1;
	private int batteryMode_temp = -1;
	/**
	 * Smoothed value of GetBPS divided by 1024, updated on every frame in OnVideoFrame.
	 */
	public long _prevBPS = 0;
	/**
	 * _isFirstStart gates OnCommand, and _isReceivedFrame suppresses the no-frame timeout toast.
	 * SetCurrentCH and ExitThisPage clear these flags; _isPIR and _isAlarm are set from the first
	 * frame, and _isLight from the light-support reply.
	 */
	private boolean _isAudio = false, _isTalk = false, _isBattery = false, _isPIR = false, _isLight = false, _isAlarm = false, _isFirstStart = false, _isReceivedFrame = false;
	private int _batteryLevel = -1;
	private long _TimerTick = 0;
	/**
	 * Timestamp of the last audio frame, used only by the debug overlay; -1 until audio arrives.
	 */
	private long mAudioPTS = -1;
	private LinearLayout llchannel = null;
	private LinearLayout panel_bottomBar = null, panel_Info = null;
	private FrameLayout panel_ExtMenu = null;
	private ImageButton albumButton;
	private ImageButton snapshotButton;
	private ImageButton extMenuButton;
	private ImageButton audioButton, microphoneButton, lightButton;
	private TextView txtch01, txtch02, txtch03, txtch04;
	private LinearLayout linPnlCameraInfo = null;
	private TextView txtConnectionSlash = null, txtResolutionSlash = null, txtShowFPS = null, txtFPSSlash = null, txtShowBPS = null, txtOnlineNumberSlash = null,
			txtFrameCountSlash = null, txtQuality = null, txtRecvFrmPreSec = null, txtRecvFrmSlash = null, txtConnectionModeSlash = null, txtRespFirstIFrame = null,
			txtRespFirstIFrameSlash = null, txtDecodeStatus = null;
	private TextView txtConnectionStatus = null, txtConnectionMode = null, txtResolution = null, txtFrameRate = null, txtBitRate = null, txtOnlineNumber = null, txtFrameCount = null,
			txtIncompleteFrameCount = null;
	/**
	 * Returned by GetSnapshot in preference to asking the client; InitStream clears it at each
	 * stream start.
	 */
	private Bitmap _CurrentBitmap = null;
	private ImageView Monitor = null, talkImage = null, btn_CH = null;
	/**
	 * _IsPTZFlip is handed to both PTZ controllers in OnVideoFrame. mIsOpenAlbum is set when the
	 * album screen is launched.
	 */
	private boolean _IsPTZFlip = true, mIsOpenAlbum = false;
	private BitmapDrawable bg = null, bgSplit = null;
	private long _TimeTick_Sec = 0;
	/**
	 * Last online-user count shown by the status timer; a reading of 0 is stored as 1.
	 */
	private int _PrevOnLineCount = 0;
	private int StreamCount = 0;
	private LinearLayout Layout_AddFunction = null;
	private LinearLayout Layout_Pir = null, Layout_Light = null, Layout_Alarm = null;
	private ImageButton btn_Move = null, btn_Light = null, btn_Alarm = null;
	private ImageButton btn_PirLow = null, btn_PirMid = null, btn_PirHigh = null;
	private ImageButton btn_LightSwitch = null, btn_AlarmSwitch = null;
	private Switch switch_Light = null, switch_Alarm = null;
	/**
	 * The no-frame timeout timer and task are created by SetCurrentCH, which cancels any previous
	 * pair first, and are cancelled by ExitThisPage.
	 */
	private Timer timeOut_timer = null;
	private TimerTask timeOut_task = null;
	private TimerTask resendStart_task = null;
	private Timer talkBack_timer = null;
	private TimerTask talkBack_task = null;

	public int bitRateCount;
/**
 * Built with the activity on the main thread, so every runnable posted to it runs on the UI
 * thread. ExitThisPage clears all its pending posts, and onDestroy removes checkLightRetry.
 */
private Handler hander=new Handler();

	/**
	 * True while the light-support query may still be answered or retried. InitStream sets it; the
	 * first 1794 reply or the retry limit in checkLightRetry clears it.
	 */
	private boolean isRetry;

	/**
	 * Handles command 1796, the reply to the set-light command sent by the light button, and posts
	 * its work to the main thread. Only a reply whose first byte is 0 flips the stored tag between
	 * 0 and 1 and swaps the icon to match. Any other first byte, or an empty or null payload,
	 * leaves the button as it was.
	 */
	private void handleSetLight(final byte[] payload) {
		hander.post(new Runnable() {
			@Override
			public void run() {

				if (payload != null && payload.length > 0) {
					Log.i("lvvw", Arrays.toString(payload));
					// The tag holds the light state as 0 or 1; it is set in onCreate and by
					// handleCheckLightSupport.
					int tag = (int) lightButton.getTag();

					if (payload[0] == 0) {
						if (tag == 1) {
							lightButton.setImageResource(R.drawable.light_status_off);
							lightButton.setTag(0);
						} else {
							lightButton.setImageResource(R.drawable.light_status_on);
							lightButton.setTag(1);
						}
					}
				}
			}
		});
	}

	/**
	 * Orientation last applied by setupViewInPortraitLayout or setupViewInLandscapeLayout; 0 until
	 * one of them runs.
	 */
	private int orientation;

	/**
	 * Handles command 1121, the reply to the 1120 query sent by BtnLightClick. A payload of three
	 * bytes or more sets the light switch from byte 2 (nonzero means on), then opens the light
	 * panel and re-enables the button the click greyed out. A shorter payload leaves the button
	 * disabled.
	 */
	private void handleLightStatus(final byte[] payload) {
		hander.post(new Runnable() {
			@Override
			public void run() {
				if (payload != null && payload.length > 2) {
					byte lightStatus = payload[2];
					// setChecked fires SwitchLightOnChange when the state changes, and that
					// listener only updates its icon.
					switch_Light.setChecked(lightStatus != 0);
					Layout_Light.setVisibility(View.VISIBLE);
					btn_Light.setEnabled(true);
					btn_Light.setImageResource(R.drawable.lv_light);
				}
			}
		});
	}


	/**
	 * Handles the 1794 reply to checkLight. Only the first reply while isRetry holds is used;
	 * clearing isRetry both drops later replies and stops checkLightRetry from querying again.
	 * _isLight lets the extension menu enable its light button. Byte 4 of the payload (nonzero
	 * means on) sets the white-light button's tag and icon.
	 */
	private void handleCheckLightSupport(final byte[] _payload) {
		if (!isRetry) {
			return;
		}
		isRetry = false;
		_isLight = true;
		Log.i("lvvw", "come in" + _payload);
		hander.post(new Runnable() {
			@Override
			public void run() {
				lightButton.setVisibility(View.VISIBLE);
				int tag = _payload[4] != 0 ? 1 : 0;
				lightButton.setTag(tag);
				if (tag == 1) {
					lightButton.setImageResource(R.drawable.light_status_on);
				} else {
					lightButton.setImageResource(R.drawable.light_status_off);
				}
			}
		});
	}

	/**
	 * Sets up a full-screen window that keeps the screen on, reads the device UID and channel from
	 * the intent extras and loads the stored device record. The stream itself starts later, from
	 * onResume through ResetLayout. A missing extras bundle throws here and is caught by the outer
	 * try, which leaves the later views unbound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.live_view_portrait);
			_metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(_metrics);
			bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
			bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);
			llchannel = (LinearLayout) findViewById(R.id.llchannel);
			panel_bottomBar = (LinearLayout) findViewById(R.id.bottomBar_Layout);
			panel_Info = (LinearLayout) findViewById(R.id.panel_Info);
			panel_ExtMenu = (FrameLayout) findViewById(R.id.panel_ExtMenu);
			Bundle bundle = getIntent().getExtras();
			mDevUID = bundle.getString("dev_uid");
			mSelectedChannel = bundle.getInt("camera_channel");

			mVideoWidth = mVideoHeight = 0;
			// May be null when no record exists for this UID and channel. The setupView methods
			// and InitStream then return early, until SetCurrentCH loads a record, falling back to
			// channel 0.
			mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);

			lightButton = (ImageButton) findViewById(R.id.whiteLight_portrait);
			lightButton.setTag(0);
			lightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap within FAST_CLICK_DELAY_TIME_1500 ms of the last accepted tap is
					// dropped. lastClickTime starts at 0, so the first tap always passes.
					if (System.currentTimeMillis() - lastClickTime < FAST_CLICK_DELAY_TIME_1500) {
						return;
					}
					lastClickTime = System.currentTimeMillis();
					int tag = (int) v.getTag();
					// Only the command is sent here. The tag and icon change when the reply
					// arrives in handleSetLight.
					tag = tag == 0 ? 1 : 0;
					// Command 1795 carries the requested state, the opposite of the current tag;
					// the reply arrives as command 1796.
					mTunnel.SendCommand(mSelectedChannel, 1795, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraLightReq.parseContent(mSelectedChannel, tag), 3);
				}
			});
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}


	/**
	 * This sends the support query and schedules the retry runnable 1.5 s later. The runnable
	 * calls back here while isRetry holds, so queries repeat every 1.5 s. A post made by the
	 * stream-start thread after the page was left finds the tunnel gone and does nothing.
	 */
	private void checkLight() {
		if (mTunnel == null) return;
		mTunnel.SendCommand(mSelectedChannel, 1793, CustomedAVIOCTRLDEFs.SMsgAVIoctrlCheckSupportLightReq.parseContent(mSelectedChannel));
		Log.i("lvvw", "check support");
		hander.postDelayed(checkLightRetry, 1500);


	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}



	/**
	 * Leaving the screen tears the page down. ExitThisPage stops the stream and, when a video
	 * view, client and tunnel were set, finishes the activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			Tools.Log_2.Print(2, "LiveView onStop");
			bitRateCount = 0;
			ExitThisPage();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			Tools.Log_2.Print(2, "LiveView onPause");
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * On the first show Monitor is still null, so this ResetLayout call is what binds the views
	 * and starts the selected channel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			Tools.Log_2.Print(2, "LiveView onResume");
			ResetLayout();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Called when the activity handles the rotation itself. ResetLayout swaps the portrait and
	 * landscape panels and resizes the video view; Monitor is already set, so the channel is not
	 * restarted.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			ResetLayout();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Picks the layout by comparing the current display width and height, not by reading the
	 * configuration. The first call binds the views and starts the channel; the Monitor null check
	 * keeps that to once, because only ExitThisPage clears Monitor, right before finish().
	 */
	public void ResetLayout() {
		try {
			DisplayMetrics _metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(_metric);
			_metrics = _metric;	// SetCurrentCH and InitStream read the orientation from it after a turn too
			Tools.Log_2.Print(2, "ResetLayout : " + _metric.widthPixels + "x" + _metric.heightPixels);
		if (_metric.widthPixels < _metric.heightPixels) {
			setupViewInPortraitLayout();

		} else {
			setupViewInLandscapeLayout();
		}
		if (Monitor == null) {
			// ShowInfo must run before SetCurrentCH, which reads panel_ExtMenu and the function
			// layouts bound there.
			ShowInfo();
			SetCurrentCH(mSelectedChannel);
		}
		if (mVideoWidth > 0) {
			ModifyRenderSize();
		}
		}
		catch(Exception e)

		{
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}

	}

	/**
	 * Binds the bottom-bar buttons and channel labels again on each layout change and restores
	 * their icons from _isAudio and _isTalk, so the speaker and microphone icons survive a
	 * rotation. Channels 0 to 3 turn one of the four labels white; any other value turns none
	 * white.
	 */
	private void initBottomBar() {
		try {
			albumButton = (ImageButton) findViewById(R.id.albumButton_portrait);
			snapshotButton = (ImageButton) findViewById(R.id.snapshotButton_portrait);
			extMenuButton = (ImageButton) findViewById(R.id.extMenu_portrait);
			audioButton = (ImageButton) findViewById(R.id.audioButton_portrait);
			microphoneButton = (ImageButton) findViewById(R.id.microphoneButton_portrait);
			txtch01 = (TextView) findViewById(R.id.txtch1);
			txtch02 = (TextView) findViewById(R.id.txtch2);
			txtch03 = (TextView) findViewById(R.id.txtch3);
			txtch04 = (TextView) findViewById(R.id.txtch4);

			if (_isAudio) {
				audioButton.setImageResource(R.drawable.ic_menu_speaker);
			} else {
				audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
			}
			if (_isTalk) {
				microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
			} else {
				microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
			}
			switch (mSelectedChannel) {
				case 0:
					txtch01.setTextColor(Color.WHITE);
					break;
				case 1:
					txtch02.setTextColor(Color.WHITE);
					break;
				case 2:
					txtch03.setTextColor(Color.WHITE);
					break;
				case 3:
					txtch04.setTextColor(Color.WHITE);
					break;
				default:
					break;
			}
			// Darken the button background while pressed
			View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.DKGRAY);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.parseColor("#00000000"));
					}

					// Returning false lets the click listener still receive the tap.
					return false;
				}
			};


			albumButton.setOnTouchListener(onTouchListener);
			snapshotButton.setOnTouchListener(onTouchListener);
			audioButton.setOnTouchListener(onTouchListener);

			albumButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callAlbumFunction();
				}
			});
			snapshotButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callSnapshotFunction();
				}
			});
			extMenuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callExtMenuFunction();
				}
			});
			audioButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callAudioFunction();
				}
			});
			microphoneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callMicrophoneFunction();
				}
			});

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Called by SetCurrentCH when a channel is started.
	 */
	private void enableBottomBar() {
		try {
			albumButton.setEnabled(true);
			snapshotButton.setEnabled(true);
			audioButton.setEnabled(true);
			microphoneButton.setEnabled(true);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void disableBottomBar() {
		try {
			albumButton.setEnabled(false);
			snapshotButton.setEnabled(false);
			audioButton.setEnabled(false);
			microphoneButton.setEnabled(false);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Starts the stream of mSelectedChannel once client and tunnel are known. It returns at once
	 * without a device record or once a frame has set mVideoHeight, so repeated calls during one
	 * stream start nothing new. Tunnel setup and StartStream run on a new thread, which checks
	 * mVideoHeight again in case a frame arrived meanwhile. Audio starts disabled, and in portrait
	 * the icons are reset to match.
	 */
	private void InitStream() {
		try {
			if (mDevice == null) {
				return;
			}
			if (mVideoHeight > 0) {
				return;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (_metrics.widthPixels < _metrics.heightPixels) {
						audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
						microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
					}
				}
			});
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						if (_Client != null && mTunnel != null) {
							if (mVideoHeight > 0) {
								return;
							}
							// Render and PTZ stay detached until OnVideoFrame knows the frame
							// size.
							OnRenderViewTouchListener.SetRender(null);
							OnRenderViewTouchListener.SetPTZControllerV(-1, null, false);
							OnRenderViewTouchListener.SetPTZControllerH(-1, null, false);

							// Forced decoding follows the global debugger-mode flag, which also
							// turns on the overlay in OnVideoFrame.
							mTunnel.SetVideoForceDecode(DatabaseManager._SystemInfo._IsDebuggerMode);
							mTunnel.SetAVSync(false, 8000, true);
							mTunnel.SetVideoBufferTime(0);
							mTunnel.SetFPSCalcInterval(3000);
							mTunnel.SetAVInOneStream(false);
							mTunnel.setFromLiveView(true);
							_Client.StartStream(mSelectedChannel);
							_Client.SetAudioEnable(mSelectedChannel, false);
							_CurrentBitmap = null;
							mAudioPTS = -1;
							// Arms the light-support query: checkLight runs 1500 ms later, then
							// checkLightRetry repeats it every 1500 ms until a 1794 reply or the
							// retry limit clears isRetry.
							isRetry = true;

							hander.postDelayed(new Runnable() {
								@Override
								public void run() {
									checkLight();
								}
							}, 1500);

							// Only one status timer runs at a time; ShowInfo and ExitThisPage
							// cancel it and set it to null, so a later stream gets a fresh one. It
							// runs on a daemon thread, ticks every 1000 ms from 0 ms, and hands
							// all its work to the UI thread.
							if (UpdateInfoTimer == null) {
								_TimerTick = 0;
								UpdateInfoTimer = new Timer(true);
								UpdateInfoTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													_TimerTick++;

													if (txtConnectionStatus != null) {
														txtConnectionStatus.setText(MainActivity.GetConnectStatus(mTunnel, mSelectedChannel));
													}
													if (txtResolution != null && mVideoHeight > 0) {
														txtResolution.setText(getText(R.string.txtResolution) + " : " + mVideoWidth + "x" + mVideoHeight);
													}
													if (txtQuality != null) {
														// Quality comes from the current FPS through
														// getPerformance; for example, 4 fps reads as
														// normal.
														txtQuality.setText(getText(R.string.txtQuality) + getPerformance(mTunnel.GetFPS()));
													}
													if (txtOnlineNumber != null && mVideoWidth > 0 && mVideoHeight > 0) {
														int _onlinenum = mTunnel.GetOnLineUserCount();
														// The count is clamped to 100 and 0 is stored as 1.
														// A 0 reading therefore never equals the stored
														// value, so "1" is written again every second. A
														// value of 100 or below 0 is logged instead of
														// shown; a reading of 150 becomes 100 and is only
														// logged.
														if (_onlinenum > 100) {
															_onlinenum = 100;
														}
														if (_PrevOnLineCount != _onlinenum) {
															_PrevOnLineCount = (_onlinenum == 0) ? 1 : _onlinenum;
															if (_PrevOnLineCount >= 100 || _PrevOnLineCount < 0) {
																Tools.Log_2.Print(3, "Get streaming notify : " + _PrevOnLineCount);
															} else {
																if (txtOnlineNumber != null) {
																	txtOnlineNumber.setText("" + _PrevOnLineCount);
																}
															}
														}
													}
												} catch (Exception e) {
													Tools.ExceptionMsgPrintOut(e, new Object() {
													}.getClass());
												}
											}
										});
									}
								}, 0, 1000);
							}
						}
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});

			th.start();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Called from VideoCallback.OnProbeVideo when a stream format is reported. It only logs;
	 * sizing follows the decoded bitmaps in OnVideoFrame.
	 */
	private void OnVideoChange(String _codec, int _w, int _h) {
		try {
			Tools.Log_2.Print(2, "video_2x stream changing : " + _w + "x" + _h);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Called when an audio format is probed. It reads the client's audio enable state for
	 * mDevice.ChannelIndex and applies it to mSelectedChannel, so the new audio stream keeps the
	 * state the client already held.
	 */
	private void OnAudioChange(String _codec, int _samplerate, int _channels, int _bits, int _buffer_size) {
		try {
			if (_Client == null) {
				return;
			}
			boolean _enabled = _Client.IsAudioEnable(mDevice.ChannelIndex);
			_Client.SetAudioEnable(mSelectedChannel, _enabled);
			Tools.Log_2.Print(2, "Audio stream changing : " + _enabled + "/" + _samplerate + "/" + _channels + "/" + _bits);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Sizes the video view to the largest box of the frame's aspect ratio that fits the screen:
	 * full width first, then full height when that is too tall. A 1080x1920 portrait screen with
	 * 1920x1080 video gives 1080x607. A 1920x1080 landscape screen with 640x480 video first gives
	 * 1920x1440, which is too tall, so the result is 1440x1080. Callers make sure both video sizes
	 * are above 0, since both are divisors here.
	 */
	private void ModifyRenderSize() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			ViewGroup.LayoutParams _layoutParam = Monitor.getLayoutParams();
			_layoutParam.width = width;
			_layoutParam.height = (int) ((float) (width * mVideoHeight) / mVideoWidth);
			if (_layoutParam.height > height) {
				_layoutParam.height = height;
				_layoutParam.width = (int) ((float) (height * mVideoWidth) / mVideoHeight);
			}
			// The image is cleared before the resize, and the next frame fills the new size.
			Monitor.setImageBitmap(null);
			Monitor.setLayoutParams(_layoutParam);
			Monitor.requestLayout();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/*****************************************************************
	 * 获取影像 *
	 *****************************************************************/
	private void OnVideoFrame(long _pts, final Bitmap _bitmap) {
		// Called from VideoCallback for each decoded bitmap; all view work goes through
		// runOnUiThread. Frames are dropped once Monitor is null, that is before ShowInfo has run
		// or after the exit.
		try {
			if (_bitmap == null) {
				return;
			}
			if (Monitor == null) {
				return;
			}
			long _bps = mTunnel.GetBPS() / 1024;
			// Exponential average in which a new reading weighs a quarter: 400 before and 800 now
			// gives 300 + 200 = 500. The first reading, while the average is still 0, is taken as
			// it is.
			_prevBPS = _prevBPS > 0 ? (long) (_prevBPS * 0.75f + _bps * 0.25f) : _bps;

			// A size change marks the stream as received and sets up render and PTZ. SetCurrentCH
			// zeroes the size, so this includes the first frame of a channel; later frames of the
			// same size skip this block.
			if (mVideoWidth != _bitmap.getWidth() || mVideoHeight != _bitmap.getHeight()) {
				mVideoWidth = _bitmap.getWidth();
				mVideoHeight = _bitmap.getHeight();
				_isReceivedFrame = true;
				// The service type the channel was opened with tells whether the camera has its PIR
				// sensor, which also arms its alarm.
				_isPIR = _isAlarm = mTunnel.IsSupportPIR();
				Tools.Log_2.Print(2, "Get real video frame : " + mVideoWidth + "x" + mVideoHeight);

				runOnUiThread(new Runnable() {
					public void run() {
						try {
							OnRenderViewTouchListener.SetRender(Monitor);
							OnRenderViewTouchListener.SetPTZControllerH(mSelectedChannel, mTunnel, _IsPTZFlip);
							OnRenderViewTouchListener.SetPTZControllerV(mSelectedChannel, mTunnel, _IsPTZFlip);
							OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);
							ModifyRenderSize();
							// Closes the loading dialog that SetCurrentCH opened.
							Tools.CloseWaitingDialog();
							Tools.Log_2.Print(2, "Set render size : " + Monitor.getLayoutParams().width + "x" + Monitor.getLayoutParams().height);
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
						}
					}
				});
			}
			runOnUiThread(new Runnable() {

				public void run() {
					try {
						if (Monitor == null) {
							return;
						}
						// In debug mode the overlay is drawn into the decoded bitmap itself, which
						// is then shown. The text lines sit one text height apart, starting near
						// the top-left corner.
						if (DatabaseManager._SystemInfo._IsDebuggerMode) {
							Canvas canvas = new Canvas(_bitmap);
							Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
							paint.setColor(Color.rgb(255, 0, 0));
							paint.setTextSize(32);
							canvas.drawText("[Debug Mode]", 5, 5 + paint.getTextSize(), paint);
							canvas.drawText("PTS : " + _pts + "/" + mAudioPTS, 5, 10 + paint.getTextSize() * 2, paint);
							canvas.drawText("FPS : " + mTunnel.GetFPS(), 5, 10 + paint.getTextSize() * 3, paint);
							canvas.drawText("Lost : " + mTunnel.GetFailFPS(), 5, 10 + paint.getTextSize() * 4, paint);
							canvas.drawText("Bit Rate count : " + bitRateCount, 5, 10 + paint.getTextSize() * 5, paint);
						}
						Monitor.setImageBitmap(_bitmap);
						Monitor.invalidate();
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/*****************************************************************
	 * 获取音频 *
	 *****************************************************************/
	private void OnAudioFrame(long _pts, byte[] _data) {
		// The samples are not played here: only the timestamp is kept, for the debug overlay, and
		// nothing is kept once Monitor is cleared.
		try {
			if (Monitor == null) {
				return;
			}
			mAudioPTS = _pts;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/*****************************************************************
	 * 命令回调 *
	 *****************************************************************/
	private void OnCommand(int _cmd, int _ch, byte[] _data) {
		try {
			// Reached from CommandCallback only after SetCurrentCH has set _isFirstStart. The
			// panel work is posted to the UI thread.
			Tools.Log_2.Print(2, TAG + " -> OnCommand : " + _cmd + " / " + _ch);
			if (mTunnel == null) {
				return;
			}
			// 1115 answers 1114 (PIR level @4: 0 low, 1 mid, 2 high), 1107 answers 1106 (alarm on/off @4)
			if (_cmd == 1115 || _cmd == 1107) {
				// Reads the value at byte offset 4 as a little-endian int.
				final int _value = P2PCommand.Packet.byteArrayToInt_Little(_data, 4);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (_cmd == 1115) {
							btn_PirLow.setSelected(_value == 0);
							btn_PirMid.setSelected(_value == 1);
							btn_PirHigh.setSelected(_value == 2);
							// Opening the panel and re-enabling the button undo the greyed,
							// disabled state BtnMoveClick set while waiting.
							Layout_Pir.setVisibility(View.VISIBLE);
							btn_Move.setEnabled(true);
							btn_Move.setImageResource(R.drawable.lv_move);
						} else {
							// setChecked triggers SwitchAlarmOnChange when the state changes, and
							// that listener sends command 1108 with the state just read.
							switch_Alarm.setChecked(_value != 0);
							Layout_Alarm.setVisibility(View.VISIBLE);
							btn_Alarm.setEnabled(true);
							btn_Alarm.setImageResource(R.drawable.lv_alarm);
						}
					}
				});
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/*****************************************************************
	 * 设置横屏 *
	 *****************************************************************/
	private void setupViewInLandscapeLayout() {
		try {
			// Landscape hides the action bar, the info panel and every function panel, and shows
			// the extension-menu button. The channel bar and bottom bar are then toggled by taps
			// in dispatchTouchEvent. Without a device record nothing changes.
			if (mDevice == null) {
				return;
			}
			// orientation 2 is landscape and 1 is portrait. dispatchTouchEvent reads it to toggle the
			// overlays.
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			getSupportActionBar().hide();
			initBottomBar();
			extMenuButton.setVisibility(View.VISIBLE);
			if (panel_Info != null) {
				panel_Info.setVisibility(View.GONE);
			}
			if (panel_ExtMenu != null) {
				panel_ExtMenu.setVisibility(View.GONE);
			}
			if (Layout_AddFunction.getVisibility() == View.VISIBLE) {
				Layout_AddFunction.setVisibility(View.GONE);
			}
			if (Layout_Pir.getVisibility() == View.VISIBLE) {
				Layout_Pir.setVisibility(View.GONE);
			}
			if (Layout_Light.getVisibility() == View.VISIBLE) {
				Layout_Light.setVisibility(View.GONE);
			}
			if (Layout_Alarm.getVisibility() == View.VISIBLE) {
				Layout_Alarm.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void setupViewInPortraitLayout() {
		// Portrait shows the action bar, channel bar, bottom bar and info panel, and hides the
		// extension-menu button and its panel. The function panels keep their visibility.
		try {
			if (mDevice == null) {
				return;
			}
			orientation = Configuration.ORIENTATION_PORTRAIT;
			getSupportActionBar().show();
			initBottomBar();
			extMenuButton.setVisibility(View.GONE);


			llchannel.setVisibility(View.VISIBLE);
			panel_bottomBar.setVisibility(View.VISIBLE);
			if (panel_bottomBar != null) {
				panel_bottomBar.setVisibility(View.VISIBLE);
			}
			if (panel_Info != null) {
				panel_Info.setVisibility(View.VISIBLE);
			}
			if (panel_ExtMenu != null) {
				panel_ExtMenu.setVisibility(View.GONE);

			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// In landscape every finger lift anywhere on the screen, including on a button, toggles
		// the channel bar and bottom bar together. The event is still passed on, so the touched
		// view handles it as usual.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (llchannel.getVisibility() == View.VISIBLE) {
					llchannel.setVisibility(View.GONE);
					panel_bottomBar.setVisibility(View.GONE);
				} else {
					llchannel.setVisibility(View.VISIBLE);
					panel_bottomBar.setVisibility(View.VISIBLE);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private void ShowInfo() {
		// Binds the video view, the info texts and the function panels and buttons, hides the
		// diagnostic texts and blanks the separator labels. Monitor becoming non-null here is what
		// stops ResetLayout from starting the channel again.
		try {

			/**************************************************
			 * Header background *
			 **************************************************/
			if (Build.VERSION.SDK_INT < BUILD_VERSION_CODES_ICE_CREAM_SANDWICH) {
				bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				getSupportActionBar().setBackgroundDrawable(bg);
				bgSplit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				getSupportActionBar().setSplitBackgroundDrawable(bgSplit);
			}

			linPnlCameraInfo = (LinearLayout) findViewById(R.id.pnlCameraInfo);
			if (linPnlCameraInfo != null) {
				linPnlCameraInfo.setEnabled(false);
			}

			Monitor = (ImageView) findViewById(R.id.monitor);
			txtConnectionSlash = (TextView) findViewById(R.id.txtConnectionSlash);
			txtResolutionSlash = (TextView) findViewById(R.id.txtResolutionSlash);
			txtShowFPS = (TextView) findViewById(R.id.txtShowFPS);
			txtFPSSlash = (TextView) findViewById(R.id.txtFPSSlash);
			txtShowBPS = (TextView) findViewById(R.id.txtShowBPS);
			txtOnlineNumberSlash = (TextView) findViewById(R.id.txtOnlineNumberSlash);
			txtFrameCountSlash = (TextView) findViewById(R.id.txtFrameCountSlash);
			txtQuality = (TextView) findViewById(R.id.txtQuality);
			txtRecvFrmSlash = (TextView) findViewById(R.id.txtRecvFrmSlash);
			txtRecvFrmPreSec = (TextView) findViewById(R.id.txtRecvFrmPreSec);
			txtConnectionModeSlash = (TextView) findViewById(R.id.txtConnectionModeSlash);
			txtRespFirstIFrame = (TextView) findViewById(R.id.txtRespFirstIFrame);
			txtRespFirstIFrameSlash = (TextView) findViewById(R.id.txtRespFirstIFrameSlash);
			txtDecodeStatus = (TextView) findViewById(R.id.txtDecodeStatus);
			txtConnectionStatus = (TextView) findViewById(R.id.txtConnectionStatus);
			txtConnectionMode = (TextView) findViewById(R.id.txtConnectionMode);
			txtResolution = (TextView) findViewById(R.id.txtResolution);
			txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
			txtOnlineNumber = (TextView) findViewById(R.id.txtOnlineNumber);
			txtFrameCount = (TextView) findViewById(R.id.txtFrameCount);
			txtIncompleteFrameCount = (TextView) findViewById(R.id.txtIncompleteFrameCount);
			/****************************
			 * text view visible setting *
			 ****************************/
			if (txtConnectionMode != null) {
				txtConnectionMode.setVisibility(View.INVISIBLE);
			}
			if (txtFrameRate != null) {
				txtFrameRate.setVisibility(View.INVISIBLE);
			}
			if (txtFrameCount != null) {
				txtFrameCount.setVisibility(View.INVISIBLE);
			}
			if (txtIncompleteFrameCount != null) {
				txtIncompleteFrameCount.setVisibility(View.INVISIBLE);
			}
			if (txtRecvFrmPreSec != null) {
				txtRecvFrmPreSec.setVisibility(View.INVISIBLE);
			}
			if (txtShowBPS != null) {
				txtShowBPS.setVisibility(View.INVISIBLE);
			}
			if (txtShowFPS != null) {
				txtShowFPS.setVisibility(View.INVISIBLE);
			}
			if (txtConnectionModeSlash != null) {
				txtConnectionModeSlash.setVisibility(View.INVISIBLE);
			}
			if (txtRespFirstIFrame != null) {
				txtRespFirstIFrame.setVisibility(View.INVISIBLE);
			}
			if (txtRespFirstIFrameSlash != null) {
				txtRespFirstIFrameSlash.setVisibility(View.INVISIBLE);
			}
			if (txtDecodeStatus != null) {
				txtDecodeStatus.setVisibility(View.INVISIBLE);
			}
			/******************************
			 * text view can't use setting *
			 ******************************/
			if (txtConnectionStatus != null) {
				txtConnectionStatus.setEnabled(false);
			}
			if (txtResolution != null) {
				txtResolution.setEnabled(false);
			}
			if (txtOnlineNumber != null) {
				txtOnlineNumber.setEnabled(false);
			}
			if (txtQuality != null) {
				txtQuality.setEnabled(false);
			}
			/****************************
			 * text view show the message *
			 ****************************/
			if (txtConnectionSlash != null) {
				txtConnectionSlash.setText("");
			}
			if (txtResolutionSlash != null) {
				txtResolutionSlash.setText("");
			}
			if (txtFPSSlash != null) {
				txtFPSSlash.setText("");
			}
			if (txtOnlineNumberSlash != null) {
				txtOnlineNumberSlash.setText("");
			}
			if (txtFrameCountSlash != null) {
				txtFrameCountSlash.setText("");
			}
			if (txtRecvFrmSlash != null) {
				txtRecvFrmSlash.setText("");
			}

			Layout_AddFunction = (LinearLayout) findViewById(R.id.addFunction_Layout);
			Layout_Pir = (LinearLayout) findViewById(R.id.pir_Layout);
			Layout_Light = (LinearLayout) findViewById(R.id.light_Layout);
			Layout_Alarm = (LinearLayout) findViewById(R.id.alarm_Layout);

			btn_Move = (ImageButton) findViewById(R.id.moveButton_portrait);
			btn_Light = (ImageButton) findViewById(R.id.lightButton_portrait);
			btn_Alarm = (ImageButton) findViewById(R.id.alarm_portrait);
			btn_PirLow = (ImageButton) findViewById(R.id.pir_LowButton_portrait);
			btn_PirMid = (ImageButton) findViewById(R.id.pir_MidButton_portrait);
			btn_PirHigh = (ImageButton) findViewById(R.id.pir_HighButton_portrait);
			btn_LightSwitch = (ImageButton) findViewById(R.id.light_Switch_Button);
			btn_AlarmSwitch = (ImageButton) findViewById(R.id.alarm_Switch_Button);

			switch_Light = (Switch) findViewById(R.id.light_Switch);
			switch_Alarm = (Switch) findViewById(R.id.alarm_Switch);

			talkImage = (ImageView) findViewById(R.id.talkImage);
			btn_CH = (ImageView) findViewById(R.id.iv_Channel);

			btn_Move.setOnClickListener(BtnMoveClick);
			btn_Light.setOnClickListener(BtnLightClick);
			btn_Alarm.setOnClickListener(BtnAlarmClick);

			switch_Light.setOnCheckedChangeListener(SwitchLightOnChange);
			switch_Alarm.setOnCheckedChangeListener(SwitchAlarmOnChange);
			if (btn_CH != null) {
				btn_CH.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							ShowChannelMenu();
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
						}
					}
				});
			}

			if (Monitor != null) {

				if (mVideoWidth > 0) {
					ModifyRenderSize();
				}
				OnRenderViewTouchListener.SetRender(Monitor);
				Monitor.setOnTouchListener(OnRenderViewTouchListener);
				Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Monitor.setImageMatrix(null);
				// In debugger mode a long press flips AV sync on the tunnel. Returning false
				// leaves the gesture to the other listeners.
				Monitor.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (DatabaseManager._SystemInfo._IsDebuggerMode) {
							mTunnel.SetAVSync(!mTunnel.GetAVSync());
						}
						Toast.makeText(LiveViewActivity.this, "AV Synce status : " + mTunnel.GetAVSync(), Toast.LENGTH_LONG);
						return false;
					}
				});
			}
			// Drops any running status timer so that InitStream schedules a fresh one.
			if (UpdateInfoTimer != null) {
				UpdateInfoTimer.cancel();
				UpdateInfoTimer = null;
			}
		} catch (Exception e) {
			try {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			} catch (Exception e2) {
				Tools.ExceptionMsgPrintOut(e2, new Object() {
				}.getClass());
			}
		}
	}

	/**
	 * Registers the saved file in the shared image collection by its absolute path, so gallery
	 * apps list it; failures are only logged.
	 */
	private void addImageGallery(File file) {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90, replacing any file of that name. The finally
	 * block decides the result. On success it registers the file with the gallery, shows the
	 * success toast and returns true. After a compress failure or an exception it shows the
	 * failure toast and returns false. A null or empty filename or a null bitmap fails at once
	 * with the same toast.
	 */
	private boolean saveImage(String filename, Bitmap bmp) {
		try {
			if (filename != null && filename.length() > 0 && bmp != null) {
				Boolean add_image = true;
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(filename, false);
					if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
						add_image = true;
						out.flush();
						out.close();
						Tools.Log_2.Print(2, "Save snapshot sucess : " + filename);
					} else {
						add_image = false;
						out = null;
					}
				} catch (Exception e) {
					add_image = false;
					Tools.ExceptionMsgPrintOut(e, new Object() {
					}.getClass());
				} finally {
					if (add_image == false) {
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
						}
						Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
						return false;
					} else {
						addImageGallery(new File(filename));
						Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_ok), Toast.LENGTH_LONG).show();
						Tools.Log_2.Print(2, "Add Image to gallery : " + filename);
						return true;
					}
				}
			} else {
				Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
				Tools.Log_2.Print(4, "Save snapshot FAIL");
			}
			return false;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
			Toast.makeText(LiveViewActivity.this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Builds IMG_, then the year, month and day digits, an underscore, then hour, minute and
	 * second at two digits each, then .jpg. Calendar months start at 0, hence the +1. A time of
	 * 9:05:07 ends the name in _090507.jpg. On failure it returns an empty string, which saveImage
	 * rejects.
	 */
	private static String getFileNameWithTime() {
		try {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			String filename = "IMG_" + String.format("%04d%02d%02d_%02d%02d%02d.jpg", year, month, day, hour, minute, second);
			return filename;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
			return "";
		}
	}

	/**
	 * Maps a connection mode code to its label: 0 is P2P, 1 is relay, 2 is LAN, and any other
	 * value is none.
	 */
	private String getSessionMode(int _mode) {
		String _path = null;
		switch (_mode) {
			case 0:
				_path = getText(R.string.connmode_p2p).toString();
				break;
			case 1:
				_path = getText(R.string.connmode_relay).toString();
				break;
			case 2:
				_path = getText(R.string.connmode_lan).toString();
				break;
			default:
				_path = getText(R.string.connmode_none).toString();
				break;
		}
		return _path;
	}

	/**
	 * Rates the frame rate: under 3 fps is bad, 3 to 5 is normal, and 6 or more is good.
	 */
	private String getPerformance(int _fps) {
		String _txt;
		if (_fps < 3) {
			_txt = getText(R.string.txtBad).toString();
		} else if (_fps < 6) {
			_txt = getText(R.string.txtNormal).toString();
		} else {
			_txt = getText(R.string.txtGood).toString();
		}
		return _txt;
	}

	private static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Creates the snapshot folder only while the tunnel reports the channel connected. mkdir
	 * creates only the last level of the path. Failures are logged and ignored, and the later save
	 * then fails with its toast.
	 */
	private void PrepareSnapshotFolder() {
		try {
			if (mTunnel != null && mTunnel.IsConnected(mSelectedChannel)) {
				File _folder = new File(MainActivity._SaveImageDir);
				File _folder_thumbnails = new File(MainActivity._SaveImageDir);
				if (!_folder.exists()) {
					try {
						_folder.mkdir();
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
				if (!_folder_thumbnails.exists()) {
					try {
						_folder_thumbnails.mkdir();
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Returns _CurrentBitmap when it is set, otherwise asks the client for a snapshot of the
	 * channel. It returns null when client or tunnel is missing or the call throws. The snapshot
	 * button and ExitThisPage's worker both call it.
	 */
	private Bitmap GetSnapshot() {
		PrepareSnapshotFolder();

		Bitmap _snapshot = null;
		try {
			if (_CurrentBitmap != null) {
				return _CurrentBitmap;
			}
			if (_Client != null && mTunnel != null) {
				_snapshot = _Client.GetSnapshot(mSelectedChannel);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return _snapshot;
	}

	/**
	 * Tears the page down; onStop and back call it. It first removes every handler post, including
	 * light-support retries, clears state and cancels the timers. Without a bound video view,
	 * client and tunnel it stops there, with no worker and no finish(). Otherwise a SafeThread
	 * stores the last picture in the device record, unregisters the callbacks and stops the
	 * stream, and its UI step clears the references and finishes.
	 */
	private void ExitThisPage() {
		try {
			Tools.Log_2.Print(2, "Start LiveView close");
			hander.removeCallbacksAndMessages(null);
			// _isAudio and _isTalk are cleared first, so the SetTalking_NEW and SetAudio calls in
			// the worker below switch talk and audio off.
			_isAudio = false;
			_isTalk = false;
			_isReceivedFrame = false;
			_isFirstStart = false;
			batteryMode_temp = -1;
			_PrevOnLineCount = 0;
			if (timeOut_timer != null) {
				timeOut_timer.cancel();
				timeOut_timer = null;
			}
			if (timeOut_task != null) {
				timeOut_task.cancel();
				timeOut_task = null;
			}
			if (UpdateInfoTimer != null) {
				UpdateInfoTimer.cancel();
				UpdateInfoTimer = null;
			}
			// After a full exit Monitor is null, so the onStop that follows finish() returns here
			// instead of closing twice.
			if (Monitor == null || _Client == null || mTunnel == null) {
				return;
			}
			Tools.ShowWaitingDialog(LiveViewActivity.this, "", getString(R.string.refreshing));
			new Tools.SafeThread(this, new Object().getClass()) {
				public void Processor() {

					Bitmap _snapshot = GetSnapshot();
					if (_snapshot != null) {
						// Slot 0 of the device's snapshots gets the last picture, and
						// MainActivity.UpdateDevice receives the changed record.
						mDevice.Snapshots[0] = _snapshot;
						MainActivity.UpdateDevice(mDevice);
					}
					/****************************************************
					 * 关闭窗口 *
					 ****************************************************/
					Tools.Log_2.Print(2, "LiveView closing");
					if (_Client != null) {
						Tools.Log_2.Print(2, "LiveView thread closing page");
						_Client.RemoveVideoCallback(_VideoCallback);
						_Client.RemoveAudioCallback(_AudioCallback);
						_Client.StopStream(mSelectedChannel, false);
					}
					if (mTunnel != null) {
						mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
						mTunnel.SetAudio(mSelectedChannel, _isAudio);
						mTunnel.SetGetCommandCallback(null);
						mTunnel.StopAllCommandCallback();
					}
					Tools.Log_2.Print(2, "LiveView closed");
				}

				public void PostProcessorUI() {
					if (Monitor != null) {
						Monitor.setImageBitmap(null);
					}
					// With Monitor null, queued OnVideoFrame posts stop drawing, because they
					// check Monitor first.
					Monitor = null;
					mTunnel = null;
					_Client = null;
					Tools.CloseWaitingDialog();
					Tools.Log_2.Print(2, "LiveView finish");
					finish();
				}
			}.start();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/*****************************************************************
	 * 设置播放通道 *
	 *****************************************************************/
	public void SetCurrentCH(int _ch) {
		try {
			// Switches the view to channel _ch. When _ch equals mSelectedChannel the stream is not
			// stopped first; only decoders and callbacks are released and the channel starts
			// again. Teardown of the old channel runs on the calling thread. A worker thread then
			// loads client, tunnel, device record and callbacks, and ends in InitStream.
			Tools.Log_2.Print(2, "SetCurrentCH : " + _ch);
			bitRateCount = 0;
			_isReceivedFrame = false;
			enableBottomBar();
			/****************************************************
			 * 关闭解码返回 *
			 ****************************************************/
			if (_Client != null) {
				if (mSelectedChannel != _ch) {
					_Client.StopStream(mSelectedChannel);
				}
				_Client.ReleaseVideoDecoder(mSelectedChannel);
				_Client.ReleaseAudioDecoder(mSelectedChannel);
				_Client.RemoveVideoCallback(_VideoCallback);
				_Client.RemoveAudioCallback(_AudioCallback);
			}
			if (mTunnel != null) {
				mTunnel.SetGetCommandCallback(null);
				mTunnel.StopAllCommandCallback();
			}
			if (timeOut_timer != null) {
				timeOut_timer.cancel();
				timeOut_timer = null;
			}
			if (timeOut_task != null) {
				timeOut_task.cancel();
				timeOut_task = null;
			}
			if (_isAudio && _Client != null) {
				_Client.SetAudioEnable(mSelectedChannel, false);
			}
			if (_isTalk) {
				mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
			}
			/****************************************************
			 * 关闭按钮显示 *
			 ****************************************************/
			if (_metrics.widthPixels < _metrics.heightPixels) {
				extMenuButton.setVisibility(View.GONE);
			}
			/****************************************************
			 * 关闭菜单显示 *
			 ****************************************************/
			if (panel_ExtMenu.getVisibility() == View.VISIBLE) {
				panel_ExtMenu.setVisibility(View.GONE);
			}
			if (Layout_AddFunction.getVisibility() == View.VISIBLE) {
				Layout_AddFunction.setVisibility(View.GONE);
			}
			if (Layout_Pir.getVisibility() == View.VISIBLE) {
				Layout_Pir.setVisibility(View.GONE);
			}
			if (Layout_Light.getVisibility() == View.VISIBLE) {
				Layout_Light.setVisibility(View.GONE);
			}
			if (Layout_Alarm.getVisibility() == View.VISIBLE) {
				Layout_Alarm.setVisibility(View.GONE);
			}
			/****************************************************
			 * 信息按钮显示 *
			 ****************************************************/
			if (txtConnectionModeSlash != null) {
				txtConnectionModeSlash.setVisibility(View.INVISIBLE);
			}
			if (txtRespFirstIFrame != null) {
				txtRespFirstIFrame.setVisibility(View.INVISIBLE);
			}
			if (txtRespFirstIFrameSlash != null) {
				txtRespFirstIFrameSlash.setVisibility(View.INVISIBLE);
			}
			if (txtDecodeStatus != null) {
				txtDecodeStatus.setVisibility(View.INVISIBLE);
			}
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						int _tmp_ch = mSelectedChannel;
						batteryMode_temp = -1;
						_batteryLevel = -1;
						_isAudio = false;
						_isTalk = false;
						_isFirstStart = false;
						_isBattery = false;
						_isPIR = false;
						_isLight = false;
						_isAlarm = false;
						_TimerTick = 0;
						mVideoWidth = mVideoHeight = 0;
						// mSelectedChannel changes only here, after the old stream was stopped
						// under the old value.
						mSelectedChannel = _ch;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
								audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);


								if (txtResolution != null) {
									txtResolution.setText("");
								}
								if (Monitor != null) {
									Monitor.setImageBitmap(null);
								}

								// Channels are 0-based inside the code and shown 1-based: channel
								// 2 appears as CH3.
								getSupportActionBar().setSubtitle(getText(R.string.dialog_LiveView).toString() + " : " + mDevice.NickName + " - CH" + (mSelectedChannel + 1));
								Tools.ShowWaitingDialog(LiveViewActivity.this, "", getText(R.string.loading).toString());
							}
						});
						try {
							Thread.sleep(1);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						_Client = CameraSet.GetMetaClient(mDevUID);
						if (_Client != null) {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mTunnel = (P2PTunnel) _Client.GetTunnel();
						}
						if (mTunnel != null) {
							// Falls back to the channel 0 record when the chosen channel has none.
							mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
							if (mDevice == null) {
								mDevice = DatabaseManager.Get(mDevUID, 0);
							}
							if (mDevice != null) {
								Tools.Log_2.Print(2, "Try to init CH : " + mSelectedChannel);
								_VideoCallback._Activity = LiveViewActivity.this;
								_AudioCallback._Activity = LiveViewActivity.this;
								_CommandCallback._Activity = LiveViewActivity.this;
								_Client.AddVideoCallback(_VideoCallback);
								_Client.AddAudioCallback(_AudioCallback);
								mTunnel.SetGetCommandCallback(_CommandCallback);
								mTunnel.StartAllCommandCallback();
								panel_ExtMenu.setVisibility(View.GONE);

								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// From here on, CommandCallback forwards replies to OnCommand.
								_isFirstStart = true;
							}
						}
						// InitStream runs even when client or tunnel is missing; its thread then
						// does nothing.
						InitStream();
					} catch (Exception e1) {
						Tools.ExceptionMsgPrintOut(e1, new Object() {
						}.getClass());
					}
				}
			});
			th.start();

			// OnVideoFrame sets _isReceivedFrame on the first frame of the new channel. If it is
			// still false when this fires, the loading dialog closes and a not-paired toast
			// appears.
			timeOut_task = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!_isReceivedFrame) {
								Tools.CloseWaitingDialog();
								Toast.makeText(LiveViewActivity.this, getText(R.string.NotPairCamera), Toast.LENGTH_LONG).show();
							}
						}
					});

				}
			};
			timeOut_timer = new Timer();
			// 1000 * 20 * 6 = 120000 ms, two minutes after the switch.
			timeOut_timer.schedule(timeOut_task, 1000 * 20 * 6);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Time of the last accepted light-button tap, used by the debounce in onCreate.
	 */
	private long lastClickTime;

	/**
	 * Opens the thumbnail screen on the snapshot folder only when the folder holds at least one
	 * entry. An empty or unreadable folder, for which list returns null, gives the no-snapshot
	 * toast.
	 */
	private void callAlbumFunction() {
		try {
			File folder = new File(MainActivity._SaveImageDir);
			String[] files = folder.list();
			if (files != null && files.length > 0) {
				mIsOpenAlbum = true;
				String fn = folder.getAbsolutePath() + "/" + files[files.length - 1];
				Intent album_intent = new Intent(LiveViewActivity.this, PhotoThumbnailsActivity.class);
				album_intent.putExtra("snap", mDevUID);
				album_intent.putExtra("images_path", folder.getAbsolutePath());
				startActivity(album_intent);
			} else {
				Toast.makeText(LiveViewActivity.this, getText(R.string.tips_no_snapshot_found).toString(), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void callSnapshotFunction() {
		// Saves the current picture under a time-stamped name in the snapshot folder. When storage
		// permission has to be asked first, the save happens in onRequestPermissionsResult once it
		// is granted.
		try {
			// The storage permission exists up to Android 9 only (maxSdkVersion 28); later the app's own folder needs none.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
			} else {
				saveImage(MainActivity._SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void callExtMenuFunction() {
		// Toggles the extension panel and the function row and closes the three sub-panels. Each
		// function button is enabled from the support flags gathered so far, so before the first
		// frame or the light-support reply those buttons are disabled. Nothing happens before a
		// client exists.
		try {
			if (_Client != null) {
				Layout_Pir.setVisibility(View.GONE);
				Layout_Light.setVisibility(View.GONE);
				Layout_Alarm.setVisibility(View.GONE);
				btn_Move.setEnabled(_isPIR);
				btn_Light.setEnabled(_isLight);
				btn_Alarm.setEnabled(_isAlarm);
				panel_ExtMenu.setVisibility((panel_ExtMenu.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
				Layout_AddFunction.setVisibility((Layout_AddFunction.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
				Tools.Log_2.Print(1, "panel_ExtMenu Visible : " + (panel_ExtMenu.getVisibility() == View.VISIBLE));

			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Toggles speaker output on the client. Listening and talking are kept apart: an active talk
	 * session ends first, just as startTalkBackFunction mutes the speaker in the reverse case.
	 */
	private void callAudioFunction() {
		runOnUiThread(new Runnable() {

			public void run() {

				try {
					if (mTunnel != null && audioButton != null) {
						if (_isTalk) {
							_isTalk = false;
							microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
							mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
						}
						Log.i("dddd", "" + _Client);
						if (_isAudio) {
							_isAudio = false;
							audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);

							_Client.SetAudioEnable(mSelectedChannel, _isAudio);

						} else {
							_isAudio = true;
							audioButton.setImageResource(R.drawable.ic_menu_speaker);


							_Client.SetAudioEnable(mSelectedChannel, _isAudio);
						}
					}
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {
					}.getClass());
				}
			}
		});


	}

	/**
	 * Mutes the speaker if it is on, then starts talk on the channel; both icons follow _isAudio
	 * and _isTalk.
	 */
	private void startTalkBackFunction() {
		try {
			if (_isAudio) {
				_isAudio = false;
				audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
				_Client.SetAudioEnable(mSelectedChannel, _isAudio);
			}
			_isTalk = true;
			microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
			mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Toggles talk once RECORD_AUDIO is granted. When it is not granted, only the permission
	 * request is made.
	 */
	private void callMicrophoneFunction() {
		try {
			if (mTunnel != null && microphoneButton != null) {
				if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
							REQUEST_PERMISSION_RECORD_AUDIO);
				} else {
					if (!_isTalk) {
						startTalkBackFunction();
					} else {
						stopTalkBackFunction();
					}
					Tools.Log_2.Print(1, "Is talking : " + _isTalk);
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	private void stopTalkBackFunction() {
		try {
			_isTalk = false;
			microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
			mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**
	 * Handles the channel radio buttons: radioCh1 to radioCh4 map to channels 0 to 3. Every label
	 * turns black and the chosen one white. CH stays -1 for any other view or an unchecked button
	 * and is passed on as it is. SetCurrentCH is called even for the current channel, which
	 * restarts it.
	 */
	public void onRadioButtonClicked(View _view) {
		try {
			txtch01.setTextColor(Color.BLACK);
			txtch02.setTextColor(Color.BLACK);
			txtch03.setTextColor(Color.BLACK);
			txtch04.setTextColor(Color.BLACK);
			// Is the button now checked?
			boolean checked = ((RadioButton) _view).isChecked();
			// Check which radio button was clicked
			int CH = -1;
			switch (_view.getId()) {
				case R.id.radioCh1:
					if (checked) {
						CH = 0;
						txtch01.setTextColor(Color.WHITE);
					}
					break;
				case R.id.radioCh2:
					if (checked) {
						CH = 1;
						txtch02.setTextColor(Color.WHITE);
					}
					break;
				case R.id.radioCh3:
					if (checked) {
						CH = 2;
						txtch03.setTextColor(Color.WHITE);
					}
					break;
				case R.id.radioCh4:
					if (checked) {
						CH = 3;
						txtch04.setTextColor(Color.WHITE);
					}
					break;
			}
			SetCurrentCH(CH);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	/**************************************************
	 * AddFunction Button *
	 **************************************************/
	private View.OnClickListener BtnMoveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Ignored unless OnVideoFrame found PIR support. Opening the PIR panel takes two
				// steps: the button is greyed and disabled and query 1114 is sent, then OnCommand
				// opens the panel on the 1115 reply and re-enables the button. A tap while the
				// panel is open closes it. The light and alarm panels close first, so only one
				// panel shows.
				Tools.Log_2.Print(0, "BtnMoveClick _isPIR : " + String.valueOf(_isPIR));
				if (!_isPIR) {
					return;
				}
				if (Layout_Light.getVisibility() == View.VISIBLE) {
					Layout_Light.setVisibility(View.GONE);
				}
				if (Layout_Alarm.getVisibility() == View.VISIBLE) {
					Layout_Alarm.setVisibility(View.GONE);
				}
				if (Layout_Pir.getVisibility() == View.GONE) {
					btn_Move.setEnabled(false);
					btn_Move.setImageResource(R.drawable.move_disable);
					if (mTunnel != null) {
						mTunnel.SendCommand(mSelectedChannel, 1114, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraPIRReq.parseContent(mSelectedChannel), 2);
					}
				} else {
					Layout_Pir.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	};

	private View.OnClickListener BtnLightClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Same two-step pattern as the PIR button: it needs _isLight from the
				// light-support reply, sends query 1120, and handleLightStatus opens the panel on
				// the 1121 reply.
				Tools.Log_2.Print(0, "BtnLightClick _isLight : " + String.valueOf(_isLight));
				if (!_isLight) {
					return;
				}
				if (Layout_Pir.getVisibility() == View.VISIBLE) {
					Layout_Pir.setVisibility(View.GONE);
				}
				if (Layout_Alarm.getVisibility() == View.VISIBLE) {
					Layout_Alarm.setVisibility(View.GONE);
				}
				if (Layout_Light.getVisibility() == View.GONE) {
					btn_Light.setEnabled(false);
					btn_Light.setImageResource(R.drawable.light_notsupport);
					if (mTunnel != null) {
						mTunnel.SendCommand(mSelectedChannel, 1120, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraLightReq.parseContent(mSelectedChannel), 2);
					}
				} else {
					Layout_Light.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	};

	private View.OnClickListener BtnAlarmClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Same two-step pattern: it needs _isAlarm, which is set with _isPIR on the first
				// frame, sends query 1106, and OnCommand opens the panel on the 1107 reply.
				Tools.Log_2.Print(0, "BtnAlarmClick _isAlarm : " + String.valueOf(_isAlarm));
				if (!_isAlarm) {
					return;
				}
				if (Layout_Pir.getVisibility() == View.VISIBLE) {
					Layout_Pir.setVisibility(View.GONE);
				}
				if (Layout_Light.getVisibility() == View.VISIBLE) {
					Layout_Light.setVisibility(View.GONE);
				}
				if (Layout_Alarm.getVisibility() == View.GONE) {
					btn_Alarm.setEnabled(false);
					btn_Alarm.setImageResource(R.drawable.alarm_notsupport);
					if (mTunnel != null) {
						mTunnel.SendCommand(mSelectedChannel, 1106, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraAlarmReq.parseContent(mSelectedChannel), 2);
					}
				} else {
					Layout_Alarm.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	};
	/*****************************************************************
	 * 设置按钮回调 *
	 *****************************************************************/
	private CompoundButton.OnCheckedChangeListener SwitchLightOnChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean _checked) {
			try {
				// Only swaps the switch icon; this switch sends no command.
				Tools.Log_2.Print(0, "SwitchLightOnChange _checked : " + String.valueOf(_checked));
				btn_LightSwitch.setImageResource(_checked ? R.drawable.light_status_on : R.drawable.light_status_off);
				btn_LightSwitch.setEnabled(true);
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	};
	/*****************************************************************
	 * 设置按钮回调 *
	 * 设置警报开启/关闭
	 *****************************************************************/
	private CompoundButton.OnCheckedChangeListener SwitchAlarmOnChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean _checked) {
			try {
				// Sends set command 1108 with 1 for on or 0 for off. This happens on user taps and
				// also when OnCommand's setChecked from a 1107 reply changes the state.
				Tools.Log_2.Print(0, "SwitchAlarmOnChange _checked : " + String.valueOf(_checked));
				btn_AlarmSwitch.setImageResource(_checked ? R.drawable.alarm_status_on : R.drawable.alarm_status_off);
				btn_AlarmSwitch.setEnabled(true);
				mTunnel.SendCommand(mSelectedChannel, 1108, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraAlarmReq.parseContent(mSelectedChannel, _checked ? 1 : 0, 0), 3);
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	};

	private Runnable checkLightRetry = new Runnable() {
		@Override
		public void run() {
			// Each run counts one retry, and the ninth run clears isRetry. One stream start
			// therefore sends at most nine support queries, the first plus eight retries, about
			// 1.5 s apart. timeCount lives as long as the activity, so later stream starts draw on
			// the same count.
			timeCount++;

			if (timeCount > 8) {
				isRetry = false;
			}
			if (isRetry) {
				checkLight();
			}
		}
	};
	/**
	 * Number of checkLightRetry runs so far.
	 */
	private int timeCount = 0;

	/**
	 * Shows a list of four channels without dimming the screen behind it. The list position, 0 to
	 * 3, is used as the channel index, and picking the current channel only closes the dialog.
	 */
	private void ShowChannelMenu() {
		try {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			ListView _lv = new ListView(this);
			Window window = dlg.getWindow();
			WindowManager.LayoutParams lp = null;
			if (window != null) {
				lp = window.getAttributes();
			}
			if (lp != null) {
				lp.dimAmount = 0.0f;
			}
			_lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"CH01", "CH02", "CH03", "CH04"}));
			_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					try {
						dlg.dismiss();
						if (position != mSelectedChannel) {
							SetCurrentCH(position);
						}
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});
			dlg.setView(_lv);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public View makeView() {
		return new TextView(this);
	}

	/**
	 * The superclass is not called: the activity closes through the finish() in ExitThisPage.
	 * While no video view, client or tunnel is set, back therefore leaves the page open.
	 */
	@Override
	public void onBackPressed() {
		ExitThisPage();
	}

	/**********************************************************************
	 * 命令回调 - 类 *
	 **********************************************************************/
	private class CommandCallback extends P2PTunnel.ICommandCallback {
		/**
		 * Set by SetCurrentCH before the callback is registered; until then no command reaches
		 * OnCommand.
		 */
		private LiveViewActivity _Activity = null;

		@Override
		public void OnData(int cmd, int ch, byte[] data) {
			if (cmd == 1796) {
				handleSetLight(data);
			} else if (1794 == cmd) {
				handleCheckLightSupport(data);
			} else if (1121 == cmd) {
				handleLightStatus(data);
			}
			if (_Activity != null && _isFirstStart) {
				_Activity.OnCommand(cmd, ch, data);
			}
		}
	}

	/**********************************************************************
	 * 音频回调 - 类 *
	 **********************************************************************/
	private class AudioCallback extends AbstractObject.IAudioDataCallback {
		@Override
		protected void OnProbeAudio(int CodecID, String _codec, int _samplerate, int _channels, int _bits, int _buffer_size) {
			try {
				if (_Activity != null) {
					_Activity.OnAudioChange(_codec, _samplerate, _channels, _bits, _buffer_size);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		@Override
		protected boolean OnRawData(int CodecID, int FrameType, Object _data, int _size, long _pts) {
			try {
				if (_Activity != null) {
					_Activity.OnAudioFrame(_pts, (byte[]) _data);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return true;
		}

		private LiveViewActivity _Activity = null;
	}

	/**********************************************************************
	 * 视频回调 - 类 *
	 **********************************************************************/
	private class VideoCallback extends AbstractObject.IVideoDataCallback {
		private File _DumpFile = null;
		private FileOutputStream _DumpStream = null;

		/**
		 * Appends a raw video buffer to _DumpStream when one is open, flushing after each write,
		 * and returns false; errors are only logged.
		 */
		protected boolean dumpVideo(int CodecID, int FrameType, Object _data, int _size, long _pts) {
			try {
				if (_DumpFile == null) {
					Tools.Log_2.Print(3, "Start dump video");
				}
				if (_DumpStream != null) {
					_DumpStream.write((byte[]) _data);
					_DumpStream.flush();
				}
				Tools.Log_2.Print(0, "video_2x OnRawData : " + _size);
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return false;
		}

		@Override
		protected void OnProbeVideo(int CodecID, String _codec, int _width, int _height) {
			try {
				if (_Activity != null) {
					_Activity.OnVideoChange(_codec, _width, _height);
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		@Override
		protected boolean OnDemuxData(int CodecID, int FrameType, Object _data, int _size, long _pts, boolean _IsCompleteFrame) {
			Tools.Log_2.Print(0, "video_2x OnDemuxData : " + _size);
			return true;
		}

		@Override
		protected boolean OnDecodedData(int CodecID, int FrameType, Object _data, int _size, long _pts) {
			try {
				Tools.Log_2.Print(0, "video_2x OnDecodedData : " + _pts);
				if (_Activity != null) {
					// 113: decoded frame delivered as a Bitmap
					if (FrameType == AVCodec.VCodecID_BITMAP) {
						_Activity.OnVideoFrame(_pts, (Bitmap) _data);
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return true;
		}

		private LiveViewActivity _Activity = null;
	}

	/**
	 * Shows _msg in the custom_toast layout at the given gravity for the long duration. The work
	 * is posted to the UI thread, so any thread may call it.
	 */
	public void showToast(final Context _context, final int _gravity, final String _msg) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = new Toast(_context);
					toast.setGravity(_gravity, 0, 0);
					LayoutInflater inflater = LayoutInflater.from(_context);
					View toastView = inflater.inflate(R.layout.custom_toast, null);
					TextView textView = toastView.findViewById(R.id.tv_message_toast);
					textView.setText(_msg);
					toast.setView(toastView);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
				}
			});
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
				saveImage(MainActivity._SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hander.removeCallbacks(checkLightRetry);
	}
}
