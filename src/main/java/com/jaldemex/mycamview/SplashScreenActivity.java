/*
 * Shows a full-screen splash with the installed version and records any push-message details from
 * the launching intent. It then checks for a newer version on a worker thread before moving on to
 * MainActivity. checkVersion reports only through handler messages: 1 means an update exists and 2
 * means anything else, so all UI work stays on the main thread. handleMessage either shows a
 * non-cancelable update dialog or calls intoApp, which waits briefly, initializes the camera set,
 * passes the push fields to MainActivity's static fields and finishes the splash. The three
 * final_PushMsg fields are written in onCreate and read only in intoApp.
 */
package com.jaldemex.mycamview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

public class SplashScreenActivity extends AppCompatActivity {
    public static boolean IsCheckedRooted = false;
    private Splash splash;
    private static boolean isFirstLaunch = true;
    /**
     * Stays 0 unless the launching intent carries PushMsg_Login 1, and only a value of 1 makes
     * intoApp forward the push fields.
     */
    private int final_PushMsg_Login;
    private String final_PushMsg_UID = "";
    /**
     * Defaults to 255 in onCreate when no push login is present.
     */
    private int final_PushMsg_Channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Swapping the forced-not-fullscreen flag for FLAG_FULLSCREEN hides the status bar;
            // the title feature below must be requested before setContentView adds content.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            /* remove application's title bar */
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            /* show splash screen image */
            setContentView(R.layout.splash);
            overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
            /* set splash screen */
            splash = findViewById(R.id.splash);
            // getPackageInfo can throw NameNotFoundException, which lands in the catch below and
            // skips the rest of onCreate, including the version check.
            if(splash != null) {
                // show the app version on the splash view
                String _msg = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                splash.setVersion(_msg);
                splash.setVisibility(View.VISIBLE);
            }

            // Defaults are reset on every create, so a launch without push extras never inherits
            // earlier values.
            final_PushMsg_Login = 0;
            final_PushMsg_UID = "";
            final_PushMsg_Channel = 255;

            Bundle bundle = this.getIntent().getExtras();
            if(bundle != null) {
                // getInt returns 0 for a missing key, so an intent without PushMsg_Login is
                // treated as a normal launch.
                int _PushMsg_Login = bundle.getInt("PushMsg_Login");
                if (_PushMsg_Login == 1) {
                    // MsgID and Time are read only for the log line; only Login, UID and Channel
                    // are kept.
                    int _PushMsg_MsgID = bundle.getInt("PushMsg_MsgID");
                    String _PushMsg_UID = bundle.getString("PushMsg_UID");
                    int _PushMsg_Channel = bundle.getInt("PushMsg_Channel");
                    long _PushMsg_Time = bundle.getLong("PushMsg_Time");

                    Tools.Log_2.Print(2, "Splash Page -> PushMsg_MsgID : " + _PushMsg_MsgID + "; " + "_PushMsg_Login : " + _PushMsg_Login + "; " + "_PushMsg_Channel : " + _PushMsg_Channel + "; " + "_PushMsg_UID : " + _PushMsg_UID + "; " + "_PushMsg_Time : " + _PushMsg_Time);
                    final_PushMsg_Login = _PushMsg_Login;
                    final_PushMsg_Channel = _PushMsg_Channel;
                    final_PushMsg_UID = _PushMsg_UID;
                }
            }

            // getString yields null when PushMsg_UID is absent, so this keeps the UID non-null for
            // MainActivity.FastInitial.
            if(final_PushMsg_UID == null) {
                final_PushMsg_UID = "";
            }

            Toast.makeText(this, "initializing...", Toast.LENGTH_SHORT).show();

