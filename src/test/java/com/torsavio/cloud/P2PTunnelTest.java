/*
 * Runs camera jobs from the app side, through P2PTunnel and MetaClient.Client, against the cameras
 * that StandInCameras connects by id and password. Frame and command callbacks append their type
 * or command code to _Got, and WaitFor polls that list. The tests cover raw commands, set calls
 * that report whether the camera accepted, Wi-Fi and password changes, the event list leading into
 * playback, and a live stream with talk audio fed from ShadowAudioRecord. tearDown finishes the
 * cameras and clears the recording source, so no state carries into the next test.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.StandInCameras;
import com.tutk.IOTC.StandInCamera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Camera jobs through MetaClient and P2PTunnel as the app joins them, against the stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class P2PTunnelTest {
	/**
	 * Frame types and command codes from the callbacks, in arrival order.
	 */
	private final List<Integer> _Got = new ArrayList<Integer>();

	@After
	public void tearDown() {
		StandInCameras.Finish();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * The video callback records only each raw frame's type and ignores the probe.
	 */
	private AbstractObject.IVideoDataCallback VideoCounter() {
		return new AbstractObject.IVideoDataCallback() {
			protected void OnProbeVideo(int codecID, String codecName, int width, int height) { }
			protected boolean OnRawData(int ch, int type, Object obj, int size, long pts) { _Got.add(type); return true; }
		};
	}

	/**
	 * Gives up silently after 100 waits of 50 ms; the caller's assertion then fails.
	 */
	private void WaitFor(int type) throws InterruptedException {
		for (int i = 0; i < 100 && !_Got.contains(type); i++)
			StandInCameras.Wait(50);
	}

	@Test
	public void commandsAndCommandCallback() throws Exception {
		P2PTunnel tunnel = StandInCameras.Connect(StandInCameras.CAM1, StandInCameras.PASSWORD);
		// Sends a 64-byte zero payload and waits up to 3000 ms; the reply's first 16 bytes,
		// trimmed, carry the model string.
		byte[] info = tunnel.SendCommandAndWaitResp(0, 816, new byte[64], 3000);
		assertEquals("STANDIN-4CH", Tools.ExtTrim(java.util.Arrays.copyOf(info, 16)));
		tunnel.SetGetCommandCallback(new P2PTunnel.ICommandCallback() {
			public void OnData(int cmd, int channel, byte[] data) { _Got.add(cmd); }
		});
		// SendCommand does not wait for the camera. The 1083 reply arrives only through the
		// command callback set just above.
		assertTrue(tunnel.SendCommand(0, 1082, new byte[64]));
		WaitFor(1083);
		assertTrue(_Got.contains(1083));
	}

	@Test
	public void setCallsReportWhetherTheCameraTookThem() throws Exception {
		P2PTunnel tunnel = StandInCameras.Connect(StandInCameras.CAM2, StandInCameras.PASSWORD);
		JSONArray week = new JSONArray();
		for (int day = 0; day < 7; day++)
			week.put(new JSONObject("{Camera:0,week:1,StartDateHour:8,StartDateMinute:0,EndDateHour:18,EndDateMinute:30}"));
		// A full list of seven entries is accepted; after remove(6), the six that remain are
		// refused.
		assertTrue(tunnel.SetPirSchedule(0, 0, week, 3000));
		week.remove(6);
		assertFalse(tunnel.SetPirSchedule(0, 0, week, 3000));
		// the stand-in camera has no sensors and does not answer a sensor edit
		assertFalse(tunnel.SetSensorInfo(0, new JSONObject("{id:1,name:door}"), 500));
		assertTrue(tunnel.SetArm_DisArmSchedule(new byte[8]));
		// Once CameraSet.Remove has run, the same tunnel object's call fails.
		CameraSet.Remove(StandInCameras.CAM2, 0);
		assertFalse(tunnel.SetArm_DisArmSchedule(new byte[8]));
	}

	@Test
	public void wifiAndPasswordChange() throws Exception {
		P2PTunnel tunnel = StandInCameras.Connect(StandInCameras.CAM2, StandInCameras.PASSWORD);
		JSONArray aps = tunnel.GetWifiList(3000);
		String other = aps.getJSONObject(1).getString("ssid");
		// Entry 1 shows status 0 before SetWifi and 1 after it.
		assertEquals(0, aps.getJSONObject(1).getInt("status"));
		assertTrue(tunnel.SetWifi(other, "secret12", 1, aps.getJSONObject(1).getInt("enctype"), 3000));
		assertEquals(1, tunnel.GetWifiList(3000).getJSONObject(1).getInt("status"));

		assertTrue(tunnel.SetPassword(0, StandInCameras.PASSWORD, "654321", 3000));
		CameraSet.Remove(StandInCameras.CAM2, 0);
		// After the change, connecting with the old password reports WrongPassword.
		assertEquals(P2PTunnel.ConnectStatus.WrongPassword, StandInCameras.Connect(StandInCameras.CAM2, StandInCameras.PASSWORD).GetConnectStatus(0));
		CameraSet.Remove(StandInCameras.CAM2, 0);
		tunnel = StandInCameras.Connect(StandInCameras.CAM2, "654321");
		assertTrue(tunnel.IsConnected(0));
		// Sets the password back to PASSWORD.
		assertTrue(tunnel.SetPassword(0, "654321", StandInCameras.PASSWORD, 3000));
	}

	@Test
	public void eventListAndPlayback() throws Exception {
		P2PTunnel tunnel = StandInCameras.Connect(StandInCameras.CAM1, StandInCameras.PASSWORD);
		long now = System.currentTimeMillis();
		// Asks for the last hour of events and waits up to 4000 ms.
		JSONArray events = tunnel.GetEventList(0, now - 3600000L, now, 0, 0, 0, 4000);
		assertTrue(events.length() >= 5);
		JSONObject event = events.getJSONObject(0);
		assertEquals(1, event.getInt("channel"));
		assertTrue(event.getLong("utctime") >= now - 3600000L && event.getLong("utctime") <= now);

		MetaClient.Client client = CameraSet.GetMetaClient(StandInCameras.CAM1);
		client.AddVideoCallback(VideoCounter());
		// The event's Base64 time_buffer becomes the STimeDay that playback, pause and stop all
		// use.
		P2PCommand.STimeDay time = new P2PCommand.STimeDay(Tools.Base64ToBytes(event.getString("time_buffer")));
		JSONObject playing = client.StartPlayback(0, time, 1, 10000);
		assertNotNull(playing);
		// Playback frames reach the video callback as type 0.
		WaitFor(0);
		assertTrue(_Got.contains(0));
		assertTrue(client.PausePlayback(0, time, 1, 1000));
		assertTrue(client.StopPlayback(0, time, 1, 3000));
	}

	@Test
	public void streamFramesReachTheCallbacksAndTalkReachesTheCamera() throws Exception {
		P2PTunnel tunnel = StandInCameras.Connect(StandInCameras.CAM1, StandInCameras.PASSWORD);
		MetaClient.Client client = CameraSet.GetMetaClient(StandInCameras.CAM1);
		client.AddVideoCallback(VideoCounter());
		client.AddAudioCallback(new AbstractObject.IAudioDataCallback() {
			protected void OnProbeAudio(int codecID, String codecName, int rate, int channels, int bit, int bitrate) { }
			protected boolean OnRawData(int ch, int type, Object obj, int size, long pts) { _Got.add(type); return true; }
		});
		tunnel.setFromLiveView(true);
		assertTrue(client.StartStream(0));
		WaitFor(0);
		// Video arrives as type 0 and audio as type 128 in this stream.
		WaitFor(128);
		assertTrue(_Got.contains(0) && _Got.contains(128));

		// the microphone hears a steady level 10 above 8-bit silence (0x80)
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// 0x8A is 138, which is 0x80 + 10.
				java.util.Arrays.fill(data, offset, offset + size, (byte)0x8A);
				return size;
			}
		});
		long before = StandInCamera.Find(StandInCameras.CAM1).TalkBytes();
		assertTrue(tunnel.SetTalking_NEW(0, true, 4, 3));
		// Waits up to 5 s until the camera has counted new talk bytes and the tunnel reports a
		// non-zero volume.
		for (int i = 0; i < 100 && (StandInCamera.Find(StandInCameras.CAM1).TalkBytes() == before || tunnel.GetAudioVolume() == 0); i++)
			StandInCameras.Wait(50);
		tunnel.SetTalking_NEW(0, false, 4, 3);
		assertTrue(StandInCamera.Find(StandInCameras.CAM1).TalkBytes() > before);
		// For a steady offset of 10, the expected value is 10 · log10(1 + 10 / 2) = 10 · log10(6)
		// ≈ 7.78.
		assertEquals(10.0 * Math.log10(1 + 10 / 2.0), tunnel.GetAudioVolume(), 0.01);
		client.StopStream(0);
	}
}
