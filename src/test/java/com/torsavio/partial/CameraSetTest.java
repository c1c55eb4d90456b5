/*
 * Checks CameraSet through the cameras StandInCameras connects to. A tunnel made with the right
 * uid and password comes up connected and reports that uid. A wrong password ends in WrongPassword
 * status and an unknown uid ends in Offline. After Initial, a LAN search lists both test cameras.
 * tearDown finishes CameraSet and stops the clock thread after each test.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavio.cloud.P2PTunnel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraSetTest {
	@After
	public void tearDown() {
		StandInCameras.Finish();
	}

	@Test
	public void connectsByUidAndPassword() throws Exception {
		P2PTunnel good = StandInCameras.Connect(StandInCameras.CAM1, StandInCameras.PASSWORD);
		assertTrue(good.IsAlive());
		assertEquals(P2PTunnel.ConnectStatus.Connected, good.GetConnectStatus(0));
		assertEquals(StandInCameras.CAM1, good.GetInformation().getString("uid"));
		// Only the first, good connection exists at this point, so CameraSet reports one client.
		assertEquals(1, CameraSet.GetClientSize());

		P2PTunnel wrong = StandInCameras.Connect(StandInCameras.CAM2, "654321");
		assertEquals(P2PTunnel.ConnectStatus.WrongPassword, wrong.GetConnectStatus(0));
		// A rejected password leaves the tunnel neither alive nor connected on channel 0.
		assertTrue(!wrong.IsAlive() && !wrong.IsConnected(0));

		P2PTunnel unknown = StandInCameras.Connect("UNKNOWNCAM0000000009", StandInCameras.PASSWORD);
		assertEquals(P2PTunnel.ConnectStatus.Offline, unknown.GetConnectStatus(0));
	}

	@Test
	public void lanSearchListsTheStandInCameras() {
		// Called with the same arguments Connect passes, since this test makes no connection
		// before searching.
		CameraSet.Initial(0, 4, 3000);
		JSONArray found = CameraSet.SearchByLan(1000);
		Set<String> uids = new HashSet<String>();
		for (int i = 0; i < found.length(); i++)
			uids.add(found.optJSONObject(i).optString("uid"));
		// The set of found uids is the failure message, so a miss shows what the search did
		// return.
		assertTrue(uids.toString(), uids.contains(StandInCameras.CAM1) && uids.contains(StandInCameras.CAM2));
	}
}
