/*
 * Runs the app interactively under Robolectric. main starts StoreServer, sets its URL as a system
 * property unless one is given, runs the session test through JUnitCore and exits with 0 only if
 * it passed. session starts the launcher intent, then reads one command per line; before and after
 * each it calls settle, which idles the main looper and keeps a stack of ActivityControllers in
 * step with what the app starts and finishes, starting services, granting permission requests,
 * delivering results and showing surfaces again. Commands find views by resource id name across
 * the top activity's windows, topmost dialog first, and toasts and finished activities are
 * reported on stdout; the session ends on quit, end of input or an empty stack.
 */
package com.jaldemex.mycamview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.PushServer;
import standin.StoreServer;

/**
 * The start: runs the app in Robolectric from the manifest's launcher activity and takes commands
 * on stdin (screen, click, text, item, wait, back, quit; "help" lists them). Start it with
 * {@code mvn -q test-compile exec:java}. It starts the stand-in servers on loopback first and
 * points the app at them through system properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneYuvImage.class})
public class Launcher {
	// Writes to file descriptor 1 directly rather than through System.out, flushing on each line
	// so every reply appears at once.
	private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	public static void main(String[] args) throws Exception {
		// Set before JUnitCore builds the Robolectric runner, which reads them when it starts.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("robolectric.graphicsMode", "NATIVE");
		StoreServer store = new StoreServer(System.getProperty("mycamview.store.version", "1.3.25"));
		if (System.getProperty("mycamview.store.url") == null)
			System.setProperty("mycamview.store.url", store.Url());
		// Runs only the session method, under the RobolectricTestRunner and shadows declared on
		// the class.
		Result result = new JUnitCore().run(Request.method(Launcher.class, "session"));
		for (Failure f : result.getFailures())
			OUT.println("failed: " + f.getTrace());
		store.Stop();
		// System.exit ends the JVM even while threads started during the session are still
		// running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One started activity: its controller and the request code it was started for (-1: none). */
	private static class Started {
		/**
		 * The intent is kept so the result can be delivered for it when this activity finishes.
		 */
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;
		Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
		Activity activity() { return controller.get(); }
		/**
		 * The request last answered for this activity, so settle does not answer the same request
		 * on its next round.
		 */
		ShadowActivity.PermissionsRequest permissionsAnswered;
	}

	// Activities bottom first; top() is the last element.
	private final List<Started> stack = new ArrayList<>();
	// Created services by class name, so a second start reuses the created service.
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	// Numbers the PNG files, from 001.
	private int screens = 0;
	// Toasts already reported, compared with ShadowToast's running count.
	private int toastsSeen = 0;
	// What the phone's camera looks at: a QR code of this text.
	private final String qrText = System.getProperty("mycamview.phonecamera.qr",
			System.getProperty("mycamview.cameras", "STANDINCAM0000000001:123456:4").split(":")[0]);
	// Wall-clock time the next camera frame is due; 0 makes the first wait deliver one at once.
	private long nextFrameAt = 0;

	@Test
	public void session() throws Exception {
		if (Boolean.getBoolean("mycamview.log"))
			ShadowLog.stream = System.err;
		PushServer.Start();	// in the sandbox: it delivers pushes through the Firebase stand-in
		Application app = RuntimeEnvironment.getApplication();
		// The phone has a camera.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null)
			throw new IllegalStateException("no launcher activity in the manifest");
		// -1: the first activity was not started for a result, so nothing is delivered when it
		// finishes.
		start(launch, -1);
		settle();
		OUT.println("started " + launch.getComponent().getShortClassName() + "; commands: " + HELP);
		toasts();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Blank lines and lines starting with # are skipped, so a commented script can be piped
		// in.
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			OUT.println("> " + line);
			// At most three words: the third keeps the rest of the line, so text values and push
			// messages may contain spaces.
			String[] w = line.split("\\s+", 3);
			try {
				// Settling first lets a command see what happened since the last one, such as an
				// activity started by a timer.
				settle();
				switch (w[0]) {
					case "quit": return;
					case "screen": screen(); break;
					case "click": click(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
					case "text": text(w[1], w.length > 2 ? w[2] : ""); break;
					case "item": item(w[1], Integer.parseInt(w[2]), false); break;
					case "long": item(w[1], Integer.parseInt(w[2]), true); break;
					case "wait": waitFor(Integer.parseInt(w[1])); break;
					case "back": back(); break;
					case "swipe": swipe(w[1], w[2]); break;
					case "pinch": pinch(w[1], w[2]); break;
					case "rotate": rotate(); break;
					case "network": network(w[1]); break;
					case "push": OUT.println("[push reached " + PushServer.Start().Push(w[1], w.length > 2 ? w[2] : "") + " phone(s)]"); break;
					case "notifications": notifications(-1); break;
					case "tap": notifications(Integer.parseInt(w[1])); break;
					default: OUT.println("commands: " + HELP);
				}
				settle();
			} catch (Exception e) {
				// Any failing command, including a missing word or a bad number, is reported and
				// the session goes on.
				OUT.println("error: " + e);
			}
			toasts();
			// With no activity left there is nothing to drive, so the session ends.
			if (stack.isEmpty()) {
				OUT.println("the app has finished");
				return;
			}
		}
	}

	private static final String HELP = "screen | click <id> [n] | text <id> <value> | item <id> <position> | long <id> <position> | swipe <id> left|right|up|down | pinch <id> in|out | rotate | wait <ms> | back | network off|wifi|mobile | push <uid> <text> | notifications | tap <n> | quit";

	// ---- activities ------------------------------------------------------------------------

	private void start(Intent intent, int requestCode) throws Exception {
		// A component that is not an Activity subclass fails here with ClassCastException, and an
		// unknown class with ClassNotFoundException.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The old top pauses before the new activity is created and has its surfaces destroyed and
		// stops only after, as on a device.
		if (!stack.isEmpty())
			top().controller.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		if (!stack.isEmpty()) {
			surfaces(top().activity(), false);
			top().controller.stop();
		}
		stack.add(new Started(c, intent, requestCode));
		// Runs the new activity's posted work before its surfaces are created.
		shadowOf(Looper.getMainLooper()).idle();
		surfaces(c.get(), true);
	}

	/** What the window system does for the surfaces of a window that is shown or hidden. */
	private static void surfaces(Activity a, boolean shown) {
		// No real surface is made here, so the callbacks are called as the window system would:
		// shown gives created then changed with the view's size, hidden gives destroyed. The
		// callback list is copied so a callback can add or remove callbacks while it is walked.
		List<SurfaceView> found = new ArrayList<>();
		surfaceViews(a.getWindow().getDecorView(), found);
		for (SurfaceView sv : found) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(sv)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
				if (shown) {
					// Before layout the layout size is used, at least 1: a MATCH_PARENT (-1) width
					// gives 1.
					int w = sv.getWidth() > 0 ? sv.getWidth() : Math.max(sv.getLayoutParams().width, 1);
					int h = sv.getHeight() > 0 ? sv.getHeight() : Math.max(sv.getLayoutParams().height, 1);
					cb.surfaceCreated(holder);
					cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
				} else {
					cb.surfaceDestroyed(holder);
				}
			}
		}
	}

	private static void surfaceViews(View v, List<SurfaceView> found) {
		if (v instanceof SurfaceView)
			found.add((SurfaceView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				surfaceViews(((ViewGroup) v).getChildAt(i), found);
	}

	/** The user allows what the app asks for. */
	private boolean answerPermissions() {
		if (stack.isEmpty())
			return false;
		Started s = top();
		ShadowActivity.PermissionsRequest req = shadowOf(s.activity()).getLastRequestedPermission();
		// Each new request is answered once: all its permissions are granted and the activity gets
		// results of 0, which is PackageManager.PERMISSION_GRANTED.
		if (req == null || req == s.permissionsAnswered)
			return false;
		s.permissionsAnswered = req;
		int[] results = new int[req.requestedPermissions.length];
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
		OUT.println("[permission allowed: " + String.join(", ", req.requestedPermissions) + "]");
		s.activity().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		return true;
	}

	/** A started service is created once and then given each start, as the system does. */
	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		// Created once per class; later starts go to the same service with withIntent replacing
		// its intent, and the start id passed is the number of services created so far.
		if (!services.containsKey(name))
			services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
		services.get(name).withIntent(intent).startCommand(0, services.size());
	}

	private Started top() {
		return stack.get(stack.size() - 1);
	}

	/** Runs what is due on the main looper and follows started and finished activities. */
	private void settle() throws Exception {
		// Up to 50 rounds, each idling the looper and following at most one started activity plus
		// any finishes; it returns at the first round with no change, so a chain of starts settles
		// but an endless one cannot hang the session.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = answerPermissions();
			Application app = RuntimeEnvironment.getApplication();
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; changed = true)
				startService(s);
			// Only starts requested by the top activity are looked at.
			ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top().activity()).getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(app).getNextStartedActivity();	// the same start, kept twice by Robolectric
				Intent intent = next.intent;
				Started reused = intent.getComponent() != null ? reuse(intent) : null;
				if (reused != null) {
					OUT.println("[new intent to " + intent.getComponent().getShortClassName() + "]");
				} else if (intent.getComponent() != null && isOwnActivity(intent.getComponent().getClassName())) {
					start(intent, next.requestCode);
					OUT.println("[started " + intent.getComponent().getShortClassName() + "]");
				} else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
					OUT.println("[outside the app: " + intent + "]");
				}
				changed = true;
			}
			// Finished activities below the top are destroyed without delivering a result; walking
			// down from stack.size() - 2 keeps the indexes valid while removing.
			for (int i = stack.size() - 2; i >= 0; i--) {
				Started s = stack.get(i);
				if (s.activity().isFinishing()) {
					s.controller.destroy();
					stack.remove(i);
					changed = true;
				}
			}
			// The top finishing: its result is read from its shadow, it loses its surfaces and is
			// torn down, and if its requestCode is 0 or more the new top receives that result
			// before it restarts and gets its surfaces back.
			if (!stack.isEmpty() && top().activity().isFinishing()) {
				Started done = stack.remove(stack.size() - 1);
				ShadowActivity shadow = shadowOf(done.activity());
				surfaces(done.activity(), false);
				done.controller.pause().stop().destroy();
				OUT.println("[finished " + done.activity().getClass().getSimpleName() + "]");
				if (!stack.isEmpty()) {
					if (done.requestCode >= 0)
						shadowOf(top().activity()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
					top().controller.restart().resume();
					shadowOf(Looper.getMainLooper()).idle();
					surfaces(top().activity(), true);
				}
				changed = true;
			}
			if (!changed)
				return;
		}
	}

	/**
	 * The started activity is already in the task and is brought back instead of made anew: cleared
	 * to (FLAG_ACTIVITY_CLEAR_TOP) or on top while single-top; it then gets the intent.
	 */
	private Started reuse(Intent intent) throws Exception {
		int at = -1;
		// Searches from the top, so the newest instance of the component is found.
		for (int i = stack.size() - 1; i >= 0 && at < 0; i--)
			if (stack.get(i).activity().getComponentName().equals(intent.getComponent()))
				at = i;
		if (at < 0)
			return null;
		// Single-top comes from the intent flag or from the manifest's launch mode.
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		// Reused only for CLEAR_TOP with single-top, or single-top when that instance is already
		// on top; otherwise null, and settle starts a new instance on top of the old ones.
		if (!(clearTop && singleTop) && !(singleTop && at == stack.size() - 1))
			return null;
		boolean wasTop = at == stack.size() - 1;
		// Everything above the target is finished and torn down, topmost first.
		for (int i = stack.size() - 1; i > at; i--) {
			Started above = stack.remove(i);
			surfaces(above.activity(), false);
			above.activity().finish();
			above.controller.pause().stop().destroy();
		}
		Started target = stack.get(at);
		// An instance already on top was only paused, so it takes the intent and resumes; one from
		// below was stopped, so it restarts and gets its surfaces back.
		if (wasTop) {
			target.controller.pause().newIntent(intent).resume();
		} else {
			target.controller.newIntent(intent).restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
			surfaces(target.activity(), true);
		}
		return target;
	}

	private static boolean isOwnActivity(String className) {
		try {
			// Any class that loads here and extends Activity counts as the app's own.
			return Activity.class.isAssignableFrom(Class.forName(className));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	// ---- windows ---------------------------------------------------------------------------

	/** The top activity's windows, bottom first: its own window and then its dialogs. */
	@SuppressWarnings("unchecked")
	private List<View> windows() throws Exception {
		// WindowManagerGlobal keeps each added window's root view and params in parallel private
		// lists, read by reflection and copied before walking. A window belongs to the top
		// activity when it is its decor view or its params carry the activity window's token; of
		// those, only visible dialogs are kept.
		List<View> result = new ArrayList<>();
		if (stack.isEmpty())
			return result;
		Activity a = top().activity();
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		Field fv = WindowManagerGlobal.class.getDeclaredField("mViews");
		Field fp = WindowManagerGlobal.class.getDeclaredField("mParams");
		fv.setAccessible(true);
		fp.setAccessible(true);
		List<View> views = new ArrayList<>((List<View>) fv.get(g));
		List<WindowManager.LayoutParams> params = new ArrayList<>((List<WindowManager.LayoutParams>) fp.get(g));
		View decor = a.getWindow().getDecorView();
		Object token = a.getWindow().getAttributes().token;
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v == decor || (token != null && params.get(i).token == token))
				if (v.getVisibility() == View.VISIBLE || v == decor)
					result.add(v);
		}
		// The decor goes first even when it is not registered, so a non-empty stack always gives
		// at least one window.
		if (!result.contains(decor))
			result.add(0, decor);
		return result;
	}

	private static String idName(View v) {
		// Views with no id, or an id from no resource, give null and can't be found by name.
		if (v.getId() == View.NO_ID)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** The n-th shown view with this id name, searching the topmost window first. */
	private View find(String id, int n) throws Exception {
		List<View> ws = windows();
		// n counts across windows from the top: with one match in a dialog and two in the
		// activity, n = 2 gives the activity's second.
		for (int i = ws.size() - 1; i >= 0; i--) {
			List<View> found = new ArrayList<>();
			collect(ws.get(i), id, found);
			if (found.size() > n)
				return found.get(n);
			n -= found.size();
		}
		throw new IllegalArgumentException("no view " + id + " on the screen");
	}

	private static void collect(View v, String id, List<View> found) {
		// A view that is not VISIBLE hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (id.equals(idName(v)))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, found);
	}

	// ---- commands --------------------------------------------------------------------------

	private void click(String id, int n) throws Exception {
		View v = find(id, n);
		// A disabled view throws, so the script shows the click had no effect.
		if (!v.isEnabled())
			throw new IllegalStateException(id + " is disabled");
		if (!v.performClick())
			OUT.println("(" + id + " has no click handler)");
	}

	private void text(String id, String value) throws Exception {
		View v = find(id, 0);
		if (!(v instanceof EditText))
			throw new IllegalArgumentException(id + " is not a text field");
		((EditText) v).setText(value);
	}

	private void item(String id, int position, boolean longPress) throws Exception {
		View v = find(id, 0);
		// A spinner is also an AdapterView, so it is checked first and set by selection rather
		// than clicked.
		if (v instanceof AbsSpinner) {
			((AbsSpinner) v).setSelection(position);
			return;
		}
		if (!(v instanceof AdapterView))
			throw new IllegalArgumentException(id + " is not a list");
		AdapterView<?> list = (AdapterView<?>) v;
		if (list.getAdapter() == null || position < 0 || position >= list.getAdapter().getCount())
			throw new IllegalArgumentException(id + " has no row " + position);
		// The on-screen row when it is shown, else a view made by the adapter, which is not
		// attached to the list.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		// A long press on a list with no long-click listener does nothing.
		if (!longPress)
			list.performItemClick(row, position, list.getAdapter().getItemId(position));
		else if (list.getOnItemLongClickListener() != null)
			list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
	}

	/** Lets the app run for ms: the clock moves in 10 ms steps while other threads really run. */
	private void waitFor(int ms) throws Exception {
		// Each 10 ms step also settles, so activities started during the wait are followed, and
		// the wait stops early once the app has finished.
		for (int t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The phone's camera delivers about 8 frames a second to a running preview.
			if (System.currentTimeMillis() >= nextFrameAt) {
				// qrText is mycamview.phonecamera.qr, or else the part of mycamview.cameras before
				// its first colon; frames come every 125 ms of wall time.
				PhoneCamera.ShowFrame(qrText);
				nextFrameAt = System.currentTimeMillis() + 125;
			}
			settle();
			if (stack.isEmpty())
				return;
		}
	}

	/** Lists the notifications shown, or taps the n-th: what it starts comes on top. */
	private void notifications(int tap) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Notification> shown = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications())
			if (n.extras.get(Notification.EXTRA_TITLE) != null)	// not the push services' empty foreground one
				shown.add(n);
		for (int i = 0; i < shown.size() && tap < 0; i++)
			OUT.println("notification " + i + ": " + shown.get(i).extras.get(Notification.EXTRA_TITLE) + " - " + shown.get(i).extras.get(Notification.EXTRA_TEXT));
		// A tap past the list throws and is reported as an error; a notification with no content
		// intent does nothing.
		if (tap < 0 || shown.get(tap).contentIntent == null)
			return;
		shown.get(tap).contentIntent.send();	// its start is followed as any other
	}

	private void back() throws Exception {
		// Back goes to the topmost window, so an open dialog gets it before the activity; a key
		// press needs both the down and the up.
		List<View> ws = windows();
		View w = ws.get(ws.size() - 1);
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A finger drawn across the view (a third of its size), given to its window as the system gives it. */
	private void swipe(String id, String direction) throws Exception {
		View v = find(id, 0);
		float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0, dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
		if (dx == 0 && dy == 0)
			throw new IllegalArgumentException("swipe left, right, up or down");
		float[] c = centre(v);
		// Starts a sixth of the size before the centre and ten moves of a thirtieth each end a
		// sixth after it: a 300-wide view swiped right goes from 50 left of the centre to 50 right
		// of it.
		float x = c[0] - dx * v.getWidth() / 6, y = c[1] - dy * v.getHeight() / 6;
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			// 30 ms between moves, 300 ms in all, with the app running in between.
			waitFor(30);
			touch(v, down, MotionEvent.ACTION_MOVE, x + dx * i * v.getWidth() / 30, y + dy * i * v.getHeight() / 30);
		}
		touch(v, down, MotionEvent.ACTION_UP, x + dx * v.getWidth() / 3, y + dy * v.getHeight() / 3);
	}

	/** Two fingers drawn apart (out) or together (in) across the view's middle. */
	private void pinch(String id, String how) throws Exception {
		View v = find(id, 0);
		float[] c = centre(v);
		// Each finger's distance from the centre goes from a tenth to a third of the width for
		// out, the reverse for in: a 300-wide view gives 30 to 100.
		float near = v.getWidth() / 10f, far = v.getWidth() / 3f, from = how.equals("out") ? near : far, to = how.equals("out") ? far : near;
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, c[0] - from, c[1]);
		// The second finger's down, with pointer index 1 packed into the action and both fingers'
		// positions given.
		touch(v, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0] - from, c[1], c[0] + from, c[1]);
		for (int i = 1; i <= 10; i++) {
			waitFor(30);
			float d = from + (to - from) * i / 10;
			touch(v, down, MotionEvent.ACTION_MOVE, c[0] - d, c[1], c[0] + d, c[1]);
		}
		// The second finger lifts first, then the last one with ACTION_UP.
		touch(v, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c[0] - to, c[1], c[0] + to, c[1]);
		touch(v, down, MotionEvent.ACTION_UP, c[0] - to, c[1]);
	}

	private static float[] centre(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new float[] { at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f };
	}

	/** One touch event for the window that holds v, fingers at window coordinates x, y, x, y... */
	private static void touch(View v, long down, int action, float... xy) {
		MotionEvent e = motion(down, action, xy);
		// Given to the root view so the window's views hit-test it as they would a real touch;
		// recycled afterwards because MotionEvent.obtain takes it from a pool.
		v.getRootView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A touch screen's event now, in a gesture that began at down, fingers at x, y, x, y... */
	static MotionEvent motion(long down, int action, float... xy) {
		// Each x, y pair is one finger: four floats make two fingers, ids 0 and 1.
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pp.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** The phone turns to landscape, or back: the top screen gets the configuration change. */
	private void rotate() {
		Activity a = top().activity();
		boolean land = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Flips the orientation qualifier; only the top activity gets configurationChange.
		RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
		top().controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		a.getWindow().getDecorView().requestLayout();
		OUT.println("[" + (land ? "portrait" : "landscape") + "]");
	}

	/** The phone's network goes away or comes back (as Wi-Fi or mobile data), as the system tells apps. */
	private void network(String state) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// off clears the active network; either way the broadcast tells registered receivers.
		if (state.equals("off"))
			shadowOf(cm).setActiveNetworkInfo(null);
		else
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					state.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void toasts() {
		// Prints only the latest toast's text, with a count of others shown since the last report.
		int shown = ShadowToast.shownToastCount();
		if (shown > toastsSeen)
			OUT.println("[toast: " + ShadowToast.getTextOfLatestToast() + "]" + (shown - toastsSeen > 1 ? " (and " + (shown - toastsSeen - 1) + " before it)" : ""));
		toastsSeen = shown;
	}

	// ---- screen ----------------------------------------------------------------------------

	private void screen() throws Exception {
		// Prints each window's view tree and draws all windows into a display-sized PNG under
		// target/screens.
		Activity a = top().activity();
		OUT.println("activity " + a.getClass().getSimpleName() + (a.getTitle() != null ? " \"" + a.getTitle() + "\"" : ""));
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		List<View> ws = windows();
		for (View w : ws) {
			// Lays out first so sizes and list rows exist for the printout and the drawing.
			layoutIfNeeded(w, dm);
			OUT.println(w == a.getWindow().getDecorView() ? "window (activity)" : "window (dialog)");
			tree(w, 1);
		}
		Bitmap png = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(png);
		canvas.drawColor(Color.WHITE);
		for (View w : ws) {
			int x = 0, y = 0;
			if (w != a.getWindow().getDecorView()) {
				// Dims everything below each dialog with half-opaque black.
				canvas.drawColor(0x80000000);
				int gravity = w.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) w.getLayoutParams()).gravity : Gravity.CENTER;
				if (gravity == Gravity.NO_GRAVITY)
					gravity = Gravity.CENTER;
				int h = gravity & Gravity.HORIZONTAL_GRAVITY_MASK, v = gravity & Gravity.VERTICAL_GRAVITY_MASK;
				// Places the dialog by its gravity; CENTER gives (display width - dialog width) /
				// 2.
				x = h == Gravity.LEFT ? 0 : h == Gravity.RIGHT ? dm.widthPixels - w.getWidth() : (dm.widthPixels - w.getWidth()) / 2;
				y = v == Gravity.TOP ? 0 : v == Gravity.BOTTOM ? dm.heightPixels - w.getHeight() : (dm.heightPixels - w.getHeight()) / 2;
			}
			canvas.save();
			canvas.translate(x, y);
			w.draw(canvas);
			canvas.restore();
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("screen-%03d.png", ++screens));
		try (FileOutputStream out = new FileOutputStream(file)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		OUT.println("png " + file.getPath());
	}

	private static void layoutIfNeeded(View w, DisplayMetrics dm) {
		// Windows already laid out are left alone; others are measured against the display,
		// exactly for MATCH_PARENT or no params, at most otherwise.
		if (w.getWidth() > 0 && !w.isLayoutRequested())
			return;
		ViewGroup.LayoutParams lp = w.getLayoutParams();
		boolean full = lp == null || lp.width == ViewGroup.LayoutParams.MATCH_PARENT;
		int ws = full ? View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST);
		int hs = lp == null || lp.height == ViewGroup.LayoutParams.MATCH_PARENT
				? View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST);
		w.measure(ws, hs);
		w.layout(0, 0, w.getMeasuredWidth(), w.getMeasuredHeight());
	}

	private static boolean ownId(View v) {
		try {
			// True only for an id from the app's own package, so framework ids give false.
			return v.getId() != View.NO_ID && v.getContext().getPackageName().equals(v.getResources().getResourcePackageName(v.getId()));
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	private static void tree(View v, int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(v.getClass().getSimpleName());
		String id = idName(v);
		if (id != null)
			sb.append(" #").append(id);
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				sb.append(" \"").append(t.toString().replace("\n", "\\n")).append('"');
			else if (v instanceof EditText && ((EditText) v).getHint() != null)
				sb.append(" hint=\"").append(((EditText) v).getHint()).append('"');
		}
		if (v instanceof Checkable)
			sb.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
		if (!v.isEnabled())
			sb.append(" disabled");
		if (v.isSelected() && v instanceof ImageView)
			sb.append(" selected");
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			sb.append(" rows=").append(((AdapterView<?>) v).getAdapter().getCount());
		// GONE views without an id of the app's own are dropped; those with one are printed marked
		// GONE, without their children.
		if (v.getVisibility() == View.GONE && !ownId(v))
			return;
		if (v.getVisibility() != View.VISIBLE) {
			sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
			OUT.println(sb);
			return;
		}
		// Layout-only containers without an id or text are not shown; their children are.
		boolean plain = v instanceof ViewGroup && id == null && !(v instanceof AdapterView);
		if (!plain)
			OUT.println(sb);
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				// The row label takes this line's indent: replaceAll keeps only the leading spaces
				// of sb.
				OUT.println(sb.toString().replaceAll("\\S.*", "") + "  row " + (list.getFirstVisiblePosition() + i));
				// Rows are printed two levels below the list, one below their label.
				tree(list.getChildAt(i), depth + 2);
			}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tree(((ViewGroup) v).getChildAt(i), plain ? depth : depth + 1);
	}
}
