/*
 * Drives the push services against a local PushServer. setUp starts the server and points each
 * service's static _ServerURL at addresses from system properties. Registration and device calls
 * return before the server has seen them. So tests poll with Await until the server's Clients,
 * Mappings, Bindings or Requests show the change. Static fields such as _UDID, _GCMToken and
 * _PrevRegTime live on between calls and are read or reset directly.
 */
package com.torsavio.partial;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torsavio.cloud.Tools;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest
{
	private PushServer server;
	private Context ctx;

	@Before
	public void setUp() throws Exception
	{
		server=StartServer();
		ctx=RuntimeEnvironment.getApplication();
	}

	/** Starts the push server stand-in; push classes loaded earlier in this sandbox are pointed at it too. */
	public static PushServer StartServer() throws Exception
	{
		PushServer s=PushServer.Start();
		// Read only after PushServer.Start returns, so the properties are expected to hold the
		// server's addresses by then; the chained assignment gives both classes of a pair the same
		// URL.
		IOTCPushMessageService2._ServerURL=IOTCPushMessageService._ServerURL=System.getProperty("mycamview.push.tpns");
		MarsPushMessageService2._ServerURL=MarsPushMessageService._ServerURL=System.getProperty("mycamview.push.mars");
		JPushMessageService._ServerURL=System.getProperty("mycamview.push.jpush");
		return s;
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, then calls the condition once more so
	 * one that never held fails the test; an exception from the callable propagates.
	 */
	public static void Await(Callable<Boolean> done) throws Exception
	{
		for(int i=0; i<500 && !done.call(); i++)
			Thread.sleep(10);
		assertTrue(done.call());
	}

	/**
	 * Counts recorded requests containing part, iterating Requests while holding the server's
	 * monitor.
	 */
	private int count(String part)
	{
		int n=0;
		synchronized(server) {
			for(String r : server.Requests)
				if(r.contains(part))
					n++;
		}
		return n;
	}

	@Test
	public void legacyGcmRegistersMapsAndRetriesAFailedUnmap() throws Exception
	{
		// Runs before _UDID is read, and the server's client entry is expected under the udid read
		// here.
		IOTCPushMessageService.ReadProperies(ctx);
		final String udid=IOTCPushMessageService._UDID;
		assertTrue(IOTCPushMessageService.RegistryGCM(ctx, "sender", "tokLegacy", ctx.getPackageName(), ""));
		Await(() -> server.Clients.containsKey(udid) && "tokLegacy".equals(server.Clients.get(udid).get("token")));
		IOTCPushMessageService.UpdateDevice("LEGACYUID00000000001", 3);
		// The uid's mapping records this phone's udid with the value 3 passed to UpdateDevice.
		Await(() -> server.Mappings.containsKey("LEGACYUID00000000001") && server.Mappings.get("LEGACYUID00000000001").get(udid)==3);
		IOTCPushMessageService.RemoveDevice("LEGACYUID00000000001");
		Await(() -> server.Mappings.get("LEGACYUID00000000001").isEmpty());
		// unmapping what is not mapped is answered with an error: the service tries three times
		IOTCPushMessageService.RemoveDevice("LEGACYUID00000000002");
		// Await ends as soon as three requests match, so this checks that the retries arrive, not
		// that none follow.
		Await(() -> count("unreg_mapping&appid="+ctx.getPackageName()+"&uid=LEGACYUID00000000002")==3);
		// The failed unmap leaves the registered token in place.
		assertEquals("tokLegacy", IOTCPushMessageService._GCMToken);
	}

	@Test
	public void legacyGcmRequestsCarryTheStoredUdidOnAPhoneWithoutSerial() throws Exception
	{
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");	// the id made without it is new on each call
		// Cleared so ReadProperies must supply it; the server must then see this same udid, not
		// one made anew.
		IOTCPushMessageService._UDID="";
		IOTCPushMessageService.ReadProperies(ctx);
		final String udid=IOTCPushMessageService._UDID;
		assertTrue(IOTCPushMessageService.RegistryGCM(ctx, "sender", "tokNoSerial", ctx.getPackageName(), ""));
		Await(() -> server.Clients.containsKey(udid));
	}

	@Test
	public void marsRegistersBeforeAnyServiceIsMade() throws Exception
	{
		MarsPushMessageService._ServiceName=MarsPushMessageService2._ServiceName="";	// as in a new process
		// With _ServiceName empty, both Mars classes still register successfully.
		assertTrue(MarsPushMessageService.RegistryGCM(ctx, "sender", "tokMars", ctx.getPackageName(), ""));
		assertTrue(MarsPushMessageService2.RegistryGCM(ctx, "sender", "tokMars2", ctx.getPackageName(), ""));
	}

	@Test
	public void gcmReceiveStartsTheNamedService()
	{
		// The IOTC intent carries "uid" and the Mars one "uuid"; each call must start the service
		// named by its second argument, taken in order from Robolectric's started-service queue.
		IOTCPushMessageService.GCMReceive(ctx, "app.IOTCService", new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uid", "CAM1"));
		assertEquals("app.IOTCService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		MarsPushMessageService.GCMReceive(ctx, "app.MarsService", new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uuid", "CAM1"));
		assertEquals("app.MarsService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void marsLegacyAndJPushBindAndUnbind() throws Exception
	{
		// The Mars binding must carry this value as its "udid".
		final String udid=Tools.GetDeviceUDID(ctx);
		assertTrue(MarsPushMessageService.RegistryGCMByUUID(ctx, "sender", "tokMars", ctx.getPackageName(), "MARSUID0000000000001"));
		Await(() -> server.Bindings.containsKey("mars") && server.Bindings.get("mars").get("MARSUID0000000000001").containsKey("tokMars"));
		assertEquals(udid, server.Bindings.get("mars").get("MARSUID0000000000001").get("tokMars").getString("udid"));
		// A completed registration leaves _PrevRegTime non-empty and not "0"; RemoveDevice sets it
		// back to "0", as the next Await checks.
		Await(() -> !"0".equals(MarsPushMessageService._PrevRegTime) && MarsPushMessageService._PrevRegTime.length()>0);
		MarsPushMessageService.RemoveDevice("MARSUID0000000000001");
		Await(() -> server.Bindings.get("mars").get("MARSUID0000000000001").isEmpty() && "0".equals(MarsPushMessageService._PrevRegTime));

		assertTrue(JPushMessageService.RegistryJPushByUUID(ctx, "tokJPush", ctx.getPackageName(), "JPUSHUID000000000001", 2));
		Await(() -> server.Bindings.containsKey("jpush") && server.Bindings.get("jpush").get("JPUSHUID000000000001").containsKey("tokJPush"));
		// The JPush binding is recorded with os "jpush".
		assertEquals("jpush", server.Bindings.get("jpush").get("JPUSHUID000000000001").get("tokJPush").getString("os"));
		JPushMessageService.RemoveDevice(ctx.getPackageName(), "JPUSHUID000000000001");
		Await(() -> server.Bindings.get("jpush").get("JPUSHUID000000000001").isEmpty() && "0".equals(JPushMessageService._PrevRegTime));

		// the push API answers how many phones bound to the camera it reached
		assertEquals("{\"result\":\"success\",\"sent\":0}", PushMessage.PushMARSMessage("MARSUID0000000000001", "{\"uuid\":\"MARSUID0000000000001\",\"alert\":\"Motion\"}"));
		// One POST with the message body is recorded; it answered sent 0 because the only Mars
		// binding for this uuid was removed above.
		assertTrue(count("POST /api/pushmsg?uuid=MARSUID0000000000001 {\"uuid\"")==1);
	}
}
