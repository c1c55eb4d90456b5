package com.torsavio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2PCommandTest
{
	/**
	 * An event's device time goes from the list reply through time_buffer (Base64) and STimeDay
	 * into the playback request unchanged, and reads as the same UTC instant the list request
	 * is built from.
	 */
	@Test
	public void eventTimeTravelsUnchangedFromListToPlayback()
	{
		// 2026-12-12 (Saturday) 22:05:09 UTC as the device writes it
		byte[] device = { (byte)0xEA, 0x07, 12, 12, 6, 22, 5, 9 };
		long utc = 1797113109000L;

		byte[] timeBuffer = Tools.Base64ToBytes(Tools.BytesToBase64(device).trim());
		// The year is little-endian: 0xEA, 0x07 gives 0x07EA = 2026. Month, day, weekday, hour,
		// minute and second follow, one byte each.
		P2PCommand.STimeDay eventTime = new P2PCommand.STimeDay(timeBuffer);
		assertEquals(2026, eventTime.year);
		assertEquals(utc, eventTime.getTimeInMillis(true));

		byte[] play = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(1, 0x10, 0, eventTime.toByteArray());
		// In the playback request, the time occupies bytes 12 to 19.
		assertArrayEquals(device, Arrays.copyOfRange(play, 12, 20));

		byte[] list = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(0xFF, utc, utc + 1000, (byte)0, (byte)0);
		// In the list request, the start time occupies bytes 4 to 11, built here from the UTC
		// millis.
		assertArrayEquals(device, Arrays.copyOfRange(list, 4, 12));
	}
}
