/*
 * Round-trips camera settings through P2PTunnelSetting's listener classes on a tunnel to CAM1.
 * Each listener is an anonymous subclass whose GetValue stores the value read into _Got. Set
 * writes a value and Get reads it back for comparison. Each test finally stops the tunnel and
 * checks that reads then return false. setUp connects before every test and tearDown finishes
 * CameraSet, so each test starts on a new connection.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsavio.cloud.P2PTunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings set, then read back from the camera, through P2PTunnelSetting's listeners and P2PTunnel. */
@RunWith(RobolectricTestRunner.class)
public class P2PTunnelSettingTest {
	/**
	 * Made anew in setUp for each test.
	 */
	private P2PTunnel _Tunnel;
	/**
	 * The listeners are inner classes, so they are made through this instance with _Setting.new.
	 */
	private final P2PTunnelSetting _Setting = new P2PTunnelSetting();
	/**
	 * Starts at -99, a value no assertion expects, so a read that never reached GetValue fails the
	 * check.
	 */
	private int _Got = -99;

	@Before
	public void setUp() throws Exception {
		_Tunnel = StandInCameras.Connect(StandInCameras.CAM1, StandInCameras.PASSWORD);
	}

	@After
	public void tearDown() {
		StandInCameras.Finish();
	}

	@Test
	public void videoSettings() {
		// Made on the tunnel with channel 0; SetValue is left empty because only the boolean Set
		// returns is checked.
		P2PTunnelSetting.VideoQualityListener quality = _Setting.new VideoQualityListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		// && runs Get only when Set succeeded, and the next line expects GetValue to have stored
		// the value by the time Get returns.
		assertTrue(quality.Set(1) && quality.Get());
		assertEquals(1, _Got);
		P2PTunnelSetting.VideoFlipModeListener flip = _Setting.new VideoFlipModeListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(flip.Set(3) && flip.Get());
		assertEquals(3, _Got);
		P2PTunnelSetting.VideoEnvironmentModeListener environment = _Setting.new VideoEnvironmentModeListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(environment.Set(2) && environment.Get());
		assertEquals(2, _Got);
		P2PTunnelSetting.MotionDetectModeListener motion = _Setting.new MotionDetectModeListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(motion.Set(75) && motion.Get());
		assertEquals(75, _Got);
		P2PTunnelSetting.VideoBrighnessListener brightness = _Setting.new VideoBrighnessListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		// Unlike the four listeners above, this one's Get takes an int argument, given 0 here, as
		// do the recording and alarm listeners below.
		assertTrue(brightness.Set(80) && brightness.Get(0));
		assertEquals(80, _Got);
		// Resolution goes through P2PTunnel directly rather than a listener; setting and reading
		// back both return 4.
		assertEquals(4, _Tunnel.SetResolution(0, (byte)4, 3000));
		assertEquals(4, _Tunnel.GetResolution(0, 3000));
		_Tunnel.Stop();	// the camera no longer answers: a read fails whatever it asks
		// After Stop the read returns false.
		assertFalse(brightness.Get(0));
	}

	@Test
	public void recordingSettings() {
		P2PTunnelSetting.RecordingModeListener mode = _Setting.new RecordingModeListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(mode.Set(2) && mode.Get());
		assertEquals(2, _Got);
		P2PTunnelSetting.RecordingDurationListener duration = _Setting.new RecordingDurationListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(duration.Set(90) && duration.Get(0));
		assertEquals(90, _Got);
		P2PTunnelSetting.OverWritingModeListener overwriting = _Setting.new OverWritingModeListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		// _Got still holds 90 from the previous read, so getting 0 shows this read really
		// happened.
		assertTrue(overwriting.Set(0) && overwriting.Get(0));
		assertEquals(0, _Got);
		P2PTunnelSetting.RecordingEnableListener enable = _Setting.new RecordingEnableListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(enable.Set(0) && enable.Get(0));
		assertEquals(0, _Got);
		_Tunnel.Stop();
		// || stops at the first true, so the assertion holds only if all three reads fail.
		assertFalse(duration.Get(0) || overwriting.Get(0) || enable.Get(0));
	}

	@Test
	public void alarmSettings() {
		P2PTunnelSetting.DeviceAlarmListener alarm = _Setting.new DeviceAlarmListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(alarm.Set(1) && alarm.Get(0));
		assertEquals(1, _Got);
		P2PTunnelSetting.DeviceBuzzerListener buzzer = _Setting.new DeviceBuzzerListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(buzzer.Set(0) && buzzer.Get(0));
		assertEquals(0, _Got);
		P2PTunnelSetting.VideoOutListener videoOut = _Setting.new VideoOutListener(_Tunnel, 0) {
			public void GetValue(int v) { _Got = v; }
			public void SetValue(int v, boolean ok) { }
		};
		assertTrue(videoOut.Set(0) && videoOut.Get(0));
		assertEquals(0, _Got);
		_Tunnel.Stop();
		assertFalse(alarm.Get(0) || buzzer.Get(0) || videoOut.Get(0));
	}
}
