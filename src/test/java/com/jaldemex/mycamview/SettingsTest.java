/*
 * Robolectric tests that walk from the camera list into the settings, Wi-Fi, recording schedule,
 * firmware update, tutorial and support screens. They check what each screen shows and which
 * requests reach the camera, read back with StandInCamera.Find(uid).LastIoctrl(type). mainWith
 * sets mycamview.cameras and adds the one camera, openSettings opens row 0's settings and waits
 * for the panels, and next builds whatever activity the previous one started and remembers its
 * controller in below. runUntil advances real time and the main looper together, because answers
 * arrive on other threads; readersDone waits out SendCommand's short-lived reply readers before
 * the next request.
 */
package com.jaldemex.mycamview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.tutk.IOTC.StandInCamera;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Camera settings and help, each job from the camera list or the main screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The camera list, built by mainWith or by a test itself.
	 */
	private MainActivity main;
	/**
	 * The controller of the activity next() built last; tests use it to pause, stop or restart
	 * that page.
	 */
	private ActivityController<?> below;

	@Before
	public void emptyList() {
		// Removes row 0 by uid and channel until the list is empty, so each test starts with no
		// stored cameras.
		while (DatabaseManager.DataCount() > 0) {
			DeviceInfo d = (DeviceInfo) DatabaseManager.Get(0);
			DatabaseManager.Remove(d.UID, d.ChannelIndex);
		}
	}

	@After
	public void tearDown() {
		DatabaseManager._SystemInfo._IsDebuggerMode = false;
		// The tutorial test switches the default locale to Japanese; this puts it back.
		Locale.setDefault(Locale.US);
		CameraSet.Clear();
		System.clearProperty("mycamview.cameras");
	}

	static void runUntil(BooleanSupplier done, int ms) throws Exception {
		// Polls every 20 ms, sleeping in real time and advancing the main looper by the same 20
		// ms; a limit of 15000 allows up to 750 rounds. The condition is checked once more after
		// the loop, so one that turns true in the last round still passes.
		for (int t = 0; t < ms && !done.getAsBoolean(); t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The camera list holding the stand-in camera uid (fresh state: a setting of its own). */
	private void mainWith(String uid, boolean exists) throws Exception {
		// When exists is false, the property names a different camera, so uid is not among the
		// cameras it lists; noAnswerShowsTheTimeoutMessage relies on this.
		System.setProperty("mycamview.cameras", (exists ? uid : "STANDINCAMOTHER00001") + ":123456:4");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Adds the camera as the only row, at position 0, which openSettings clicks.
		MainActivity.AddDevice(new DeviceInfo(0L, uid, "cam", uid, "admin", "123456", "", 180, 2, 0, null));
		if (exists)
			runUntil(() -> CameraSet.GetTunnel(uid) != null && CameraSet.GetTunnel(uid).IsConnected(0), 15000);
	}

	/**
	 * Starts what `from` started; the one below is stopped first (the system stops it just after):
	 * the settings page stops listening to the tunnel in onStop, and while it listens
	 * P2PTunnel.SendCommand starts a reader for each plain command's answer, which the next page's
	 * requests would lose at random.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Activity from, ActivityController<?> fromController) throws Exception {
		// Takes the next intent that from started; the activity class is read from its component.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (fromController != null)
			fromController.pause().stop();
		// Built with that intent so the page receives its extras, and setup runs it through to
		// resumed.
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		// Overwritten on every call, so a test that needs an earlier page's controller must save
		// it first.
		below = c;
		return c.get();
	}

	/** Camera list → Settings of row 0; waits until the panels are built from the camera's answers. */
	private AdvancedSettingActivity openSettings() throws Exception {
		ListView list = main.findViewById(R.id.lstCameraList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnSetting).performClick();
		AdvancedSettingActivity a = next(main, null);
		// The quality spinner's adapter and the visible light panel together show that the
		// camera's answers have been applied; the 10 s limit allows for slow answers.
		runUntil(() -> ((Spinner) a.findViewById(R.id.spinVideoQuality)).getAdapter() != null
				&& a.findViewById(R.id.layout_lightsettings).getVisibility() == View.VISIBLE, 10000);
		return a;
	}

	/** SendCommand's reply readers (see next) live up to 3 s: a user's next request comes later. */
	private static void readersDone() throws Exception {
		// Waits 3.2 s of wall time, just over the 3 s reader lifetime. The 4000 ms limit passed to
		// runUntil leaves room, so it never times out first.
		long end = System.currentTimeMillis() + 3200;
		runUntil(() -> System.currentTimeMillis() > end, 4000);
	}

	private static int spin(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsLoadFromTheCameraAndOkStoresTheChanges() throws Exception {
		String uid = "STANDINCAMSETTING001";
		mainWith(uid, true);
		AdvancedSettingActivity a = openSettings();
		assertEquals(2, spin(a, R.id.spinVideoQuality));	// the camera's quality 3, 1-based
		assertEquals("127.0.0.1", text(a, R.id.txtIpAddress));
		assertEquals("255.0.0.0", text(a, R.id.txtNetMask));
		assertTrue(text(a, R.id.txtDeviceModel).length() > 0);
		// The camera's timer as shown: 18:00 to 06:00.
		assertEquals("18:00--06:00", text(a, R.id.edtTimer));

		((Spinner) a.findViewById(R.id.spinVideoQuality)).setSelection(0);
		((Spinner) a.findViewById(R.id.spinDimmer)).setSelection(40);
		((Spinner) a.findViewById(R.id.spinTPNSInterval)).setSelection(4);
		a.findViewById(R.id.edtTimer).performClick();
		AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
		// Idles so the timer dialog's list lays out its day rows before getChildAt is called.
		shadowOf(Looper.getMainLooper()).idle();
		ListView days = timer.findViewById(R.id.list);
		days.getChildAt(1).findViewById(R.id.layout_repeat).performClick();	// Monday off
		timer.findViewById(R.id.btnOK).performClick();
		a.findViewById(R.id.btnOK).performClick();
		// OK sends the changes and finishes the page with the edit toast.
		runUntil(a::isFinishing, 5000);
		assertEquals(app.getString(R.string.tips_edit_camera_ok), ShadowToast.getTextOfLatestToast());

		// Reopening reads the settings back from the camera, and the selected positions must hold.
		a = openSettings();
		assertEquals(0, spin(a, R.id.spinVideoQuality));
		assertEquals(40, spin(a, R.id.spinDimmer));
		// After Monday was switched off, byte 29 of the camera's last 1799 request must be 0.
		assertEquals(0, StandInCamera.Find(uid).LastIoctrl(1799)[29]);
		// The interval picked at position 4 comes back as TpnsInterval 4 from the saved file.
		DatabaseManager.LoadData(MainActivity._DeviceInfoFile);
		assertEquals(4, DatabaseManager.Get(uid, 0).TpnsInterval);
	}

	@Test
	public void okBeforeTheLightAnswerLeavesTheCamerasLightSettings() throws Exception {
		String uid = "STANDINCAMSETTING007";
		mainWith(uid, true);
		ListView list = main.findViewById(R.id.lstCameraList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnSetting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The page is created, started and resumed with no wait, so OK is clicked before the
		// panels are filled.
		AdvancedSettingActivity a = Robolectric.buildActivity(AdvancedSettingActivity.class, intent).create().start().resume().get();
		a.findViewById(R.id.btnOK).performClick();	// before the camera's answers are shown
		runUntil(a::isFinishing, 5000);
		// No 1799 request at all, so the light settings stay as the camera had them.
		assertNull(StandInCamera.Find(uid).LastIoctrl(1799));
	}

	@Test
	public void noAnswerShowsTheTimeoutMessage() throws Exception {
		mainWith("STANDINCAMSETTING002", false);
		ListView list = main.findViewById(R.id.lstCameraList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnSetting).performClick();
		AdvancedSettingActivity a = next(main, null);
		// Gives the page up to 12 s to give up and finish with the timeout toast.
		runUntil(a::isFinishing, 12000);
		assertEquals(app.getString(R.string.tips_wifi_remote_device_timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void debugModeOffersForceRelayAndChoosingItReconnectsTheCamera() throws Exception {
		String uid = "STANDINCAMSETTING003";
		mainWith(uid, true);
		main.findViewById(R.id.btnAbout).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// Ten taps on the version text toggle debug mode, and the settings page then shows the
		// force-relay panel.
		for (int i = 0; i < 10; i++)
			about.findViewById(R.id.txtVersion).performClick();
		about.dismiss();
		AdvancedSettingActivity a = openSettings();
		assertEquals(View.VISIBLE, a.findViewById(R.id.panelForceRLYModeSetting).getVisibility());
		((Spinner) a.findViewById(R.id.spinForceRLYMode)).setSelection(0);
		// Position 0 turns force relay on: the tunnel must report it and reconnect with session
		// mode RLY.
		a.findViewById(R.id.btnOK).performClick();
		runUntil(a::isFinishing, 5000);
		assertTrue(CameraSet.GetTunnel(uid).GetForceRLYMode());
		runUntil(() -> CameraSet.GetTunnel(uid).IsConnected(0), 15000);
		assertEquals("RLY", CameraSet.GetTunnel(uid).GetSessionMode());
	}

	@Test
	public void wifiListPickAndPasswordReachTheCamera() throws Exception {
		String uid = "STANDINCAMSETTING004";
		mainWith(uid, true);
		AdvancedSettingActivity a = openSettings();
		// Saved before next() replaces below with the Wi-Fi page.
		ActivityController<?> settings = below;
		// Lets the settings page's reply readers expire so that the Wi-Fi page's requests get
		// their own answers.
		readersDone();
		a.findViewById(R.id.btnManageWiFiNetworks).performClick();
		WiFiSettingActivity w = next(a, settings);
		Spinner ssids = w.findViewById(R.id.spinWiFiSSID);
		// The camera lists three networks, and the one ending in -OFFICE is found by scanning
		// rather than by a fixed position.
		runUntil(() -> ssids.getAdapter() != null && ssids.getAdapter().getCount() == 3, 8000);
		int office = 0;
		while (!ssids.getAdapter().getItem(office).toString().endsWith("-OFFICE"))
			office++;
		ssids.setSelection(office);
		// Runs the selection listener, which fills in the signal text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("65%", text(w, R.id.txtWiFiSignal));
		w.findViewById(R.id.btnOK).performClick();	// secured, no password: refused
		assertFalse(w.isFinishing());
		assertNull(StandInCamera.Find(uid).LastIoctrl(834));

		EditText password = w.findViewById(R.id.edtWiFiPassword);
		password.setText("secret99");
		((CheckBox) w.findViewById(R.id.chbShowHiddenPassword)).setChecked(true);
		// Ticking the show-password box swaps in HideReturnsTransformationMethod.
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		w.findViewById(R.id.btnOK).performClick();
		assertTrue(w.isFinishing());
		runUntil(() -> StandInCamera.Find(uid).LastIoctrl(834) != null, 5000);
		// Layout of the 834 request: bytes 0–31 hold the SSID and 32–63 the password, both padded
		// and trimmed here; mode is at byte 64 and encryption at byte 65.
		byte[] req = StandInCamera.Find(uid).LastIoctrl(834);
		String ssid = ssids.getAdapter().getItem(office).toString();
		assertEquals(ssid, new String(req, 0, 32, StandardCharsets.UTF_8).trim());
		assertEquals("secret99", new String(req, 32, 32, StandardCharsets.UTF_8).trim());
		assertEquals(1, req[64]);	// mode, as the camera listed it
		assertEquals(6, req[65]);	// encryption
		// The settings page already shows the new SSID.
		assertEquals(ssid, text(a, R.id.txtWiFiSSID));
		settings.restart().resume();	// back on the settings page while the camera rejoins
		String connecting = app.getString(R.string.tips_wifi_connecting);
		// Allows up to 40 s for the status to leave "connecting". It must then match the tunnel's
		// status as MainActivity.GetConnectStatus words it.
		runUntil(() -> !connecting.equals(text(a, R.id.txtWiFiStatus)), 40000);
		assertEquals(MainActivity.GetConnectStatus(CameraSet.GetTunnel(uid), 0), text(a, R.id.txtWiFiStatus));
	}

	/**
	 * Clicks each listed row of the dialog's list, then the dialog's OK.
	 */
	private static void pick(AlertDialog dlg, int... rows) {
		ListView list = dlg.findViewById(R.id.lstSelectCam);
		for (int r : rows)
			list.performItemClick(list.getAdapter().getView(r, null, list), r, r);
		dlg.findViewById(R.id.btnSelectCamOk).performClick();
	}

	@Test
	public void recordingScheduleRefusesEachMissingOrWrongChoice() throws Exception {
		mainWith("STANDINCAMSETTING005", true);
		AdvancedSettingActivity a = openSettings();
		a.findViewById(R.id.pnlRecordSetting).performClick();
		RecordingSetting r = next(a, below);
		Button add = r.findViewById(R.id.btnAdd);
		// Each row gives what to set (nothing, cameras, weekdays, or from and end spinner
		// positions) and the toast Add must then give. Every step is refused and the page stays
		// open.
		String[][] steps = { { null, null, app.getString(R.string.tips_no_select_camera) },
				{ "camera", null, app.getString(R.string.tips_no_select_week) },
				{ "week", null, app.getString(R.string.tips_error_starttime_endtime_earlier) },
				{ "5", "6", app.getString(R.string.tips_error_starttime_endtime_same) },
				{ "5", "3", app.getString(R.string.tips_error_starttime_endtime_earlier) } };
		for (String[] s : steps) {
			if ("camera".equals(s[0])) {
				r.findViewById(R.id.btnSelectCamera).performClick();
				// Picks rows 0 and 2, which are shown as "1, 3".
				pick(ShadowAlertDialog.getLatestAlertDialog(), 0, 2);
			} else if ("week".equals(s[0])) {
				r.findViewById(R.id.btnSelectWeek).performClick();
				// Picks rows 1 and 3, which are shown as "Mon, Wed".
				pick(ShadowAlertDialog.getLatestAlertDialog(), 1, 3);
			} else if (s[0] != null) {
				((Spinner) r.findViewById(R.id.SpinFromTime)).setSelection(Integer.parseInt(s[0]));
				((Spinner) r.findViewById(R.id.SpinEndTime)).setSelection(Integer.parseInt(s[1]));
			}
			add.performClick();
			assertEquals(s[2], ShadowToast.getTextOfLatestToast());
			assertFalse(r.isFinishing());
		}
		assertEquals("1, 3", text(r, R.id.txtSelectCamera));
		assertEquals("Mon, Wed", text(r, R.id.txtSelectWeek));
		((Spinner) r.findViewById(R.id.SpinEndTime)).setSelection(10);
		// From position 5 to position 10 is accepted, and the page finishes.
		add.performClick();
		assertTrue(r.isFinishing());
	}

	/** The progress screen counts on its own for about a minute; its last message ends it. */
	private static void endProgress(FWUpdateDialog dlg) throws Exception {
		// Reads the private Download_Handler by reflection so the test need not wait out the
		// count.
		Field f = FWUpdateDialog.class.getDeclaredField("Download_Handler");
		f.setAccessible(true);
		((Handler) f.get(dlg)).sendEmptyMessage(100);
		// Idles the looper so the message is handled at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firmwareUpdateShowsTheCamerasAnswerAndSuccessLeavesForTheList() throws Exception {
		mainWith("STANDINCAMSETTING006", true);
		AdvancedSettingActivity a = openSettings();
		// While the settings page listens (SetGetCommandCallback, StartAllCommandCallback), its
		// reader thread takes every answer, the 1033 that FWUpdateDialog waits for among them: the
		// page has what it needs, so it stops listening here to keep the test deterministic.
		CameraSet.GetTunnel("STANDINCAMSETTING006").SetGetCommandCallback(null);
		// Lets earlier reply readers expire before the firmware requests start.
		readersDone();
		String[][] answers = { { app.getString(R.string.FW_Update_Success_Title), app.getString(R.string.btn_FWUpdate_Finish) },
				{ app.getString(R.string.FW_Update_Fail_Title), app.getString(R.string.ok) } };	// nothing newer left
		P2PTunnel tunnel = CameraSet.GetTunnel("STANDINCAMSETTING006");
		for (String[] answer : answers) {
			a.findViewById(R.id.btnFwUpgrade).performClick();
			FWUpdateDialog dlg = (FWUpdateDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (answer == answers[0]) {	// the camera is slow: a request it leaves unanswered holds the tunnel 2 s
				// The 848 request waits up to 2000 ms for an answer, and the 200 ms sleep lets it
				// take the tunnel before Confirm is clicked.
				new Thread(() -> tunnel.SendCommandAndWaitResp(0, 848, new byte[8], 2000)).start();
				Thread.sleep(200);
			}
			long start = System.currentTimeMillis();
			dlg.findViewById(R.id.btn_FWUpdate_Confirm).performClick();
			// Confirm must return within 1 s even while the tunnel is busy.
			assertTrue("the screen waited for the camera", System.currentTimeMillis() - start < 1000);
			assertEquals(View.VISIBLE, dlg.findViewById(R.id.FWUpdate_Download_layout).getVisibility());
			TextView step = dlg.findViewById(R.id.textView_Download_Status);
			// The status text fills in only after the camera has answered.
			runUntil(() -> step.getText().length() > 0, 8000);	// counting starts once the camera answered
			endProgress(dlg);
			assertEquals(View.VISIBLE, dlg.findViewById(R.id.FWUpdate_Response_layout).getVisibility());
			assertEquals(answer[0], ((TextView) dlg.findViewById(R.id.textView_Response_Title)).getText().toString());
			assertEquals(answer[1], ((TextView) dlg.findViewById(R.id.btn_Response_finish)).getText().toString());
			dlg.findViewById(R.id.btn_Response_finish).performClick();
			// The reference comparison marks the first pass. Success sends the list activity with
			// FLAG_ACTIVITY_CLEAR_TOP, while failure only closes the dialog.
			if (answer == answers[0]) {
				Intent list = shadowOf(main).getNextStartedActivity();
				assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
				assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			} else {
				assertFalse(dlg.isShowing());
			}
		}
	}

	@Test
	public void firmwareTutorialStepsThroughTheModelsPagesInThePhonesLanguage() throws Exception {
		// A Japanese default locale, so the _jp pages are expected.
		Locale.setDefault(Locale.JAPAN);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnFWTutorial).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Model 028's button opens its tutorial.
		choose.findViewById(R.id.imageButton_Model028).performClick();
		FWUpdateTutorialActivity t = next(main, null);
		int[] pages = { R.drawable.fw_update_tutorial_028_1_jp, R.drawable.fw_update_tutorial_028_2_jp, R.drawable.fw_update_tutorial_028_3_jp,
				R.drawable.fw_update_tutorial_028_4_jp, R.drawable.fw_update_tutorial_028_5_jp };
		ImageView page = t.findViewById(R.id.imgView_FWUpdate_Tutorial_Content);
		Button next = t.findViewById(R.id.button_FWUpdate_Tutorial_Next);
		for (int i = 0; i < pages.length; i++) {
			Bitmap shown = ((BitmapDrawable) page.getBackground()).getBitmap();
			Bitmap want = ((BitmapDrawable) t.getDrawable(pages[i])).getBitmap();
			// A one-pixel check: the corner pixel of the shown background against the same pixel
			// of the expected drawable.
			assertEquals("page " + i, want.getPixel(0, 0), shown.getPixel(0, 0));
			// The button reads Finish only on the last page.
			assertEquals(app.getString(i == pages.length - 1 ? R.string.btn_FWUpdate_Finish : R.string.btn_FWUpdate_Next), next.getText().toString());
			if (i == 1) {	// back one page and on again
				t.findViewById(R.id.imgButton_back).performClick();
				assertEquals(((BitmapDrawable) t.getDrawable(pages[0])).getBitmap().getPixel(0, 0), ((BitmapDrawable) page.getBackground()).getBitmap().getPixel(0, 0));
				next.performClick();
			}
			next.performClick();
		}
		// The last Finish ends the tutorial and also closes the model chooser.
		assertTrue(t.isFinishing());
		assertFalse(choose.isShowing());
	}

	@Test
	public void supportOpensTheFaqTheMailChooserAndTheWebsite() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnSupport).performClick();
		SupportActivity s = next(main, null);

		s.findViewById(R.id.txtfaqs).performClick();
		FAQActivity faq = next(s, null);
		ExpandableListView questions = faq.findViewById(R.id.lvExp);
		int groups = questions.getAdapter().getCount();
		// Clicking group 1 expands it and adds one child row, at flat position 2 after groups 0
		// and 1.
		questions.performItemClick(null, 1, 1);
		assertTrue(questions.isGroupExpanded(1));
		assertEquals(groups + 1, questions.getAdapter().getCount());
		TextView answer = (TextView) questions.getAdapter().getView(2, null, questions);
		// The answer's text is the first child of the second header.
		assertEquals(faq.listDataChild.get(faq.listDataHeader.get(1)).get(0), answer.getText().toString());

		s.findViewById(R.id.iconemail).performClick();
		SendmailActivity m = next(s, null);
		((Spinner) m.findViewById(R.id.issuespinner)).setSelection(2);
		((EditText) m.findViewById(R.id.description_edit_text)).setText("The picture freezes");
		// The issue at position 2, with the product spinner left at 0, gives the subject
		// products[0]:issues[2].
		m.findViewById(R.id.sendEmail).performClick();
		// Sending goes through a chooser whose EXTRA_INTENT carries the mail.
		Intent chooser = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String[] products = app.getResources().getStringArray(R.array.product_arrays);
		String[] issues = app.getResources().getStringArray(R.array.issue_arrays);
		assertEquals(products[0] + ":" + issues[2], mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("The picture freezes", mail.getStringExtra(Intent.EXTRA_TEXT));

		s.findViewById(R.id.txtwebsite).performClick();
		Intent web = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The website opens through a view intent with an http or https address.
		assertTrue(web.getData().toString().startsWith("http"));
		assertTrue(Arrays.asList("http", "https").contains(web.getData().getScheme()));
	}
}
