/*
 * Robolectric tests that drive LiveViewActivity end to end against the camera found by
 * StandInCamera.Find, checking frames, status text, channels, audio, talk, PTZ, zoom, snapshots,
 * the album and the light and alarm panels. Before each test, openLiveView sets up CameraSet,
 * builds MainActivity, adds the camera and taps its list row, then builds LiveViewActivity from
 * the intent that tap started. After each test, leaveLiveView closes the activity and clears the
 * static DatabaseManager and CameraSet state, so the next test starts clean. Most checks poll
 * through waitFor, which advances real time and the paused main looper together.
 */
package com.jaldemex.mycamview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tutk.IOTC.StandInCamera;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {
	static final String UID = "STANDINCAM0000000001";
	MainActivity main;
	ActivityController<LiveViewActivity> c;
	LiveViewActivity a;

	/**
	 * Each step sleeps for real so background threads can run, then runs main-looper work due
	 * within those 10 ms. The time is rounded up to a multiple of 10: waitFor(15) takes two steps,
	 * about 20 ms. A value of zero or less does nothing.
	 */
	static void waitFor(int ms) throws Exception {
		for (int t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The stand-in camera's row in the camera list. */
	static int row() {
		// The loop has no upper bound and ends only when it finds the row, so it relies on
		// AddDevice having stored the device. Only channel 0 matches.
		for (int i = 0; ; i++) {
			DeviceInfo d = (DeviceInfo) DatabaseManager.Get(i);
			if (UID.equals(d.UID) && d.ChannelIndex == 0)
				return i;
		}
	}

	/** Waits until the monitor shows a frame whose centre is the given colour. */
	boolean showsColour(int colour) throws Exception {
		ImageView v = a.findViewById(R.id.monitor);
		// Polls 80 times at 100 ms, about 8 s in all. A drawable that is not a BitmapDrawable
		// counts as no frame yet.
		for (int t = 0; t < 8000; t += 100) {
			waitFor(100);
			Bitmap b = v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
			if (b != null) {
				int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
				// Each channel may differ by less than 40. For Color.RED, a centre red of 220
				// passes (35 off) and 210 fails (45 off).
				if (Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.green(p) - Color.green(colour)) < 40 && Math.abs(Color.blue(p) - Color.blue(colour)) < 40)
					return true;
			}
		}
		// Returning false after the time budget makes the caller's assertTrue fail instead of
		// hanging.
		return false;
	}

	/** The start (the splash's CameraSet.Initial, the camera list with the stand-in camera added as AddDeviceActivity adds it), then a tap on it. */
	@Before
	public void openLiveView() throws Exception {
		CameraSet.Initial(0, 4, 3000);
		DatabaseManager._SystemInfo._IsDebuggerMode = false;	// as the app starts
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The device is added after MainActivity is set up, and the one-second wait lets the list
		// show the new row before row() is clicked.
		MainActivity.AddDevice(new DeviceInfo(0L, UID, "cam", UID, "admin", "123456", "", 180, 2, 0, null));
		waitFor(1000);
		shadowOf((ListView) main.findViewById(R.id.lstCameraList)).performItemClick(row());
		// The intent started by the row click is what carries the chosen camera into
		// LiveViewActivity.
		c = Robolectric.buildActivity(LiveViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		a = c.get();
	}

	@After
	public void leaveLiveView() throws Exception {
		// A test that already finished the activity, such as a back press, is not paused and
		// stopped a second time.
		if (!a.isFinishing())
			c.pause().stop();
		for (int t = 0; t < 5000 && !a.isFinishing(); t += 100)
			waitFor(100);
		// Removing the device and clearing CameraSet undo openLiveView, so the next test's
		// AddDevice and Initial start from empty state.
		DatabaseManager.Remove(UID, 0);
		CameraSet.Clear();
	}

	@Test
	public void livePictureAndStatusLine() throws Exception {
		assertTrue(showsColour(Color.RED));
		TextView quality = a.findViewById(R.id.txtQuality);
		// The quality text can take several seconds to reach its final value, so it is polled for
		// up to 8 s.
		for (int t = 0; t < 8000 && !quality.getText().toString().equals("Quality: Good"); t += 100)
			waitFor(100);	// the FPS is counted over 3 s
		assertEquals("Quality: Good", quality.getText().toString());
		assertEquals(a.getString(R.string.connstus_connected), ((TextView) a.findViewById(R.id.txtConnectionStatus)).getText().toString());
		// These are exact string matches, so changing the label format or the frame size breaks
		// them.
		assertEquals("Resolution : 160x120", ((TextView) a.findViewById(R.id.txtResolution)).getText().toString());
	}

	@Test
	public void switchChannelByRadioAndMenu() throws Exception {
		assertTrue(showsColour(Color.RED));
		// Channel 2 is polled until its tunnel is connected. Clicking radioCh2 before that would
		// leave no green frame to wait for.
		for (int t = 0; t < 8000 && !CameraSet.GetTunnel(UID).IsConnected(2); t += 100)
			waitFor(100);	// the other channels open after the first one shows
		a.findViewById(R.id.radioCh2).performClick();
		assertTrue(showsColour(Color.GREEN));
		a.findViewById(R.id.iv_Channel).performClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The channel menu's ListView sits inside the dialog's decor view, so findList searches
		// for it. Item 2 is expected to show the blue picture.
		shadowOf(findList(menu.getWindow().getDecorView())).performItemClick(2);
		assertTrue(showsColour(Color.BLUE));
	}

	/**
	 * A depth-first search that returns the first ListView in pre-order, or null when the tree has
	 * none.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	@Test
	public void listenOnAndOff() throws Exception {
		// The listener may run on the thread that writes the AudioTrack, so the byte count is
		// atomic.
		AtomicLong written = new AtomicLong();
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> written.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			assertTrue(showsColour(Color.RED));
			a.findViewById(R.id.audioButton_portrait).performClick();
			waitFor(2000);
			long on = written.get();
			assertTrue("audio reached the AudioTrack", on > 0);
			a.findViewById(R.id.audioButton_portrait).performClick();
			// The 500 ms wait lets writes already under way finish before the count is sampled.
			// The next 1.5 s must then add nothing.
			waitFor(500);
			long off = written.get();
			waitFor(1500);
			assertEquals(off, written.get());
		} finally {
			// The listener is registered statically, so it is removed even on failure to keep
			// later tests from counting into it.
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}

	@Test
	public void talkOnAndOff() throws Exception {
		// The permission is granted before the microphone click.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(showsColour(Color.RED));
		StandInCamera cam = StandInCamera.Find(UID);
		long before = cam.TalkBytes();
		a.findViewById(R.id.microphoneButton_portrait).performClick();
		waitFor(2000);
		assertTrue("the camera hears the talk", cam.TalkBytes() > before);
		a.findViewById(R.id.microphoneButton_portrait).performClick();
		waitFor(500);
		long off = cam.TalkBytes();
		waitFor(1000);
		assertEquals(off, cam.TalkBytes());
	}

	@Test
	public void ptzBySwipeAndPinchZoom() throws Exception {
		assertTrue(showsColour(Color.RED));
		ImageView m = a.findViewById(R.id.monitor);
		// Every event of one gesture shares the down time d. The swipe moves 140 px to the left
		// along y = 60.
		long d = SystemClock.uptimeMillis();
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_DOWN, 200, 60));
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_MOVE, 150, 60));
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_MOVE, 60, 60));
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_UP, 60, 60));
		waitFor(500);
		byte[] ptz = StandInCamera.Find(UID).LastIoctrl(4097);
		assertEquals("a swipe to the left turns the camera right (flipped)", 6, ptz[0]);
		d = SystemClock.uptimeMillis();
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_DOWN, 140, 90));
		// The pointer index 1 is shifted into the action bits, which is how Android marks a second
		// finger going down. The fingers start 40 px apart and end 200 px apart.
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 90, 180, 90));
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_MOVE, 100, 90, 220, 90));
		m.dispatchTouchEvent(Launcher.motion(d, MotionEvent.ACTION_MOVE, 60, 90, 260, 90));
		float[] v = new float[9];
		// Index 0 of the matrix values is the x scale, so a value above 1.5 means the picture was
		// enlarged.
		m.getImageMatrix().getValues(v);
		assertEquals(ImageView.ScaleType.MATRIX, m.getScaleType());
		assertTrue("spread fingers zoom in", v[0] > 1.5f);
	}

	@Test
	public void snapshotAlbumViewer() throws Exception {
		assertTrue(showsColour(Color.RED));
		// The folder is emptied first so that exactly one file can be counted after the snapshot.
		new File(MainActivity._SaveImageDir).mkdirs();
		for (File f : new File(MainActivity._SaveImageDir).listFiles())
			f.delete();
		a.findViewById(R.id.snapshotButton_portrait).performClick();
		// The folder is listed right after the click with no wait, so the snapshot must be written
		// before performClick returns.
		String[] files = new File(MainActivity._SaveImageDir).list();
		assertEquals(1, files.length);
		assertTrue(files[0].endsWith(".jpg"));
		a.findViewById(R.id.albumButton_portrait).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		PhotoThumbnailsActivity t = Robolectric.buildActivity(PhotoThumbnailsActivity.class, album).setup().get();
		GridView grid = t.findViewById(R.id.PhoneImageGrid);
		assertEquals(1, grid.getAdapter().getCount());
		// populateItems lays out the grid so getChildAt(0) exists for the click.
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent view = shadowOf(t).getNextStartedActivity();
		PhotoViewerActivity pv = Robolectric.buildActivity(PhotoViewerActivity.class, view).setup().get();
		ViewPager pager = pv.findViewById(R.id.awesomepager);
		ImageView page = pager.getChildAt(0).findViewById(R.id.imageId);
		Bitmap b = ((BitmapDrawable) page.getDrawable()).getBitmap();
		// (80, 60) is the centre of a 160x120 frame. The limit of 200 leaves room for JPEG loss.
		assertTrue(Color.red(b.getPixel(80, 60)) > 200);
	}

	@Test
	public void aReusedAlbumCellShowsItsOwnPhoto() throws Exception {
		File dir = new File(MainActivity._SaveImageDir);
		dir.mkdirs();
		for (File f : dir.listFiles())
			f.delete();
		int[] colours = { Color.RED, Color.GREEN };
		for (int i = 0; i < 2; i++) {
			Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
			b.eraseColor(colours[i]);
			try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".jpg"))) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		a.findViewById(R.id.albumButton_portrait).performClick();
		PhotoThumbnailsActivity t = Robolectric.buildActivity(PhotoThumbnailsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		GridView grid = t.findViewById(R.id.PhoneImageGrid);
		View first = grid.getAdapter().getView(0, null, grid);
		// Passing the first cell as convertView tests reuse. A cell that kept its old image would
		// still be red, not green.
		ImageView reused = (ImageView) grid.getAdapter().getView(1, first, grid);	// scrolled: the first cell shows the second photo
		Bitmap b = ((BitmapDrawable) reused.getDrawable()).getBitmap();
		assertTrue(Color.green(b.getPixel(40, 30)) > 200 && Color.red(b.getPixel(40, 30)) < 60);
	}

	@Test
	public void whiteLightOnOff() throws Exception {
		assertTrue(showsColour(Color.RED));
		View light = a.findViewById(R.id.whiteLight_portrait);
		// The light button stays hidden until the camera answers, so it is polled for up to 5 s.
		for (int t = 0; t < 5000 && light.getVisibility() != View.VISIBLE; t += 100)
			waitFor(100);
		assertEquals(View.VISIBLE, light.getVisibility());
		// The tag holds the light state as 0 or 1, and 1 - before is the toggled state: a before
		// of 0 expects 1.
		int before = (int) light.getTag();
		light.performClick();
		waitFor(1600);	// clicks within 1.5 s are ignored
		assertEquals(1 - before, StandInCamera.Find(UID).LastIoctrl(1795)[4]);
		assertEquals(1 - before, light.getTag());
		light.performClick();
		// The earlier 1.6 s wait already puts this second click outside the 1.5 s window.
		waitFor(1000);
		assertEquals(before, StandInCamera.Find(UID).LastIoctrl(1795)[4]);
		assertEquals(before, light.getTag());
	}

	@Test
	public void menuPanelsShowTheCamerasStateAndTheAlarmSwitchReachesIt() throws Exception {
		assertTrue(showsColour(Color.RED));
		View whiteLight = a.findViewById(R.id.whiteLight_portrait);
		for (int t = 0; t < 5000 && whiteLight.getVisibility() != View.VISIBLE; t += 100)
			waitFor(100);	// the camera answered the light support query
		// The light is switched on first so the light panel's switch has a state to show later.
		whiteLight.performClick();	// the camera's light goes on
		waitFor(500);
		a.findViewById(R.id.extMenu_portrait).performClick();
		View move = a.findViewById(R.id.moveButton_portrait), light = a.findViewById(R.id.lightButton_portrait), alarm = a.findViewById(R.id.alarm_portrait);
		assertTrue(move.isEnabled() && light.isEnabled() && alarm.isEnabled());
		move.performClick();
		waitFor(500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pir_Layout).getVisibility());
		assertTrue("the camera's PIR level is mid", a.findViewById(R.id.pir_MidButton_portrait).isSelected());
		assertFalse(a.findViewById(R.id.pir_LowButton_portrait).isSelected() || a.findViewById(R.id.pir_HighButton_portrait).isSelected());
		assertTrue(move.isEnabled());
		light.performClick();
		waitFor(500);
		assertEquals(View.GONE, a.findViewById(R.id.pir_Layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.light_Layout).getVisibility());
		assertTrue(((Switch) a.findViewById(R.id.light_Switch)).isChecked());
		alarm.performClick();
		waitFor(500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.alarm_Layout).getVisibility());
		Switch alarmSwitch = a.findViewById(R.id.alarm_Switch);
		assertFalse(alarmSwitch.isChecked());
		alarmSwitch.performClick();
		waitFor(500);
		// The alarm switch starts off, so one click should send the value 1 to the camera.
		assertEquals(1, StandInCamera.Find(UID).LastIoctrl(1108)[4]);
	}

	@Test
	public void leavingStoresTheLastFrame() throws Exception {
		assertTrue(showsColour(Color.RED));
		// After the back press, leaveLiveView sees the activity finishing and skips its own pause
		// and stop.
		a.onBackPressed();
		for (int t = 0; t < 5000 && !a.isFinishing(); t += 100)
			waitFor(100);
		assertTrue(a.isFinishing());
		ListView list = main.findViewById(R.id.lstCameraList);
		shadowOf(list).populateItems();
		// row() gives the device's list position, which matches the child index here because
		// populateItems has laid out the list's rows.
		Bitmap b = ((BitmapDrawable) ((ImageView) list.getChildAt(row()).findViewById(R.id.imgSnapshot)).getDrawable()).getBitmap();
		assertTrue(Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) > 200);
	}
}
