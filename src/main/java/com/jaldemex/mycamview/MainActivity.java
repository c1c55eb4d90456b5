/*
 * Shows the stored cameras as a list and keeps three things in step: the records in
 * DatabaseManager, the JSON device file they are saved to, and the camera clients in CameraSet.
 * FastInitial has to run before anything else, since it sets the file path; onCreate runs it
 * itself when that path is still empty. onCreate then registers the push and network receivers,
 * creates a client for every record and starts the push service. While the list is resumed, a
 * handler redraws the rows every second and a pending push message opens that camera's live view.
 * The static entry points reach the running list through _this, which is null when no list
 * activity exists.
 */
package com.jaldemex.mycamview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DatabaseManagerV1;
import com.torsavio.partial.DeviceInfo;

import java.io.File;

/**
 * The camera list. It owns the device file and the camera clients: one client per stored camera,
 * created here and reset or closed when the network changes.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The result code is ignored: onActivityResult redraws the list for this request whether or
     * not a camera was added.
     */
    public static final int REQUEST_CODE_ADD_DEVICE = 1;
    public static final String DEVICE_INFO_FILE_NAME = "DeviceInfo.json";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
     * newer instance created before the old one is destroyed keeps its reference.
     */
    public static MainActivity _this = null;
    /** 0 while the list is not shown: push messages are then notified instead of sent here. */
    public static int n_mainActivity_Status = 0;
    // Set by the splash screen (or the PushMsg_* extras) when a push message opened the app.
    public static int _PushMsg_Login = 0;
    public static String _PushMsg_UID = "";
    /**
     * 255 means no channel; OpenPushCamera puts these back to their defaults once it has used
     * them.
     */
    public static int _PushMsg_Channel = 255;
    /**
     * Empty until FastInitial runs; onCreate checks its length to tell whether that setup has been
     * done yet.
     */
    public static String _DeviceInfoFile = "";
    public static String _SaveImageDir = "";
    /**
     * Used by GetText when no list activity exists, so status texts can still be read.
     */
    private static Context _AppContext = null;

    private ListView lstCameraList;
    private DeviceListAdapter _Adapter;
    /**
     * Bound to the main looper, so the status refresher always runs on the UI thread.
     */
    private final Handler _Handler = new Handler(Looper.getMainLooper());
    /**
     * Null until onCreate registers it; onDestroy unregisters it only when it is set.
     */
    private NetworkStateReceiver _NetworkStateReceiver = null;

    /**
     * Runs before the list exists: where the device file and the snapshots are, the device file
     * loaded (from the old database the first time). Keeps to files, since it runs on the UI thread.
     */
    public static void FastInitial(Context ctx, String pushUID) {
        try {
            _AppContext = ctx.getApplicationContext();
            _DeviceInfoFile = ctx.getFilesDir().getAbsolutePath() + "/" + DEVICE_INFO_FILE_NAME;
            File pictures = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir returns null when external storage is not available, and the
            // snapshots then go under the private files dir.
            _SaveImageDir = (pictures != null ? pictures : ctx.getFilesDir()).getAbsolutePath() + "/Snapshot";
            new File(_SaveImageDir).mkdirs();

            // The old database is only checked when the file fails to load. Because the moved
            // records are saved to the file at once, the next start loads the file and skips this
            // migration.
            if (!DatabaseManager.LoadData(_DeviceInfoFile) && ctx.getDatabasePath(DatabaseManagerV1.DATABASE_NAME).exists()) {
                // First start of this version: the cameras of the old database move to the file.
                DatabaseManager.LoadData(new DatabaseManagerV1(ctx), true);
                DatabaseManager.SaveData(_DeviceInfoFile);
            }
            Tools.Log_2.Print(2, "FastInitial : " + DatabaseManager.DataCount() + " camera(s), push UID : " + pushUID);
        } catch (Exception ex) {
            // Any failure is only logged, so the paths set before it stay set and the rest remain
            // as they were.
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);
            // Set before the receivers and the clients are created, so the static callbacks can
            // already find this instance.
            _this = this;
            // Opened straight from a notification, without the splash screen
            if (_DeviceInfoFile.length() == 0) {
                // Both setup steps run here only when nothing has run them yet, which the empty
                // file path shows.
                CameraSet.Initial(0, CameraSet._DefaultMaxChannelCount, 3000);
                FastInitial(getApplicationContext(), "");
            }
            // The extras are only stored here; onResume, which follows onCreate, opens the camera.
            ReadPushMessage(getIntent());

            lstCameraList = findViewById(R.id.lstCameraList);
            _Adapter = new DeviceListAdapter();
            lstCameraList.setAdapter(_Adapter);
            lstCameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position is the record index, the same one the adapter's getItem
                    // uses.
                    DeviceInfo dev = (DeviceInfo) DatabaseManager.Get(position);
                    if (dev != null)
                        StartCameraPage(LiveViewActivity.class, dev.UID, dev.ChannelIndex);
                }
            });
            findViewById(R.id.btnAddDevice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started for a result so that onActivityResult redraws the list when the add
                    // page closes.
                    startActivityForResult(new Intent(MainActivity.this, AddDeviceActivity.class), REQUEST_CODE_ADD_DEVICE);
                }
            });
            findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The app reads its own package info to show the version in the about
                        // dialog.
                        String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        new AboutDialog(MainActivity.this, getString(R.string.txtAbout), version).show();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }
                }
            });
            findViewById(R.id.btnSupport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null UID adds no extras, so the support page gets no camera.
                    StartCameraPage(SupportActivity.class, null, 0);
                }
            });
            findViewById(R.id.btnFWTutorial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new FWUpdate_SelectDevice_Dialog(MainActivity.this).show();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }
                }
            });

            // Pushes while the list is shown come as this broadcast (IOTCGCMService).
            RegisterReceiver(_PushReceiver, new IntentFilter(MainActivity.class.getName()), Context.RECEIVER_NOT_EXPORTED);
            // Connectivity changes reach only receivers registered at run time.
            _NetworkStateReceiver = new NetworkStateReceiver();
            // The connectivity broadcast is sent by the system from outside the app, so it is
            // registered as exported; the push broadcast comes from inside the app and is not.
            RegisterReceiver(_NetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);

            CreateAllCamera();
            RegisterPush();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * The overload with flags is used from Android 13 on, where these export flags are defined;
     * earlier versions use the plain call and the flags are dropped.
     */
    private void RegisterReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, flags);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            // An existing list instance, such as the one ExitThisPage brings forward, gets its
            // push extras here; the onResume that follows opens the camera.
            ReadPushMessage(intent);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            n_mainActivity_Status = 1;
            RefreshList();
            // Removing the pending callback before posting keeps a repeated onResume from starting
            // a second refresh loop.
            _Handler.removeCallbacks(_StatusRefresher);
            _Handler.postDelayed(_StatusRefresher, 1000);
            OpenPushCamera();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            n_mainActivity_Status = 0;
            // Stops the refresh loop while the list is hidden; onResume starts it again.
            _Handler.removeCallbacks(_StatusRefresher);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            unregisterReceiver(_PushReceiver);
            if (_NetworkStateReceiver != null)
                unregisterReceiver(_NetworkStateReceiver);
            // Cleared only if no newer instance has taken the place.
            if (_this == this)
                _this = null;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_CODE_ADD_DEVICE)
                RefreshList();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    // The connection states change on their own, so the rows are redrawn every second.
    private final Runnable _StatusRefresher = new Runnable() {
        @Override
        public void run() {
            RefreshList();
            // Posts itself again, so the loop runs until onPause or onResume removes the callback.
            _Handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver _PushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String uid = intent.getStringExtra("dev_uid");
                // The camera is looked up by UID on channel 0; a push for an unknown UID is
                // ignored.
                final DeviceInfo dev = DatabaseManager.Get(uid, 0);
                if (dev == null)
                    return;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(dev.NickName)
                        .setMessage(getText(R.string.tips_push_event))
                        .setPositiveButton(getText(R.string.txtView), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StartCameraPage(LiveViewActivity.class, dev.UID, dev.ChannelIndex);
                            }
                        })
                        .setNegativeButton(getText(R.string.ok), null)
                        .show();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }
    };

    /** A notification that opens this screen directly carries the push message as extras. */
    private void ReadPushMessage(Intent intent) {
        Bundle bundle = intent != null ? intent.getExtras() : null;
        // getInt gives 0 when the key is missing, so only an intent that explicitly carries
        // PushMsg_Login 1 counts.
        if (bundle != null && bundle.getInt("PushMsg_Login") == 1) {
            _PushMsg_Login = 1;
            _PushMsg_UID = bundle.getString("PushMsg_UID", "");
            _PushMsg_Channel = bundle.getInt("PushMsg_Channel", 255);
        }
    }

    /** After a push login: that camera's live view, once. */
    private void OpenPushCamera() {
        if (_PushMsg_Login != 1)
            return;
        String uid = _PushMsg_UID;
        // Example: channel 2 opens index 1, and 255 falls outside 1 to _DefaultMaxChannelCount, so
        // the camera's stored channel is used.
        int channel = _PushMsg_Channel;
        // The pending message is cleared before the lookup, so it is used at most once, even when
        // the camera is not in the list.
        _PushMsg_Login = 0;
        _PushMsg_UID = "";
        _PushMsg_Channel = 255;
        DeviceInfo dev = DatabaseManager.Get(uid, 0);
        if (dev == null)
            return;
        // The push channel counts from 1, and is 255 when the message names none.
        StartCameraPage(LiveViewActivity.class, dev.UID, channel >= 1 && channel <= CameraSet._DefaultMaxChannelCount ? channel - 1 : dev.ChannelIndex);
    }

    /**
     * Pages read the camera from the dev_uid and camera_channel extras; without a UID, neither
     * extra is sent.
     */
    private void StartCameraPage(Class<?> page, String uid, int channel) {
        try {
            Intent intent = new Intent(this, page);
            if (uid != null) {
                intent.putExtra("dev_uid", uid);
                intent.putExtra("camera_channel", channel);
            }
            startActivity(intent);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    private void RefreshList() {
        if (_Adapter != null)
            _Adapter.notifyDataSetChanged();
    }

    private static void RefreshListUI() {
        // _this is read once, so the posted runnable works on the same instance that was checked.
        final MainActivity main = _this;
        Tools.runOnUiThreadSafe(main, new Runnable() {
            @Override
            public void run() {
                main.RefreshList();
            }
        });
    }

    private static String GetText(int id) {
        // Prefers the live activity, then the application context, and gives an empty string when
        // neither exists.
        Context ctx = _this != null ? _this : _AppContext;
        return ctx != null ? ctx.getString(id) : "";
    }

    // ---------------------------------------------------------------------------------------------
    // Push registration (token and camera mappings) is done by the push services; these are the
    // points where the list tells them.
    private void RegisterPush() {
        startService(new Intent(this, IOTCGCMService.class));
    }

    private static void UpdatePushDevice(DeviceInfo dev) {
        // Sends the camera's UID and TpnsInterval to the push service.
        IOTCGCMService.UpdateDevice(dev.UID, dev.TpnsInterval);
    }

    private static void RemovePushDevice(String uid) {
        IOTCGCMService.RemoveDevice(uid);
    }

    // ---------------------------------------------------------------------------------------------
    private void CreateAllCamera() {
        // The count is read again on each pass, and a null record is skipped without creating a
        // client.
        for (int n = 0; n < DatabaseManager.DataCount(); n++) {
            DeviceInfo dev = (DeviceInfo) DatabaseManager.Get(n);
            if (dev != null)
                CameraSet.CreateCamera(this, dev.UID, dev.ChannelIndex, dev.ViewAccount, dev.ViewPassword);
        }
    }

    /**
     * Adds a camera to the list, the file and the camera set. Returns "true", or why it was not
     * added.
     */
    public static String AddDevice(DeviceInfo dev) {
        try {
            // A duplicate is the same UID on the same channel; the same UID on another channel can
            // still be added.
            if (DatabaseManager.Get(dev.UID, dev.ChannelIndex) != null)
                return GetText(R.string.tips_add_camera_duplicated);
            // If the add or the save fails, the record is removed again so the list in memory
            // matches the file, and no client or push mapping is created.
            if (!DatabaseManager.Add(dev) || !DatabaseManager.SaveData(_DeviceInfoFile)) {
                DatabaseManager.Remove(dev.UID, dev.ChannelIndex);
                return GetText(R.string.tips_add_camera_fail);
            }
            // Without a list activity no client is made here; onCreate creates clients for all
            // records once the list starts.
            if (_this != null)
                CameraSet.CreateCamera(_this, dev.UID, dev.ChannelIndex, dev.ViewAccount, dev.ViewPassword);
            UpdatePushDevice(dev);
            RefreshListUI();
            // The literal "true" marks success for the caller; any other return is a message to
            // show.
            return "true";
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        // Reached only after an exception.
        return GetText(R.string.tips_add_camera_fail);
    }

    /** A camera's record changed (its snapshot, push interval, quality): saved and shown. */
    public static void UpdateDevice(DeviceInfo dev) {
        try {
            // The caller has already changed the record in place; this saves every record to the
            // file, not just this one.
            DatabaseManager.SaveData(_DeviceInfoFile);
            UpdatePushDevice(dev);
            RefreshListUI();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    private void RemoveDevice(DeviceInfo dev) {
        try {
            // The client is closed first, then the record is removed and the file saved, and the
            // push mapping is dropped last.
            CameraSet.Remove(dev.UID, dev.ChannelIndex);
            DatabaseManager.Remove(dev.UID, dev.ChannelIndex);
            DatabaseManager.SaveData(_DeviceInfoFile);
            RemovePushDevice(dev.UID);
            RefreshList();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /** Reconnects one camera on the tunnel it has, keeping that tunnel's settings. */
    public static void ResetCamera(Activity activity, DeviceInfo dev, P2PTunnel tunnel) {
        try {
            // The old tunnel is stopped before a new client is created from the record's UID,
            // channel, account and password.
            if (tunnel != null)
                tunnel.Stop();
            CameraSet.CreateCamera(activity, dev.UID, dev.ChannelIndex, dev.ViewAccount, dev.ViewPassword);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /** The network changed: every camera gets a new client on it. */
    public static void ResetAllCamera() {
        try {
            MainActivity main = _this;
            // With no list activity the clients are left untouched, since only the list can
            // rebuild them from the records.
            if (main == null)
                return;
            // Every client is dropped and then created again from the records, so each one
            // connects over the new network.
            CameraSet.Clear();
            main.CreateAllCamera();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /** No network: every camera client is closed. */
    public static void CloseAllCamera() {
        try {
            // Needs no list activity to close the clients; the refresh only redraws the rows.
            CameraSet.Clear();
            RefreshListUI();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public static String GetConnectStatus(P2PTunnel tunnel, int ch) {
        try {
            // A missing tunnel counts as Disconnect.
            int status = tunnel != null ? tunnel.GetConnectStatus(ch) : P2PTunnel.ConnectStatus.Disconnect;
            switch (status) {
                // Connected, Retrieving and Streaming all show as connected.
                case P2PTunnel.ConnectStatus.Connected:
                case P2PTunnel.ConnectStatus.Retrieving:
                case P2PTunnel.ConnectStatus.Streaming:
                    return GetText(R.string.connstus_connected);
                case P2PTunnel.ConnectStatus.Connecting:
                    return GetText(R.string.connstus_connecting);
                case P2PTunnel.ConnectStatus.WrongPassword:
                    return GetText(R.string.connstus_wrong_password);
                case P2PTunnel.ConnectStatus.Offline:
                    return GetText(R.string.connstus_offline);
                case P2PTunnel.ConnectStatus.MaxSession:
                    return GetText(R.string.connstus_max_session);
                // Any other status, including one not listed here, shows as disconnected.
                default:
                    return GetText(R.string.connstus_disconnect);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        // Reached only after an exception.
        return "";
    }

    /**
     * Asks for the old and new security code and sets the new one on the camera. The caller shows
     * the waiting dialog; it is closed here when the change is done or given up.
     */
    public static void resetupPassword(final Activity activity, final DeviceInfo dev, final P2PTunnel tunnel) {
        try {
            final ModifySecurityCodeDialog dlg = new ModifySecurityCodeDialog(activity, activity.getString(R.string.dialog_ModifySecurityCode));
            // The positive button must exist before show so it can be fetched afterwards; its real
            // handler is attached below.
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), (DialogInterface.OnClickListener) null);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.btnCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel closes the waiting dialog that the caller opened.
                    Tools.CloseWaitingDialog();
                }
            });
            // Not cancelable, so the dialog can only close through a button that also closes the
            // waiting dialog.
            dlg.setCancelable(false);
            dlg.show();
            // Set after show so that a refused code keeps the dialog open.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String oldCode = ((EditText) dlg.findViewById(R.id.edtOldSecurityCode)).getText().toString().trim();
                    final String newCode = ((EditText) dlg.findViewById(R.id.edtNewSecurityCode)).getText().toString().trim();
                    String confirmCode = ((EditText) dlg.findViewById(R.id.edtConfirmSecurityCode)).getText().toString().trim();
                    String error = null;
                    // The old code is checked against the stored password before anything is sent.
                    // Checks run in order: wrong old code, empty new code, then mismatched
                    // confirmation, and the first one that fails is shown.
                    if (!oldCode.equals(dev.ViewPassword))
                        error = activity.getString(R.string.tips_old_password_is_wrong);
                    else if (newCode.length() == 0)
                        error = activity.getString(R.string.tips_dev_security_code);
                    else if (!newCode.equals(confirmCode))
                        error = activity.getString(R.string.tips_new_passwords_do_not_match);
                    if (error != null) {
                        // Returning leaves the dialog open with what was typed, so the user can
                        // correct it.
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    dlg.dismiss();
                    // _ok carries the outcome from Processor to PostProcessorUI.
                    new Tools.SafeThread(activity, Tools.GetFunctionName(new Object() {}.getClass())) {
                        boolean _ok = false;

                        @Override
                        public void Processor() {
                            // A missing tunnel counts as a failure without any request being sent.
                            _ok = tunnel != null && tunnel.SetPassword(dev.ChannelIndex, oldCode, newCode, 5000);
                            if (_ok) {
                                // The stored password changes and the file is saved only after the
                                // camera accepts it, so later clients connect with the new code.
                                dev.ViewPassword = newCode;
                                DatabaseManager.SaveData(_DeviceInfoFile);
                            }
                        }

                        @Override
                        public void PostProcessorUI() {
                            // The waiting dialog is closed whether the change succeeded or not.
                            Tools.CloseWaitingDialog();
                            Toast.makeText(activity, _ok ? R.string.tips_modify_security_code_ok : R.string.tips_modify_security_code_fail, Toast.LENGTH_SHORT).show();
                        }
                    }.start();
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            // Also closed on failure here, so the caller's waiting dialog never stays open.
            Tools.CloseWaitingDialog();
        }
    }

    /** Leaves the page on top of the list (the firmware update ends there). */
    public static void ExitThisPage() {
        try {
            MainActivity main = _this;
            if (main == null)
                return;
            Intent intent = new Intent(main, MainActivity.class);
            // CLEAR_TOP finishes the pages above the list, and SINGLE_TOP hands the intent to the
            // existing list through onNewIntent rather than creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            main.startActivity(intent);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A negative count from DatabaseManager is shown as an empty list.
            return Math.max(DatabaseManager.DataCount(), 0);
        }

        @Override
        public Object getItem(int position) {
            return DatabaseManager.Get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = LayoutInflater.from(MainActivity.this).inflate(R.layout.device_list_item, parent, false);
            final DeviceInfo dev = (DeviceInfo) getItem(position);
            // A missing record leaves the row as it was inflated or recycled, without binding
            // anything.
            if (dev == null)
                return view;
            ((TextView) view.findViewById(R.id.txtNickName)).setText(dev.NickName);
            ((TextView) view.findViewById(R.id.txtUID)).setText(dev.UID);
            ((TextView) view.findViewById(R.id.txtStatus)).setText(GetConnectStatus(CameraSet.GetTunnel(dev.UID), dev.ChannelIndex));
            ((ImageView) view.findViewById(R.id.imgSnapshot)).setImageBitmap(dev.Snapshots[0]);
            // Listeners are set again on each bind because recycled rows move between cameras, and
            // each listener captures that row's record.
            view.findViewById(R.id.btnEvent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StartCameraPage(EventListActivity.class, dev.UID, dev.ChannelIndex);
                }
            });
            view.findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StartCameraPage(AdvancedSettingActivity.class, dev.UID, dev.ChannelIndex);
                }
            });
            view.findViewById(R.id.btnRemove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemoveDevice(dev);
                }
            });
            return view;
        }
    }
}
