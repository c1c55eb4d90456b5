/*
 * Robolectric tests of the event list and what it leads to: search, playback and deleting a
 * recording, against the cameras named by CAM4 and CAM1, with channel 0 connected through
 * CameraSet. openList registers the device if needed, creates the camera, sets
 * SearchEventActivity._Channel and opens EventListActivity; follow and back then move between the
 * list and the activity it starts with the lifecycle calls the system would make. The camera
 * answers on other threads, so waitFor sleeps real time while moving the main looper's clock in 10
 * ms steps, letting both the replies and the UI updates they post happen.
 */
package com.jaldemex.mycamview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The event list, event search, playback and deleting a recording, against the stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	/**
	 * CAM4 has four channels and CAM1 one: a day of CAM1 events fits in a page, CAM4's does not.
	 */
	static final String CAM4 = "STANDINCAM0000000001", CAM1 = "STANDINCAM0000000002";
	/**
	 * Milliseconds: 600000 is 10 minutes, 60000 one minute.
	 */
	static final long TEN_MIN = 600000L, MIN = 60000L;

	ActivityController<EventListActivity> list;
	ListView lv;

	/**
	 * Each step sleeps 10 ms for other threads and then runs the main looper's due work for 10 ms
	 * of its clock; 2500 gives 250 steps.
	 */
	static void waitFor(int ms) throws Exception {
		for (int t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Opens the event list of a camera; channel is what an earlier search left (-1: all). */
	void openList(String uid, int channel) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CameraSet.Initial(0, 4, 3000);
		// Adds the device only when no channel-0 entry exists, so a second openList for the same
		// UID adds no duplicate.
		if (DatabaseManager.Get(uid, 0) == null)
			DatabaseManager.Add(new DeviceInfo(0L, uid, "cam", uid, "admin", "123456", "", 180, 2, 0, null));
		CameraSet.CreateCamera(host, uid, 0, "admin", "123456");
		// Gives the tunnel a second to connect before the list asks for events.
		waitFor(1000);
		SearchEventActivity._Channel = channel;
		Intent i = new Intent(host, EventListActivity.class).putExtra("dev_uid", uid).putExtra("camera_channel", 0);
		list = Robolectric.buildActivity(EventListActivity.class, i).setup();
		lv = list.get().findViewById(R.id.eventListView);
		// Time for the first page of events to arrive and be shown.
		waitFor(2500);
	}

	AlertEvent row(int n) {
		return (AlertEvent) lv.getAdapter().getItem(n);
	}

	/** Starts the activity the list asked for and hands control to it. */
	<T extends Activity> ActivityController<T> follow(Class<T> cls) {
		// Reads the start the list asked for and checks its target; pause, build, then stop
		// follows the system's order, where the old screen stops only after the new one is shown.
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		list.pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		list.stop();
		return c;
	}

	/**
	 * Tears the child screen down and brings the list back through restart and resume, where the
	 * list decides whether to search again.
	 */
	void back(ActivityController<? extends Activity> c) {
		c.pause().stop().destroy();
		list.restart().resume();
	}

	@Test
	public void eventListNewestFirstWithTimeAndType() throws Exception {
		openList(CAM1, -1);
		int n = lv.getAdapter().getCount();
		// One event every 10 minutes for a day is 144; one more or one less is allowed for where
		// now falls against the 10-minute grid.
		assertTrue("a day of events every 10 minutes: " + n, n >= 143 && n <= 145);
		long newest = row(0).eventUTCTime;
		// The newest event lies on the 10-minute grid and is at most 10 minutes and 30 s old.
		assertEquals(0, newest % TEN_MIN);
		assertTrue(System.currentTimeMillis() - newest < TEN_MIN + 30000);
		for (int i = 0; i < n; i++) {
			AlertEvent e = row(i);
			assertEquals(newest - i * TEN_MIN, e.eventUTCTime);
			assertEquals(0, e.channel);
			// The type alternates with the grid slot: slot 1000 gives 1, slot 1001 gives 3.
			assertEquals(e.eventUTCTime / TEN_MIN % 2 == 0 ? 1 : 3, e.event);
		}
		TextView time = lv.getAdapter().getView(0, null, lv).findViewById(R.id.li_event_info_text);
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(newest)) + "  " + AlertEvent.GetEventDescription(row(0).event), time.getText().toString());
		list.pause().stop().restart().resume();	// back from another page, no new search
		waitFor(2500);
		// A restart with no search pending keeps the same rows.
		assertEquals(n, lv.getAdapter().getCount());
	}

	@Test
	public void fullPageLoadsMoreAndEmptyRangeSaysNoEvents() throws Exception {
		openList(CAM4, -1);	// 4 channels: more than a page (160) of events a day
		// A page of 160 events plus the "load more" row gives 161.
		assertEquals(161, lv.getAdapter().getCount());
		long last = row(0).eventUTCTime;
		shadowOf(lv).performItemClick(160);	// the "load more" row
		Thread.sleep(2500);	// the page has arrived; the rows change only when the UI thread runs
		assertEquals(161, lv.getAdapter().getCount());
		waitFor(2500);
		// A second page of 160 plus the "load more" row gives 321.
		assertEquals(321, lv.getAdapter().getCount());
		// the next page is the events right after the first (listed before it, newest first)
		assertEquals(last, row(160).eventUTCTime);
		// The new page goes above the old one: the old first row moves to 160, and row 159, the
		// oldest new event, is less than 10 minutes newer than it, so the pages join without a
		// gap.
		assertTrue(row(159).eventUTCTime > last && row(159).eventUTCTime - last < TEN_MIN);

		// A one-hour window three days back; _isFromSearchEvent makes the restart run a search,
		// which finds nothing and shows the no-result toast.
		SearchEventActivity._StartTime = System.currentTimeMillis() - 3 * 24 * 60 * MIN;
		SearchEventActivity._EndTime = SearchEventActivity._StartTime + 60 * MIN;	// nothing kept that old
		EventFragmentOld._isFromSearchEvent = true;
		list.pause().stop().restart().resume();
		waitFor(2500);
		assertEquals(list.get().getString(R.string.txtNoResultFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchReplacesListAndRefusesEndBeforeStart() throws Exception {
		openList(CAM4, -1);
		assertTrue(lv.getAdapter().getCount() > 100);
		// t0 is the 10-minute boundary 18 slots (three hours) before now, so the hour from t0 is
		// wholly in the past.
		long t0 = (System.currentTimeMillis() / TEN_MIN - 18) * TEN_MIN;
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		list.get().findViewById(R.id.btn_EventSearch).performClick();
		ActivityController<SearchEventActivity> s = follow(SearchEventActivity.class);
		((EditText) s.get().findViewById(R.id.edtStartTime)).setText(f.format(new Date(t0 + 60 * MIN)));
		((EditText) s.get().findViewById(R.id.edtEndTime)).setText(f.format(new Date(t0)));
		// A start an hour after the end is refused with a toast, and the search screen stays open.
		s.get().findViewById(R.id.btnOK).performClick();
		assertEquals(s.get().getString(R.string.tips_search_end_before_start), ShadowToast.getTextOfLatestToast());
		assertFalse(s.get().isFinishing());

		((EditText) s.get().findViewById(R.id.edtStartTime)).setText(f.format(new Date(t0)));
		((EditText) s.get().findViewById(R.id.edtEndTime)).setText(f.format(new Date(t0 + 60 * MIN)));
		((Spinner) s.get().findViewById(R.id.spinChannel)).setSelection(2);
		// Spinner position 2 picks channel 2, which the events report as channel 1, as the checks
		// below show.
		s.get().findViewById(R.id.btnOK).performClick();
		assertTrue(s.get().isFinishing());
		back(s);
		waitFor(2500);
		// channel 2 (index 1) has its events at t0 + 1, 11, ... 51 minutes
		assertEquals(6, lv.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			// Newest first: i = 0 gives t0 + 51 min and i = 5 gives t0 + 1 min.
			assertEquals(t0 + (51 - 10 * i) * MIN, row(i).eventUTCTime);
			assertEquals(1, row(i).channel);
		}
	}

	@Test
	public void playbackPauseResumeEndAndBack() throws Exception {
		openList(CAM4, -1);
		// Picks the first row of channel 1 so the frame colour checked below belongs to that
		// channel.
		int r = 0;
		while (row(r).channel != 1)
			r++;
		AlertEvent ev = row(r);
		shadowOf(lv).performItemClick(r);
		ActivityController<PlaybackActivity> p = follow(PlaybackActivity.class);
		PlaybackActivity a = p.get();
		ImageView monitor = a.findViewById(R.id.monitor);
		TextView now = a.findViewById(R.id.txt_now_time);
		waitFor(1500);
		Bitmap b = ((BitmapDrawable) monitor.getDrawable()).getBitmap();
		// Each channel's video is a flat colour; the centre pixel must match it in each of its
		// three components within 40, e.g. channel 1 expects green 0x7F.
		int expected = new int[] { 0x7F0000, 0x007F00, 0x00007F, 0x7F7F00 }[ev.channel];
		int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
		for (int sh = 0; sh < 24; sh += 8)
			assertEquals(expected >> sh & 0xFF, px >> sh & 0xFF, 40);

		// While paused the time text must not move over 1.5 s; after resuming, 7 s is enough to
		// reach the end of the recording and its toast.
		a.findViewById(R.id.play_and_pause).performClick();
		waitFor(500);
		String paused = now.getText().toString();
		waitFor(1500);
		assertEquals(paused, now.getText().toString());
		a.findViewById(R.id.play_and_pause).performClick();
		waitFor(7000);
		assertEquals(a.getString(R.string.tips_play_record_end), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.play_and_pause).performClick();
		waitFor(1500);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// Byte 0 of the last command 794 the camera got must be the channel plus one, and byte 4
		// must be 1.
		byte[] stop = StandInCamera.Find(CAM4).LastIoctrl(794);
		assertEquals(ev.channel + 1, stop[0]);
		assertEquals(1, stop[4]);
	}

	@Test
	public void playbackStopsWhenLeftAndPlaysAgainOnReturn() throws Exception {
		openList(CAM1, -1);
		shadowOf(lv).performItemClick(0);
		ActivityController<PlaybackActivity> p = follow(PlaybackActivity.class);
		waitFor(1500);
		p.pause().stop();	// the home key
		// Leaving the screen sends command 794 with byte 4 at 1; coming back sends it with 0x10.
		assertEquals(1, StandInCamera.Find(CAM1).LastIoctrl(794)[4]);
		p.restart().resume();
		waitFor(1500);
		assertEquals(0x10, StandInCamera.Find(CAM1).LastIoctrl(794)[4]);
		p.pause().stop().destroy();
	}

	@Test
	public void playbackPlaysAgainAfterItsEndAndItsRecordingIsDeleted() throws Exception {
		openList(CAM4, -1);
		int r = 0;
		while (row(r).channel != 0)	// its stop is answered on the first channel the command poller reads
			r++;
		AlertEvent ev = row(r);
		shadowOf(lv).performItemClick(r);
		ActivityController<PlaybackActivity> p = follow(PlaybackActivity.class);
		PlaybackActivity a = p.get();
		waitFor(7000);
		assertEquals(a.getString(R.string.tips_play_record_end), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.play_and_pause).performClick();	// plays again from the start
		waitFor(3000);
		assertEquals("00:05", ((TextView) a.findViewById(R.id.txt_total_time)).getText().toString());
		assertNotEquals("00:00", ((TextView) a.findViewById(R.id.txt_now_time)).getText().toString());
		waitFor(4000);	// to the end again
		a.onBackPressed();
		back(p);
		// Long-presses the row just played and confirms; its title must then be gone from every
		// row but the last.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, r, r);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(2500);
		assertEquals("Delete PlayBack history OK.", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < lv.getAdapter().getCount() - 1; i++)	// the last row loads more
			assertNotEquals(ev.title, row(i).title);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePlaybackOfAGoneRecordingSaysSo() throws Exception {
		openList(CAM4, -1);
		// The recording is deleted through the tunnel before it is opened, so playback in the
		// landscape layout finds nothing and shows the timeout tip in tv.
		assertTrue(EventFragmentOld._Tunnel.DeletePlayback(row(0).channel, row(0).eventTime, 1, 3000));	// e.g. from another phone
		shadowOf(lv).performItemClick(0);
		ActivityController<PlaybackActivity> p = follow(PlaybackActivity.class);
		waitFor(1500);
		assertEquals(p.get().getString(R.string.tips_play_record_timeout), ((TextView) p.get().findViewById(R.id.tv)).getText().toString());
		p.pause().stop().destroy();
	}

	@Test
	public void deleteRecordingByLongPress() throws Exception {
		// Starts as if an earlier search had left channel 3.
		openList(CAM4, 3);
		int n = lv.getAdapter().getCount();
		AlertEvent ev = row(3);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();	// the button's click
		assertEquals("the click does not wait for the camera", n, lv.getAdapter().getCount());
		waitFor(2500);
		assertEquals("Delete PlayBack history OK.", ShadowToast.getTextOfLatestToast());
		assertEquals(n - 1, lv.getAdapter().getCount());
		for (int i = 0; i < n - 1; i++)
			assertNotEquals(ev.title, row(i).title);
		// A query of one second either side asks the camera itself, so the check covers the
		// recording and not only the row.
		JSONArray left = EventFragmentOld._Tunnel.GetEventList(ev.channel, ev.eventUTCTime - 1000, ev.eventUTCTime + 1000, 0, 0, 0, 3000);
		for (int i = 0; i < left.length(); i++)
			assertNotEquals(ev.eventUTCTime, left.getJSONObject(i).optLong("utctime"));
	}
}
