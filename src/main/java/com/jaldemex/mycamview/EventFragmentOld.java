/*
 * Lists the recorded events of one camera for a chosen time range, and lets the user open an event
 * in PlaybackActivity or delete its recording. EventListActivity fills the static mDevice, _Client
 * and _Tunnel before adding the fragment. The search range and channel are read from
 * SearchEventActivity's static fields. On resume, Refresh binds the shared OneDayEventContent
 * adapter, shows the range, clears the rows and calls GetEventList. GetEventList fetches a JSON
 * page over the tunnel on a SafeThread, turns it into AlertEvents filtered by channel, then
 * appends, sorts newest first and redraws on the UI thread. The static _IsGettingEventList flag
 * stops fetches from overlapping, and a page of 160 entries adds a "load more" row that continues
 * from _More_EndTime.
 */
package com.jaldemex.mycamview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is static, so the nested adapter, the listeners and the static Refresh and RefreshUI
 * all reach the live fragment through _this. onCreateView and onResume set _this and onStop clears
 * it, so a second instance would overwrite the same fields.
 */
public class EventFragmentOld extends Fragment {
    private static final String TAG = "EventFragmentOld";
    private View _ContentView = null;
    private ListView _EventListView = null;
    private TextView _tvDeviceName = null;
    private TextView _tvTimeSection = null;
    /**
     * Set by EventListActivity before the fragment is added. GetEventList stops without fetching
     * when it is null, and PlayBackDelete uses it to remove a recording.
     */
    public static P2PTunnel _Tunnel;
    public static AlertEvent _CurrentEvent;
    /**
     * Copied from SearchEventActivity._Channel on every Refresh. A negative value lets events of
     * every channel through the filter in GetEventList; otherwise only events whose zero-based
     * channel equals it are kept.
     */
    public static int _ChannelIndex = -1;
    /**
     * When true, GetEventList empties the list before fetching. Clear sets it back to false, so it
     * applies to one fetch only.
     */
    public static boolean _isFromSearchEvent = false;
    /**
     * While true, onResume skips Refresh, so the rows already loaded stay as they are.
     * onCreateView and onStop reset it to false.
     */
    public static boolean _isFromPlayback = false;
    public static MetaClient.Client _Client;
    public static EventFragmentOld _this = null;
    public static OneDayEventContent _EventContent;
    private ImageView _btnEventSearch = null;
    public static long _More_StartTime;
    /**
     * UTC time in ms of the last entry of the latest multi-entry page. The "load more" click
     * starts its next fetch just after this time.
     */
    public static long _More_EndTime;
    /**
     * Set from the size of the latest page in GetEventList. While it is true, a long press does
     * not offer to delete. onResume and onStop reset it.
     */
    public boolean _ShowMore = false;
    /**
     * A value in seconds. Multiplied by 1000 and by 24 it gives the default search span: 3600 *
     * 1000 * 24 = 86,400,000 ms.
     */
    private static long _DefualtInterval = 3600;

    /**
     * Device record from DatabaseManager. Its UID is passed as dev_uid to the search and playback
     * pages.
     */
    public static DeviceInfo mDevice;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Set first so that Refresh and the adapter callbacks, which go through _this, find
            // this instance.
            _this = this;
            _isFromPlayback = false;
            // A new adapter for every view creation. Refresh reuses it and only creates one if the
            // field is null.
            _EventContent = new OneDayEventContent(getActivity());
            // Inflate the layout for this fragment
            _ContentView = inflater.inflate(R.layout.fragment_event_old, container, false);

