/*
 * Shows and edits the advanced settings of one camera channel over its P2P tunnel. onCreate looks
 * the device up from the intent extras, and InitClient fetches its client and tunnel and registers
 * CommandCallback. onStart then sends commands 802, 816, 1082 and 1797 behind a waiting dialog.
 * Replies reach OnCommand: 803 fills videoQuality, 817 and 1083 fill _DeviceInfo, and 1798 goes
 * through the Handler to show the light-timer panel; once videoQuality and _DeviceInfo are both
 * set, RefreshAllSettingValues cancels the 10-second timeout and builds the panels, otherwise the
 * timeout closes the page. OK sends changed values on a background thread before finishing, and
 * ModifyWIFI pushes new WiFi credentials and waits up to 90 seconds for the device to answer
 * again.
 */
package com.jaldemex.mycamview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.P2PTunnelSetting;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Holds two copies of the light settings. The plain fields (duration, dimmer, onHour, repeat and
 * the rest) keep what the device last reported in its 1798 reply. The new* fields and newrepeat
 * hold the user's edits. ExitThisPage sends 1799 only when the two copies differ.
 */
public class AdvancedSettingActivity extends AppCompatActivity {

	/**
	 * Set in onCreate to the newest instance; onStart uses it as the toast context and
	 * ExitThisPage passes it to MainActivity.ResetCamera.
	 */
	public static AdvancedSettingActivity	_this	= null;
    private static Handler CheckversionHandler = null;
    private LinearLayout layout_lightsettings;
	private static final int REQUEST_CODE_ADVANCED	= 0;
	@SuppressWarnings("unused")
	private static final int REQUEST_CODE_RECORDING_SCHEDULE_SHOW	= 1;
	/**
	 * Request code sent with the RecordingSetting intent when pnlRecordSetting is tapped.
	 */
	private static final int REQUEST_CODE_RECORDING_SETTING	= 2;
	
	private LinearLayout pnlVideoQuality = null;
    private LinearLayout panelCameraSetting = null;
    private LinearLayout panelRecordingSetup = null;
    private LinearLayout panelDevicesSettings = null;
    private LinearLayout pnlVideoFlip = null;
    private LinearLayout pnlEnvMode = null;
    private LinearLayout pnlWiFiSetting = null;
    private LinearLayout pnlEventSeting = null;
    private LinearLayout pnlRecordSetting = null;
    private LinearLayout pnlTimeZone = null;
	private LinearLayout pnlTPNSInterval = null;
	private LinearLayout pnlForceRLYMode = null;
    private LinearLayout pnlFWUpdate = null;
    private LinearLayout pnlFormatSDCard = null;
    private LinearLayout pnlDeviceInfo = null;
    private Button btnModifySecurityCode = null;
    private Button btnFwUpgrade = null;
    private Button btnManageWiFiNetworks = null;
    private Button btnFormatSDCard = null;
    private Button btnOK = null;
    private Button btnCancel = null;

	/**
	 * Client, tunnel and device record are set by onCreate and InitClient and cleared in onStop;
	 * onStart ends the page if any of the three is missing.
	 */
	private MetaClient.Client	_Client		= null;
	private P2PTunnel			mTunnel		= null;
	private DeviceInfo			mDevice		= null;
	/**
	 * A fresh instance per activity; GetAllSettingValues and CheckWIFIStatus call its listeners
	 * only when they are non-null.
	 */
	private P2PTunnelSetting	mSetting	= new P2PTunnelSetting();
	/**
	 * Registered on the tunnel by InitClient and removed in onStop; it forwards each reply to
	 * OnCommand.
	 */
	private CommandCallback		_CommandCallback	= new CommandCallback();

	private TextView txtWiFiSSID            = null;
	private TextView txtWiFiStatus          = null;
	private TextView txtDeviceModel         = null;
    private TextView txtViewMotionDetectionSetting              = null;
    private TextView txtViewEventNotification                   = null;
    private TextView txtViewDevicesAlarm                        = null;
	private TextView txtIpAddress           = null;
	private TextView txtGatewayAddress      = null;
	private TextView txtNetMask             = null;
    private TextView txtTextRecordingMode                       = null;

	private Spinner spinFileOverwriting     = null;
	private Spinner spinFileSizeSetting     = null;
    private Spinner spinSelectCamera        = null;
    private Button btnPairing               = null;
    private Spinner spinCameraOnOff         = null;
	private Spinner spinBrighness           = null;
	private Spinner spinResoluation 	    = null;
	private Spinner spinVideoQuality        = null;
	private Spinner spinVideoFlip           = null;
	private Spinner spinEnvironmentMode 	= null;
    private Spinner spinDevicesAlarm        = null;
    private Spinner spinDevicesBuzzer       = null;
    private Spinner spinDevicesVideoOut     = null;
    private Spinner spinMotionDetection     = null;
    private Spinner spinEventNotification   = null;
	private Spinner spinRecordingMode       = null;
	private Spinner spinTimeZone            = null;
	private Spinner spinTPNSInterval        = null;
	private Spinner spinForceRLYMode		= null;

	/**
	 * Used by RepeatAdapter to inflate the day rows of the timer dialog.
	 */
	private LayoutInflater mInflater;
	private int mTotalSize       = -1;
	private int mPostition       = -1;
	private int mtotalMinute     = 0;

	/**
	 * Filled key by key from replies 817 (model, versions, storage) and 1083 (addresses), or
	 * replaced whole by GetDeviceInfo during a WiFi change; null means no device info has arrived
	 * yet, which keeps RefreshAllSettingValues waiting.
	 */
	private JSONObject _DeviceInfo		= null;
	private JSONObject _FwupStatus		= null;
	private byte[]  szTimeZoneString	= null;
    private String[] timeZoneList		= null;
	private String[] timeZoneNameList	= null;
	private String   rx_status          = null;
	private String   tx_status			= null;
	private String   rx_version			= null;
	private String   tx_version			= null;
	private int  upgradetype			= -1;
	int progressValue = 0;
    ProgressDialog  mProgressDialog = null;
	Handler     progressHandler     = null;

	/**
	 * Fires once, 10 s after onCreate; RefreshAllSettingValues or onStop cancel it and set both
	 * fields to null.
	 */
	private Timer       timeOut_timer   = null;
    private TimerTask   timeOut_task    = null;

