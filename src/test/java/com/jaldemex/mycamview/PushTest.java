/*
 * Tests push delivery between the app and a local PushServer. They cover token registration and
 * camera mappings, IOTC and MARS messages turned into notifications or an in-app dialog, the tap
 * path through the splash screen to a live view, the dropping of malformed messages, and
 * HttpGetTool. setUp starts PushServer and a StoreServer, points mycamview.store.url at the
 * StoreServer, resets MainActivity's statics and stores one camera, CAM, with interval 180.
 * runServices plays the system's part by starting the services the app asks for, and the helpers
 * read the server's maps while holding its lock.
 */
package com.jaldemex.mycamview;

import static com.torsavio.partial.PushServicesTest.Await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.PushMessage;
import com.torsavio.partial.PushServicesTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PushServer;
import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private static final String CAM="STANDINCAM0000000001", CAM2="STANDINCAM0000000002";
	private PushServer server;
	private StoreServer store;
	private Application app;
	private String udid;
	/**
	 * Holds one controller per service class name, so repeated start requests reach the same
	 * created service instead of creating another.
	 */
	private final Map<String, ServiceController<? extends Service>> services=new HashMap<>();

	@Before
	public void setUp() throws Exception
	{
		server=PushServicesTest.StartServer();
		store=new StoreServer("1.3.25");
		System.setProperty("mycamview.store.url", store.Url());
		app=RuntimeEnvironment.getApplication();
		udid=Tools.GetDeviceUDID(app);
		MainActivity._this=null;
		MainActivity.n_mainActivity_Status=0;
		DatabaseManager.LoadData(app.getFilesDir()+"/none");	// no file: an empty list, as in a new process
		MainActivity.FastInitial(app, "");
		// CAM is stored with interval 180 and saved before any activity is built, so the list
		// starts with it.
		DatabaseManager.Add(new DeviceInfo(0L, CAM, "Front door", CAM, "admin", "123456", "", 180, 2, 0, null));
		DatabaseManager.SaveData(MainActivity._DeviceInfoFile);
	}

	@After
	public void tearDown()
	{
		store.Stop();
		CameraSet.Clear();
		DatabaseManager.LoadData(app.getFilesDir()+"/none");
		MainActivity._this=null;
	}

	/** Runs what is due on the main looper and the services started meanwhile, as the system would. */
	private void runServices() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		// The main looper is idled after each start, so a service started while another handled
		// its command is picked up in the same call. The loop ends only when no start is pending.
		for(Intent s; (s=shadowOf(app).getNextStartedService())!=null; shadowOf(Looper.getMainLooper()).idle()) {
			String name=s.getComponent().getClassName();
			if(!services.containsKey(name))
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
			// Delivers the intent with flags 0 and start id 1.
			services.get(name).withIntent(s).startCommand(0, 1);
		}
	}

	/** The camera list, shown, once the push server has this phone's token and the stored camera. */
	private ActivityController<MainActivity> startRegistered() throws Exception
	{
		ActivityController<MainActivity> main=Robolectric.buildActivity(MainActivity.class).setup();
		runServices();
		// The token reads "-" and registered() returns null until the server knows this phone, so
		// the check fails until registration is done. The mapping must also carry CAM's interval
		// of 180.
		Await(() -> Integer.valueOf(180).equals(mapped(CAM)) && token(IOTCGCMService.class).equals(registered()));
		return main;
	}

	/** The token the Firebase stand-in issued to a push service of this install. */
	private String token(Class<?> service)
	{
		// Keyed by the service's class name. The default "-" never equals the null that
		// registered() returns before registration.
		return app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString(service.getName(), "-");
	}

	/** The token the push server has for this phone. */
	private String registered()
	{
		synchronized(server) {
			// Returns null while the server has no entry for this phone's udid.
			return server.Clients.containsKey(udid) ? server.Clients.get(udid).get("token") : null;
		}
	}

	private Integer mapped(String uid)
	{
		synchronized(server) {
			// Returns null when the uid is not mapped at all, or is mapped only for other phones.
			return server.Mappings.containsKey(uid) ? server.Mappings.get(uid).get(udid) : null;
		}
	}

	/** The push notifications shown (the services' own foreground notification left out). */
	private List<Notification> notifications() throws Exception
	{
		runServices();
		List<Notification> shown=new ArrayList<>();
		// Only notifications on channel notify_1 are counted, which keeps the services' foreground
		// notification out.
		for(Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if("notify_1".equals(n.getChannelId()))
				shown.add(n);
		return shown;
	}

	@Test
	public void startRegistersTokenAndCamerasAddedCamerasAreMappedRemovedUnmapped() throws Exception
	{
		ActivityController<MainActivity> main=startRegistered();
		DeviceInfo dev=new DeviceInfo(0L, CAM2, "Garden", CAM2, "admin", "123456", "", 180, 2, 0, null);
		// AddDevice answers with the string "true", and the new camera must then be mapped with
		// its interval of 180.
		assertEquals("true", MainActivity.AddDevice(dev));
		Await(() -> Integer.valueOf(180).equals(mapped(CAM2)));
		// the settings screen stores a new interval through UpdateDevice
		dev.TpnsInterval=1;
		MainActivity.UpdateDevice(dev);
		Await(() -> Integer.valueOf(1).equals(mapped(CAM2)));
		ListView list=main.get().findViewById(R.id.lstCameraList);
		// Row 1 is CAM2, added after CAM. Removing it must unmap it while CAM keeps its 180.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btnRemove).performClick();
		Await(() -> mapped(CAM2)==null);
		assertEquals(Integer.valueOf(180), mapped(CAM));
	}

	@Test
	public void motionPushInTheBackgroundNotifiesAndItsTapOpensTheCameraOnThePushedChannel() throws Exception
	{
		// Paused and stopped, so the list is in the background and the push has to become a
		// notification.
		startRegistered().pause().stop();
		// The server's Push is expected to return 1 for this camera.
		assertEquals(1, server.Push(CAM, "Motion detected CH2"));
		List<Notification> shown=notifications();
		assertEquals(1, shown.size());
		// The notification title is the UID and the text is the alert exactly as pushed.
		assertEquals(CAM, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Motion detected CH2", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// target SDK 34: without a mutability flag the system refuses to make the PendingIntent
		assertNotEquals(0, shadowOf(shown.get(0).contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE);
		// Sending the tap's intent starts the splash screen, which the test then runs by hand.
		shown.get(0).contentIntent.send();
		Intent tap=shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		SplashScreenActivity splash=Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
		// Uses real sleeps as well as looper time, so that work on other threads can progress; it
		// polls for up to 5 s in 10 ms steps.
		for(int t=0; t<5000 && !splash.isFinishing(); t+=10) {	// version check, then 500 ms
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		Intent toMain=shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		MainActivity main=Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		Intent live=shadowOf(main).getNextStartedActivity();
		assertEquals(app.getPackageName()+".LiveViewActivity", live.getComponent().getClassName());
		assertEquals(CAM, live.getStringExtra("dev_uid"));
		// The alert named CH2, and the live view is opened on channel 1.
		assertEquals(1, live.getIntExtra("camera_channel", -1));
	}

	@Test
	public void pushWhileTheListIsShownShowsThereWithoutANotification() throws Exception
	{
		startRegistered();
		assertEquals(1, server.Push(CAM, "Motion detected CH1"));
		// While the list is shown there is no notification; a dialog titled with the stored
		// camera's name appears instead.
		assertEquals(0, notifications().size());
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Front door", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void marsPushNotifiesInBothFormsWhenTheAppIsNotRunning() throws Exception
	{
		// Built and put in the map first, so runServices reuses this instance when a start for
		// MARSGCMService comes in.
		services.put(MARSGCMService.class.getName(), Robolectric.buildService(MARSGCMService.class).create());
		runServices();	// its token: it binds the stored camera at the MARS server
		Await(() -> {
			synchronized(server) {
				return server.Bindings.containsKey("mars") && server.Bindings.get("mars").containsKey(CAM)
						&& server.Bindings.get("mars").get(CAM).containsKey(token(MARSGCMService.class));
			}
		});
		// The MARS push is sent through PushMessage, and the server's answer must report success.
		assertTrue(PushMessage.PushMARSMessage(CAM, "Motion detected CH3").startsWith("{\"result\":\"success\",\"sent\":"));
		List<Notification> shown=notifications();
		assertEquals(1, shown.size());
		assertEquals(CAM, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Motion detected CH3", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A JSON alert that carries the camera's name, so the title comes from "name" instead of
		// the uid.
		PushMessage.PushMARSMessage(CAM, "{\"uuid\":\""+CAM+"\",\"name\":\"Front door\",\"alert\":\"Motion detected CH1\"}");
		shown=notifications();
		assertEquals(1, shown.size());	// the same notification id: it replaces the first
		assertEquals("Front door", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Motion detected CH1", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// This notification's tap goes straight to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushServicesRunInTheForegroundUnderTheAppIcon() throws Exception
	{
		// The icon is checked to be non-zero first, so the equality below cannot hold merely
		// because both are 0.
		assertNotEquals(0, app.getApplicationInfo().icon);
		for(Class<? extends Service> c : List.of(IOTCGCMService.class, MARSGCMService.class))
			assertEquals(app.getApplicationInfo().icon, shadowOf(Robolectric.buildService(c).create().get()).getLastForegroundNotification().getSmallIcon().getResId());
	}

	@Test
	public void emptyUidOrAlertAndBadSnOrTimestampAreDropped() throws Exception
	{
		// Each row is uid, alert, sn and timestamp with one bad field: an empty uid, an empty
		// alert, a negative sn, a zero timestamp, a non-numeric sn, then a non-numeric timestamp.
		String[][] bad={{"", "Motion", "1", "100"}, {CAM, "", "1", "100"}, {CAM, "Motion", "-1", "100"},
				{CAM, "Motion", "1", "0"}, {CAM, "Motion", "x", "100"}, {CAM, "Motion", "1", "later"}};
		IOTCGCMService iotc=Robolectric.buildService(IOTCGCMService.class).create().get();
		for(String[] m : bad) {
			Bundle data=new Bundle();
			data.putString("uid", m[0]);
			data.putString("alert", m[1]);
			data.putString("sn", m[2]);
			data.putString("timestamp", m[3]);
			iotc.onMessageReceived(new RemoteMessage(data));
		}
		Bundle mars=new Bundle();
		mars.putString("uuid", CAM);
		mars.putString("alert", "Motion");	// no timestamp
		Robolectric.buildService(MARSGCMService.class).create().get().onMessageReceived(new RemoteMessage(mars));
		// Nothing from either service may reach channel notify_1.
		assertEquals(0, notifications().size());
	}

	@Test
	public void httpGetToolBroadcastsTheBody() throws Exception
	{
		final List<String> got=new ArrayList<>();
		// Registered as not exported, so only broadcasts from this app reach the receiver.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent.getStringExtra("result"));
			}
		}, new IntentFilter("PushTest.get"), Context.RECEIVER_NOT_EXPORTED);
		// Sends a sync for udid NOPHONE; the expected body has an empty map.
		new HttpGetTool(app, "PushTest.get").execute(server.Base+"/tpns/apns.php?cmd=sync&udid=NOPHONE");
		Await(() -> {
			// Idles on each check so that the broadcast posted to the main looper gets delivered.
			shadowOf(Looper.getMainLooper()).idle();
			return !got.isEmpty();
		});
		assertEquals("{\"result\":\"success\",\"map\":[]}", got.get(0));
	}
}
