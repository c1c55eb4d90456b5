/*
 * Two public references, one text view and one check box, both null until assigned.
 */
package com.jaldemex.mycamview;

import android.widget.CheckBox;
import android.widget.TextView;

public class ViewHolder {

    public TextView tv = null;
    public CheckBox cb = null;
}
