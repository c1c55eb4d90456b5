package com.torsavio.partial;

import android.app.Activity;

import com.torsavio.cloud.P2PTunnel;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Test helper: connects to the stand-in cameras (setting mycamview.cameras, default below) the way the app does. */
public class StandInCameras {
	public static final String CAM1 = "STANDINCAM0000000001"; // 4 channels
	public static final String CAM2 = "STANDINCAM0000000002"; // 1 channel
	public static final String PASSWORD = "123456";
	private static Thread _Clock = null;

	/** CameraSet.Initial as the splash screen calls it, then CreateCamera; waits until connected or failed. */
	public static P2PTunnel Connect(String uid, String password) throws InterruptedException {
		StartClock();
		CameraSet.Initial(0, 4, 3000);
		CameraSet.CreateCamera(Robolectric.buildActivity(Activity.class).get(), uid, 0, "admin", password);
		P2PTunnel tunnel = CameraSet.GetTunnel(uid);
		// The loop ends after 300 waits of 50 ms (about 15 s), once the tunnel is alive, or once
		// its status falls below Initial.
		for (int i = 0; i < 300 && !tunnel.IsAlive() && tunnel.GetConnectStatus(0) >= P2PTunnel.ConnectStatus.Initial; i++)
			Wait(50);
		return tunnel;
	}

	/**
	 * The app's timeouts read System.currentTimeMillis, which Robolectric serves from its paused clock:
	 * this keeps that clock moving with real time, as on a device.
	 */
	public static synchronized void StartClock() {
		// Only one clock thread runs, however many connects a test makes.
		if (_Clock != null)
			return;
		_Clock = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(10);
						// Advances by the 10 ms just slept, which keeps the two clocks in step.
						ShadowSystemClock.advanceBy(Duration.ofMillis(10));
					}
				} catch (InterruptedException e) {
				}
			}
		}, "test clock");
		// A daemon thread, so a clock left running cannot keep the JVM alive.
		_Clock.setDaemon(true);
		_Clock.start();
	}

	/** CameraSet.Finish as the app ends, and the clock stops (as other tests expect it). */
	public static synchronized void Finish() {
		CameraSet.Finish();
		if (_Clock != null)
			_Clock.interrupt();
		_Clock = null;
	}

	/** Lets background threads run for ms and the main looper run what is due. */
	public static void Wait(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			// Runs the main-looper work that is due by now, such as posted callbacks.
			ShadowLooper.idleMainLooper();
		}
	}
}
