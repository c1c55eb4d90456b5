/*
 * Lets the user pick a Wi-Fi network reported by a camera and send its credentials through
 * AdvancedSettingActivity.ModifyWIFI. The target device comes from the static devUID and devCH,
 * which must be set before the activity resumes. onResume looks up the device, gets its client and
 * tunnel from CameraSet and triggers a refresh. Refresh runs UpdateWifiList on a SafeThread, which
 * fetches the network list over the tunnel, merges it into _WIFIList without duplicate SSIDs and
 * rebuilds the spinner on the UI thread. Spinner positions index _WIFIList directly, so both must
 * keep the same order.
 */
package com.jaldemex.mycamview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WiFiSettingActivity extends AppCompatActivity {
    /**
     * Set by the caller before this screen resumes; an empty UID makes onResume skip loading and
     * refreshing.
     */
    public static String devUID = "";
    public static int devCH;

    /**
     * The device record, its client and its tunnel are filled in onResume; a null tunnel makes OK
     * do nothing and makes a refresh fetch nothing.
     */
    private DeviceInfo mDevice = null;
    private MetaClient.Client _Client = null;
    private P2PTunnel mTunnel = null;

    private Spinner spinWiFiSSID = null;
    private TextView txtWiFiSignal = null;
    private TextView txtWiFiSecurity = null;
    private EditText edtWiFiPassword = null;
    private CheckBox checkBox = null;

    private Button btnOK = null;
    private Button btnCancel = null;
    private Button btnRefresh = null;

    /**
     * Shared between the refresh thread and UI-thread handlers. New entries are inserted at the
     * front, and the spinner adapter is built from it in the same order.
     */
    private ArrayList<JSONObject> _WIFIList = new ArrayList<JSONObject>();
    private boolean stopCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setTitle(this.getText(R.string.dialog_WiFiSetting));
            /* keep screen on */
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.manage_device_wifi);

            /* retrieve widgets and variables */
            btnOK = findViewById(R.id.btnOK);
            btnCancel = findViewById(R.id.btnCancel);
            btnRefresh = findViewById(R.id.btnRefresh);
            spinWiFiSSID = findViewById(R.id.spinWiFiSSID);
            txtWiFiSignal = findViewById(R.id.txtWiFiSignal);
            txtWiFiSecurity = findViewById(R.id.txtWiFiSecurity);
            edtWiFiPassword = findViewById(R.id.edtWiFiPassword);
            checkBox = findViewById(R.id.chbShowHiddenPassword);

            // Converts 5 dp of extra left padding to pixels, e.g. 5 × 2.0 = 10 px on a screen with
            // density 2.0.
            int paddingDp = 5;
            float density = getResources().getDisplayMetrics().density;
            int paddingPixel = (int)(paddingDp * density);
            checkBox.setPadding(checkBox.getPaddingLeft()+paddingPixel, checkBox.getPaddingTop(),
                    checkBox.getPaddingRight(), checkBox.getPaddingBottom());

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked shows the password as plain text; unchecked masks it again.
                    edtWiFiPassword.setTransformationMethod( isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                }
            });

            /* add event listener */
            btnOK.setOnClickListener(btnOKOnClickListener);
            btnCancel.setOnClickListener(btnCancelOnClickListener);
            btnRefresh.setOnClickListener(btnRefreshOnClickListener);

            spinWiFiSSID.setOnItemSelectedListener(spinWifiItemSelectedListener);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            Configuration configuration = this.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            } else {
                int orientation = configuration.orientation;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onStop() {
        try {
            stopCheck = true;
            super.onStop();
        }catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            if(devUID.length()>0) {
                mDevice = DatabaseManager.Get(devUID, devCH);
                InitClient();

                // performClick runs the refresh listener, so the list is fetched again on every
                // resume, including a return from the background.
                btnRefresh.performClick();

            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    private void InitClient() {
        try {
            // With no stored device for this UID and channel, the client and tunnel keep their
            // previous values, which are null on the first resume.
            if(mDevice == null) return;
            _Client = CameraSet.GetMetaClient(mDevice.UID);
            if(_Client != null) {
                // The tunnel is looked up only when a client exists; otherwise mTunnel keeps its
                // previous value.
                mTunnel = CameraSet.GetTunnel(_Client);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Button Event Listener
     */
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a tunnel, OK does nothing and the screen stays open.
            if(mTunnel == null) return;
            try {
                if(_WIFIList == null) return;
                String password = edtWiFiPassword.getText().toString();
                // Spinner items are built from _WIFIList in the same order, so the selected
                // position indexes it directly.
                JSONObject wifi_info = _WIFIList.get(spinWiFiSSID != null ? spinWiFiSSID.getSelectedItemPosition() : -1);
                int enctype = wifi_info.optInt("enctype", -1);
                // For enctype 2 or higher, an empty password ends the click silently and leaves
                // the screen open; lower or missing (-1) types go through with any password, even
                // an empty one.
                if(enctype >= 2 && password.length() <= 0) return;
                if(wifi_info != null) {
                    String ssid = wifi_info.optString("ssid", "");
                    if (ssid.length() >= 0) {
                        // Missing numbers are sent as -1, and a missing display name is the SSID.
                        // The screen closes right after the request.
                        AdvancedSettingActivity._this.ModifyWIFI(ssid, wifi_info.optString("decoded_ssid", ssid),
                                password,
                                wifi_info.optInt("mode", -1),
                                wifi_info.optInt("enctype", -1));
                        finish();
                    }
                }

            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener btnRefreshOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The button stays disabled until PostProcessorUI re-enables it, so repeated taps
                // cannot start overlapping fetches.
                btnRefresh.setEnabled(false);

                Tools.ShowWaitingDialog(WiFiSettingActivity.this,
                        "",
                        getText(R.string.tips_wifi_retrieving).toString());

                new Tools.SafeThread(WiFiSettingActivity.this, Tools.GetFunctionName(new Object() {}.getClass())) {
                    @Override
                    public void Processor() {
                        // The blocking fetch runs in Processor with a timeout argument of 5000;
                        // the waiting dialog is closed afterwards in PostProcessorUI.
                        UpdateWifiList(5000);
                    }

                    @Override
                    public void PostProcessorUI() {
                        btnRefresh.setEnabled(true);
                        Tools.CloseWaitingDialog();
                    }
                }.start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    };

    private AdapterView.OnItemSelectedListener spinWifiItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The bounds check keeps reads inside _WIFIList whenever the list and the adapter
                // are out of step.
                if(position >= 0 && position < _WIFIList.size()) {
                    JSONObject jsonObject = _WIFIList.get(position);
                    int enctype = jsonObject.optInt("enctype", -1);
                    // A negative or missing enctype shows "Unknown", and other values index the
                    // description table. A missing signal shows as 0%.
                    txtWiFiSecurity.setText(enctype >= 0 ? P2PCommand.AVIOTC_WIFIAPENC_DESCRIPTION[enctype] : "Unknown");
                    txtWiFiSignal.setText(jsonObject.optInt("signal", 0) + "%");
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private JSONArray UpdateWifiList(int timeout) {
        JSONArray jsonArray = null;
        try {
            // Returns null before touching the spinner when there is no tunnel or no network.
            if(mTunnel == null) return null;
            if(Tools.IsNetworkAvailable(WiFiSettingActivity.this) == null){
                return null;
            }

            // This method runs off the UI thread, so the spinner is cleared there; the old
            // _WIFIList entries stay until a non-empty reply arrives.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if(spinWiFiSSID != null) {
                            spinWiFiSSID.setAdapter(null);
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }
                }
            });

            jsonArray = mTunnel.GetWifiList(timeout);
            if(jsonArray != null) {
                // Only a non-empty reply replaces the list; an empty or null reply keeps the
                // previous entries, which are shown again below.
                if(jsonArray.length() > 0) {
                    _WIFIList.clear();
                }

                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String ssid = jsonObject.optString("ssid", "");
                    int signal = jsonObject.optInt("signal", 0);
                    // Entries without an SSID are dropped.
                    if(ssid.length() > 0) {
                        // skip SSIDs already in the list
                        boolean exist = false;
                        for(int j = 0; j < _WIFIList.size(); j++){
                            String _ssid = _WIFIList.get(j).optString("ssid", "");
                            if(_ssid.equals(ssid)){
                                exist = true;
                                break;
                            }
                        }

                        if(!exist){
                            // Inserting at index 0 reverses the reply's order, and repeats are
                            // skipped. Example: the reply A, B, A, C gives [A], then [B, A], then
                            // the second A is skipped, then [C, B, A].
                            _WIFIList.add(0, jsonObject);
                        }
                    }
                }
            }

            // The adapter is rebuilt on the UI thread from the SSIDs in list order, and the first
            // entry is selected.
            if(_WIFIList.size()> 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String[] mStrings = new String[_WIFIList.size()];
                            for (int j = 0; j < _WIFIList.size(); j++) {
                                mStrings[j] = _WIFIList.get(j).optString("ssid", "");
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(WiFiSettingActivity.this, android.R.layout.simple_spinner_item, mStrings);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            adapter.notifyDataSetChanged();
                            spinWiFiSSID.setAdapter(adapter);
                            spinWiFiSSID.setSelection(0);
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        // Returns the tunnel's raw reply, or null when the method returns early; the refresh
        // listener does not use the value.
        return jsonArray;
    }

}
