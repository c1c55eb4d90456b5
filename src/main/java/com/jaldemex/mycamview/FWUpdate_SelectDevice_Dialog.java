/*
 * Dialog that lets the user pick one of two device models and then opens the firmware-update
 * tutorial for that model. Choosing a button writes the model and a zero page index into the
 * tutorial activity's statics and registers this dialog there, so the tutorial can dismiss it
 * after its last page.
 */
package com.jaldemex.mycamview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.torsavio.cloud.Tools;

public class FWUpdate_SelectDevice_Dialog extends AlertDialog implements View.OnClickListener
{
    /**
     * Kept so onClick can start the tutorial activity from the Context the dialog was built with.
     */
    private Context mContext = null;

    public FWUpdate_SelectDevice_Dialog(Context context)
    {
        super(context);
        try
        {
            this.mContext = context;
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater the dialog gets no custom view, and the buttons get no listener.
            if(inflater==null)
                return;
            View view = inflater.inflate(R.layout.fwupdate_selectdevice_dialog, null);
            setView(view);

            ImageButton imgButton_Model903 = view.findViewById(R.id.imageButton_Model903);
            ImageButton imgButton_Model028 = view.findViewById(R.id.imageButton_Model028);
            imgButton_Model903.setOnClickListener(this);
            imgButton_Model028.setOnClickListener(this);
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Only the two image buttons use this listener, so any click that is not on the 903
            // button selects the 028 model.
            if(v.getId() == R.id.imageButton_Model903)
            {
                FWUpdateTutorialActivity._FW_Model = 0;
                FWUpdateTutorialActivity._PageIndex = 0;
            }
            else    //028 Series
            {
                FWUpdateTutorialActivity._FW_Model = 1;
                FWUpdateTutorialActivity._PageIndex = 0;
            }
            // Stored before startActivity so the tutorial can dismiss this dialog once its last
            // page is finished.
            FWUpdateTutorialActivity.selectDevice_dialog = this;
            mContext.startActivity(new Intent(mContext, FWUpdateTutorialActivity.class));
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}
