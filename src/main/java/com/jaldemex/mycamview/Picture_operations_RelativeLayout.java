/*
 * Scales widget sizes, margins and text sizes designed for a fixed reference screen to the real
 * screen. The constructor stores the screen's pixel size and density in static fields, so the most
 * recent instance sets the scale for every instance. Judge_Proportion_x and Judge_Proportion_y
 * turn these fields into per-axis ratios. The Restore_ methods multiply the designed positions by
 * those ratios, map small rule codes through check_rule, and attach the result to the view as
 * RelativeLayout parameters.
 */
package com.jaldemex.mycamview;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Picture_operations_RelativeLayout {

	private static int heightPixels ;
	private static int widthPixels ;
	private static float density ;
	private static int Default_heightPixels = 800 ;
	private static int Default_widthPixels = 480 ;

	/**
	 * Any RENDERMODE other than 0 switches the reference to 800 × 480 and swaps the passed width
	 * and height. For example, wP=480 and hP=800 with RENDERMODE 1 give widthPixels 800, measured
	 * against a reference width of 800.
	 */
	public Picture_operations_RelativeLayout(int wP, int hP ,  float d , int RENDERMODE){
		if(RENDERMODE == 0){
			Default_widthPixels = 480 ;
			Default_heightPixels = 800 ;
			widthPixels = wP ;
			heightPixels = hP ;
		}else{
			Default_widthPixels = 800 ;
			Default_heightPixels = 480 ;
			widthPixels = hP ;
			heightPixels = wP ;
		}	
		density = d ;
	}

	//x横坐标缩放比例
	public double Judge_Proportion_x() {
		// Divides the actual width by the reference width in physical pixels. For example, 1080 px
		// at density 3.0 in mode 0 gives 1080 / (480 × 3.0) = 0.75. The arithmetic is in double,
		// so a density of 0 yields Infinity or NaN rather than an exception.
		double _Proportion_x = 0.0 ;
		double _widthPixels = widthPixels;
		_Proportion_x = _widthPixels / (Default_widthPixels * 1.0 * density);
		return _Proportion_x ;
	}

	//y纵坐标缩放比例
	public double Judge_Proportion_y() {
		double _Proportion_y = 0.0 ;
		// Works like the x ratio but on height; for example, 1920 px at density 3.0 against 800
		// gives 0.8.
		double _heightPixels =heightPixels;
		_Proportion_y = _heightPixels / (Default_heightPixels * 1.0 * density);
		return _Proportion_y ;
	}

	//还原字体大小
	public int Restore_textsize(int _size) {
		int _Newsize = 0 ;
		// Text is scaled by the mean of both ratios and truncated toward zero; with ratios of 0.75
		// and 0.8, a size of 20 becomes (int)(20 × 0.775) = 15.
		_Newsize  = (int) (_size * ((Judge_Proportion_x() + Judge_Proportion_y()) / 2.0));
		return _Newsize ;		
	}

	//还原TextView
	public void Restore_view(int _textsize ,int component_width, int component_height, int component_leftMargin, int component_topMargin, int layout_alignTop,int layout_toTopOf,int layout,String str,View _v) {	
		// Horizontal values use the x ratio and vertical values use the y ratio; each one is
		// truncated to int only when the parameters are built.
		double _component_leftMargin =  component_leftMargin * Judge_Proportion_x() ;
		double _component_topMargin =  component_topMargin * Judge_Proportion_y() ;
		double _component_width =  component_width * Judge_Proportion_x() ;
		double _component_height =  component_height * Judge_Proportion_y() ;
		// Both rule arguments pass through check_rule before they reach addRule.
		layout_alignTop = check_rule(layout_alignTop);
		layout_toTopOf = check_rule(layout_toTopOf);

		// These instanceof checks are not exclusive: Button, EditText, CheckBox and
		// CheckedTextView all extend TextView. Each of them therefore also gets the text from str,
		// and has its size set more than once to the same value. The size is applied exactly as
		// given, not through Restore_textsize.
		if (_v instanceof Button) {   
			((Button)_v).setTextSize(TypedValue.COMPLEX_UNIT_SP,_textsize);
		}
    if (_v instanceof TextView) {   
			((TextView)_v).setTextSize(TypedValue.COMPLEX_UNIT_SP,_textsize);
			if(str!=null){
				((TextView)_v).setText(str);
			}
		}
		if (_v instanceof EditText) {   
			((EditText)_v).setTextSize(TypedValue.COMPLEX_UNIT_SP,_textsize);
		}
		if (_v instanceof CheckBox) {   
			((CheckBox)_v).setTextSize(TypedValue.COMPLEX_UNIT_SP,_textsize);
		}
		if (_v instanceof CheckedTextView) {   
			((CheckedTextView)_v).setTextSize(TypedValue.COMPLEX_UNIT_SP,_textsize);
		}
		// Both rules anchor to the same layout id; if both arguments map to the same verb, the
		// second addRule just sets it again.
		RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams((int)_component_width, (int)_component_height);
		LP.addRule(layout_alignTop,layout);
		LP.addRule(layout_toTopOf,layout);
		LP.leftMargin = (int) _component_leftMargin;
		LP.topMargin = (int) _component_topMargin;
		_v.setLayoutParams(LP);	

	}

	/**
	 * Places the view the same way as the overload above, but leaves its text size and text
	 * untouched.
	 */
	public void Restore_view(int component_width, int component_height, int component_leftMargin, int component_topMargin, int layout_alignTop,int layout_toTopOf,int layout,String str,View _v) {	

		double _component_leftMargin =  component_leftMargin * Judge_Proportion_x() ;
		double _component_topMargin =  component_topMargin * Judge_Proportion_y() ;
		double _component_width =  component_width * Judge_Proportion_x() ;
		double _component_height =  component_height * Judge_Proportion_y() ;
		layout_alignTop = check_rule(layout_alignTop);
		layout_toTopOf = check_rule(layout_toTopOf);

		RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams((int)_component_width, (int)_component_height);
		LP.addRule(layout_alignTop,layout);
		LP.addRule(layout_toTopOf,layout);
		LP.leftMargin = (int) _component_leftMargin;
		LP.topMargin = (int) _component_topMargin;
		_v.setLayoutParams(LP);	

	}

	//还原Layout
	public void Restore_layout(int component_width, int component_height, int component_leftMargin, int component_topMargin, int layout_alignTop,int layout_toTopOf,int layout,ViewGroup _v) {
		// Applies the same scaling and rule mapping to a ViewGroup.
		double _component_leftMargin =  component_leftMargin * Judge_Proportion_x() ;
		double _component_topMargin =  component_topMargin * Judge_Proportion_y() ;
		double _component_width =  component_width * Judge_Proportion_x() ;
		double _component_height =  component_height * Judge_Proportion_y() ;
		layout_alignTop = check_rule(layout_alignTop);
		layout_toTopOf = check_rule(layout_toTopOf);

		RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams((int)_component_width, (int)_component_height);
		LP.addRule(layout_alignTop,layout);
		LP.addRule(layout_toTopOf,layout);
		LP.leftMargin = (int) _component_leftMargin;
		LP.topMargin = (int) _component_topMargin;
		_v.setLayoutParams(LP);

	}

	//检查Rule，其他值原样返回
	private int check_rule(int _rule) {
		//AlignTop
		if(_rule == 0) {_rule = RelativeLayout.ALIGN_TOP ;}  							
		//AlignBottom
		else if(_rule == 1) {_rule = RelativeLayout.ALIGN_BOTTOM ;}  						
		//AlignLeft
		else if(_rule == 2) {_rule = RelativeLayout.ALIGN_LEFT ;}  						
		//AlignRight
		else if(_rule == 3) {_rule = RelativeLayout.ALIGN_RIGHT ;}  						
		//Above
		else if(_rule == 10) {_rule = RelativeLayout.ABOVE ;}  							
		//Below
		else if(_rule == 11) {_rule = RelativeLayout.BELOW ;}  							
		//LeftOf
		else if(_rule == 12) {_rule = RelativeLayout.LEFT_OF ;}  							
		//RightOf
		else if(_rule == 13) {_rule = RelativeLayout.RIGHT_OF ;} 								
		// Codes 0–3 and 10–13 become RelativeLayout verbs; any other value is returned unchanged
		// and handed to addRule as is.
		return _rule ;
	}

}
