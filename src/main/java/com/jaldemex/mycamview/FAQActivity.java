/*
 * Shows a fixed list of questions about camera systems as an expandable list, where tapping a
 * question opens its answer below it. onCreate finds the list view and calls prepareListData,
 * which fills two fields: the question strings in display order and a map from each question
 * string to its answer lines. It then passes both to this package's adapter and attaches that
 * adapter to the list. The adapter must be built only after prepareListData has run, because both
 * fields are null until then. The four listeners do nothing and consume no events, so the list
 * keeps its standard expand and collapse behavior.
 */
package com.jaldemex.mycamview;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FAQActivity extends AppCompatActivity {

    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Question texts in display order; index i is group i of the list and is also the key under
     * which that group's answers sit in listDataChild.
     */
    List<String> listDataHeader;
    /**
     * Maps each question string to its answer lines; since the key is the text itself, two
     * identical questions would share one entry, with the later put replacing the earlier one.
     */
    HashMap<String, List<String>> listDataChild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_viewer);

        expListView = findViewById(R.id.lvExp);
        // Turning header dividers off and setting a null divider removes the separator lines
        // between rows, so only the row layouts set questions apart.
        expListView.setHeaderDividersEnabled(false);
        expListView.setDivider(null);
        // preparing list data
        prepareListData();
        // Depends on prepareListData having just run, since before it both data fields are still
        // null.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false leaves the click unconsumed, so the list view itself toggles the
                // group open or closed.
                return false;
            }
        });

        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        // Listview Group collapsed listener
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Returning false marks the tap as not handled; answers are only displayed, never
                // acted on.
                return false;
            }
        });
    }

    /*
     * Preparing the list data
     */
    private void prepareListData() {
        // Both data fields are assigned here and nowhere else in this class.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Adding header data
        listDataHeader.add("Q:What is the resolution of the different models?");
        listDataHeader.add("Q:What is the difference between the UDR744 and UDR744HD?");
        listDataHeader.add("Q:What is the maximum memory card that can be supported?");
        listDataHeader.add("Q:How do I adjust the brightness of the cameras?");
        listDataHeader.add("Q:Why do I get SD card error?\u00a0 What should I do to fix it?");
        listDataHeader.add("Q:How can I view my video files on my computer?");
        listDataHeader.add("Q:What format are the video files in?");
        listDataHeader.add("Q:How do I view from my smartphone/tablet?");
        listDataHeader.add("Q:How do I adjust the audio volume of the cameras?");
        listDataHeader.add("Q:What are the Frames Per Second?");
        listDataHeader.add("Q:Are the steps to view this on a computer?");
        listDataHeader.add("Q:Can my system be remotely viewed using Skype?");
        listDataHeader.add("Q:My system isn't recording motion?");
        listDataHeader.add("Q:What is the difference between the connection symbol being Yellow or Green?");
        listDataHeader.add("Q:What is the order of the viewing modes?");
        listDataHeader.add("Q:What is the default password for the Uniden “U Guard” application?");

        // Adding child data
        List<String> A1 = new ArrayList<String>();
        List<String> A2 = new ArrayList<String>();
        List<String> A3 = new ArrayList<String>();
        List<String> A4 = new ArrayList<String>();
        List<String> A5 = new ArrayList<String>();
        List<String> A6 = new ArrayList<String>();
        List<String> A7 = new ArrayList<String>();
        List<String> A8 = new ArrayList<String>();
        List<String> A9 = new ArrayList<String>();
        List<String> A10 = new ArrayList<String>();
        List<String> A11 = new ArrayList<String>();
        List<String> A12 = new ArrayList<String>();
        List<String> A13 = new ArrayList<String>();
        List<String> A14 = new ArrayList<String>();
        List<String> A15 = new ArrayList<String>();
        List<String> A16 = new ArrayList<String>();

        A1.add("UDR744 = VGA, UDR744HD = 720p and UDR777HD = 1080p");
        A2.add("The main difference between these 2 models is the " +
                "resolution of the cameras.  UDR744 = VGA and " +
                "UDR744HD = 720p");
        A3.add("The UDR744/UDR744HD/UDR777HD can support up to 64GB.");
        A4.add("TThe brightness can be adjusted by choosing the single camera mode, " +
                "clicking the settings icon and then changing the brightness.  You " +
                "cannot change brightness while in dual or quad mode.");
        A5.add("First, ensure your SD card is not in “write protect” be ensuring the switch " +
                "is in the unlock position.  Second, if possible format your memory card using " +
                "the format function in General Settings");
        A6.add("You can view your video files by removing the SD card and inserting into an SD card reader.");
        A7.add("The video files are in .asf (Advanced Systems Format).  Windows will view .asf files using " +
                "Windows Media Player and Macintosh computers can use VLC as a media player.  (VLC is a 3rd party software)");
        A8.add("You can use the Uniden “U Guard” application to view from the Apple Store, Google Play and Amazon App Store.");
        A9.add("Enter single screen mode by touching one of the screens in dual/quad mode.  " +
                "Then use the buttons on the right side of the monitor to turn the volume " +
                "up or down.");
        A10.add("UDR744/UDR744HD = 24fps at max resolution, UDR777HD = 10fps at max resolution");
        A11.add("The surveillance systems are designed to be viewed on the monitor or using your " +
                "smartphone / tablet using the Uniden “U Guard” application");
        A12.add("The system is not designed to be remotely viewed using Skype.");
        A13.add("On systems UDR744/744HD/777HD the Passive Infrared Sensor motion sensor is always on and enhanced motion detection can be turned in General Settings.");
        A14.add("When yellow, the system is connected to the internet and when green it is connected to the internet and the Uniden P2P server.");
        // The two string parts are joined only by a space, so both viewing modes appear in one
        // answer paragraph.
        A15.add("Sequence Mode: Sequence, channel 1 > channel 2 > channel 3 (if camera attached) > channel 4 (if camera attached) > dual mode > sequence again " +
                "Scan Mode: With Scan Mode, the monitor’s screen and speakers are off until a camera detects motion.  That camera then displays a full screen until " +
                "there is no motion for 15 seconds.  Press and release the power button quickly to turn scan mode on/off.");
        A16.add("The default password is 000000.  It is suggested to change your default password to a more complex and individual one.");



        // Pairs answers by position: header index 0 goes with A1, up to index 15 with A16. A
        // question added or moved in the header list needs its answer put under the same index; a
        // mismatch attaches the wrong answer, and an index past the last header throws
        // IndexOutOfBoundsException.
        listDataChild.put(listDataHeader.get(0), A1); // Header, Child data
        listDataChild.put(listDataHeader.get(1), A2);
        listDataChild.put(listDataHeader.get(2), A3);
        listDataChild.put(listDataHeader.get(3), A4);
        listDataChild.put(listDataHeader.get(4), A5);
        listDataChild.put(listDataHeader.get(5), A6);
        listDataChild.put(listDataHeader.get(6), A7);
        listDataChild.put(listDataHeader.get(7), A8);
        listDataChild.put(listDataHeader.get(8), A9);
        listDataChild.put(listDataHeader.get(9), A10);
        listDataChild.put(listDataHeader.get(10), A11);
        listDataChild.put(listDataHeader.get(11), A12);
        listDataChild.put(listDataHeader.get(12), A13);
        listDataChild.put(listDataHeader.get(13), A14);
        listDataChild.put(listDataHeader.get(14), A15);
        listDataChild.put(listDataHeader.get(15), A16);
    }
}
