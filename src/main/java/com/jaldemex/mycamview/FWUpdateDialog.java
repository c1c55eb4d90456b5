/*
 * Runs a camera firmware update as a dialog with three screens driven by _StatusIndex: 0 shows the
 * confirm screen, 1 the progress screen and 2 the result screen, and RefreshUI shows whichever
 * matches. Confirming moves to 1, and RefreshUI then starts a worker thread that sends the update
 * command through the camera's tunnel, stores the outcome in _FWUpdate_Resp and afterwards
 * simulates download progress. The worker reports only through Download_Handler, which updates the
 * bar and, on the value 100, moves to 2 so the result screen reads _FWUpdate_Resp. The finish
 * button leaves the page after success and otherwise just closes the dialog.
 */
package com.jaldemex.mycamview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

public class FWUpdateDialog extends AlertDialog implements View.OnClickListener{

    private Context mContext = null;

    /**
     * Camera identifier used to look up the tunnel that carries the update command.
     */
    private String UID = null;
    private LinearLayout confirm_Layout = null;
    private LinearLayout download_Layout = null;
    private LinearLayout response_Layout = null;
    private TextView txtFWUpdate_Confirm_Title = null;
    private Button btn_Confirm = null;
    private Button btn_Cancel = null;
    private TextView txtFWUpdate_Download_Title = null;
    private TextView txtFWUpdate_Download_Status = null;
    private ProgressBar progressBar_Download = null;
    private TextView txtFWUpdate_Response_Title = null;
    private TextView txtFWUpdate_Response_Msg = null;
    private Button btn_Finish = null;

