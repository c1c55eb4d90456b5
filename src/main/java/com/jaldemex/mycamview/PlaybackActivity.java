/*
 * Plays back one recorded camera event and shows it with playback controls. onCreate reads the
 * device uid and channel from the intent extras, looks up the device and builds three callback
 * adapters that forward to this activity. ResetLayout then binds the views and sizes them for the
 * current orientation. onStart calls PlayVideo, which asks the client on a worker thread to start
 * playback of the static _CurrentEvent and registers the callbacks. Decoded bitmaps reach
 * OnVideoFrame, which draws them and moves the seek bar through UpdatePlaybackStatus and
 * RefreshTimeStamp. Command replies reach OnCommand, and StopVideo undoes the start when the
 * screen stops, the event ends or the user leaves.
 */
package com.jaldemex.mycamview;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.AVCodec;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class PlaybackActivity extends AppCompatActivity {
    private static final String TAG = "PlaybackActivity";
    /**
     * Client and tunnel for the device, looked up in ResetLayout. Both stay null when that lookup
     * throws, and then PlayVideo's worker skips the start.
     */
    public MetaClient.Client _Client = null;
    public P2PTunnel _Tunnel = null;
    public DeviceInfo mDevice = null;
    /**
     * Channel number from the StartPlayback reply, or -1 while none is allocated. PostProcessorUI
     * treats a negative value as a failed start, and StopVideo sets it back to -1.
     */
    public static int _Channel = -1;
    /**
     * Event to play, read as a static field. PlayVideo does nothing while it is null.
     */
    public static AlertEvent _CurrentEvent;
    /**
     * Titles of the events started in this process. A title is appended on every successful start,
     * so it can appear more than once. PlayVideo also uses the list as its lock object.
     */
    public static ArrayList<String> _PlayedList = new ArrayList<String>();

    private String mDevUID = "";
    private int mSelectedChannel = 0;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Sizes of 2 MiB, 1 MiB and 512 KiB; only the middle one is read here, as the starting value
     * of _CurrentNetSpeed.
     */
    private final long _nsSmooth = 2 * 1024 * 1024, _nsNormal = 1 * 1024 * 1024, _nsStable = 512 * 1024;

    private final String MEDIA_STATE_STOPPED = "stop";
    private final String MEDIA_STATE_PLAYING = "play";
    private final String MEDIA_STATE_PAUSED = "pause";
    private long _CurrentNetSpeed = _nsNormal;//at first should be assigned
    /**
     * Set by PauseVideo once the play icon is showing after a pause, and cleared on the next
     * PauseVideo or when the end-of-playback reply arrives.
     */
    private boolean is_play_pause;
    private static boolean _IsPause;
    private long _TimeTick_Sec = 0;
    /**
     * Running count of audio bytes received, reset to 0 on each successful start.
     */
    private int _ReceivedAudioDataSize = 0;

    private ImageButton btnPlay;
    private ImageButton btnAudio;
    private ImageButton btnDeletplayback;
    private LinearLayout monitorLayout;
    private ImageView monitor;
    private TextView txtEventType, txtEventTime;
    private TextView txtResolution;
    private TextView txtFrameRate;
    private TextView txtBitRate;
    private TextView txtFrameCount;
    private TextView txtIncompleteFrameCount;
    private TextView txtStartTime, txtEndTime, tv;
    private MySeekBar _SeekBar;
    /**
     * isRepeat is set when playback reaches its end, so the next tap on the play button restarts
     * through PlayVideo instead of pausing. isERR0 marks a start that got no channel.
     */
    private boolean isStop = false;
    private boolean isRepeat = false;
    private boolean isERR0 = false;

    private int mSeekbarCounter = 0;
    /**
     * Highest presentation time shown so far, in milliseconds, and the event length from the
     * reply's "duration" field, also in milliseconds. Both are static, so they outlive a single
     * activity instance.
     */
    private static int _CurrentPTS = 0;
    private static int _CurrentDuration = 0;

    /**
     * Most recently created instance, used by OnVideoChange and OnVideoFrame to post work to the
     * UI thread.
     */
    private static PlaybackActivity _this = null;
    private VideoCallback _VideoCallback = null;
    private AudioCallback _AudioCallback = null;
    private CommandCallback _CommandCallback = null;

    private Handler _PrepareEndPlaybackHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Log.i("hhhh", "come in1");
            setContentView(R.layout.playback_portrait);
            _this = this;

            // Full screen with the screen kept on while the video plays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The extras must carry "dev_uid" and "camera_channel". A missing bundle throws here,
            // the catch logs it, and the rest of the setup is skipped.
            Bundle bundle = getIntent().getExtras();
            mDevUID = bundle.getString("dev_uid");
            mSelectedChannel = bundle.getInt("camera_channel");
            Log.i("hhhh", "come in2" + mDevUID + "  " + mSelectedChannel);
            mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
            Log.i("hhhh", "come in3");
            Tools.Log_2.Print(2, "Create and PlayVideo");

            // Each adapter forwards to _Parent and drops data while _Parent is null, so the links
            // are set before any callback can be registered in PlayVideo.
            _VideoCallback = new VideoCallback();
            _AudioCallback = new AudioCallback();
            _CommandCallback = new CommandCallback();

            _VideoCallback._Parent = this;
            _AudioCallback._Parent = this;
            _CommandCallback._Parent = this;
            // Runs after the device lookup because ResetLayout reads mDevice.UID.
            ResetLayout();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Playback starts each time the screen becomes visible, matching the StopVideo call in
            // onStop.
            PlayVideo();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

            // Audio is muted when the screen stops being visible, so it does not keep playing in
            // the background. The playback is stopped and its callbacks removed too; onStart plays
            // the event again.
            if (_Client != null && _CurrentEvent != null && _CurrentEvent.channel >= 0) {
                _Client.SetAudioEnable(_CurrentEvent.channel, false);
            }
            StopVideo();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * One listener is kept across layout resets; SetRender points it at whichever monitor view is
     * current.
     */
    private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();

    private void ResetLayout() {
        try {
            // Throws when mDevice is null, and the catch then skips all later layout steps.
            _Client = CameraSet.GetMetaClient(mDevice.UID);
            _Tunnel = (P2PTunnel) _Client.GetTunnel();

            // SetView comes first because the portrait setup writes to txtEventType and
            // txtEventTime, which it binds.
            SetView();

            /**
             * Check screen orientation
             */
            DisplayMetrics displaysMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
            // Portrait only when the width is strictly smaller than the height, so 1080x1920 is
            // portrait while a square display takes the landscape branch.
            if (displaysMetrics.widthPixels < displaysMetrics.heightPixels) {
                SetupViewInPortraitLayout();
            } else {
                SetupViewInLandscapeLayout();
            }

            if (monitor != null) {
                // Resizing waits until OnVideoFrame has recorded a real frame size, since
                // ModifyRenderSize divides by the video width and height.
                if (mVideoWidth > 0) {
                    ModifyRenderSize();
                }

                OnRenderViewTouchListener.SetRender(monitor);
                // Resets the image matrix so the bitmap is scaled by FIT_CENTER alone.
                monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
                monitor.setImageMatrix(null);
            }

            if (mVideoWidth > 0) {
                ModifyRenderSize();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            // Rebinds the views and resizes them for the new orientation. StopVideo is not called
            // on this path, so the running playback continues.
            ResetLayout();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Text views are looked up again on every call. The buttons are bound only while still null,
     * so their click listeners are attached once per activity.
     */
    private void SetView() {
        try {
            txtEventType = (TextView) findViewById(R.id.txtEventType);
            txtEventTime = (TextView) findViewById(R.id.txtEventTime);

            txtResolution = (TextView) findViewById(R.id.txtResolution);
            txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
            txtBitRate = (TextView) findViewById(R.id.txtBitRate);
            txtFrameCount = (TextView) findViewById(R.id.txtFrameCount);
            txtIncompleteFrameCount = (TextView) findViewById(R.id.txtIncompleteFrameCount);

            txtStartTime = (TextView) findViewById(R.id.txt_now_time);
            txtEndTime = (TextView) findViewById(R.id.txt_total_time);

            monitorLayout = (LinearLayout) findViewById(R.id.monitorLayout);
            monitor = (ImageView) findViewById(R.id.monitor);

            _SeekBar = (MySeekBar) findViewById(R.id.seekbar);
            if (btnPlay == null) {
                btnPlay = (ImageButton) findViewById(R.id.play_and_pause);
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // After the end-of-playback reply, a tap starts the event again from the
                        // beginning; at all other times it goes to PauseVideo.
                        if (isRepeat) {
                            isRepeat = false;
                            PlayVideo();
                        } else {
                            PauseVideo();
                        }
                    }
                });
            }
            if (btnAudio == null) {
                // Audio is muted on _Channel when the button is first bound, before any playback
                // has started.
                if (_Client != null) {
                    _Client.SetAudioEnable(_Channel, false);
                }

                btnAudio = (ImageButton) findViewById(R.id.btnAudio);
                btnAudio.setEnabled(true);
                btnAudio.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Taps are ignored until a channel has been allocated. The toggle reads
                        // the state back afterwards to choose the speaker icon.
                        if (_Channel >= 0) {
                            if (_Client != null) {
                                boolean isEnable = _Client.IsAudioEnable(_CurrentEvent.channel);
                                _Client.SetAudioEnable(_CurrentEvent.channel, !isEnable);
                                btnAudio.setBackgroundResource(_Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
                                Tools.Log_2.Print(2, "btnAudio click : " + _Client.IsAudioEnable(_CurrentEvent.channel));
                            }
                        }
                    }
                });
            }
            if (btnDeletplayback == null) {
                btnDeletplayback = (ImageButton) findViewById(R.id.btnDeletplayback);
                btnDeletplayback.setEnabled(true);

            }
            // The delete button is hidden when the event list runs in its old style.
            if (EventListActivity._OldStyle) {
                btnDeletplayback.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * Landscape hides the title, time and control rows and turns the background black, leaving
     * only the video area.
     */
    private void SetupViewInLandscapeLayout() {
        try {
            Tools.Log_2.Print(2, "Playback SetupViewInLandscapeLayout");
            LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
            LinearLayout timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.controlLayout);
            LinearLayout Layout = (LinearLayout) findViewById(R.id.Layout);
            tv = (TextView) findViewById(R.id.tv);
            Layout.setBackgroundColor(Color.BLACK);
            titleLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * Portrait shows the action bar and all rows again, then fills in the event's channel and
     * time.
     */
    private void SetupViewInPortraitLayout() {
        try {
            Tools.Log_2.Print(2, "Playback SetupViewInPortraitLayout");
            getSupportActionBar().show();
            LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
            LinearLayout timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.controlLayout);
            tv = (TextView) findViewById(R.id.tv);
            titleLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);

            if (_CurrentEvent != null) {
                CheckPlayButtonStatus();
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                // The event time is held as UTC milliseconds and printed in the device's default
                // time zone. Calendar months count from 0, so one is added and January prints as
                // 01.
                calendar.setTimeInMillis(_CurrentEvent.eventUTCTime);
                txtEventType.setText("CH " + _CurrentEvent.channelDisplay);
                txtEventTime.setText(String.format("%04d/%02d/%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * Fills the screen width and derives the height from the video's aspect ratio. When that
     * height would not fit, the height is clamped to the screen and the width is derived instead.
     * For a 1080x1920 screen and 1280x720 video, the height is 1080*720/1280 = 607, which fits.
     * For a 1920x1080 screen and 640x480 video, the height would be 1920*480/640 = 1440, above
     * 1080, so the view becomes 1440x1080.
     */
    private void ModifyRenderSize() {
        try {
            int _W = 0;
            int _H = 0;

            /**
             * Fit the render view into the screen, keeping the video aspect ratio
             */
            DisplayMetrics displaysMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
            _W = displaysMetrics.widthPixels;
            _H = displaysMetrics.heightPixels;

            ViewGroup.LayoutParams lp = null;
            lp = monitor.getLayoutParams();

            lp.width = _W;
            lp.height = (int) ((float) (_W * mVideoHeight) / mVideoWidth);
            if (lp.height > _H) {
                lp.height = _H;
                lp.width = (int) ((float) (_H * mVideoWidth) / mVideoHeight);
            }

            monitor.setLayoutParams(lp);
            monitor.requestLayout();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * Only enables the play button; the status tag set by SetPlayButtonStatus does not change what
     * it does.
     */
    private void CheckPlayButtonStatus() {
        try {
            if (btnPlay != null) {

                btnPlay.setEnabled(true);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * Can be called from any thread because the tag update is posted to the UI thread. The value
     * is one of the MEDIA_STATE strings.
     */
    private void SetPlayButtonStatus(final String _status) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (btnPlay != null) {
                            btnPlay.setTag(_status);
                            CheckPlayButtonStatus();
                        }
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

    private void PlayVideo() {
        // The lock covers only the checks and the start of the worker thread; the work inside
        // Processor runs later on that thread.
        synchronized (_PlayedList) {
            try {

                if (btnPlay != null) {
                    if (_CurrentEvent != null) {

                        Tools.Log_2.Print(2, "Try to playback : " + _CurrentEvent.channel + " - > " + _CurrentEvent.eventTime.hour + ":" + _CurrentEvent.eventTime.minute + ":" + _CurrentEvent.eventTime.second);
                        Tools.Log_2.Print(2, "Try to playback : " + _CurrentEvent.channel + " - > " + _CurrentEvent.eventUTCTime + " / " + _CurrentEvent.eventLocalTime + " / " + (_CurrentEvent.eventUTCTime - _CurrentEvent.eventLocalTime));
                        // The waiting dialog is closed by PostProcessorUI, by the first frame's
                        // layout update, or when a frame arrives with a presentation time of 0 or
                        // less.
                        Tools.ShowWaitingDialog(this, "", getString(R.string.loading));

                        new Tools.SafeThread(this, Tools.GetFunctionName(new Object().getClass())) {
                            @Override
                            public void Processor() {
                                /**
                                 * Allocate new channel for playing back.
                                 */
                                _Channel = -1;
                                _CurrentPTS = 0;
                                if (_Client != null && _CurrentEvent != null) {
                                    // Uses a 2 MiB tunnel buffer while playing back; StopVideo
                                    // sets it back to 512 KiB.
                                    _Tunnel.SetBufferSize(2 * 1024 * 1024);
                                    _Tunnel.SetFPSCalcInterval(3000);
                                    _Tunnel.SetAVInOneStream(false);
                                    // Forced video decoding follows the debugger mode flag from
                                    // the stored system info.
                                    _Tunnel.SetVideoForceDecode(DatabaseManager._SystemInfo._IsDebuggerMode);
                                    _Tunnel.setFromLiveView(false);

                                    _Client.IsAudioEnable(_CurrentEvent.channel);

                                    // A null reply means no playback channel was given. The
                                    // callbacks, counters and seek bar are then left alone, and
                                    // _Channel stays -1.
                                    JSONObject jsPlaybackStatus = _Client.StartPlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 10000);
                                    Tools.Log_2.Print(2, "Allocate PlayVideo channel : " + jsPlaybackStatus);
                                    // This sets the button image through the UI thread, before
                                    // the reply has been checked, so the pause icon appears even
                                    // when the start fails.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            btnPlay.setBackgroundResource(R.drawable.playback_pause);
                                        }
                                    });
                                    if (jsPlaybackStatus != null) {
                                        // Callbacks are registered only after a successful start,
                                        // and StopVideo removes them again.
                                        _Client.AddVideoCallback(_VideoCallback);
                                        _Client.AddAudioCallback(_AudioCallback);
                                        _Tunnel.SetGetCommandCallback(_CommandCallback);
                                        _Tunnel.StartAllCommandCallback();

                                        _ReceivedAudioDataSize = 0;
                                        _CurrentPTS = 0;
                                        // Both fields default to 0 when absent, so a reply without
                                        // "channel" still counts as allocated on channel 0. A
                                        // duration of 65000 ms sets the seek bar maximum to 65,
                                        // because the bar counts whole seconds.
                                        _CurrentDuration = jsPlaybackStatus.optInt("duration", 0);
                                        _Channel = jsPlaybackStatus.optInt("channel", 0);
                                        // Marks the event as played and refreshes the old event
                                        // list so it can show that.
                                        _PlayedList.add(_CurrentEvent.title);
                                        _CurrentEvent.hadPlayed = true;
                                        Tools.Log_2.Print(2, "_PlayedList : " + _PlayedList.size() + "/" + _Channel);
                                        EventFragmentOld.RefreshUI();

                                        // The allocated stream is reset and starts muted; the
                                        // speaker button turns it on.
                                        _Client.ResetStream(_Channel);
                                        _Client.SetAudioEnable(_Channel, false);
                                        Tools.Log_2.Print(2, "Allocate PlayVideo channel : " + _Channel);

                                        if (_SeekBar != null) {
                                            _SeekBar.setProgress(0);
                                            _SeekBar.setMax((_CurrentDuration / 1000));
                                        }
                                    }
                                }
                            }

                            @SuppressLint("LongLogTag")
                            @Override
                            public void PostProcessorUI() {
                                Tools.CloseWaitingDialog();
                                // No channel: the render view is hidden and tv shows the timeout
                                // text. Otherwise the speaker icon and the total time are filled
                                // in.
                                if (_Channel < 0 && monitor != null) {
                                    isERR0 = true;
                                    monitor.setImageResource(R.drawable.playback_msg320);
                                    monitor.setVisibility(View.GONE);
                                    tv.setVisibility(View.VISIBLE);
                                    tv.setText(getString(R.string.tips_play_record_timeout));
                                } else {
                                    if (btnAudio != null) {
                                        btnAudio.setBackgroundResource(_Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
                                    }

                                    txtEndTime.setText(TimeDuration(_CurrentDuration));
                                }
                            }

                        }.start();
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

    }

    /**
     * Sends the same PausePlayback request on every call. The local is_play_pause flag alone picks
     * the icon: false becomes true and shows the play icon, true becomes false and shows the pause
     * icon.
     */
    private void PauseVideo() {
        try {

            if (btnPlay != null) {
                if (_Client != null) {
                    if (_CurrentEvent != null) {
                        _Client.PausePlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 1000);
                    }
                }
            }
            if (is_play_pause) {
                is_play_pause = false;
                if (btnPlay != null) {
                    btnPlay.setBackgroundResource(R.drawable.playback_pause);
                }
            } else {
                is_play_pause = true;
                if (btnPlay != null) {
                    btnPlay.setBackgroundResource(R.drawable.playback_play);
                }

            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    private void StopVideo() {
        try {
            // The command poller is stopped first, so the answer to the stop goes to StopPlayback.
            if (_Tunnel != null) {
                _Tunnel.SetGetCommandCallback(null);
                _Tunnel.StopAllCommandCallback();
            }
            if (_Client != null) {
                // The stop result is only logged; the video and audio callbacks are removed
                // whether or not it succeeded.
                if (_Client.StopPlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000)) {
                    Tools.Log_2.Print(2, "Stop Playback SUCCESS");
                }
                _Client.RemoveVideoCallback(_VideoCallback);
                _Client.RemoveAudioCallback(_AudioCallback);
            }

            // Decoders are released only while a channel is allocated. Setting _Channel back to -1
            // makes a second call skip this block.
            if (_Client != null && _CurrentEvent != null && _Channel >= 0) {
                Tools.Log_2.Print(2, "Try to Stop Playback");
                _Client.ReleaseVideoDecoder(_CurrentEvent.channel);
                _Client.ReleaseAudioDecoder(_CurrentEvent.channel);
                Tools.Log_2.Print(2, "Stop Playback SUCCESS");

                _Channel = -1;
                _PrepareEndPlaybackHandler = null;
                _Tunnel.SetBufferSize(512 * 1024);
                Tools.Log_2.Print(2, "Stop Playback End");
                Tools.CloseWaitingDialog();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

    }

    /**
     * Called when the stream's video format is probed. It only resets the tunnel buffer on the UI
     * thread; the codec and size are only logged.
     */
    private void OnVideoChange(final int channel, String codec, final int w, final int h) {
        try {
            _this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ResetRenderSize();

                        Tools.Log_2.Print(3, "Plackback video stream changing : " + w + "x" + h);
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

    /**
     * Sets the tunnel buffer back to the 2 MiB used in PlayVideo; it does not change the view
     * size.
     */
    public void ResetRenderSize() {
        try {
            _Tunnel.SetBufferSize(2 * 1024 * 1024);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Reference to the most recent decoded frame.
     */
    private Bitmap currentBitmap = null;

    /**
     * Runs on the decoder's callback thread, so each view change is posted to the UI thread. A
     * change in frame size triggers the one-time setup of the touch listener, the controllers and
     * the render size. Every frame then posts the statistics, the image and the time update.
     */
    private void OnVideoFrame(int channel, final Bitmap _bitmap, final long _pts) {
        try {
            currentBitmap = _bitmap;
            // The stored size starts at 0x0, so the first frame always takes this branch.
            if (mVideoWidth != _bitmap.getWidth() || mVideoHeight != _bitmap.getHeight()) {
                mVideoWidth = _bitmap.getWidth();
                mVideoHeight = _bitmap.getHeight();
                Tools.Log_2.Print(2, "Get real video frame : " + mVideoWidth + "x" + mVideoHeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OnRenderViewTouchListener.SetRender(monitor);
                            OnRenderViewTouchListener.SetPTZControllerH(mSelectedChannel, _Tunnel, true);
                            OnRenderViewTouchListener.SetPTZControllerV(mSelectedChannel, _Tunnel, true);
                            OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);

                            ModifyRenderSize();
                            Tools.CloseWaitingDialog();

                            Tools.Log_2.Print(2, "Set render size : " + monitor.getLayoutParams().width + "x" + monitor.getLayoutParams().height);
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object() {
                            }.getClass());
                        }
                    }
                });
            }
            _this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (txtIncompleteFrameCount != null) {
                            txtIncompleteFrameCount.setText("" + _Tunnel.GetFailFrameCount());
                        }
                        if (txtFrameCount != null) {
                            txtFrameCount.setText("" + _Tunnel.GetFrameCount());
                        }
                        if (txtFrameRate != null) {
                            txtFrameRate.setText("" + _Tunnel.GetFPS());
                        }
                        if (txtBitRate != null) {
                            // Bytes per second divided by 1024 with integer division, so 1536000
                            // prints as "1500 Kbps".
                            txtBitRate.setText((_Tunnel.GetBPS() / 1024) + " Kbps");
                        }
                        if (txtResolution != null) {
                            txtResolution.setText(_bitmap.getWidth() + "x" + _bitmap.getHeight());
                        }
                        if (monitor != null) {
                            monitor.setImageBitmap(_bitmap);
                        }

                        // The presentation time is cast to int milliseconds before it reaches the
                        // seek bar logic.
                        UpdatePlaybackStatus((int) _pts);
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

    private void OnAudioFrame(int channel, byte[] data, long pts) {
        try {
            _ReceivedAudioDataSize += data.length;
            if (_Client != null && _CurrentEvent != null) {
                if (!_Client.IsAudioEnable(_CurrentEvent.channel)) {
                    // Audio muted: hold for the time the data would take to play
                    int delay = data.length * 1000 / 16000;
                    long start = System.currentTimeMillis();
                    while (System.currentTimeMillis() - start < delay) {
                        Thread.sleep(1);
                    }
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Returns before posting anything while there is no tunnel. Otherwise the reply is handled on
     * the UI thread, and every other command number falls through unhandled.
     */
    private void OnCommand(final int _cmd, final int _ch, final byte[] _payload) {
        try {
            Tools.Log_2.Print(2, "PlaybackActivity -> OnCommand : " + _cmd + " / " + _ch);
            if (_Tunnel == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (_cmd) {
                            // IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP
                            case 795:
                                Tools.Log_2.Print(0, "PlaybackActivity -> Receive IOCommand : IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP -> ch : " + _ch + ", _payload[0] : " + _payload[0]);
                                // Only the first payload byte is read. An empty payload throws
                                // there and is logged by the catch.
                                switch (_payload[0]) {
                                    // playback reached the end
                                    case 7:
                                        // Arms the restart path of the play button, shows the play
                                        // icon, resets the time display to 0 and releases the
                                        // playback through StopVideo.
                                        isRepeat = true;
                                        is_play_pause = false;
                                        btnPlay.setBackgroundResource(R.drawable.playback_play);
                                        Tools.Log_2.Print(2, "UpdatePlaybackStatus to the END");
                                        Toast.makeText(PlaybackActivity.this, getString(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
                                        RefreshTimeStamp(0);
                                        StopVideo();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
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

    /**
     * Despite its name, the argument is in milliseconds. The seek bar counts whole seconds while
     * the labels show mm:ss, so 65400 gives progress 65 and the label "01:05".
     */
    private void RefreshTimeStamp(int sec) {
        try {
            if (_SeekBar == null) {
                _SeekBar = (MySeekBar) findViewById(R.id.seekbar);
            }
            if (_SeekBar != null) {
                _SeekBar.setProgress((sec / 1000));
            }
            if (_SeekBar != null) {
                _SeekBar.setMax((_CurrentDuration / 1000));
            }
            if (txtStartTime != null) {
                txtStartTime.setText(TimeDuration(sec));
            }
            if (txtEndTime != null) {
                txtEndTime.setText(TimeDuration(_CurrentDuration));
            }
            // Within 300 ms of the end, or past it, the display snaps to the full duration. With a
            // duration of 65000 and a time of 64800, the gap of 200 shows "01:05". When the
            // duration is 0, every non-negative time takes this branch.
            if (sec >= _CurrentDuration || _CurrentDuration - sec < 300) {
                if (_Client != null) {
                    txtStartTime.setText(TimeDuration(_CurrentDuration));
                    if (_SeekBar != null) {
                        _SeekBar.setProgress((_CurrentDuration / 1000));
                    }
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Forwards command replies from the tunnel to OnCommand on the parent.
     */
    private class CommandCallback extends P2PTunnel.ICommandCallback {
        private PlaybackActivity _Parent = null;

        @Override
        public void OnData(int _cmd, int _ch, byte[] _payload) {
            if (_Parent != null) {
                _Parent.OnCommand(_cmd, _ch, _payload);
            }
        }
    }

    private class AudioCallback extends AbstractObject.IAudioDataCallback {
        private PlaybackActivity _Parent = null;

        @Override
        protected boolean OnRawData(int index, int _type, Object _audio_data, int _size, long _pts) {
            try {
                if (_Parent != null) {
                    _Parent.OnAudioFrame(index, (byte[]) _audio_data, _pts);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return true;
        }

        @Override
        protected void OnProbeAudio(int index, String _codec, int _sample_rate, int _channels, int _bits, int _buffer_size) {

        }
    }

    private class VideoCallback extends AbstractObject.IVideoDataCallback {
        private PlaybackActivity _Parent = null;
        /**
         * Raw video is written to _DumpStream only while that stream is non-null. Nothing in this
         * class opens it.
         */
        private File _DumpFile = null;
        private FileOutputStream _DumpStream = null;

        @Override
        protected void OnProbeVideo(int index, String _codec, int _w, int _h) {
            try {
                if (_Parent != null) {
                    _Parent.OnVideoChange(index, _codec, _w, _h);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        @Override
        protected boolean OnRawData(int index, int _type, Object _video_data, int _size, long _pts) {
            try {
                if (_DumpStream != null) {
                    Tools.Log_2.Print(2, "Create and PlayVideo");
                    _DumpStream.write((byte[]) _video_data, 0, _size);
                    _DumpStream.flush();
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }

        @Override
        protected boolean OnDecodedData(int index, int _type, Object _video_data, int _size, long _pts) {
            try {
                // Only decoded frames of the bitmap type are passed on; other decoded types are
                // dropped.
                if (_Parent != null && _type == AVCodec.VCodecID_BITMAP) {
                    _Parent.OnVideoFrame(index, (Bitmap) _video_data, _pts);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return true;
        }
    }

    /**
     * Progress only moves forward: a frame whose time is below _CurrentPTS leaves the display as
     * it is. Since PlayVideo resets _CurrentPTS to 0, a restarted event is shown from the start
     * again.
     */
    private void UpdatePlaybackStatus(int _pts) {
        try {
            if (_CurrentEvent != null) {
                // A time of 0 or less closes the waiting dialog, which covers the first frames of
                // a playback.
                if (_pts <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Tools.CloseWaitingDialog();
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                }.getClass());
                            }
                        }
                    });
                }
                if (_pts >= _CurrentPTS) {
                    _CurrentPTS = _pts;
                    RefreshTimeStamp(_CurrentPTS);
                }

            }//_CurrentEvent != null
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back goes through ExitThisPage so the playback is paused and stopped before the
            // activity finishes.
            ExitThisPage();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    private void ExitThisPage() {
        try {
            // Tells the event fragment that the user is returning from playback. A one-second wait
            // runs on the calling thread between the pause request and the stop.
            EventFragmentOld._isFromPlayback = true;
            PauseVideo();
            Thread.sleep(1000);
            StopVideo();

            System.gc();
            finish();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * The milliseconds are treated as a time from the epoch and formatted as minutes and seconds,
     * so hours wrap: 3725000 ms (1 h 2 min 5 s) prints as "02:05".
     */
    private String TimeDuration(long duration) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // format the duration as an offset from epoch, independent of the local time zone
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(duration));
    }
}
