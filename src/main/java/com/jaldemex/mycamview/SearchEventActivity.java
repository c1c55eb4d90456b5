/*
 * Lets the user enter a start and end time and pick all channels or one channel, starting from the
 * last search's choice. OK checks both times and their order, writes them back to the statics,
 * sets EventFragmentOld._isFromSearchEvent and finishes. Cancel finishes without touching them. A
 * spinner position is the channel plus one, with position 0 meaning all channels.
 */
package com.jaldemex.mycamview;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Picks the range and the channel of the event list. The choice is handed back through the
 * statics below, which EventFragmentOld reads when it resumes.
 */
public class SearchEventActivity extends AppCompatActivity {
    /**
     * Start and end of the range in UTC milliseconds, and the channel (0-based, -1 = all).
     */
    public static long _StartTime;
    /**
     * Both times are 0 until a search is made, so the fields first show the epoch in the device's
     * time zone.
     */
    public static long _EndTime;
    /**
     * -1 selects the all-channels entry at spinner position 0.
     */
    public static int _Channel = -1;

    private String mDevUID = "";
    private EditText edtStartTime;
    private EditText edtEndTime;
    private Spinner spinChannel;
    /**
     * Formats and parses in the device's default time zone and locale, turning local text into
     * epoch milliseconds and back.
     */
    private final SimpleDateFormat _Format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.search_event);
            setTitle(R.string.txtSearchEvent);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The UID is only logged here and is not part of the search.
                mDevUID = bundle.getString("dev_uid", "");
            }
            Tools.Log_2.Print(2, "Search event of : " + mDevUID);

            edtStartTime = (EditText) findViewById(R.id.edtStartTime);
            edtEndTime = (EditText) findViewById(R.id.edtEndTime);
            spinChannel = (Spinner) findViewById(R.id.spinChannel);
            edtStartTime.setText(_Format.format(new Date(_StartTime)));
            edtEndTime.setText(_Format.format(new Date(_EndTime)));

            ArrayList<String> channels = new ArrayList<String>();
            channels.add(getString(R.string.txtAllChannels));
            // The entries follow the all-channels entry. Example: with a channel count of 4, the
            // spinner holds All, CH01, CH02, CH03 and CH04.
            for (int ch = 1; ch <= CameraSet._DefaultMaxChannelCount; ch++) {
                channels.add(String.format("CH%02d", ch));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinChannel.setAdapter(adapter);
            // Example: _Channel 2 selects position 3, CH03. A saved channel beyond the list falls
            // back to all channels.
            spinChannel.setSelection(_Channel + 1 < channels.size() ? _Channel + 1 : 0);

            ((Button) findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Search();
                }
            });
            ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }//onCreate

    private void Search() {
        try {
            long start;
            long end;
            try {
                // Text that does not match the pattern throws and is reported below. Parsing is
                // lenient, so an out-of-range field rolls over into the next one, and text after a
                // match is ignored.
                start = _Format.parse(edtStartTime.getText().toString().trim()).getTime();
                end = _Format.parse(edtEndTime.getText().toString().trim()).getTime();
            } catch (Exception ex) {
                Toast.makeText(this, getString(R.string.tips_search_time_format), Toast.LENGTH_SHORT).show();
                return;
            }
            // Equal start and end times are accepted.
            if (end < start) {
                Toast.makeText(this, getString(R.string.tips_search_end_before_start), Toast.LENGTH_SHORT).show();
                return;
            }
            _StartTime = start;
            _EndTime = end;
            // Position 0, all channels, becomes -1, and position n becomes channel n-1.
            _Channel = spinChannel.getSelectedItemPosition() - 1;
            // The list is replaced by this range's events when the fragment resumes.
            EventFragmentOld._isFromSearchEvent = true;
            finish();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }//Search
}
