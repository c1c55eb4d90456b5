/*
 * Holds one camera alert event as public fields, with defaults of empty strings, zero, null, false
 * or -1, and gives a static lookup that turns an event code into a display label.
 */
package com.jaldemex.mycamview;

import com.torsavio.cloud.P2PCommand;

public class AlertEvent {
	public String id = "";
	public String title = "";
	public long eventUTCTime = 0;
	public long eventLocalTime = 0;
	public P2PCommand.STimeDay eventTime = null;
	public int timeOffset = 0;
	public int channelDisplay = -1;
	public int channel = -1;
	public int event = -1;
	public int status = -1;
	public boolean hadPlayed = false;

	/**
	 * Only codes 0 to 6, 16 and 17 have labels; any other value, including the -1 default of
	 * event, returns "Unknow".
	 */
	public static String GetEventDescription(int eventValue) {
		switch (eventValue) {
			case 0: return "Normal";
			case 1: return "Motion Detect";
			case 2: return "video_2x Lost";
			case 3: return "IO Alarm";
			case 4: return "Motion Pass";
			case 5: return "video_2x Resume";
			case 6: return "IO Alarm Pass";
			case 16: return "Reboot";
			case 17: return "SDCard Fault";
		}
		return "Unknow";
	}

}