    /**
     * -1 until reply 803 arrives; holds the device's 1-based quality value, so the spinner
     * position is the value minus 1.
     */
    int videoQuality = -1;
	private EditText edtTimer;
	private Spinner spinChannel, spinDuration, spinDimmer;
    /**
     * Channel last picked in spinChannel; the listener compares against it, so picking the same
     * item again sends nothing.
     */
    private int mNewChannelIndex = 0;
    /**
     * Edited light values; they start equal to the reported ones and are changed by the spinners
     * and the timer dialog.
     */
    private int newDuration, newDimmer, newonHour, newonMin, newoffHour, newoffMin;
	/**
	 * Light values as the device last reported them; ExitThisPage compares the edited copies
	 * against these.
	 */
	private int duration, dimmer, onHour, onMin, offHour, offMin;
    /**
     * Day labels for the repeat list, loaded in onCreate; RepeatAdapter shows one row per entry.
     */
    private String[] arrStrings = null;
    /**
     * Seven day flags from bytes 28 to 34 of the last 1798 reply; newrepeat is the edited copy,
     * where 1 marks a set day and BtnOnClick toggles entries.
     */
    private byte[] repeat=new byte[7];
    private byte[] newrepeat=new byte[7];
	/**
	 * Channel position that initLightSettings restores into spinChannel each time it rebuilds the
	 * adapter.
	 */
	private int mChannelIndex=0;
    /**
     * Created while the activity is constructed, so it runs its messages on the main thread;
     * OnCommand posts light replies here so the views are touched only from that thread.
     */
    Handler handler=new Handler(){
	 	public void handleMessage(@NonNull Message msg) {
            Bundle b = msg.getData();
            // The raw reply bytes, placed in the Bundle under "data" by OnCommand.
            byte[] data = b.getByteArray("data");
            switch (msg.what) {
				case 1798:
                    layout_lightsettings.setVisibility(View.VISIBLE);
                    Log.i("AAA","data.length="+data.length);
                    // Each value is the single byte at offsets 4, 8, 12, 16, 20 and 24, and the
                    // seven repeat flags start at offset 28, so the reply must hold at least 35
                    // bytes or these reads throw.
                    duration=data[4];
                    dimmer=data[8];
                    onHour=data[12];
                    onMin=data[16];
                    offHour=data[20];
                    offMin=data[24];
                    System.arraycopy(data, 28, repeat, 0, 7);
                    // The edited copies restart equal to the reported ones, so ExitThisPage sees
                    // no change until the user edits something.
                    newDuration=duration;
                    newDimmer=dimmer;
                    newonHour=onHour;
                    newonMin=onMin;
                    newoffHour=offHour;
                    newoffMin=offMin;
					System.arraycopy(data, 28, newrepeat, 0, 7);
                    // On the first reply the spinners have no adapters yet; initLightSettings
                    // below installs them and applies newDuration and newDimmer again.
                    spinDuration.setEnabled(true);
                    spinDuration.setSelection(duration);
                    spinDimmer.setEnabled(true);
                    spinDimmer.setSelection(dimmer);
                    edtTimer.setEnabled(true);
					// Builds the "on--off" text with each part padded to two digits, e.g. on 7:05
					// and off 19:30 give "07:05--19:30".
					StringBuilder sbTimer = new StringBuilder();
					if (newonHour < 10) {
						sbTimer.append("0");
					}
					sbTimer.append(newonHour);
					sbTimer.append(":");
					if (newonMin < 10) {
						sbTimer.append("0");
					}
					sbTimer.append(newonMin);
					sbTimer.append("--");
					if (newoffHour < 10) {
						sbTimer.append("0");
					}
					sbTimer.append(newoffHour);
					sbTimer.append(":");
					if (newoffMin < 10) {
						sbTimer.append("0");
					}
					sbTimer.append(newoffMin);
					edtTimer.setText(sbTimer.toString());
                    // Runs on every 1798 reply, rebuilding the channel, duration and dimmer
                    // adapters and reselecting them from the new* fields set above.
                    initLightSettings();
                    break;
            }
            super.handleMessage(msg);
	 	}
	 };
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        try
        {
            super.onCreate( savedInstanceState );
            _this = this;
            this.setTitle( getText( R.string.dialog_AdvancedSetting ) );
            this.getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            setContentView( R.layout.advanced_settings );

            Bundle extra = this.getIntent( ).getExtras( );
            // Without extras mDevice stays null, InitClient returns early, and onStart ends the
            // page.
            if ( extra != null ) mDevice = DatabaseManager.Get( extra.getString( "dev_uid" ), extra.getInt( "camera_channel" ) );
			// Loaded before any view is wired, since RepeatAdapter reads its length for the row
			// count.
			arrStrings = getResources().getStringArray(R.array.arrTimerRepeat);
            btnModifySecurityCode   = (Button)findViewById( R.id.btnModifySecurityCode);
            btnModifySecurityCode.setOnClickListener( btnModifySecurityCodeOnClickListener );
            btnOK                   = (Button)findViewById( R.id.btnOK);
            btnOK.setOnClickListener( btnOKOnClickListener );
            btnCancel               = (Button)findViewById( R.id.btnCancel);
            btnCancel.setOnClickListener( btnCancelOnClickListener );
			// Light settings panel, kept hidden until the first 1798 reply arrives.
			layout_lightsettings= (LinearLayout) findViewById(R.id.layout_lightsettings);
			spinChannel=findViewById(R.id.spinChannel);
			spinDuration=findViewById(R.id.spinDuration);
			spinDimmer=findViewById(R.id.spinDimmer);
			edtTimer=findViewById(R.id.edtTimer);
			// Tapping the timer text opens the dialog for on and off times and repeat days.
			edtTimer.setOnClickListener(btnTimerClick);
			txtWiFiSSID = (TextView)findViewById( R.id.txtWiFiSSID );
			txtWiFiStatus = (TextView)findViewById( R.id.txtWiFiStatus );
			btnManageWiFiNetworks = (Button)findViewById( R.id.btnManageWiFiNetworks );
			// The WiFi page receives the UID and channel through static fields; ModifyWIFI reads
			// the same fields to look the device up again after onStop has cleared mDevice.
			btnManageWiFiNetworks.setOnClickListener( v -> { WiFiSettingActivity.devUID = mDevice.UID; WiFiSettingActivity.devCH = mDevice.ChannelIndex; startActivity( new Intent( this, WiFiSettingActivity.class ) ); } );
			btnFwUpgrade = (Button)findViewById( R.id.btnFwUpgrade );
			// The firmware dialog gets only the device UID.
			btnFwUpgrade.setOnClickListener( v -> new FWUpdateDialog( this, mDevice.UID ).show( ) );
			pnlRecordSetting = (LinearLayout)findViewById( R.id.pnlRecordSetting );
			// Opens recording settings for the same device and channel, with
			// REQUEST_CODE_RECORDING_SETTING as the request code.
			pnlRecordSetting.setOnClickListener( v -> startActivityForResult( new Intent( this, RecordingSetting.class ).putExtra( "dev_uid", mDevice.UID ).putExtra( "camera_channel", mDevice.ChannelIndex ), REQUEST_CODE_RECORDING_SETTING ) );
			mInflater = LayoutInflater.from(this);
			layout_lightsettings.setVisibility(View.GONE);
            // Must run before onStart, which ends the page when the client, device or tunnel is
            // still missing.
            InitClient( );
			// Guards against a silent device: if videoQuality or _DeviceInfo is still unset when
			// it fires, the waiting dialog closes, a timeout toast shows and the page finishes.
			timeOut_task = new TimerTask() {
				@Override
				public void run() {
					// The TimerTask runs on the Timer's own thread, so the dialog, toast and
					// finish are moved onto the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if ( ( videoQuality == -1 ) || ( _DeviceInfo == null ) )
							{
                                Tools.CloseWaitingDialog( );
                                Toast.makeText( AdvancedSettingActivity.this, getText( R.string.tips_wifi_remote_device_timeout ), Toast.LENGTH_LONG ).show( );
                                finish( );
                            }
                        }
                    });
                }
            };
            timeOut_timer = new Timer();
            // A single run 10000 ms after onCreate, not repeated.
            timeOut_timer.schedule( timeOut_task, 10000 );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    @Override
    protected void onStart( )
    {
        try
        {
            super.onStart( );
            // Any missing piece ends the page; onStop clears all three, and onCreate through
            // InitClient is the only place that sets them.
            if (( _Client == null ) || ( mDevice == null ) || ( mTunnel == null ) )
            {
                Toast.makeText( _this, getString( R.string.txtNoResponse ), Toast.LENGTH_LONG).show( );
                ExitThisPage( false );
            }
            else
            {
                // Reset so RefreshAllSettingValues waits for fresh replies instead of passing on
                // values from an earlier start.
                videoQuality = -1;
                _DeviceInfo  = null;
                // Sends the requests; the panels are built only after both the 803 reply and some
                // device info have come back.
                GetAllSettingValues( );
            }
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    @Override
    protected void onResume( )
    {
        super.onResume( );
    }
    
    @Override
    protected void onStop( )
    {
        try
        {
            super.onStop( );
            // Reset so no reply that still arrives can pass the gate in RefreshAllSettingValues.
            videoQuality    = -1;
            _DeviceInfo     = null;

            // Cancels the pending timeout so it cannot finish the page after it has stopped.
            if ( timeOut_timer != null )
            { 
                timeOut_timer.cancel( );
                timeOut_timer = null;
            }
            if ( timeOut_task != null )
            {
                timeOut_task.cancel( );
                timeOut_task = null;
            }


            if ( _Client != null ) _Client = null;
            if ( mDevice != null ) mDevice = null;
            if ( mTunnel != null )
            {
                // Unhooks the callback before dropping the reference, so later replies no longer
                // reach OnCommand.
                mTunnel.SetGetCommandCallback( null );
                mTunnel = null;
            }
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    /**
     * Shrinks the security code button text for a few languages; all matched locales get size 12.
     */
    private void FineTuningUI( )
    {
        try
        {
            // Compares against strings built by getLocaleLanguage, e.g. German in Germany gives
            // "de-DE".
            if ( this.getLocaleLanguage( ).equals( "de-DE" ) || this.getLocaleLanguage( ).equals( "es-ES" ) || this.getLocaleLanguage( ).equals( "it-IT" ) || this.getLocaleLanguage( ).equals( "ja-JP" ))
            {
                btnModifySecurityCode.setTextSize( 12 );
            }
            if ( this.getLocaleLanguage( ).equals( "fr-FR" ))
            {
                btnModifySecurityCode.setTextSize( 12 );
            }
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    /**
     * Resolves client, then tunnel, then registers the callback; each step runs only if the one
     * before found something.
     */
    private void InitClient( )
    {
        try
        {
            if ( mDevice == null ) return;
            
            _Client = CameraSet.GetMetaClient( mDevice.UID );
            if ( _Client != null )
            {
                mTunnel = CameraSet.GetTunnel( _Client );
            }
            
            if ( mTunnel != null )
            {
                // _Activity must be set before registering, since OnData forwards only when it is
                // non-null.
                _CommandCallback._Activity = this;
                mTunnel.SetGetCommandCallback( _CommandCallback );
            }
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    /**
     * Called from RefreshAllSettingValues on the UI thread; each panel init returns early when its
     * layout panel is not VISIBLE or its data is missing.
     */
    private void InitPanels( )
    {
        try
        {
            initVideoQualityPanel( );
			initTPNSPanel( );
			initDeviceInfoPanel();
            // The forced relay panel exists only in debugger mode; ExitThisPage reads its spinner
            // only under the same condition.
            if ( DatabaseManager._SystemInfo._IsDebuggerMode ) initForceRLYModePanel();
			FineTuningUI( );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    /**
     * Sends all initial requests on the calling thread and returns without waiting; the replies
     * arrive later through OnCommand.
     */
    private void GetAllSettingValues( )
    {
        try
        {
        	// Closed by RefreshAllSettingValues once the replies are in, or by the timeout task.
        	Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getString(R.string.refreshing));

            // b0 and b3 are both built for the device's own channel, while b1 and b2 are 64 zero
            // bytes; OnCommand handles replies 803, 817, 1083 and 1798.
            byte[] b0 = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent( this.mDevice.ChannelIndex );
            byte[] b1 = new byte[ 64 ];
            byte[] b2 = new byte[ 64 ];
			byte[] b3 = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent( this.mDevice.ChannelIndex );
            mTunnel.SendCommand( this.mDevice.ChannelIndex, 802, b0, 2 );
            mTunnel.SendCommand( this.mDevice.ChannelIndex, 816, b1, 2 );
            mTunnel.SendCommand( this.mDevice.ChannelIndex, 1082, b2, 2 );
			// The first light settings request goes out for the device's channel; picking another
			// channel later resends 1797 through sendLightSettingsIOCtrl.
			mTunnel.SendCommand( this.mDevice.ChannelIndex, 1797, b3, 2 );
			if ( mSetting._VideoQualityListener != null ) mSetting._VideoQualityListener.Get( );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
 
	/**
	 * Builds the push interval spinner from the value stored in the device record; it does not
	 * wait for any reply.
	 */
	private void initTPNSPanel( )
	{
		try
		{
			pnlTPNSInterval = (LinearLayout)findViewById(R.id.panelTPNSInterval);
			// Whether this panel shows is decided by the layout; when hidden, spinTPNSInterval
			// stays null and ExitThisPage leaves the interval alone.
			if ( pnlTPNSInterval.getVisibility( ) != View.VISIBLE ) return;
			
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.TPNSInterval, R.layout.spinner_item );
			adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ) ;
			spinTPNSInterval = (Spinner)findViewById( R.id.spinTPNSInterval );
			spinTPNSInterval.setAdapter( adapter );
			// Falls back to position 2 when the stored interval is past the list: with four
			// entries, a stored 5 selects the third item.
			spinTPNSInterval.setSelection( mDevice.TpnsInterval >= adapter.getCount( ) ? 2 : mDevice.TpnsInterval );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
		}
	}

	/**
	 * Shows the forced relay panel and preselects it from the tunnel's current mode.
	 */
	private void initForceRLYModePanel( )
    {
        try
        {
        	pnlForceRLYMode = (LinearLayout)findViewById(R.id.panelForceRLYModeSetting);
        	pnlForceRLYMode.setVisibility( View.VISIBLE );

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.camera_onoff, R.layout.spinner_item );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ) ;
            spinForceRLYMode = (Spinner)findViewById( R.id.spinForceRLYMode );
            spinForceRLYMode.setAdapter( adapter );
            // Position 0 means forced relay is on; ExitThisPage reads the same mapping back.
            spinForceRLYMode.setSelection( mTunnel.GetForceRLYMode( ) ? 0 : 1 );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    /**
     * Builds the quality spinner from the device's 803 reply.
     */
    private void initVideoQualityPanel( )
    {
        try
        {
            pnlVideoQuality = (LinearLayout)findViewById( R.id.panelVideoQualitySetting );
            if ( pnlVideoQuality.getVisibility( ) != View.VISIBLE ) return;
            
            // Returns until reply 803 has set videoQuality.
            if (( mTunnel == null ) || ( videoQuality == -1 )) return;

            Log.i("dddd11",mDevice.VideoQuality+";"+videoQuality);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.video_quality, R.layout.spinner_item );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ) ;
            spinVideoQuality = (Spinner)findViewById( R.id.spinVideoQuality );
            spinVideoQuality.setAdapter( adapter );

            // A device value of 3 selects position 2; a reported 0 or below falls back to the
            // position stored in mDevice.VideoQuality.
            if ( videoQuality >0) spinVideoQuality.setSelection( videoQuality-1 );
            else spinVideoQuality.setSelection( mDevice.VideoQuality);
            spinVideoQuality.setEnabled( true );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    /**
     * Shows model and network addresses; it needs _DeviceInfo, so it stays blank until reply 817
     * or 1083 has arrived.
     */
    private void initDeviceInfoPanel( )
    {
        try
        {
            pnlDeviceInfo = (LinearLayout)findViewById( R.id.panelDeviceInfo );
            if ( pnlDeviceInfo.getVisibility( ) != View.VISIBLE ) return;
            
            if (( mTunnel == null ) || ( _DeviceInfo == null )) return;

            this.txtDeviceModel = (TextView)findViewById( R.id.txtDeviceModel );
            this.txtIpAddress = (TextView)findViewById( R.id.txtIpAddress );
            this.txtGatewayAddress = (TextView)findViewById( R.id.txtGatewayAddress );
            this.txtNetMask = (TextView)findViewById( R.id.txtNetMask );
            this.txtDeviceModel.setTextSize( 12 );
            // Placeholder text that RefreshDeviceInfo below replaces straight away.
            this.txtDeviceModel.setText( getText( R.string.tips_wifi_retrieving ) );
            this.txtIpAddress.setText( getText( R.string.tips_wifi_retrieving ) );
            this.txtGatewayAddress.setText( getText( R.string.tips_wifi_retrieving ) );
            this.txtNetMask.setText( getText( R.string.tips_wifi_retrieving ) );
            this.txtDeviceModel.setTypeface( null, Typeface.BOLD_ITALIC );
            this.txtIpAddress.setTypeface( null, Typeface.BOLD_ITALIC );
            this.txtGatewayAddress.setTypeface( null, Typeface.BOLD_ITALIC );
            this.txtNetMask.setTypeface( null, Typeface.BOLD_ITALIC );
            RefreshDeviceInfo( );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back discards edits and finishes; the key is then also passed to the superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            try
            {
                ExitThisPage( false );
            }
            catch ( Exception e )
            {
                Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
            }
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onConfigurationChanged ( Configuration newConfig )
    {
        try
        {
            super.onConfigurationChanged( newConfig );
            newConfig = getResources( ).getConfiguration( );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    private View.OnClickListener btnModifySecurityCodeOnClickListener = new View.OnClickListener( )
    {
        @Override
        public void onClick( View v )
        {
            try
            {
            	// The waiting dialog is shown before handing this page, the device and the tunnel
            	// to MainActivity.resetupPassword.
            	Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getText( R.string.connstus_connecting ).toString( ) );
            	MainActivity.resetupPassword(AdvancedSettingActivity.this, mDevice, mTunnel);
            }
            catch ( Exception e )
            {
                Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
            }
        }
    };
    
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener( )
    {
        @Override
        public void onClick( View v )
        {
            // OK saves changed settings before finishing; Cancel discards them.
            ExitThisPage( true );
        }
    };
    
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener( )
    {
        @Override
        public void onClick( View v )
        {
            ExitThisPage( false );
        }
    };
    
    /**
     * With save true, the changes are written on a SafeThread and the page finishes after it, as
     * onStop drops the tunnel and device the thread reads; otherwise it finishes at once.
     */
    private void ExitThisPage( boolean save )
    {
        try
        {
            if ( save )
            {
                try
                {
                    new Tools.SafeThread( this, Tools.GetFunctionName( new Object(){}.getClass( ))) 
                    {
                        @Override
                        public void Processor( )
                        {
                            // Stays -1 when the spinner was never built, which skips that setting
                            // below.
                            int selectedQuality      = -1;
                            int tpnsintervalvalue    = -1;
                        	if (spinVideoQuality != null) selectedQuality = spinVideoQuality.getSelectedItemPosition( );
                            if ( spinTPNSInterval != null ) tpnsintervalvalue = spinTPNSInterval.getSelectedItemPosition( );
                        	// Nothing is saved when onStop has already cleared the tunnel or
                        	// device.
                        	if (( mTunnel != null ) && ( mDevice != null )) {
								// Duration and dimmer are the spinner positions themselves; the
								// times and repeat flags were already written into the new* fields
								// by the timer dialog.
								newDuration = spinDuration.getSelectedItemPosition();
								newDimmer = spinDimmer.getSelectedItemPosition();
								boolean mRepeatChange = false;
								// Stops at the first of the seven day flags that differs from the
								// reported set.
								for (int i = 0; i < newrepeat.length; i++) {
									if (repeat[i] != newrepeat[i]) {
										mRepeatChange = true;
										break;
									} else {
										mRepeatChange = false;
									}
								}
								// Nothing is sent before the device has reported its light settings
								// (the 1798 reply shows the panel; until then the spinners hold no
								// position), nor when they match what it last reported.
								if (layout_lightsettings.getVisibility() == View.VISIBLE && (mRepeatChange || duration != newDuration || dimmer != newDimmer || onHour != newonHour || onMin != newonMin || offHour != newoffHour || offMin != newoffMin)) {
									Log.i("AAA", "setconf: mNewChannelIndex=" + mNewChannelIndex + "   newDuration=" + newDuration + "   newDimmer=" + newDimmer + "   newonHour=" + newonHour + "   newonMin=" + newonMin + "   newoffHour=" + newoffHour + "   newoffMin=" + newoffMin + "   newrepeat=" + newrepeat[0] + newrepeat[1] + newrepeat[2] + newrepeat[3] + newrepeat[4] + newrepeat[5] + newrepeat[6]);
									Log.i("Advance", "channel = " + mNewChannelIndex + "duration = " + newDuration + "dimmer = " + newDimmer);
									// The payload carries the channel picked in spinChannel, while
									// the command itself is addressed to the device's own channel.
									mTunnel.SendCommand(mDevice.ChannelIndex, 1799
											,
									CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetLightConfigReq.parseContent(
									spinChannel.getSelectedItemPosition(), newDuration, newDimmer, newonHour, newonMin, newoffHour, newoffMin, newrepeat));
								}
                        		// Skipped while no 803 reply has set videoQuality.
                        		if ( videoQuality >= 0 )
                        		{
                        			// Spinner positions are 0-based and device values 1-based:
                        			// position 1 is sent as 2, and nothing is sent when the device
                        			// already reports 2.
                        			if ( ( selectedQuality + 1 ) != videoQuality )
                        			{
                        				byte[] b = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent( mDevice.ChannelIndex, (byte)(selectedQuality+1));
										mTunnel.SendCommand( mDevice.ChannelIndex, 800, b, 3000 );

										// From here videoQuality holds the 0-based position rather
										// than the 1-based value sent.
										videoQuality = selectedQuality;
                        			}
                        		}
								// Only the local record changes; no command carries the interval
								// here, and UpdateDevice below stores it.
								if ( tpnsintervalvalue>=0&& mDevice.TpnsInterval !=tpnsintervalvalue){
									mDevice.TpnsInterval =tpnsintervalvalue;
								}
								// Runs only in debugger mode, where initForceRLYModePanel built
								// spinForceRLYMode; position 0 switches forced relay on, and
								// position 1 leaves the tunnel's mode as it is.
								if ( DatabaseManager._SystemInfo._IsDebuggerMode )
                            		if ( spinForceRLYMode.getSelectedItemPosition( ) == 0 ) mTunnel.SetForceRLYMode( true );

                            	mDevice.VideoQuality = videoQuality;
                            	// Whenever forced relay is on, whether set just now or before, the
                            	// camera is reset through MainActivity before the record is
                            	// stored.
                            	if ( mTunnel.GetForceRLYMode( ))
								{
									MainActivity.ResetCamera( _this, mDevice, mTunnel);
								}
                                MainActivity.UpdateDevice( mDevice );
                            }
                        }

                        @Override
                        public void PostProcessorUI( )
                        {
                            // Reached after Processor returns; the toast appears even when no
                            // setting differed.
                            Toast.makeText(AdvancedSettingActivity.this, getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();
                            finish( );
                        }
                    }.start( );
                }
                catch ( Exception e )
                {
                    Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
                }
            }
        }
        finally
        {
        	if ( !save ) finish( );
        }
    }
    
    /**
     * Joins language and country with a hyphen, e.g. "fr-FR"; a locale without a country gives
     * "fr-", which matches none of FineTuningUI's checks, and an exception returns an empty
     * string.
     */
    public String getLocaleLanguage( )
    {
        try
        {
            Locale v = Locale.getDefault( );
            return String.format( "%s-%s", v.getLanguage( ), v.getCountry( ) );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
        return "";
    }
    
    /**
     * Updates the WiFi rows to show the new network, then on a SafeThread sends the credentials,
     * restarts the phone's WiFi and polls until the device answers again; PostProcessorUI then
     * checks the link and reports failure with a toast.
     */
    public void ModifyWIFI( final String _ssid, final String displaySsid, final String _wifi_password, final int _mode, final int _enctype )
    {
        try
        {
            // onStop dropped the device and tunnel while WiFiSettingActivity was on top
            if ( mDevice == null ) { mDevice = DatabaseManager.Get( WiFiSettingActivity.devUID, WiFiSettingActivity.devCH ); InitClient( ); }
            // Nothing is shown or sent when no tunnel could be found, including after the lookup
            // above.
            if ( mTunnel == null ) return;
            
            txtWiFiSSID.setText( displaySsid );
            txtWiFiSSID.setTypeface( null, Typeface.BOLD );
            txtWiFiStatus.setText( getText( R.string.tips_wifi_connecting ) );
            txtWiFiSSID.invalidate( );
            txtWiFiStatus.setText( getText( R.string.tips_wifi_connecting ) );
            // Stays disabled during the change; CheckWIFIStatus enables it again only when the
            // link is not confirmed.
            btnManageWiFiNetworks.setEnabled( false );

            Tools.ShowWaitingDialog( this, "", getString( R.string.tips_wifi_connecting ) );
            new Tools.SafeThread( this, Tools.GetFunctionName( new Object(){}.getClass( )))
            {
                @Override
                public void Processor( )
                {
                    // Sends the new credentials, then pauses 200 ms before touching the phone's
                    // WiFi.
                    mTunnel.SetWifi( _ssid, _wifi_password, _mode, _enctype, 200 );
                    Sleep( 200 );

                    boolean connected = false; // true->成功，false->失败

                    // The network receiver stays off for the whole wait; PostProcessorUI switches
                    // it back on.
                    NetworkStateReceiver._IsActive = false; // 禁用网络监听事件

                    WifiManager wifimanager = (WifiManager)AdvancedSettingActivity.this.getApplicationContext( ).getSystemService( Context.WIFI_SERVICE );
                    // The phone's WiFi is restarted only if it was on: the tunnel stops first,
                    // then the loop polls up to 100 times at 10 ms, about one second, for WiFi to
                    // report off before it is turned back on.
                    if ( wifimanager.isWifiEnabled( ))
                    {
                        mTunnel.Stop( );
                        wifimanager.setWifiEnabled( false );

                        for ( int i = 0 ; i < 100 ; i++ )
                        {
                            if ( wifimanager.isWifiEnabled( ))
                            {
                                Sleep( 10 );
                                continue;
                            }

                            break;
                        }
                        Tools.ShowWaitingDialog( AdvancedSettingActivity.this, "", getText( R.string.tips_wifi_waitingnetwork ).toString( ));
                        wifimanager.setWifiEnabled( true );
                    }

                    // Polls every 100 ms for at most 60 + 30 = 90 seconds, passing three checks in
                    // turn: phone network connected, tunnel connected, device info received.
                    long sTime = System.currentTimeMillis( );
                    NetworkInfo ni = null;
                    boolean tunnelConnected = false;

                    while (( System.currentTimeMillis( ) - sTime ) < ( 60 * 1000 + 30 * 1000 ))
                    {
                        try
                        {
                            // 等待100ms
                            Sleep( 100 );

                            // 检查手机网络
                            ni = Tools.IsNetworkAvailable(AdvancedSettingActivity.this);
                            // 检查P2P连接状态
                            tunnelConnected = mTunnel.IsConnected(mDevice.ChannelIndex);

                            if (ni == null)
                            {
                                // 手机网络不可用，提示对话框
                                Tools.ShowWaitingDialog(AdvancedSettingActivity.this, "", getString(R.string.tips_wifi_waitingnetwork), false );
                            }

                            // Once the phone network is up, Start is called on every pass until
                            // the tunnel reports connected.
                            if ( ni == null || !ni.isConnected( )) continue;

                            // 网络已连接，启动P2P通道
                            mTunnel.Start( );
                            if ( !tunnelConnected ) Tools.ShowWaitingDialog( AdvancedSettingActivity.this, "", getString( R.string.tips_wifi_connecting ), false );

                            if ( tunnelConnected )
                            {
                                Tools.ShowWaitingDialog( AdvancedSettingActivity.this, "", getString( R.string.tips_wifi_retrieving ), false );
                            }

                            if ( !tunnelConnected ) continue;

                            // P2P通道已连接，获取设备信息
                            JSONObject deviceInfo = mTunnel.GetDeviceInfo( mDevice.ChannelIndex, 5000 );
                            // A null reply keeps the loop going; only a non-null one is kept in
                            // _DeviceInfo and ends the loop.
                            connected = deviceInfo != null;
                            if ( !connected ) continue;
                            _DeviceInfo = deviceInfo;
                            break;
                        }
                        catch ( Exception e )
                        {
                            // An exception in one pass is logged and polling goes on until the
                            // deadline.
                            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
                        }
                    }

                    // The tunnel is released when no device info came back or the link has dropped
                    // again.
                    if ( !connected || !mTunnel.IsConnected( mDevice.ChannelIndex ))
                    {
                        mTunnel.Release( );
                    }
                }

                @Override
                public void PostProcessorUI( )
                {
                    // Switched back on first, before any further network work on this thread.
                    NetworkStateReceiver._IsActive = true;

                    boolean connected = CheckWIFIStatus( );
                    int tryCount      = 0;
                    // At most two more device info requests of 2000 ms each, so CheckWIFIStatus
                    // runs up to three times.
                    while (( tryCount <  2 ) && !connected )
                    {
                        _DeviceInfo = mTunnel.GetDeviceInfo( mDevice.ChannelIndex,  2000 );
                        connected = CheckWIFIStatus( );
                        tryCount++;
                    }

					RefreshDeviceInfo( );

                    Tools.CloseWaitingDialog( );

                    // The same toast shows when the phone has no network at all, whatever
                    // connected says.
                    NetworkInfo ni = Tools.IsNetworkAvailable( AdvancedSettingActivity.this );
                    if ( ni != null )
                    {
                        if ( !connected )
                        {
                            Toast.makeText( AdvancedSettingActivity.this, getString( R.string.tips_wifi_connect_check ), Toast.LENGTH_LONG).show( );
                        }
                    }
                    else
                    {
                        Toast.makeText( AdvancedSettingActivity.this, getString( R.string.tips_wifi_connect_check ), Toast.LENGTH_LONG).show( );
                    }

                }
            } .start( );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    public boolean CheckWIFIStatus( )
    {
        try
        {
            // Connected needs both a live tunnel on this channel and device info from a reply.
            boolean connected = mTunnel.IsConnected( mDevice.ChannelIndex ) && _DeviceInfo != null;

            if ( connected )
            {
            	// Any of the three address fields missing or empty counts as disconnected, even
            	// with the tunnel up.
            	if (( _DeviceInfo.optString( "gateway_ipaddr", "" ).length( ) <= 0 ) ||
            		( _DeviceInfo.optString( "device_ipaddr", "" ).length( ) <= 0 ) ||
            		( _DeviceInfo.optString( "netmask", "" ).length( ) <= 0 ))
            	{
            		connected = false;
            	}
            }
            // A confirmed link shows MainActivity's connection status text; otherwise the
            // disconnect text.
            txtWiFiStatus.setText( connected ? MainActivity.GetConnectStatus( mTunnel, mDevice.ChannelIndex ) : getString(R.string.tips_wifi_disconnect));
            // The WiFi button is enabled only while the link is not confirmed.
            btnManageWiFiNetworks.setEnabled( !connected  );

            if ( connected )
            {
            	if ( mSetting._WifiListListener != null ) mSetting._WifiListListener.Get( );
            }

            return connected;
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
        return false;
    }
    
    public void RefreshDeviceInfo( )
    {
        try
        {
            // Returns until some device info has arrived.
            if ( _DeviceInfo == null ) return;
            
            // A stored field is overwritten only while it is shorter than 3 characters, so a value
            // already in the record wins over a newer reply.
            if ( mDevice.DeviceModelName.length( ) < 3 ) mDevice.DeviceModelName        = _DeviceInfo.optString( "model", "" );
            if ( mDevice.DeviceModelVersion.length( ) < 3 ) mDevice.DeviceModelVersion  = _DeviceInfo.optString( "version", "" );
            if ( mDevice.DeviceIP.length( ) < 3 ) mDevice.DeviceIP                      = _DeviceInfo.optString( "device_ipaddr", "" );
            if ( mDevice.DeviceGatewayIP.length( ) < 3 ) mDevice.DeviceGatewayIP        = _DeviceInfo.optString( "gateway_ipaddr", "" );
            if ( mDevice.DeviceNetmask.length( ) < 3 ) mDevice.DeviceNetmask            = _DeviceInfo.optString( "netmask", "" );
            
            // Each text view is filled only once initDeviceInfoPanel has looked it up.
            if ( txtDeviceModel != null ) txtDeviceModel.setText( mDevice.DeviceModelName );
            if ( txtIpAddress != null ) txtIpAddress.setText( mDevice.DeviceIP );
            if ( txtGatewayAddress != null ) txtGatewayAddress.setText( mDevice.DeviceGatewayIP );
            if ( txtNetMask != null ) txtNetMask.setText( mDevice.DeviceNetmask );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    /**
     * Forwards tunnel replies to the activity set in _Activity.
     */
    private class CommandCallback extends P2PTunnel.ICommandCallback
    {
        private AdvancedSettingActivity _Activity = null;
    	
        public void OnData( final int cmd, final int ch, final byte[] buf )
        {
            // Replies are dropped until InitClient sets _Activity.
            if ( _Activity != null ) _Activity.OnCommand( cmd, ch, buf );
        }
    }
    
    /**
     * Gathers replies into fields, then checks whether the panels can be built; view work goes
     * through handler or runOnUiThread instead of touching views here.
     */
    private void OnCommand( int cmd, int ch, byte[] data )
    {
        try
        {
			Tools.Log_2.Print( 0, "AdvancedSetting OnCommand : " + cmd );
            // Ignores replies after onStop has cleared the tunnel.
            if ( mTunnel == null ) return;
            switch ( cmd )
            {
				case 1798:

					// The light reply is handed to handler, which owns the views, with the byte
					// array in the Bundle under "data".
					Bundle b = new Bundle();
					b.putByteArray("data", data);
					Message msg = new Message();
					msg.what = cmd;
					msg.setData(b);
					handler.sendMessage(msg);
					break;
                // One byte at offset 4; the gate in RefreshAllSettingValues opens once this and
                // _DeviceInfo are both set.
                case 803: videoQuality = data[4];  break;
                case 1083:
                {
                	if ( _DeviceInfo == null ) _DeviceInfo = new JSONObject( );

                	// Three 16-byte text fields at offsets 4, 20 and 36, so the reply needs at
                	// least 52 bytes; each goes through Tools.ExtTrim before it is stored.
                	byte[] va1 = new byte[ 16 ]; byte[] va2 = new byte[ 16 ]; byte[] va3 = new byte[ 16 ];
                	System.arraycopy( data, 4, va1, 0, va1.length );
                	System.arraycopy( data, 20, va2, 0, va2.length );
                	System.arraycopy( data, 36, va3, 0, va3.length );

                	_DeviceInfo.put( "device_ipaddr", Tools.ExtTrim( va1 ) );
                	_DeviceInfo.put( "gateway_ipaddr", Tools.ExtTrim( va2 ) );
                	_DeviceInfo.put( "netmask", Tools.ExtTrim( va3 ) );
                }
                break;
                case 817:
                    if ( _DeviceInfo == null ) _DeviceInfo = new JSONObject( );
                    byte[] va1 = new byte[ 32 ];
                    // Little-endian ints at offsets 40 and 44 become storage_total and
                    // storage_free, e.g. bytes 00 04 00 00 at 40 give 1024; the model is the first
                    // 32 bytes, so the reply needs at least 48 bytes.
                    int tSize = P2PCommand.Packet.byteArrayToInt_Little( data, 40 );
                    int aSzie = P2PCommand.Packet.byteArrayToInt_Little( data, 44 );
                    System.arraycopy( data, 0, va1, 0, va1.length );
                    _DeviceInfo.put( "model", Tools.ExtTrim( va1 ) );
                    // Both versions are stored as numbers; RefreshDeviceInfo reads "version" back
                    // through optString as text.
                    _DeviceInfo.put( "version", P2PCommand.Packet.byteArrayToInt_Little( data, 32 ));
                    _DeviceInfo.put( "tx_version", P2PCommand.Packet.byteArrayToInt_Little( data, 36 ));
                    _DeviceInfo.put( "storage_total", tSize );
                    _DeviceInfo.put( "storage_free", aSzie );
                    break;
            }
			
			// Every other command, including ones not handled above, re-checks whether the panels
			// can be built; 1798 is left out because the handler redraws the light panel itself.
			if (cmd != 1798) {
				RefreshAllSettingValues( );
			}
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    
    private void RefreshAllSettingValues( )
    {
        try
        {
            // Both the 803 reply and some device info are needed before the panels are built.
            if (( videoQuality == -1 ) || ( _DeviceInfo == null )) return;

            // Later replies also pass the gate and rebuild the panels, but find the timer already
            // gone.
            if ( timeOut_timer != null )
            {
                timeOut_timer.cancel( );
                timeOut_timer = null;
            }
            if ( timeOut_task != null )
            {
                timeOut_task.cancel( );
                timeOut_task = null;
            }
            
            runOnUiThread( new Runnable( ) 
            {
                @Override
                public void run( ) 
                {
                    Tools.CloseWaitingDialog( );
                    // Builds the panels and closes the waiting dialog on the UI thread, since this
                    // runs on whatever thread delivered the reply.
                    InitPanels( );
                }
            } );
        }
        catch ( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
    /**
     * Installs the adapters for the three light spinners and reselects the channel and the edited
     * values.
     */
    private void initLightSettings() {
        try {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.arrChannel,R.layout.spinner_item);
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
            spinChannel.setAdapter(adapter);
            // Picking channel 2 while mNewChannelIndex is 0 sends 1797 for 2; its reply rebuilds
            // this spinner at mChannelIndex 2, the listener sees 2 equal to mNewChannelIndex and
            // sends nothing, which stops a request loop.
            spinChannel.setSelection(mChannelIndex,true);
            spinChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mNewChannelIndex != position){
                        mNewChannelIndex=position;
						mChannelIndex=mNewChannelIndex;
                        // Requests that channel's settings; the 1798 reply refills the panel
                        // through handler.
                        sendLightSettingsIOCtrl(mNewChannelIndex);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            ArrayAdapter<CharSequence> adapterDuration = ArrayAdapter.createFromResource(this,R.array.arrDuration,R.layout.spinner_item);
            adapterDuration.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
            spinDuration.setAdapter(adapterDuration);
            spinDuration.setEnabled(false);
            ArrayAdapter<CharSequence> adapterDimmer = ArrayAdapter.createFromResource(this,R.array.arrDimmer,R.layout.spinner_item);
            adapterDimmer.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
            spinDimmer.setAdapter(adapterDimmer);
            spinDimmer.setEnabled(false);
            spinDuration.setEnabled(true);
            // Positions equal the device's values directly, e.g. a duration of 3 selects the
            // fourth entry.
            spinDuration.setSelection(newDuration);
            spinDimmer.setEnabled(true);
            spinDimmer.setSelection(newDimmer);
            edtTimer.setEnabled(true);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass( ));
        }
    }
	/**
	 * Sends on a new thread so the spinner callback on the UI thread does not wait; the payload
	 * names the chosen channel, while the command goes to the device's own channel.
	 */
	private void sendLightSettingsIOCtrl(final int channel){
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] b0 = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent( channel );
				mTunnel.SendCommand( mDevice.ChannelIndex, 1797, b0, 2 );
			}
		}).start();
	}
	/**
	 * Opens a dialog to edit on and off times and repeat days; every choice goes straight into the
	 * new* fields and newrepeat.
	 */
	private View.OnClickListener btnTimerClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {

            AlertDialog	dlg = new AlertDialog.Builder(new ContextThemeWrapper(AdvancedSettingActivity.this, R.style.HoloAlertDialog)).create();
			View viewTimer = dlg.getLayoutInflater().inflate(R.layout.view_timersetting, null);
			dlg.setView( viewTimer);
            EditText edt_onlight = viewTimer.findViewById(R.id.edt_onlight);
            EditText edt_offlight = viewTimer.findViewById(R.id.edt_offlight);
            ListView repeat_list=viewTimer.findViewById(R.id.list);
            Button confirm=viewTimer.findViewById(R.id.btnOK);
            Button cancel=viewTimer.findViewById(R.id.btnCancel);
            edt_onlight.setText(updateText(newonHour,newonMin));
            edt_offlight.setText(updateText(newoffHour,newoffMin));
			edt_onlight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog dlgTimePicker = new AlertDialog.Builder(new ContextThemeWrapper(AdvancedSettingActivity.this, R.style.HoloAlertDialog)).create();
					View vTimePicker = dlgTimePicker.getLayoutInflater().inflate(R.layout.view_timepicker, null);
					dlgTimePicker.setView(vTimePicker);
					TimePicker timePicker = vTimePicker.findViewById(R.id.timepicker);
					Button ok = vTimePicker.findViewById(R.id.ok);
					timePicker.setIs24HourView(true);
					// The picker starts at the reported on time, not at the last edit.
					timePicker.setCurrentHour(onHour);
					timePicker.setCurrentMinute(onMin);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Writes the edit into newonHour and newonMin at once, before the
							// timer dialog's own OK.
							newonHour = timePicker.getCurrentHour();
							newonMin = timePicker.getCurrentMinute();
                            edt_onlight.setText(updateText(newonHour,newonMin));
							dlgTimePicker.dismiss();
						}
					});
					dlgTimePicker.setCanceledOnTouchOutside(true);
					dlgTimePicker.show();
				}
			});
			edt_offlight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(AdvancedSettingActivity.this, R.style.HoloAlertDialog)).create();
					View vTimePicker = dlg.getLayoutInflater().inflate(R.layout.view_timepicker, null);
					dlg.setView(vTimePicker);
					TimePicker timePicker = vTimePicker.findViewById(R.id.timepicker);
					Button ok = vTimePicker.findViewById(R.id.ok);
					timePicker.setIs24HourView(true);
					// Starts at the reported off time, as the on picker does.
					timePicker.setCurrentHour(offHour);
					timePicker.setCurrentMinute(offMin);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							newoffHour = timePicker.getCurrentHour();
							newoffMin = timePicker.getCurrentMinute();
                            edt_offlight.setText(updateText(newoffHour,newoffMin));
							dlg.dismiss();
						}
					});
					dlg.setCanceledOnTouchOutside(true);
					dlg.show();
				}
			});
            // The day rows toggle newrepeat directly while the dialog is open.
            repeat_list.setAdapter(new RepeatAdapter());
            confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds the same "HH:MM--HH:MM" text as the handler, from the edited values.
					StringBuilder sb = new StringBuilder();
					if (newonHour < 10) {
						sb.append("0");
					}
					sb.append(newonHour);
					sb.append(":");
					if (newonMin < 10) {
						sb.append("0");
					}
					sb.append(newonMin);
					sb.append("--");
					if (newoffHour < 10) {
						sb.append("0");
					}
					sb.append(newoffHour);
					sb.append(":");
					if (newoffMin < 10) {
						sb.append("0");
					}
					sb.append(newoffMin);
					edtTimer.setText(sb.toString());
					dlg.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel only closes the dialog; times picked and day toggles are already in
					// the new* fields and newrepeat, and OK on the page sends them.
					dlg.dismiss();
                }
            });
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	};
    /**
     * Pads hour and minute to two digits, e.g. 7 and 5 give "07:05"; values of 10 and above are
     * written as they are.
     */
    private String updateText(int newHour,int newMin){
        StringBuilder sb=new StringBuilder();
        if (newHour < 10) {
            sb.append("0");
        }
        sb.append(newHour);
        sb.append(":");
        if (newMin < 10) {
            sb.append("0");
        }
        sb.append(newMin);
        return sb.toString();
    }
    /**
     * Lists one row per day label, with a check image showing the matching newrepeat flag.
     */
    private class RepeatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Positions also index newrepeat, which has seven entries, so the label array must not
            // have more than seven.
            return arrStrings.length;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns no row while the labels are not loaded.
            if (arrStrings == null) return null;
            ViewHolder vHolder;
            // Inflates a row and caches its three views in a ViewHolder tag; recycled rows reuse
            // the cached views.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_repeat, null);
                vHolder = new ViewHolder();
                vHolder.txt=convertView.findViewById(R.id.txt);
                vHolder.btn=convertView.findViewById(R.id.btn);
                vHolder.layout_repeat=convertView.findViewById(R.id.layout_repeat);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            if (vHolder != null) {
                vHolder.txt.setText(arrStrings[position]);
                // Only a flag of exactly 1 shows the checked image.
                if (newrepeat[position]==1)
                {
                    vHolder.btn.setBackgroundResource(R.drawable.btn_check_h);
                }
                else
                {
                    vHolder.btn.setBackgroundResource(R.drawable.btn_check_n);
                }
				// A new listener per bind, so a recycled row always toggles the position it now
				// shows.
				vHolder.layout_repeat.setOnClickListener(new BtnOnClick(vHolder.btn,position));
            }
            return convertView;
        }
        private class ViewHolder{
            TextView txt;
            ImageButton btn;
            LinearLayout layout_repeat;
        }
    }

    /**
     * 重复按钮监听
     */
	private class BtnOnClick implements View.OnClickListener {
		/**
		 * The row's check image and its index into newrepeat, both fixed when getView binds the
		 * row.
		 */
		ImageButton btnButton;
		int pos;
 
		public BtnOnClick(ImageButton btnButton, int pos){
		this.btnButton = btnButton;
		this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			Log.i("AAA","item_onclick: newrepeat[position]="+newrepeat[pos]);
		// Any flag other than 1 counts as unset and becomes 1 on click; a set flag becomes 0 and
		// the image changes to match.
		if (newrepeat[pos]==1)
		{
		   btnButton.setBackgroundResource(R.drawable.btn_check_n);
		   newrepeat[pos]=0;
		}
		else
		{
		   btnButton.setBackgroundResource(R.drawable.btn_check_h);
		   newrepeat[pos]=1;
		}
		}
	}
}
