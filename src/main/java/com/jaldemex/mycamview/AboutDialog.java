/*
 * Builds an About alert dialog from the about layout that shows the version string passed in and
 * the version strings reported by IOTCAPIs and AVAPIs, all in black text. The version label also
 * has a hidden click counter. The instance fields _DebuggerClickCount and _PrevTimeTick track a
 * 3-second window, and the tenth click in that window flips the shared debugger flag in
 * DatabaseManager._SystemInfo, calls SaveData and shows a toast. The dialog is its own OK-button
 * listener, and that listener does nothing.
 */
package com.jaldemex.mycamview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class AboutDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Clicks counted since the current window began; it is reset to 0 when a new window starts and
     * toggles only when it reaches exactly 10.
     */
    private int _DebuggerClickCount = 0;
    /**
     * Start time in milliseconds of the current click window, not of the last click; 0 means no
     * click has happened yet in this dialog.
     */
    private long _PrevTimeTick = 0;
    private Context mContext = null;

    public AboutDialog(Context context, String title, String strVer) {
        super(context);
        // Any exception while building is logged and swallowed, so the constructor never throws,
        // but the dialog may then lack its text or click handler.
        try {
            mContext = context;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.about, null);
            setView(view);
            setTitle(title);
            setButton(context.getText(R.string.ok), this);

            TextView txtVersion = view.findViewById(R.id.txtVersion);
            TextView txtIOTCAPIs = view.findViewById(R.id.txtIOTCAPIs);
            TextView txtAVAPIs = view.findViewById(R.id.txtAVAPIs);
            txtVersion.setTextColor(Color.BLACK);
            txtIOTCAPIs.setTextColor(Color.BLACK);
            txtAVAPIs.setTextColor(Color.BLACK);

            txtVersion.setText(strVer);
            txtIOTCAPIs.setText(IOTCAPIs.GetVersion());
            txtAVAPIs.setText(AVAPIs.GetVersion());

            // Ten clicks on the version text within 3 seconds toggle debugger mode
            txtVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        long timeTick = System.currentTimeMillis();
                        // The window is measured from its first click, so ten clicks at 0, 300,
                        // ..., 2700 ms toggle on the tenth. An eleventh at 3000 ms still counts,
                        // since 3000 is not > 3000, and a click at 3300 ms resets the count to 1.
                        if (timeTick - _PrevTimeTick > 3000 || _PrevTimeTick == 0) {
                            _PrevTimeTick = timeTick;
                            _DebuggerClickCount = 0;
                        }
                        _DebuggerClickCount++;
                        if (_DebuggerClickCount == 10) {
                            // The flag lives in the static DatabaseManager._SystemInfo, so every
                            // reader sees the flip; SaveData runs right after, before the toast.
                            DatabaseManager._SystemInfo._IsDebuggerMode = !DatabaseManager._SystemInfo._IsDebuggerMode;
                            DatabaseManager.SaveData(MainActivity._DeviceInfoFile);
                            if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                                Toast.makeText(mContext, "Debug mode ENABLE !!!", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, "Debug mode DISABLE !!!", Toast.LENGTH_LONG).show();
                            }
                        }
                        Tools.Log_2.Print(2, "About dialog click ~");
                    } catch (Exception ex) {
                        // The empty anonymous class is created only for its Class object, which
                        // records the enclosing method for the log call.
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Nothing extra runs on OK; AlertDialog dismisses itself after a button listener returns.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
