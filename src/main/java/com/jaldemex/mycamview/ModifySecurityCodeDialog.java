/*
 * Alert dialog whose body is inflated from the modify_security_code layout and whose title is the
 * caller's string. Its constructor is protected, so it is built from this package or a subclass.
 */
package com.jaldemex.mycamview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ModifySecurityCodeDialog extends AlertDialog
 {
	 protected ModifySecurityCodeDialog(Context context, String title)
	 {
	 	super(context);
	 	try {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.modify_security_code, null);
			setView(layout);
			setTitle(title);
		}catch(Exception e)
		{}
	 }
 }
