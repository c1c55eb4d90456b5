/*
 * Activity screen for choosing a recording schedule: one or more of four camera rows, one or more
 * weekdays, and a start and end position from two spinners, then Add, Delete or Cancel. onCreate
 * looks up the device from the "dev_uid" and "camera_channel" extras, gets its tunnel, wires the
 * buttons and fills the spinners from resource arrays. The camera and weekday pickers each open a
 * dialog backed by an adapter whose static isSelected map holds each row's check state. The
 * dialog's OK button turns that map into saveCamera (text like "1, 3") or saveWeek (digits like
 * "035"). Add and Delete both check those strings and the spinner positions, expand them into
 * per-camera, per-day and per-slot 0/1 arrays, clear the saved strings when a tunnel is held, and
 * close the screen.
 */
package com.jaldemex.mycamview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecordingSetting extends AppCompatActivity {
    /**
     * Tunnel for the device's UID, looked up in onCreate; Add and Delete clear the saved
     * selections only when it is non-null.
     */
    private P2PTunnel mCamera;
    private Button selectCamera, selectWeek, btnAdd, btnDelete, btnCancel;
    private ToggleButton btnMotion;
    private TextView txtSelectCamera, txtSelectWeek;
    private ResultStateReceiver resultStateReceiver;
    private IntentFilter filter;
    /**
     * Row maps for the camera dialog, rebuilt each time it opens; its size bounds the Cancel reset
     * loop.
     */
    private List<HashMap<String, Object>> list = null;
    private List<HashMap<String, Object>> listWeek = null;
    /**
     * Names of the camera rows currently checked, appended on check and removed on uncheck.
     */
    private ArrayList<String> listStr = null;
    private ArrayList<String> listStrWeek = null;
    /**
     * Labels for the four camera rows; row i stands for camera number i+1, which matches the four
     * slots of iCamera in Add and Delete.
     */
    private String[] name = {"Camear 1", "Camear 2", "Camear 3", "Camear 4"};
    /**
     * Weekday rows, index 0 for Sunday through 6 for Saturday; the same index is stored in
     * saveWeek and marks iWeek.
     */
    private String[] nWeek = {"Every Sunday", "Every Monday", "Every Tuesday", "Every Wednesday",
            "Every Thursday", "Every Friday", "Every Saturday"};
    /**
     * Confirmed camera choice in display form, digits joined by ", " (e.g. "1, 3"); empty means
     * nothing confirmed and makes Add and Delete stop with a toast.
     */
    private String saveCamera = "";
    /**
     * Confirmed weekday choice as a run of 0-based day digits with no separator (e.g. "035" for
     * Sun, Wed, Fri); empty makes Add and Delete stop with a toast.
     */
    private String saveWeek = "";
    private SelectCamearAdapter adapter = null;
    private SelectWeekAdapter weekAdapter = null;
    private Spinner spinFromTime;
    private Spinner spinToTime;
    private DeviceInfo mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setTitle(getText(R.string.dialog_Recording_schedule_Setting));
            setContentView(R.layout.recording_setting);

            // Listens for broadcasts whose action is this class's full name; onDestroy unregisters
            // the same receiver, so the two calls must stay paired.
            filter = new IntentFilter();
            filter.addAction(RecordingSetting.class.getName());
            resultStateReceiver = new ResultStateReceiver();
            registerReceiver(resultStateReceiver, filter);

            // The launching intent must carry "dev_uid" and "camera_channel"; the pair selects the
            // stored device, and its UID selects the tunnel.
            Bundle extras = this.getIntent().getExtras();
            mDevice = DatabaseManager.Get(
                    extras.getString("dev_uid"),
                    extras.getInt("camera_channel"));
            mCamera = CameraSet.GetTunnel(mDevice.UID);

            spinFromTime = findViewById(R.id.SpinFromTime);
            spinToTime = findViewById(R.id.SpinEndTime);
            selectCamera = findViewById(R.id.btnSelectCamera);
            selectCamera.setOnClickListener(selectCameraClickListener);
            selectWeek = findViewById(R.id.btnSelectWeek);
            selectWeek.setOnClickListener(selectWeekClickListener);
            txtSelectCamera = findViewById(R.id.txtSelectCamera);
            txtSelectWeek = findViewById(R.id.txtSelectWeek);
            btnAdd = findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(btnAddOnClickListener);
            btnDelete = findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(btnDeleteOnClickListener);
            btnCancel = findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(btnCancelOnClickListener);
            // getLocaleLanguage gives language-country such as "de-DE"; for these five pairs the
            // three action buttons drop to 11sp text.
            if (getLocaleLanguage().equals("de-DE") || getLocaleLanguage().equals("es-ES") ||
                    getLocaleLanguage().equals("fr-FR") || getLocaleLanguage().equals("it-IT") ||
                    getLocaleLanguage().equals("ja-JP")) {
                btnAdd.setTextSize(11.0f);
                btnDelete.setTextSize(11.0f);
                btnCancel.setTextSize(11.0f);
            }

            btnMotion = findViewById(R.id.btnMotion);

            //Spinner下拉式選單布局(起始時間)
            ArrayAdapter<CharSequence> myArrayadapter1 = ArrayAdapter.createFromResource(this, R.array.start_time,
                    android.R.layout.simple_spinner_item);
            myArrayadapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinFromTime.setAdapter(myArrayadapter1);
            spinFromTime.setSelection(0);//預設選項
            spinFromTime.setEnabled(true);

            //Spinner下拉式選單布局(結束時間)
            ArrayAdapter<CharSequence> myArrayadapter2 = ArrayAdapter.createFromResource(this, R.array.to_time,
                    android.R.layout.simple_spinner_item);
            myArrayadapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinToTime.setAdapter(myArrayadapter2);
            spinToTime.setSelection(0);//預設選項
            spinToTime.setEnabled(true);

            // Keeps the soft keyboard hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 釋放資源
        unregisterReceiver(resultStateReceiver);
    }


    /**
     * Builds a tag from the default locale as language, hyphen, country; e.g. French in France
     * gives "fr-FR", and a locale with an empty country gives "fr-", which matches none of the
     * pairs in onCreate.
     */
    public String getLocaleLanguage() {
        Locale locale = Locale.getDefault();
        return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
    }

    /**
     * Opens the camera picker: a fresh four-row list, all rows unchecked, where OK writes the
     * confirmed choice and Cancel unchecks everything.
     */
    private View.OnClickListener selectCameraClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            try {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(RecordingSetting.this,
                        R.style.HoloAlertDialog));
                final android.app.AlertDialog dlg = builder.create();
                dlg.setTitle(getText(R.string.dialog_Camera));
                dlg.setIcon(android.R.drawable.ic_menu_more);
                LayoutInflater li = dlg.getLayoutInflater();
                View v1 = li.inflate(R.layout.select_camera, null);
                dlg.setView(v1);
                ListView listView = v1.findViewById(R.id.lstSelectCam);
                Button btnSelectCamOk = v1.findViewById(R.id.btnSelectCamOk);
                Button btnSelectCamCancel = v1.findViewById(R.id.btnSelectCamCancel);
                // Rebuilt on every open, so earlier rows and checks are dropped.
                list = new ArrayList<>();
                for (int i = 0; i < name.length; i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("textName", name[i]);
                    map.put("checkBoxCam", false);
                    list.add(map);
                    // Each pass makes a new adapter, and its constructor calls init, which
                    // replaces the shared static isSelected with false entries for the rows added
                    // so far. The adapter from the last pass covers all four rows and is the one
                    // left on the ListView.
                    adapter = new SelectCamearAdapter(RecordingSetting.this, list,
                            new String[]{"textName", "checkBoxCam"}, new int[]{
                            R.id.cameraName, R.id.checkBoxCam});
                    listView.setAdapter(adapter);
                    // Also replaced on each pass, so the checked-name list starts empty for this
                    // dialog.
                    listStr = new ArrayList<>();
                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            try {
                                // The holder was attached by the adapter's getView. Writing the
                                // toggled state into isSelected keeps the map in step with what
                                // the row shows, and getView reads the map whenever it redraws a
                                // row.
                                ViewHolder vHollder = (ViewHolder) view.getTag();
                                // 在每次獲取點選的item時改變checkbox的狀態
                                vHollder.cb.toggle();
                                // 將CheckBox的選中狀況記錄下來
                                SelectCamearAdapter.isSelected.put(position, vHollder.cb.isChecked());
                                // 調整選定條目
                                if (vHollder.cb.isChecked() == true) {
                                    listStr.add(name[position]);
                                } else if (vHollder.cb.isChecked() == false) {
                                    listStr.remove(name[position]);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                btnSelectCamOk.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String mCameras = "";
                        String digits = "";
                        try {
                            // Walks isSelected by key 0 to size-1 and appends the 1-based number
                            // of each checked row; e.g. rows 0 and 2 checked give digits "13".
                            for (int i = 0; i < SelectCamearAdapter.isSelected.size(); i++) {
                                if (SelectCamearAdapter.isSelected.get(i)) {
                                    digits += i + 1;
                                }
                            }
                            // Joins the digits with ", " except after the last one: "13" becomes
                            // "1, 3". Each camera number is one character, which lets this loop
                            // and the parsing in Add and Delete work one character at a time.
                            for (int a = 0; a < digits.length(); a++) {
                                if (a == digits.length() - 1) {
                                    mCameras += digits.substring(a, a + 1);
                                } else {
                                    mCameras += digits.substring(a, a + 1) + ", ";
                                }
                            }
                            txtSelectCamera.setText(mCameras);
                            // Stored in display form; Add and Delete strip commas and whitespace
                            // to get the digits back.
                            saveCamera = mCameras;
                            dlg.dismiss(); //點選"確定"後關閉AlertDialog
                        } catch (Exception e) {
                        }
                    }
                });
                btnSelectCamCancel.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Unchecks each checked row and removes its name from listStr;
                            // saveCamera and the on-screen text keep whatever OK last set.
                            for (int i = 0; i < list.size(); i++) {
                                if (SelectCamearAdapter.isSelected.get(i)) {
                                    SelectCamearAdapter.isSelected.put(i, false);
                                    listStr.remove(name[i]);
                                }
                            }
                            // Redraws the rows so that each CheckBox reads the now all-false map.
                            adapter.notifyDataSetChanged();
                            dlg.dismiss(); //點選"取消"後關閉AlertDialog
                        } catch (Exception e) {
                        }
                    }
                });
                dlg.show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Weekday picker with the same flow as the camera picker. It reuses the select_camera layout
     * with seven day rows and keeps state in SelectWeekAdapter's own static map.
     */
    private View.OnClickListener selectWeekClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            try {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(RecordingSetting.this,
                        R.style.HoloAlertDialog));
                final android.app.AlertDialog dlg = builder.create();
                dlg.setTitle(getText(R.string.txtRepeat));
                dlg.setIcon(android.R.drawable.ic_menu_more);
                LayoutInflater li = dlg.getLayoutInflater();
                View v1 = li.inflate(R.layout.select_camera, null);
                dlg.setView(v1);
                ListView listView = v1.findViewById(R.id.lstSelectCam);
                Button btnSelectCamOk = v1.findViewById(R.id.btnSelectCamOk);
                Button btnSelectCamCancel = v1.findViewById(R.id.btnSelectCamCancel);
                listWeek = new ArrayList<>();
                for (int i = 0; i < nWeek.length; i++) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("textName", nWeek[i]);
                    map.put("checkBoxCam", false);
                    listWeek.add(map);
                    // As in the camera picker, each pass replaces the static map via init, and the
                    // adapter from the seventh pass, covering every day, stays on the ListView.
                    weekAdapter = new SelectWeekAdapter(RecordingSetting.this, listWeek,
                            new String[]{"textName", "checkBoxCam"}, new int[]{
                            R.id.cameraName, R.id.checkBoxCam});
                    listView.setAdapter(weekAdapter);
                    listStrWeek = new ArrayList<>();
                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            ViewHolder vHollder = (ViewHolder) view.getTag();
                            // 在每次獲取點選的item時改變checkbox的狀態
                            vHollder.cb.toggle();
                            // 將CheckBox的選中狀況記錄下來
                            SelectWeekAdapter.isSelected.put(position, vHollder.cb.isChecked());
                            // 調整選定條目
                            if (vHollder.cb.isChecked() == true) {
                                listStrWeek.add(nWeek[position]);
                            } else if (vHollder.cb.isChecked() == false) {
                                listStrWeek.remove(nWeek[position]);
                            }
                        }
                    });
                }
                btnSelectCamOk.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String mWeek = "";
                        String digits = "";
                        try {
                            // Appends the 0-based index of each checked day; Sunday and Wednesday
                            // checked give "03".
                            for (int i = 0; i < SelectWeekAdapter.isSelected.size(); i++) {
                                if (SelectWeekAdapter.isSelected.get(i)) {
                                    digits += i;
                                }
                            }

                            String[] week = {"Sun", "Mon", "Tue", "Wed",
                                    "Thu", "Fri", "Sat"};

                            // Maps each digit back to a short day name, so "03" becomes "Sun,
                            // Wed"; the week array's order must match nWeek.
                            for (int a = 0; a < digits.length(); a++) {
                                if (a == digits.length() - 1) {
                                    mWeek += week[Integer.valueOf(digits.substring(a, a + 1))];
                                } else {
                                    mWeek += week[Integer.valueOf(digits.substring(a, a + 1))] + ", ";
                                }
                            }
                            txtSelectWeek.setText(mWeek);
                            // Unlike saveCamera, this keeps the raw digits rather than the display
                            // text.
                            saveWeek = digits;
                            dlg.dismiss(); //點選"確定"後關閉AlertDialog
                        } catch (Exception e) {
                        }
                    }
                });
                btnSelectCamCancel.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Clears only the checks; saveWeek and the on-screen text keep
                            // whatever OK last set.
                            for (int i = 0; i < listWeek.size(); i++) {
                                if (SelectWeekAdapter.isSelected.get(i)) {
                                    SelectWeekAdapter.isSelected.put(i, false);
                                    listStrWeek.remove(nWeek[i]);
                                }
                            }
                            weekAdapter.notifyDataSetChanged();
                            dlg.dismiss(); //點選"取消"後關閉AlertDialog
                        } catch (Exception e) {
                        }
                    }
                });
                dlg.show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Add: validates the selections, then expands them into 0/1 arrays for cameras (4 slots), days
     * (7) and time slots (24).
     */
    private View.OnClickListener btnAddOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            try {
                int[] iCamera = new int[4];
                int[] iWeek = new int[7];
                int[] iTime = new int[24];
                // These are spinner positions, not the displayed values; the checks below compare
                // them as indexes.
                int s = spinFromTime.getSelectedItemPosition(); // 起
                int m = spinToTime.getSelectedItemPosition(); // 迄

                btnMotion.isChecked();

                // Checks run in this order and only the first that fails shows a toast: no camera,
                // no day, end index equal to start+1, end index below start+1.
                if (saveCamera.length() == 0) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_no_select_camera), Toast.LENGTH_SHORT).show();
                } else if (saveWeek.length() == 0) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_no_select_week), Toast.LENGTH_SHORT).show();
                } else if (s + 1 == m) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_error_starttime_endtime_same), Toast.LENGTH_SHORT).show();
                } else if (s + 1 > m) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_error_starttime_endtime_earlier), Toast.LENGTH_SHORT).show();
                } else {
                    String strString = "";

                    // Marks slots s through m inclusive; e.g. s=2, m=5 sets iTime[2] to iTime[5].
                    // The checks above ensure that m is at least s+2 here.
                    for (int i = 0; i < iTime.length; i++) {
                        if (i >= s && i < m + 1) {
                            iTime[i] = 1;
                        }
                    }

                    if (saveCamera.length() > 0) {
                        // Strips separators, so "1, 3" becomes "13". Each digit d then sets
                        // iCamera[d-1], so "13" marks indexes 0 and 2.
                        strString = saveCamera.replaceAll(",", "").replaceAll("\\s", "");
                        for (int a = 0; a < strString.length(); a++) {
                            for (int i = 0; i < 4; i++) {
                                if (Integer.valueOf(strString.substring(a, a + 1)) - 1 == i) {
                                    iCamera[i] = 1;
                                }
                            }
                        }
                    }

                    if (saveWeek.length() > 0) {
                        // Each digit d of saveWeek sets iWeek[d]; "035" marks Sunday, Wednesday
                        // and Friday.
                        for (int a = 0; a < saveWeek.length(); a++) {
                            for (int i = 0; i < 7; i++) {
                                if (Integer.valueOf(saveWeek.substring(a, a + 1)) == i) {
                                    iWeek[i] = 1;
                                }
                            }
                        }
                    }

                    // The saved choices are cleared only while a tunnel is held; the screen closes
                    // either way.
                    if (mCamera != null) {
                        saveCamera = "";
                        saveWeek = "";
                    }
                    // Reached only after all four checks pass; a failed check leaves the screen
                    // open.
                    finish();
                }

            } catch (Exception e) {
            }
        }
    };

    /**
     * Delete: runs the same checks in the same order and builds the same camera, day and slot
     * arrays as Add.
     */
    private View.OnClickListener btnDeleteOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            try {
                int[] iCamera = new int[4];
                int[] iWeek = new int[7];
                int[] iTime = new int[24];
                int s = spinFromTime.getSelectedItemPosition(); // 起
                int m = spinToTime.getSelectedItemPosition(); // 迄

                if (saveCamera.length() == 0) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_no_select_camera), Toast.LENGTH_SHORT).show();
                } else if (saveWeek.length() == 0) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_no_select_week), Toast.LENGTH_SHORT).show();
                } else if (s + 1 == m) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_error_starttime_endtime_same), Toast.LENGTH_SHORT).show();
                } else if (s + 1 > m) {
                    Toast.makeText(RecordingSetting.this,
                            getText(R.string.tips_error_starttime_endtime_earlier), Toast.LENGTH_SHORT).show();
                } else {
                    String strString = "";

                    for (int i = 0; i < iTime.length; i++) {
                        if (i >= s && i < m + 1) {
                            iTime[i] = 1;
                        }
                    }

                    // Same parsing as Add: "1, 3" becomes "13", which marks iCamera[0] and
                    // iCamera[2].
                    if (saveCamera.length() > 0) {
                        strString = saveCamera.replaceAll(",", "").replaceAll("\\s", "");
                        for (int a = 0; a < strString.length(); a++) {
                            for (int i = 0; i < 4; i++) {
                                if (Integer.valueOf(strString.substring(a, a + 1)) - 1 == i) {
                                    iCamera[i] = 1;
                                }
                            }
                        }
                    }

                    if (saveWeek.length() > 0) {
                        for (int a = 0; a < saveWeek.length(); a++) {
                            for (int i = 0; i < 7; i++) {
                                if (Integer.valueOf(saveWeek.substring(a, a + 1)) == i) {
                                    iWeek[i] = 1;
                                }
                            }
                        }
                    }

                    // As in Add, the saved choices are cleared only while a tunnel is held.
                    if (mCamera != null) {
                        saveCamera = "";
                        saveWeek = "";
                    }
                    finish();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Closes the screen without reading or clearing the saved selections.
     */
    private View.OnClickListener btnCancelOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    // 自定義廣播接收器
    private class ResultStateReceiver extends BroadcastReceiver {
        /**
         * Called for broadcasts matching the filter from onCreate, whose action is
         * RecordingSetting's full class name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * List adapter for the weekday rows. Check state lives in the static isSelected map, which
     * every instance shares and each new instance replaces, so the dialog's handlers read the
     * state left by the most recently built adapter.
     */
    public static class SelectWeekAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private String[] keyString = null;
        private String itemString = null;
        private int[] idValue = null;
        private Context context = null;
        private List<HashMap<String, Object>> list = null;
        /**
         * Row position to checked flag; getView reads it, and the activity's click and Cancel
         * handlers write it.
         */
        public static HashMap<Integer, Boolean> isSelected;

        /**
         * Copies keys and ids into its own arrays; of these, only keyString[0] is read, as the map
         * key for each row's label.
         */
        public SelectWeekAdapter(Context context, List<HashMap<String, Object>> list, String[] keys,
                                 int[] ids) {
            try {
                this.context = context;
                this.list = list;
                keyString = new String[keys.length];
                idValue = new int[ids.length];
                System.arraycopy(keys, 0, keyString, 0, keys.length);
                System.arraycopy(ids, 0, idValue, 0, ids.length);
                mInflater = LayoutInflater.from(context);
                // Must come after the list is assigned, because init sizes the map from it.
                init();
            } catch (Exception e) {
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // A new holder is made on every call, even for a recycled convertView; finding the
                // views again and re-tagging keeps the tag pointing at this row's widgets for the
                // item-click handler.
                ViewHolder holder = new ViewHolder();
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.camera_list, null);
                }
                holder.tv = convertView.findViewById(R.id.cameraName);
                holder.cb = convertView.findViewById(R.id.checkBoxCam);
                convertView.setTag(holder);

                HashMap<String, Object> map = list.get(position);
                if (map != null) {
                    itemString = (String) map.get(keyString[0]);
                    holder.tv.setText(itemString);
                }

                // Sets the CheckBox from isSelected instead of leaving the recycled state, so a
                // reused row shows its own check state.
                holder.cb.setChecked(isSelected.get(position));
            } catch (Exception e) {
            }
            return convertView;
        }

        // 初始化，設定所有checkbox都為未選擇狀態
        public void init() {
            try {
                // Replaces the static map, which drops checks made through any earlier adapter,
                // and adds one false entry per list row.
                isSelected = new HashMap<>();
                for (int i = 0; i < list.size(); i++) {
                    isSelected.put(i, false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * List adapter for the camera rows, built like SelectWeekAdapter but with its own static
     * isSelected, so camera and weekday check state never share a map.
     */
    public static class SelectCamearAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private String[] keyString = null;
        private String itemString = null;
        private int[] idValue = null;
        private Context context = null;
        private List<HashMap<String, Object>> list = null;
        /**
         * Row position to checked flag for the camera dialog; the OK handler reads it in key order
         * to build saveCamera.
         */
        public static HashMap<Integer, Boolean> isSelected;

        public SelectCamearAdapter(Context context, List<HashMap<String, Object>> list, String[] keys,
                                   int[] ids) {
            try {
                this.context = context;
                this.list = list;
                keyString = new String[keys.length];
                idValue = new int[ids.length];
                System.arraycopy(keys, 0, keyString, 0, keys.length);
                System.arraycopy(ids, 0, idValue, 0, ids.length);
                mInflater = LayoutInflater.from(context);
                init();
            } catch (Exception e) {
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // As in the weekday adapter, the holder is rebuilt and re-tagged on every call so
                // the item-click handler finds this row's CheckBox.
                ViewHolder holder = new ViewHolder();
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.camera_list, null);
                }
                holder.tv = convertView.findViewById(R.id.cameraName);
                holder.cb = convertView.findViewById(R.id.checkBoxCam);
                convertView.setTag(holder);

                HashMap<String, Object> map = list.get(position);
                if (map != null) {
                    itemString = (String) map.get(keyString[0]);
                    holder.tv.setText(itemString);
                }

                // Restores the row's check state from the static map, so a recycled row doesn't
                // show another row's check.
                holder.cb.setChecked(isSelected.get(position));
            } catch (Exception e) {
            }
            return convertView;
        }

        // 初始化，設定所有checkbox都為未選擇狀態
        public void init() {
            try {
                // Replaces the shared map, which resets every camera row to unchecked when a new
                // adapter is built.
                isSelected = new HashMap<>();
                for (int i = 0; i < list.size(); i++) {
                    isSelected.put(i, false);
                }
            } catch (Exception e) {
            }
        }
    }
}
