/*
 * Lets the user register a camera with a name, a 20-character UID and a security code, where the
 * UID can be typed, scanned from a QR code or picked from a LAN search. The static _DeviceUID and
 * _this let the public static UpdateQRCode write a UID into the visible form, and onResume
 * re-applies the stored value each time. The search button opens a dialog whose list reads
 * listDevices. DoSearchCamera runs CameraSet.SearchByLan on a Tools.SafeThread and swaps the
 * results in on the UI side. OK validates the fields, passes a new DeviceInfo to
 * MainActivity.AddDevice, then either finishes or shows the reply as a warning.
 */
package com.jaldemex.mycamview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {

	/**
	 * Request code used with startActivityForResult when QRCodeScanActivity is launched, both from
	 * the scan button and after the camera permission is granted.
	 */
	static final public int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
	/**
	 * Matched in onRequestPermissionsResult to continue into the scanner once the camera
	 * permission is answered.
	 */
	private static final int REQUEST_PERMISSION_CAMERA_CODE = 3;
	/**
	 * Static, so it outlives any one instance; it holds the last value given to UpdateQRCode,
	 * filtered when that value was longer than 20 characters.
	 */
	private static String _DeviceUID = "";
	/**
	 * Set in onCreate to the newest instance; UpdateQRCode and ShowAlert reach the form and
	 * context through it.
	 */
	static public AddDeviceActivity _this;
	
	private Button btnScan;
	private Button btnSearch;
	private Button btnOK;
	private Button btnCancel;
	private EditText edtName;
	private EditText edtUID;
	private EditText edtSecurityCode;
	private IntentFilter filter;
	/**
	 * Backs the search list adapter and the item click handler. It is replaced only in
	 * PostProcessorUI on the UI side, so the adapter never sees it change off the UI thread.
	 */
	private ArrayList<SearchResult> listDevices = new ArrayList<>();
	/**
	 * Rebuilt on every search click; DoSearchCamera and PostProcessorUI find the progress bar,
	 * refresh button and list through whichever dialog is current.
	 */
	private AlertDialog _dlgSearchByLan = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
	        super.onCreate(savedInstanceState);
	        setTitle(getText(R.string.dialog_AddCamera));
	        setContentView(R.layout.add_device);
	        _this = this;

			filter = new IntentFilter();
			filter.addAction(AddDeviceActivity.class.getName());

			edtUID = (EditText)findViewById(R.id.edtUID);
	        edtSecurityCode = (EditText)findViewById(R.id.edtSecurityCode);
	        edtName = (EditText)findViewById(R.id.edtNickName);
	    	edtUID.setTextColor(Color.BLACK);
	    	edtSecurityCode.setTextColor(Color.BLACK);
	    	edtName.setTextColor(Color.BLACK);
	        
	        btnScan = (Button)findViewById(R.id.btnScan);
	        btnScan.setOnClickListener(btnScanClickListener);
	        btnSearch = (Button)findViewById(R.id.btnSearch);
	        btnSearch.setOnClickListener(btnSearchOnClickListener);
	        btnOK = (Button)findViewById(R.id.btnOK);
	        btnOK.setOnClickListener(btnOKOnClickListener);
	        btnCancel = (Button)findViewById(R.id.btnCancel);
	        btnCancel.setOnClickListener(btnCancelOnClickListener);
	        
	        // Keeps the soft keyboard closed when the form first appears, even though it starts
	        // with edit fields.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	} catch (Exception e) {
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    	
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	try {		
			super.onResume();
			// Re-applies the stored UID on every resume; a null value or one shorter than 20
			// characters returns early and leaves the field as it is.
			UpdateQRCode(_DeviceUID);
   		} catch (Exception e) {
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	try {
	        super.onConfigurationChanged(newConfig);
    	} catch (Exception e) {
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    
    private View.OnClickListener btnScanClickListener = new View.OnClickListener() {
        public void onClick(View v) {
    		try {
				// Without the camera permission, only the request is made here; the scanner is
				// started from onRequestPermissionsResult if the user grants it.
				if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
					ActivityCompat.requestPermissions(AddDeviceActivity.this, new String[] {android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_CODE);
				}else{
					Intent intent = new Intent(AddDeviceActivity.this, QRCodeScanActivity.class);
					startActivityForResult(intent,REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
				}
    		} catch (Exception e) {
    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
        }
    };
    
    // Keeps only upper-case letters and digits when the scanned UID is longer than 20 characters
    public static void UpdateQRCode(String UID) {
		String character, resultUID;
		try {
			_DeviceUID = UID;
			// _DeviceUID keeps the short or null value even on early return. A value of exactly 20
			// characters skips the filter, so lower-case letters in it survive.
			if (_DeviceUID == null || _DeviceUID.length() < 20) { return; }
			if (_DeviceUID.length() > 20) {
				resultUID = "";
				for (int i=0; i<_DeviceUID.length(); i++) {
					// Example: "AAAA-BBBB-CCCC-DDDD-EEEE" (24 characters) loses its four dashes
					// and becomes "AAAABBBBCCCCDDDDEEEE". The result length is not checked here;
					// the OK button later rejects anything that is not 20 characters.
					character = _DeviceUID.substring(i, i+1);
					if (character.matches("[A-Z0-9]{1}")) {
						resultUID += _DeviceUID.substring(i, i+1);
					}
				}
				_DeviceUID = resultUID;
			}
			Tools.Log_2.Print(2, "UpdateQRCode : " + _DeviceUID);
			// With no instance the filtered UID is only stored, and onResume applies it later.
			// Focus moves to the security code as the next field to fill.
			if (_this != null)
			{
				_this.edtUID.setText(_DeviceUID);
				_this.edtUID.invalidate();
				_this.edtSecurityCode.requestFocus();
				Tools.Log_2.Print(2, "Refresh QRCode : " + _DeviceUID);
			}
		} catch (Exception e) {
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
    }
    public void ShowAlert(CharSequence alertTitle, CharSequence alertText, CharSequence alertCancel)
    {
    	try {
    		// Built on _this, not on the enclosing instance. The single button only dismisses the
    		// alert.
    		new AlertDialog.Builder(_this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(alertTitle) .setMessage(alertText) //設定內容
    	     .setPositiveButton(alertCancel, new DialogInterface.OnClickListener(){
    	        public void onClick(DialogInterface dialog, int which){
    	       }
    	      }).show();
    	} catch (Exception e) {
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    private boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

    private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {
		// Expects _dlgSearchByLan to be set and shown. Showing the progress bar and disabling
		// refresh here is undone in PostProcessorUI, so the refresh button cannot start a second
		// search while one runs.
		public void DoSearchCamera() {
			final ProgressBar progressBar = (ProgressBar)_dlgSearchByLan.findViewById(R.id.pbLanSearch);
			final Button btnRefresh = (Button)_dlgSearchByLan.findViewById(R.id.btnRefresh);
			if (progressBar != null) { progressBar.setVisibility(View.VISIBLE); }
			if (btnRefresh != null) { btnRefresh.setEnabled(false); }
			Tools.SafeThread safeThread = new Tools.SafeThread(AddDeviceActivity.this,  Tools.GetFunctionName(new Object(){}.getClass())) {
				// Each search fills its own list on the worker thread. listDevices takes it over in
				// PostProcessorUI, on the UI side, where the adapter is notified.
				private ArrayList<SearchResult> found = new ArrayList<>();

				@Override
				public void Processor() {
					try {
						// A null result leaves found empty, so PostProcessorUI clears the list.
						JSONArray jsonArray = CameraSet.SearchByLan(3000);
						if (jsonArray != null) {
							Tools.Log_2.Print(2, "Search camera SUCCESS : " + jsonArray);
							for (int i=0; i<jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								String name = jsonObject.optString("name", "");
								String uid = jsonObject.optString("uid", "");
								String ip = jsonObject.optString("ipaddr", "");
								int port = jsonObject.optInt("port", 0);
								// Entries whose uid is not exactly 20 characters are dropped,
								// including those missing the key, since optString then returns
								// the empty default.
								if (uid.length() != 20) { continue; }
								found.add(new SearchResult(uid, ip, port));
							}
						}
					} catch (Exception ex) {
						// An exception part way through the array keeps the entries already added
						// to found, and PostProcessorUI still runs with them.
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}

				@Override
				public void PostProcessorUI() {
					// Clearing before addAll replaces the previous search's results instead of
					// appending, and the adapter is only told after the swap.
					listDevices.clear();
					listDevices.addAll(found);
					ListView listView = (ListView)_dlgSearchByLan.findViewById(R.id.lstSearchResult);
					ProgressBar progressBar = (ProgressBar)_dlgSearchByLan.findViewById(R.id.pbLanSearch);
					Button btnRefresh = (Button)_dlgSearchByLan.findViewById(R.id.btnRefresh);
					if (btnRefresh != null) {
						btnRefresh.setEnabled(true);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if (listView != null && listView.getAdapter() != null) {
						((SearchResultListAdapter)listView.getAdapter()).notifyDataSetChanged();
					}
				}
			};
			safeThread.start();
		}

		public void onClick(View v) {
	    	try {
				// Each click creates a fresh dialog, and the old reference is dropped, so later
				// callbacks act on the newest one.
				_dlgSearchByLan = null;
				AlertDialog.Builder searchByLanDialog;
				searchByLanDialog = new AlertDialog.Builder(new ContextThemeWrapper(AddDeviceActivity.this,  R.style.HoloAlertDialog));
	    		_dlgSearchByLan = searchByLanDialog.create();
				_dlgSearchByLan.setTitle(getText(R.string.dialog_LanSearch));
				_dlgSearchByLan.setIcon(android.R.drawable.ic_menu_more);
    		    LayoutInflater layoutInflater =_dlgSearchByLan.getLayoutInflater();
				View dialogView =  layoutInflater.inflate(R.layout.search_device, null);
				_dlgSearchByLan.setView(dialogView);
				final ProgressBar progressBar = (ProgressBar)dialogView.findViewById(R.id.pbLanSearch);
				final ListView listView = (ListView)dialogView.findViewById(R.id.lstSearchResult);
				final Button btnRefresh = (Button)dialogView.findViewById(R.id.btnRefresh);
				// The adapter reads listDevices live, so results from an earlier search stay on
				// screen until the new search completes.
				listView.setAdapter(new SearchResultListAdapter(_dlgSearchByLan.getLayoutInflater()));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						try {
							// The position maps straight into listDevices, the same list the
							// adapter shows; only the UID is copied into the form.
							SearchResult sr = listDevices.get(i);
							edtUID.setText(sr.UID);
							_dlgSearchByLan.dismiss();
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
				});
				btnRefresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							DoSearchCamera();
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
				});
				// show() comes before DoSearchCamera because an AlertDialog builds its view
				// hierarchy on first show. Otherwise DoSearchCamera's findViewById calls would
				// find nothing and skip the progress bar and refresh button.
				_dlgSearchByLan.show();
				DoSearchCamera();
	    	} catch (Exception ex) {
	    		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    	}
	    }
	};
    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
    		try {
    			// Later checks overwrite ErrCode, so only the last failing rule is shown. Priority
    			// is security code, then UID length, then empty UID, then name. An empty UID
    			// therefore reports tips_dev_uid_character, since 0 is not 20.
    			String ErrCode = "";
    			String name = edtName.getText().toString().trim();
    			String UID = edtUID.getText().toString().trim();
    			String securityCode = edtSecurityCode.getText().toString().trim();
    			if (name.length() == 0) { ErrCode = getString(R.string.tips_camera_name); }
    			if (UID.length() == 0) { ErrCode = getString(R.string.tips_dev_uid); }
    			if (UID.length() != 20) { ErrCode = getString(R.string.tips_dev_uid_character); }
    			if (securityCode.length() == 0) { ErrCode = getString(R.string.tips_dev_security_code); }
    			
    			if (ErrCode.length() > 0)
    			{
    				Toast.makeText(AddDeviceActivity.this, ErrCode , Toast.LENGTH_SHORT).show();
    			}
    			else
    			{
					String resp = MainActivity.AddDevice(new DeviceInfo(0L,UID, name, UID, "admin", securityCode, "", 180, 2, 0, null));
    				Bundle bundle = new Bundle();
    				bundle.putInt("video_quality", 2);
    				bundle.putInt("camera_channel", 0);
    				Intent mIntent = new Intent();
    				mIntent.putExtras(bundle);
    				// The OK result is set before the reply is checked, so it stays in place even
    				// when the warning is shown and the user stays on the form.
    				setResult(RESULT_OK, mIntent);
					// The reply is a string; "true" in any letter case means success, and any
					// other text is shown to the user as the warning message.
					if (resp.toLowerCase().equals("true"))
					{
						// The keyboard is hidden while the field still belongs to a live window,
						// just before finish.
						Tools.HideSoftKeyboard(edtSecurityCode);
						finish();
					}else
					{
						ShowAlert(getText(R.string.tips_warning), resp, getString(R.string.ok));
					}
    			}
    		} catch (Exception e) {
    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
        }
    };
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
    		try {
    			finish();
    		} catch (Exception e) {
    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
        }
    };
    
    @Override
    protected void onDestroy() {
    	try {
	        super.onDestroy();
    	} catch (Exception e) {
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the camera request code is handled; any other code falls through.
		switch(requestCode) {
			case REQUEST_PERMISSION_CAMERA_CODE:
				try {
					// An empty grantResults throws here and is logged. A denial does nothing, so
					// the user must press scan again.
					boolean hasPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					if(hasPermission){
						Intent intent = new Intent(AddDeviceActivity.this, QRCodeScanActivity.class);
						startActivityForResult(intent, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
					}
				} catch (Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}
		}
	}

	/**
	 * One LAN search hit as kept for the list; the item click handler uses UID and the row shows
	 * UID and IP.
	 */
	private class SearchResult {
		public String UID;
		public String IP;
		public SearchResult(String UID, String IP, int Port) {
			this.UID = UID;
			this.IP = IP;
		}
	}

	/**
	 * Rows map one to one to listDevices positions, and the item id is simply the position.
	 */
	private class SearchResultListAdapter extends BaseAdapter {
		private LayoutInflater mInflater; //得到一個LayoutInfalter對象用來導入我們自定義的佈局

		public SearchResultListAdapter(LayoutInflater inflater) {
			this.mInflater = inflater;
		}

		@Override
		public int getCount() {
			return listDevices.size();  //返回資料集合的數目
		}

		@Override
		public Object getItem(int i) { return listDevices.get(i); }   //返回集合中的一個物件
		@Override
		public long getItemId(int i) {
			return i;
		}     //取得資料集合中當前項的ID

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			try {
				final ViewHolder holder;    //定義一個ViewHolder對象
				SearchResult searchResult = (SearchResult) getItem(i);
				if(view == null) {  //如果緩存為空
					view = mInflater.inflate(R.layout.search_device_result, null);//導入我們自定義的佈局
					holder = new ViewHolder();
					holder.uid =  view.findViewById(R.id.uid);//對Holder中的物件進行初始化
					holder.ip =  view.findViewById(R.id.ip);//對Holder中的物件進行初始化
					view.setTag(holder);//將Holder存儲到convertView中
				} else {
					holder = (ViewHolder) view.getTag(); //直接從緩存中取出holder
				}
				holder.uid.setText(searchResult.UID);  //設置佈局中的控件要顯示的視圖
				holder.ip.setText(searchResult.IP);  //設置佈局中的控件要顯示的視圖
				return view;    //返回佈局
			}catch (Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return  null;
		}

		public final class ViewHolder { //自己定義一個控件集合
			public TextView uid;
			public TextView ip;
		}
	}
}