            // checkVersion blocks on the network task's get(), so it runs off the main thread and
            // hands its result back through handler.
            new Thread(new Runnable() {//创建子线程
                @Override
                public void run() {
                    checkVersion();

                }
            }).start();//启动子线程
        } catch (Exception ex) {
            // If anything throws before the thread starts, no message is ever sent, so the splash
            // stays up without navigating.
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    // activity life cycle
    @Override
    protected void onStart() {
        // Like the other lifecycle overrides, this only calls the superclass and logs any
        // exception instead of letting it propagate.
        try {
            super.onStart();

        }catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Created with the activity on the main thread, so messages are handled there. A message with
     * what 1 shows the update dialog, and any other value goes straight into the app; once the
     * user has left the splash, neither.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(isFinishing() || isDestroyed()) return;
            if(msg.what == 1){
                AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreenActivity.this);
                dialog.setMessage(getText(R.string.update_tip));
                // Update opens this package's store page through a market: URI, but only if some
                // installed app can handle it; intoApp is not called on this path.
                dialog.setPositiveButton(getText(R.string.update), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        if(intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                });
                dialog.setNegativeButton(getText(R.string.btnCancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel continues into the app exactly as when no update is found.
                        intoApp();
                    }
                });
                AlertDialog bulid = dialog.create();
                // Non-cancelable, so back presses and outside taps cannot dismiss it; the user
                // must choose one of the two buttons.
                bulid.setCancelable(false);
                bulid.show();
            }else{
                intoApp();
            }
        }
    };
    // check version
    public void checkVersion() {
        try {
            VersionChecker checker = new VersionChecker();
            // get() blocks this worker thread until the VersionChecker task finishes.
            String serverVersion = checker.execute().get();
            String localVersion = "1.3.25".trim();
            // A null server version sends 2, the same as being up to date.
            if(serverVersion == null) {
                Message message = new Message();
                message.what=2;
                // handler处理
                handler.sendMessage(message);
                return;
            }
            // Both versions are read as numbers, e.g. "1.3.25" gives 1003025, and "1.3.26"
            // (1003026) or "1.4" (1004000) shows the dialog.
            if(selectNum(localVersion) < selectNum(serverVersion)){
                Message message = new Message();
                message.what=1;
                // handler处理
                handler.sendMessage(message);
            }
            else {
                Message message = new Message();
                message.what=2;
                // handler处理
                handler.sendMessage(message);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            // a failed check counts as no update
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Reads the first three dot-separated parts (their ASCII digits only) as one number, three
     * decimal digits to each, e.g. "v1.3.25" gives 1003025 and "1.4" gives 1004000. A part
     * without digits makes parseInt throw NumberFormatException.
     */
    public int selectNum(String str){
        String[] parts=(str+".0.0").split("\\.");
        int num=0;
        for(int i=0;i<3;i++){
            num = num*1000 + Integer.parseInt(parts[i].replaceAll("[^0-9]",""));
        }
        return num;
    }

    /**
     * Called on the main thread by handler or the dialog, so the new Handler posts there; the 500
     * ms delay keeps the splash on screen a moment longer.
     */
    public void intoApp(){
        try {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        // Skips navigation if the activity was closed during the delay.
                        if(isFinishing() || isDestroyed()) return;
                        // Shared camera state and MainActivity's static setup are initialized
                        // before the main screen is started.
                        CameraSet.Initial(0, CameraSet._DefaultMaxChannelCount, 3000);
                        MainActivity.FastInitial(getApplicationContext(), final_PushMsg_UID);
                        // The push fields are handed over through MainActivity's static fields and
                        // are set before startActivity so they are in place when it starts.
                        if(final_PushMsg_Login == 1) {
                            MainActivity._PushMsg_Login = final_PushMsg_Login;
                            MainActivity._PushMsg_UID = final_PushMsg_UID;
                            MainActivity._PushMsg_Channel = final_PushMsg_Channel;
                        }
                        /* goto main activity */
                        Intent intent = new Intent();
                        intent.setClass(SplashScreenActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so pressing back in
                        // MainActivity does not return here.
                        finish();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }

                }
            }, 500);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

    }
}