    /**
     * Screen state: 0 confirm, 1 progress, 2 result. It is only raised by one, from the confirm
     * button and from the handler's 100 message.
     */
    private int _StatusIndex = 0;
    /**
     * Set to 1 when the camera reports success and to 0 otherwise. The worker thread writes it,
     * and the handler's thread reads it once progress reaches 100.
     */
    private int _FWUpdate_Resp = 0;
    public FWUpdateDialog(final Context cx, String uid) {
        super(cx);
        try {
            mContext = cx;
            UID =uid;
            // Inflate the dialog view
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater the constructor returns early, so no view is set and every view
            // field stays null.
            if (inflater == null)
                return;
            View myView = inflater.inflate(R.layout.fwupdate_dialog, null);
            setView(myView);

            //firmware update confirm layout
            confirm_Layout = myView.findViewById(R.id.FWUpdate_Confirm_layout);
            txtFWUpdate_Confirm_Title = myView.findViewById(R.id.textView_Confirm_Title);
            btn_Confirm = myView.findViewById(R.id.btn_FWUpdate_Confirm);
            btn_Cancel = myView.findViewById(R.id.btn_FWUpdate_Cancel);
            btn_Confirm.setOnClickListener(this);
            btn_Cancel.setOnClickListener(this);

            //firmware update downloading layout
            download_Layout = myView.findViewById(R.id.FWUpdate_Download_layout);
            txtFWUpdate_Download_Title = myView.findViewById(R.id.textView_Download_Title);
            txtFWUpdate_Download_Status = myView.findViewById(R.id.textView_Download_Status);
            progressBar_Download = myView.findViewById(R.id.progressBar_FWUpdate_Download);

            //firmware update response layout
            response_Layout = myView.findViewById(R.id.FWUpdate_Response_layout);
            txtFWUpdate_Response_Title = myView.findViewById(R.id.textView_Response_Title);
            txtFWUpdate_Response_Msg = myView.findViewById(R.id.textView_Response_Msg);
            btn_Finish = myView.findViewById(R.id.btn_Response_finish);
            btn_Finish.setOnClickListener(this);

            // All three screens start hidden; RefreshUI then shows only the confirm screen,
            // because _StatusIndex is still 0.
            confirm_Layout.setVisibility(View.GONE);
            download_Layout.setVisibility(View.GONE);
            response_Layout.setVisibility(View.GONE);

            RefreshUI();

        } catch (Exception e) {
            // The argument is an anonymous class declared here, whose class object carries this
            // enclosing constructor and its class.
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Shows the screen chosen by _StatusIndex and hides the others. It touches views, so it must
     * run on the thread that owns them, which is why the worker thread reaches it only through
     * Download_Handler.
     */
    private void RefreshUI(){
        try{
            switch(_StatusIndex){
                case 0:{
                    confirm_Layout.setVisibility(View.VISIBLE);
                    download_Layout.setVisibility(View.GONE);
                    response_Layout.setVisibility(View.GONE);
                    txtFWUpdate_Confirm_Title.setText(mContext.getResources().getString(R.string.FW_Update_Title));
                    btn_Confirm.setText(mContext.getResources().getString(R.string.FW_Update_GoUpdate));
                    btn_Cancel.setText(mContext.getResources().getString(R.string.cancel));
                    break;
                }
                case 1:{
                    confirm_Layout.setVisibility(View.GONE);
                    download_Layout.setVisibility(View.VISIBLE);
                    response_Layout.setVisibility(View.GONE);
                    txtFWUpdate_Download_Title.setText(mContext.getResources().getString(R.string.FW_Update_Setting));
                    // Entering state 1 is what starts the worker thread, so each call to RefreshUI
                    // while the state is 1 starts another thread.
                    StartDownloadFWProgress();
                    break;
                }
                case 2:{
                    confirm_Layout.setVisibility(View.GONE);
                    download_Layout.setVisibility(View.GONE);
                    response_Layout.setVisibility(View.VISIBLE);
                    // Only 0 and 1 are ever stored, so a value greater than zero means the camera
                    // answered with result 1.
                    if( _FWUpdate_Resp > 0){
                        txtFWUpdate_Response_Title.setText(mContext.getResources().getString(R.string.FW_Update_Success_Title));
                        txtFWUpdate_Response_Msg.setText(mContext.getResources().getString(R.string.FW_Update_Success_Msg));
                        btn_Finish.setText(mContext.getResources().getString(R.string.btn_FWUpdate_Finish));
                    }else{
                        txtFWUpdate_Response_Title.setText(mContext.getResources().getString(R.string.FW_Update_Fail_Title));
                        txtFWUpdate_Response_Msg.setText(mContext.getResources().getString(R.string.FW_Update_Fail_Msg));
                        btn_Finish.setText(mContext.getResources().getString(R.string.ok));
                    }
                    break;
                }
                default:{
                    confirm_Layout.setVisibility(View.VISIBLE);
                    download_Layout.setVisibility(View.GONE);
                    response_Layout.setVisibility(View.GONE);
                    txtFWUpdate_Confirm_Title.setText(mContext.getResources().getString(R.string.FW_Update_Title));
                    break;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Sends the update command for this UID and blocks the calling thread until a response arrives
     * or the 6000 wait limit passes. The progress thread calls it, so the UI thread never waits.
     */
    private void SendFWUpdateCommand(){
        try{

            // With no tunnel for UID, the command is not sent and _FWUpdate_Resp keeps its current
            // value, which is 0 unless set earlier and so leads to the failure screen.
            P2PTunnel tunnel = CameraSet.GetTunnel(UID);
            if(tunnel != null) {
                // Sends command code 1032 with a 16-byte payload of zeros and gets back the reply
                // bytes.
                byte[] _Response_Bytes = tunnel.SendCommandAndWaitResp(0, 1032,
                        new byte[16], 6000);
                // Any exception while parsing skips the assignment below, leaving _FWUpdate_Resp
                // unchanged.
                CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpdateResp _response = new CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetFWUpdateResp(_Response_Bytes);
                if (_response.result == 1) {
                    _FWUpdate_Resp = 1;
                }else {
                    _FWUpdate_Resp = 0;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @SuppressLint("SetTextI18n")
    private Handler Download_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // msg.what carries the progress percent. The value 100 is the end signal that
                // moves to the result screen; any smaller value only updates the bar and the
                // percent text.
                if(msg.what == 100){
                    _StatusIndex++;
                    RefreshUI();

                }else{
                    progressBar_Download.setProgress(msg.what);
                    txtFWUpdate_Download_Status.setText(msg.what + "%");
                }
            } catch (Exception e1) {
                Tools.ExceptionMsgPrintOut(e1, new Object() {
                }.getClass());
            }
        }
    };

    private void StartDownloadFWProgress(){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The progress, and so the result screen, starts once the camera has answered
                    // or the wait has ended.
                    SendFWUpdateCommand();
                    // i is the percent shown, isDisplay is the loop flag, and iTime is the pause
                    // in milliseconds between updates.
                    int i = 0, isDisplay = 1, iTime = 6000;
                    while (isDisplay != 0) {
                        // Each pass picks a random value inside i's current band of ten. For
                        // example, i = 4 becomes 0 to 9 and i = 13 becomes 11 to 20. Values of
                        // exactly 10, 20 and so on up to 90 match no branch and stay as they are.
                        if (i < 10) {
                            i = (int) (Math.random() * 10);
                        } else if (i > 10 && i < 20) {
                            i = (int) (Math.random() * 10) + 11;
                        } else if (i > 20 && i < 30) {
                            i = (int) (Math.random() * 10) + 21;
                        }else if (i > 30 && i < 40) {
                            i = (int) (Math.random() * 10) + 31;
                        }else if (i > 40 && i < 50) {
                            i = (int) (Math.random() * 10) + 41;
                        }else if (i > 50 && i < 60) {
                            i = (int) (Math.random() * 10) + 51;
                        }else if (i > 60 && i < 70) {
                            i = (int) (Math.random() * 10) + 61;
                        }else if (i > 70 && i < 80) {
                            i = (int) (Math.random() * 10) + 71;
                        }else if (i > 80 && i < 90) {
                            i = (int) (Math.random() * 10) + 81;
                        }else if (i > 90 && i < 100) {
                            i = (int) (Math.random() * 10) + 91;
                        }

                        // Clamps the value to 100 and ends the loop; 100 is then sent once, which
                        // the handler takes as the end signal.
                        if (i >= 100) {
                            i = 100;
                            isDisplay = 0;
                        }

                        Download_Handler.sendEmptyMessage(i);
                        // Adding 9 after sending pushes i into the next band: for example, 4
                        // becomes 13, and 95 becomes 104, which the next pass clamps to the final
                        // 100.
                        i += 9;
                        try {
                            // Each pass waits 6000 ms, so the bar advances in steps at that
                            // interval until it reaches 100.
                            Thread.sleep(iTime);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }).start();

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // The progress screen shows at once; its thread sends the command and waits for
                // the reply.
                case R.id.btn_FWUpdate_Confirm:{
                    _StatusIndex++;
                    RefreshUI();
                    break;
                }
                case R.id.btn_FWUpdate_Cancel:{
                    dismiss();
                    break;
                }
                case R.id.btn_Response_finish:{
                    // Success leaves the page through MainActivity; failure only closes this
                    // dialog.
                    if( _FWUpdate_Resp == 1){
                        MainActivity.ExitThisPage();
                    }else {
                        dismiss();
                    }
                    break;
                }
                default:{

                    break;
                }
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

}