            _tvDeviceName = (TextView) _ContentView.findViewById(R.id.tv_DeviceName);
            _tvTimeSection = (TextView) _ContentView.findViewById(R.id.tv_TimeSection);
            _btnEventSearch = _ContentView.findViewById(R.id.btn_EventSearch);
            _EventListView = (ListView) _ContentView.findViewById(R.id.eventListView);
            _EventListView.setOnItemClickListener(OnEventItemClickListener);
            _EventListView.setOnItemLongClickListener(OnEventItemLongClickListener);
            // Default search range: the last 24 hours
            SearchEventActivity._EndTime = (Calendar.getInstance().getTime()).getTime();
            SearchEventActivity._StartTime = (Calendar.getInstance().getTime()).getTime() - ((_DefualtInterval * 1000) * 24);
            //Go to search page.
            _btnEventSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("dev_uid", mDevice.UID);
                        // Refresh reads the range back from SearchEventActivity._StartTime and
                        // _EndTime when this fragment resumes.
                        startActivity(new Intent(EventListActivity._this, SearchEventActivity.class).putExtras(bundle));
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
            return _ContentView;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        // Reached only when a step above throws. The exception is logged and the fragment gets no
        // view.
        return null;
    }//onCreateView

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }//onConfigurationChanged

    @Override
    public void onResume() {
        try {
            super.onResume();
            _this = this;
            _ShowMore = false;
            // Coming back from playback keeps the current rows instead of clearing and fetching
            // them again.
            if (!_isFromPlayback) {
                EventFragmentOld.Refresh();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }//onResume
    /**
     * Redraws the current rows on EventListActivity._this's UI thread without fetching anything.
     * It can therefore be called from worker threads.
     */
    public static void RefreshUI(){
        try {
            Tools.runOnUiThreadSafe(EventListActivity._this, new Runnable() {
                @Override
                public void run() {
                    try {
                        EventFragmentOld._EventContent.notifyDataSetChanged();
                    } catch (Exception ex){
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }
    @Override
    public void onStop() {
        try {
            super.onStop();
            _ShowMore = false;
            _isFromPlayback = false;
            // With _this cleared, Refresh does nothing until onResume sets it again.
            _this = null;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }//onStop

    /**
     * Shared by every adapter instance. GetEventList sets it before starting its thread and
     * PostProcessorUI clears it, so a call made while a fetch runs returns at once and is dropped.
     */
    private static boolean _IsGettingEventList = false;

    /**
     * Runs only while a fragment with an activity is registered in _this. The work is posted to
     * the UI thread because it touches views.
     */
    public static void Refresh() {
        try {
            if (EventFragmentOld._this != null && EventFragmentOld._this.getActivity() != null) {
                EventFragmentOld._this.getActivity().runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        try {
                            if (EventFragmentOld._this._tvDeviceName != null) {
                                EventFragmentOld._this._tvDeviceName.setText(EventFragmentOld._this.getActivity().getString(R.string.app_name));
                            }

                            if (EventFragmentOld._this._EventListView != null) {
                                if (EventFragmentOld._EventContent == null)
                                    EventFragmentOld._EventContent = new OneDayEventContent(EventFragmentOld._this.getActivity());
                                // Detaching the adapter first makes getAdapter() return null, so
                                // the check below attaches the shared adapter again.
                                EventFragmentOld._this._EventListView.setAdapter(null);
                                if (EventFragmentOld._this._EventListView.getAdapter() == null) {
                                    EventFragmentOld._this._EventListView.setAdapter(EventFragmentOld._EventContent);
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
                                OneDayEventContent _content = (OneDayEventContent) EventFragmentOld._this._EventListView.getAdapter();
                                Date startDate = (Calendar.getInstance().getTime());
                                Date endDate = (Calendar.getInstance().getTime());
                                EventFragmentOld._ChannelIndex = SearchEventActivity._Channel;
                                startDate.setTime(SearchEventActivity._StartTime);
                                endDate.setTime(SearchEventActivity._EndTime);
                                // The label shows the range as, e.g., "2024/01/02  08:00:00 - …".
                                // The pattern has two spaces between date and time.
                                EventFragmentOld._this._tvTimeSection.setText(sdf.format(startDate) + " - " + sdf.format(endDate));
                                // The list is cleared first because GetEventList appends to the
                                // current rows, and this range replaces them.
                                EventFragmentOld._EventContent.Clear();
                                EventFragmentOld._EventContent.GetEventList(SearchEventActivity._StartTime, SearchEventActivity._EndTime);
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }//Refresh

    /**
     * Row clicks either load the next page (the extra last row) or open the chosen event in
     * PlaybackActivity.
     */
    private AdapterView.OnItemClickListener OnEventItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                OneDayEventContent _content = (OneDayEventContent) parent.getAdapter();
                if (_content == null)
                    return;
                // The extra row after the last event loads the next page
                if (position == _content._EventList.size()) {
                    Log.i("jhm", "last");
                    // The next page starts 2000 ms after the last event received, so that event is
                    // not returned again. For example, _More_EndTime 5,000,000 gives a start of
                    // 5,002,000, and the end stays at the search end.
                    long starttime = (EventFragmentOld._More_EndTime + 2000L);
                    long endtime = SearchEventActivity._EndTime;
                    _content.GetEventList(starttime, endtime);
                } else {
                    Log.i("hhhh", "come in-1");
                    // The chosen event reaches PlaybackActivity through its static _CurrentEvent
                    // field, not through the intent extras.
                    PlaybackActivity._CurrentEvent = _content._EventList.get(position);
                    if (PlaybackActivity._CurrentEvent != null) {
                        Tools.Log_2.Print(2, "channel : " + PlaybackActivity._CurrentEvent.channel
                                + " - > " + PlaybackActivity._CurrentEvent.eventTime.hour
                                + ":" + _EventContent._EventList.get(position).eventTime.minute);
                        Log.i("hhhh", "come in0");
                        Bundle bundle = new Bundle();
                        bundle.putString("dev_uid", mDevice.UID);
                        // The channel passed is the device's ChannelIndex, not the channel of the
                        // event.
                        bundle.putInt("camera_channel", mDevice.ChannelIndex);
                        _this.startActivity(new Intent(_this.getActivity(), PlaybackActivity.class).putExtras(bundle));
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    };//OnEventItemClickListener

    private AdapterView.OnItemLongClickListener OnEventItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long press unconsumed and shows no dialog.
            if (_this._ShowMore) {
                return false;
            }
            OneDayEventContent _content = (OneDayEventContent) parent.getAdapter();
            if (_content == null) {
                return false;
            }
            _this.DialogMassageShow(_content, position, view);
            return true;
        }
    };//OnEventItemLongClickListener

    /**
     * Asks for confirmation. OK calls PlayBackDelete for the same row, and Cancel closes the
     * dialog without doing anything.
     */
    public void DialogMassageShow(final OneDayEventContent _content, final int position, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Message");
        builder.setMessage("Do you want to delete the video file?");
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PlayBackDelete(_content, position, view);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    public void PlayBackDelete(final OneDayEventContent _content, int position, View view) {
        // PlayBackDelete does nothing when there is no client or the row holds no event.
        final AlertEvent _Event = _content._EventList.get(position);
        if (_Client == null || _Event == null)
            return;
        // The delete waits up to 10000 ms for the camera on a worker thread, not on the dialog's
        // click thread. On success, the list is cleared and the current search range is fetched
        // again.
        new Tools.SafeThread(getActivity(), Tools.GetFunctionName(new Object() {
        }.getClass())) {
            private boolean rtnV;

            @Override
            public void Processor() {
                // The recording is identified by the event's zero-based channel and its STimeDay
                // time.
                rtnV = EventFragmentOld._Tunnel.DeletePlayback(_Event.channel, _Event.eventTime, 1, 10000);
            }

            @Override
            public void PostProcessorUI() {
                // On failure the rows stay as they were and only a toast is shown.
                if (rtnV) {
                    _content.Clear();
                    _content.GetEventList(SearchEventActivity._StartTime, SearchEventActivity._EndTime);
                    Toast.makeText(getActivity(), "Delete PlayBack history OK.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Delete PlayBack history fail.", Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads. It needs _this to be set.
     */
    public void ShowMessageToast(String _msg) {
        final String msg = _msg;
        _this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Backs the list with _EventList. getCount can report one row more than the list holds;
     * getView draws that row as "load more".
     */
    private static class OneDayEventContent extends ArrayAdapter {
        private Context _Parent = null;
        private ArrayList<AlertEvent> _EventList = new ArrayList<AlertEvent>();
        private Calendar _LocalCalendar = Calendar.getInstance(TimeZone.getDefault());
        /**
         * ZONE_OFFSET is the raw offset from UTC in ms, without daylight saving. For UTC+8 it is
         * 28,800,000, which the constructor logs as 480 minutes.
         */
        private int _TimeZoneOffset = _LocalCalendar.get(Calendar.ZONE_OFFSET);

        public OneDayEventContent(Context context) {
            super(context, R.layout.listitem_event_old);
            try {
                _Parent = context;
                Tools.Log_2.Print(2, "Local time zone offset (min) : " + (_TimeZoneOffset / 60 / 1000));
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }//OneDayEventContent

        /**
         * An event counts as played when its title equals an entry of
         * PlaybackActivity._PlayedList. Titles have the form "channelDisplay/seconds", so a match
         * means the same channel and the same second. Null events and empty titles return false.
         */
        public boolean CheckEventIsPlayed(AlertEvent _At){
            try {
                if(_At != null && _At.title.length() > 0){
                    for(String s : PlaybackActivity._PlayedList){
                        if(_At.title.equals(s))
                            return true;
                    }
                }
            } catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
            return false;
        }
        /**
         * Fetches the events between _start and _end (ms) and appends them to the current rows.
         * Callers that want a fresh list call Clear first.
         */
        public void GetEventList(final long _start, final long _end) {
            try {
                if(_IsGettingEventList)
                    return;
                _IsGettingEventList = true;
                // Here only a fresh search from the search page empties the list first (Refresh
                // and the delete empty it before calling). "Load more" appends to the current rows.
                if(EventFragmentOld._isFromSearchEvent)
                    Clear();

                new Tools.SafeThread(EventFragmentOld._this.getActivity(), Tools.GetFunctionName(new Object() {
                }.getClass())) {
                    // The page is collected here and joins _EventList on the UI thread.
                    private ArrayList<AlertEvent> _Page = new ArrayList<AlertEvent>();

                    @Override
                    public void Processor() {
                        try {
                            Tools.Log_2.Print(2, "EventList UTCTime : " + _start + " ~ " + _end);
                            // The waiting dialog shown here is closed in PostProcessorUI.
                            Tools.ShowWaitingDialog(EventFragmentOld._this.getActivity(), "", EventFragmentOld._this.getActivity().getString(R.string.loading));

                            if (EventFragmentOld._Tunnel == null)
                                return;
                            Thread.sleep(500);

                            // Returns null when the camera gives no answer. The channel argument
                            // is the filter value taken from the search page.
                            JSONArray eventResult = EventFragmentOld._Tunnel.GetEventList(EventFragmentOld._ChannelIndex, _start, _end, 0, 0, 0, 6000);

                            if (eventResult == null) {
                                EventFragmentOld._this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(EventFragmentOld._this.getContext(), EventFragmentOld._this.getActivity().getString(R.string.txtNoResponse), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            Tools.Log_2.Print(0, "GetEventList -> start : " + _start + "; end : " + _end + "; size : " + eventResult.length());
                            // A single entry with endflag 2 means another client is playing back
                            if (eventResult.length() == 1) {
                                try {
                                    // optInt gives 0 when endflag is missing, so only an explicit
                                    // 2 shows the warning, and no rows are added.
                                    if (eventResult.getJSONObject(0).optInt("endflag") == 2) {
                                        OneDayEventContent.this.showOtherPlaying();
                                        return;
                                    }
                                } catch (Exception ex) {
                                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                                    }.getClass());
                                }
                            }
                            // An empty page only shows a toast; the current rows stay.
                            if (eventResult.length() == 0) {
                                EventFragmentOld._this.getActivity().runOnUiThread (new Runnable(){
                                    @Override
                                    public void run() {
                                        Toast.makeText(EventFragmentOld._this.getContext(), EventFragmentOld._this.getActivity().getString(R.string.txtNoResultFound), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            for (int i = 0; i < eventResult.length(); i++) {
                                try {
                                    AlertEvent _event = new AlertEvent();
                                    JSONObject _eAlert = eventResult.getJSONObject(i);
                                    // The time comes from the base64 time_buffer field, decoded
                                    // into an STimeDay; getView formats the displayed time from
                                    // it. A missing field gives an empty string.
                                    byte[] timeBuffer = Tools.Base64ToBytes(_eAlert.optString("time_buffer", ""));
                                    _event.title = "";
                                    _event.channelDisplay = _eAlert.optInt("channel", -1);
                                    // JSON channels are one-based; channelDisplay keeps that value
                                    // for the label and channel holds the zero-based one. For
                                    // example, 3 gives CH03 and channel 2. A missing channel gives
                                    // -1, then -2, which the clamp below turns into 0.
                                    _event.channel = _event.channelDisplay - 1;
                                    _event.event = _eAlert.optInt("event", -1);
                                    _event.status = _eAlert.optInt("status", -1);
                                    _event.eventTime = new P2PCommand.STimeDay(timeBuffer);
                                    _event.eventUTCTime = _eAlert.optLong("utctime", 0);
                                    _event.eventLocalTime = _eAlert.optLong("localtime", 0);
                                    _event.timeOffset = _TimeZoneOffset;
                                    // The last event of a multi-entry page marks where "load more" continues
                                    if (eventResult.length() != 1 && i == eventResult.length() - 1) {
                                        // Exactly 160 entries marks a full page, so more may
                                        // exist: 160 gives true and 159 gives false. _More_EndTime
                                        // takes the last entry's time even when the channel filter
                                        // drops that entry.
                                        _this._ShowMore = eventResult.length() % 160 == 0;
                                        _More_EndTime = _event.eventUTCTime;
                                    }
                                    Log.i("jmh", i + " " + _event.eventUTCTime);
                                    if (_event.channel < 0)
                                        _event.channel = 0;
                                    // Titles combine the one-based channel with the UTC time in
                                    // whole seconds. For example, channel 2 and utctime
                                    // 1,234,567,000 give "2/1234567".
                                    if (EventFragmentOld._ChannelIndex < 0 || _event.channel == EventFragmentOld._ChannelIndex) {
                                        _event.title = _event.channelDisplay + "/" + _event.eventUTCTime / 1000;
                                        _Page.add(_event);
                                    }
                                } catch (Exception ex) {
                                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                                    }.getClass());
                                }
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }//Processor

                    @Override
                    public void PostProcessorUI() {
                        // Rows are added only here, on the UI thread, so the list the ListView
                        // reads is never changed from the worker.
                        _EventList.addAll(_Page);
                        if (_EventList.size() > 0)
                            eventListSort();
                        Tools.Log_2.Print(2, "Get Event List Count : " + _EventList.size());
                        Tools.CloseWaitingDialog();
                        OneDayEventContent.this.notifyDataSetChanged();
                        // The guard is released only here, after the rows are published.
                        _IsGettingEventList = false;
                    }//PostProcessorUI
                }.start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }//GetEventList

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Views are inflated only when no recycled row is passed in. Every branch below
                // sets visibility, text, padding and color again, because a recycled row may have
                // been the "load more" row.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(this._Parent);
                    convertView = inflater.inflate(R.layout.listitem_event_old, parent, false);

                    TextView name = (TextView) convertView.findViewById(R.id.li_event_time_text);
                    TextView year = (TextView) convertView.findViewById(R.id.li_event_info_text);
                    name.setTextSize(18);
                    name.setTextSize(16);
                }

                ImageView _img = (ImageView) convertView.findViewById(R.id.imageView4);
                TextView _name = (TextView) convertView.findViewById(R.id.li_event_time_text);
                TextView _info = (TextView) convertView.findViewById(R.id.li_event_info_text);
                _img.setVisibility(View.VISIBLE);
                _name.setVisibility(View.VISIBLE);
                _info.setVisibility(View.VISIBLE);
                _name.setPadding(0, 0, 0, 0);
                Log.i("dddd", position + "/" + _EventList.size());
                // This is the extra row counted by getCount. It hides the image, pads the text 290
                // px from the left and shows it in blue.
                if (position == _EventList.size()) {
                    if (_info != null) {
                        _img.setVisibility(View.GONE);
                        _name.setText(EventFragmentOld._this.getString(R.string.txtLoadMore));
                        _info.setText("");
                        _name.setPadding(290, 0, 0, 0);
                        _name.setTextColor(Color.BLUE);
                    }
                } else {
                    AlertEvent _event = _EventList.get(position);
                    if (_name != null && _info != null && _event != null) {
                        // The row shows the event's STimeDay time through the local calendar.
                        // MONTH is zero-based, hence the +1: March gives 2 + 1 = "03".
                        _LocalCalendar.setTimeInMillis(_event.eventTime.getTimeInMillis(true));
                        String _time_string = String.format("%04d/%02d/%02d %02d:%02d:%02d",
                                _LocalCalendar.get(Calendar.YEAR)
                                , _LocalCalendar.get(Calendar.MONTH) + 1
                                , _LocalCalendar.get(Calendar.DAY_OF_MONTH)
                                , _LocalCalendar.get(Calendar.HOUR_OF_DAY)
                                , _LocalCalendar.get(Calendar.MINUTE)
                                , _LocalCalendar.get(Calendar.SECOND));


                        // The label is the one-based channel padded to two digits, e.g. 3 gives
                        // "CH03".
                        _name.setText(String.format("CH%02d", _event.channelDisplay));
                        _info.setText(_time_string + "  " + AlertEvent.GetEventDescription(_event.event));
                        // Events marked as played show in light gray, the others in black.
                        if(!_event.hadPlayed){
                            _name.setTextColor(Color.BLACK);
                        } else {
                            _name.setTextColor(Color.LTGRAY);
                        }
                        if(!_event.hadPlayed){
                            _info.setTextColor(Color.BLACK);
                        } else {
                            _info.setTextColor(Color.LTGRAY);
                        }

                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
            return convertView;
        }//getView

        @Override
        public int getCount() {
            // One extra row is reported only when the total is a non-zero multiple of 160. For
            // example, 0 gives 0, 159 gives 159, 160 gives 161 and 320 gives 321. A load that
            // brings the total to 260 drops the "load more" row.
            if (_EventList.size() == 0)
                return 0;
            // A full page (multiple of 160) gets an extra "load more" row
            if (_EventList.size() % 160 == 0)
                return _EventList.size() + 1;
            else
                return _EventList.size();
        }//getCount

        @Override
        public Object getItem(int position) {
            return _EventList.get(position);
        }

        /**
         * Empties the rows and redraws at once. It also resets _isFromSearchEvent so the next
         * GetEventList does not clear again.
         */
        public void Clear() {
            try {
                _EventList.clear();
                this.notifyDataSetChanged();
                _isFromSearchEvent = false;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }//Clear

        private void eventListSort() {
            try {
                Collections.sort(_EventList, new Comparator<AlertEvent>() {
                    @Override
                    public int compare(AlertEvent lhs, AlertEvent rhs) {

                        // Arguments are compared right to left, giving descending UTC time (newest
                        // first).
                        return Long.compare(rhs.eventUTCTime, lhs.eventUTCTime);
                    }
                });
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }

        /**
         * Shown when the camera answers with the single endflag 2 entry. The dialog only informs;
         * OK just closes it.
         */
        private void showOtherPlaying() {
            try {
                EventFragmentOld._this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new AlertDialog.Builder(EventFragmentOld._this.getActivity())
                                    .setTitle(EventFragmentOld._this.getString(R.string.tips_warning))
                                    .setMessage(EventFragmentOld._this.getString(R.string.txtOtherPlaying))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                });
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    }//OneDayEventContent
}
