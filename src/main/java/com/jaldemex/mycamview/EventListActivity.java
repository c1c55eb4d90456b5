/*
 * Opens the event list for one camera. It reads dev_uid and camera_channel from the launching
 * intent, looks up the device in DatabaseManager, and resolves its MetaClient and P2P tunnel into
 * EventFragmentOld's static fields. It then adds the fragment to a FrameLayout built in code,
 * keeps the screen on, and publishes itself in _this, which the fragment uses as its Intent
 * context and UI-thread runner.
 */
package com.jaldemex.mycamview;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

public class EventListActivity extends AppCompatActivity {
    private int mSelectedChannel;
    private String mDevUID;

    /**
     * Fixed id given to the code-built FrameLayout so the fragment transaction can target it.
     */
    private static final int CONTENT_VIEW_ID = 10101010;
    public static boolean _OldStyle = true;
    private EventFragmentOld mEventFragmentOld = null;
    private EventFragmentOld mEventFragment = null;
    public static Activity _this = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Each later setContentView replaces this layout, so the FrameLayout ends up as the
            // visible content.
            this.setContentView(R.layout.event_view);
            _this = this;
            Bundle bundle = getIntent().getExtras();
            // The extras must be present; a missing bundle throws here, and the catch below logs
            // it, leaving the screen empty.
            mDevUID = bundle.getString("dev_uid");
            mSelectedChannel = bundle.getInt("camera_channel");
            FrameLayout fl = new FrameLayout(this);
            fl.setId(CONTENT_VIEW_ID);
            setContentView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Fragments are added only on first creation. After a recreation the fragment manager
            // restores its fragment, and the static fields keep their earlier values.
            if (savedInstanceState == null) {
                Tools.Log_2.Print(2, "List event from : " + mDevUID);
                if (_OldStyle) {
                    mEventFragmentOld = new EventFragmentOld();
                    // These static fields are filled before commit because the fragment's
                    // onCreateView and onResume use them.
                    mEventFragmentOld.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
                    mEventFragmentOld._Client = CameraSet.GetMetaClient(mEventFragmentOld.mDevice.UID);
                    mEventFragmentOld._Tunnel = (P2PTunnel) mEventFragmentOld._Client.GetTunnel();

                    getFragmentManager().beginTransaction().add(fl.getId(), mEventFragmentOld).commit();
                }else {
                    Log.i("elv--","new machine");
                    mEventFragment = new EventFragmentOld();
                    mEventFragment.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
                    mEventFragment._Client = CameraSet.GetMetaClient(mEventFragment.mDevice.UID);
                    mEventFragment._Tunnel = (P2PTunnel) mEventFragment._Client.GetTunnel();

                    getFragmentManager().beginTransaction().add(fl.getId(), mEventFragment).commit();
                }
            }

            setContentView(fl);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }//onCreate

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

    }//onStart

    @Override
    protected void onResume() {
        super.onResume();
    }//onResume
}
