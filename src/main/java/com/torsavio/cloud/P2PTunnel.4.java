package com.torsavio.cloud;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tunnel to one device identified by _UID. Channel-scoped requests are only sent while _avChID
 * holds a non-negative ID for that channel.
 */
public class P2PTunnel extends AbstractObject.ITunnel {

    private String            _UID                   = "";
    private int               _avSessionID           = -1;
    private int[]             _avChID                = {-1, -1};
    private boolean           _ShareLiveviewChannel  = false;
    /**
     * Indexed by session ID. ResetRXFW_Update writes slot `session` and GetRXFW_Update reads slot
     * _avSessionID, so IDs must stay within 0..3.
     */
    private int[]             _RXFW_hasUpdate        = {0, 0, 0, 0};

    /**
     * Reads five version strings laid out back to back at 20-byte strides. Returns null when the
     * device does not answer, so callers can tell "no reply" from a reply with empty strings.
     */
    public JSONObject GetDeviceInfoEx(int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            JSONObject jsResult = new JSONObject();
            byte[] resultData = SendCommandAndWaitResp(0, 4144, new byte[1], 90, timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp resp = new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
                // Field offsets are 0, 20, 40, 60 and 80. Each copy length comes from the target
                // array, so the response must hold at least 80 bytes plus the SD card field.
                System.arraycopy(resultData, 0, resp.Cam1_Version, 0, resp.Cam1_Version.length);
                System.arraycopy(resultData, 20, resp.Cam2_Version, 0, resp.Cam2_Version.length);
                System.arraycopy(resultData, 40, resp.Cam3_Version, 0, resp.Cam3_Version.length);
                System.arraycopy(resultData, 60, resp.Cam4_Version, 0, resp.Cam4_Version.length);
                System.arraycopy(resultData, 80, resp.SD_Card_Version, 0, resp.SD_Card_Version.length);

                jsResult.put("cam1_version", Tools.ExtTrim(resp.Cam1_Version));
                jsResult.put("cam2_version", Tools.ExtTrim(resp.Cam2_Version));
                jsResult.put("cam3_version", Tools.ExtTrim(resp.Cam3_Version));
                jsResult.put("cam4_version", Tools.ExtTrim(resp.Cam4_Version));
                jsResult.put("sdcard_version", Tools.ExtTrim(resp.SD_Card_Version));
            }

            Tools.Log_2.Print(2, jsResult.toString());
            // jsResult is filled only when resultData arrived. An empty object here means no
            // reply, which falls through to the FAIL log and a null return.
            if (jsResult.length() > 0) {
                return jsResult;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Returns the stream count from the first 4 bytes, read little-endian, or -1 on no reply or an
     * exception.
     */
    public int GetStreamCount(int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter P2PTnnel GetStreamCount");

            byte[] resultData = SendCommandAndWaitResp(0, 808, P2PCommand.SMsgAVIoctrlGetSupportStreamReq.parseContent(), timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlGetSupportStreamResp resp = new P2PCommand.SMsgAVIoctrlGetSupportStreamResp();
                resp.number = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                Tools.Log_2.Print(2, _UID + " P2PTnnel GetStreamCount SUCCESS : " + resp.number);
                return (int) resp.number;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, _UID + " P2PTnnel GetStreamCount  FAIL");
        return -1;
    }

    /**
     * Returns 0 on any exception. While _avSessionID is still -1, the array index throws and lands
     * in the catch, so "no session" reads as "no update".
     */
    public int GetRXFW_Update()
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            return _RXFW_hasUpdate[_avSessionID];

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return 0;
    }

    /**
     * Stores the device's answer in the slot for `session`. On no reply or an exception the
     * previous value stays as it was.
     */
    private void ResetRXFW_Update(int session, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] request = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0);
            byte[] resultData = SendCommandAndWaitResp(0, 1127, request, timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp resp = new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(resultData);
                _RXFW_hasUpdate[session] = resp.result;
                Tools.Log_2.Print(2, "ResetRXFW_Update result -> UID : " + _UID + "; _RXFW_hasUpdate[" + session + "] = " + _RXFW_hasUpdate[session]);
            } else {
                Tools.Log_2.Print(4, _UID + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            return;
        }
    }

    public void ShareLiveviewChannelEnable()
    {
        try {
            _ShareLiveviewChannel = true;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Collects events from a multi-packet reply. A negative channel is turned into 0xFF, which
     * means all channels. Returns an empty array when nothing arrives, and null only if setting up
     * the request itself throws.
     */
    public JSONArray GetEventList(int channel, long time_st, long time_ed, int eventStatus, int Internal_Outside_CloudAPI, int Category, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel < 0)
                channel = 0xFF;

            int Nmaxtotal = -1;
            JSONArray jaRetEvent = new JSONArray();
            byte[] request = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, time_st, time_ed, (byte)0, (byte)0);
            try {
                byte[] RespBuf = new byte[8*1024];

                Calendar cdTestTime = Calendar.getInstance();
                Date startTime = new Date();
                Date endTime = new Date();
                cdTestTime.setTime(new Date());
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
                startTime = Calendar.getInstance().getTime();
                endTime = Calendar.getInstance().getTime();
                startTime.setTime(time_st);
                endTime.setTime(time_ed);
                Tools.Log_2.Print(0, "GetEventList -> start : " + channel + "/" + df.format(startTime) + "; end : " + df.format(endTime));

                // drop stale list-event responses left from an earlier request
                for (int retry = 0; retry < 5; retry++) {
                    if (!GetCommand(0, 793, RespBuf, 20)) {
                        break;
                    }
                }

                // Up to 5 response packets are read. Each read waits timeout / 4, so the whole
                // wait can reach 5/4 of timeout. For example, timeout 4000 gives 1000 per packet
                // and at most 5000 in total.
                if (SendCommand(0, 792, request, 3)) {
                    for (int retry = 0; retry < 5; retry++) {
                        if (!GetCommand(0, 793, RespBuf, timeout / 4)) {
                            break;
                        }

                        P2PCommand.SMsgAVIoctrlListEventResp resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                        // Header layout: total is read as a big-endian int from bytes 4..7, then
                        // index, endflag, count and reserved sit in bytes 8..11. Event records
                        // start at byte 12.
                        resp.total = P2PCommand.Packet.byteArrayToInt_Big(RespBuf, 4, 4);
                        resp.index = RespBuf[8];
                        resp.endflag = RespBuf[9];
                        resp.count = RespBuf[10];
                        resp.reserved = RespBuf[11];
                        resp.stEvent = new P2PCommand.SAvEvent();

                        Tools.Log_2.Print(2, _UID + " get data : " + resp.index + "/" + resp.count + "/" + resp.total);

                        // endflag 2 is reported to the caller as a single object carrying only
                        // "endflag", and reading stops. It is checked before total, so it is
                        // reported even when total is 0.
                        if (resp.endflag == 2) {
                            JSONObject jxObj = new JSONObject();
                            jxObj.put("endflag", resp.endflag);
                            jaRetEvent.put(jxObj);
                            break;
                        }
                        // A non-positive total ends the read with whatever was collected so far.
                        if (resp.total <= 0) {
                            break;
                        }

                        if (Nmaxtotal < resp.total) {
                            Nmaxtotal = resp.total;
                        }

                        // Record i starts at 12 + i * SAvEvent.getTotalSize(). For example, with a
                        // size of 12, record 2 starts at byte 36. The offset check runs before the
                        // offset is recomputed, so a record past the buffer end throws inside the
                        // try and is skipped.
                        for (int index = 0, offset = 0; index < resp.count && offset < RespBuf.length; index++) {
                            try {
                                offset = (P2PCommand.SAvEvent.getTotalSize() * index) + 12;
                                System.arraycopy(RespBuf, offset, resp.stEvent.utctime, 0, resp.stEvent.utctime.length);
                                // Within a record, bytes 0..7 hold the time, byte 8 the event,
                                // byte 9 the status and byte 10 the channel. Reserved is copied
                                // starting at that same byte 10.
                                resp.stEvent.event = RespBuf[offset + 8];
                                resp.stEvent.status = RespBuf[offset + 9];
                                resp.channel = RespBuf[offset + 10];
                                System.arraycopy(RespBuf, offset + 10, resp.stEvent.reserved, 0, resp.stEvent.reserved.length);


                                P2PCommand.STimeDay stTime = new P2PCommand.STimeDay(resp.stEvent.utctime);

                                // Records whose decoded year is 0 or less are dropped, which
                                // filters out empty slots.
                                if (stTime.year > 0) {
                                    // The device channel in a record is one higher than the
                                    // requested channel. Requested channel 0 matches record
                                    // channel 1. 0xFF accepts every record.
                                    if ((channel == 0xFF) || (resp.channel == (channel + 1))) {
                                        JSONObject jxObj = new JSONObject();
                                        jxObj.put("channel", resp.channel);
                                        try {
                                            // false and true select local and UTC milliseconds.
                                            // The raw time bytes are also passed on as Base64 in
                                            // time_buffer.
                                            jxObj.put("localtime", stTime.getTimeInMillis(false));
                                            jxObj.put("utctime", stTime.getTimeInMillis(true));
                                            jxObj.put("time_buffer", Tools.BytesToBase64(resp.stEvent.utctime).trim());
                                            jxObj.put("event", resp.stEvent.event);
                                            jxObj.put("status", resp.stEvent.status);

                                            jaRetEvent.put(jxObj);

                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }

                        // Any positive endflag marks the last packet. A packet with endflag 0
                        // leads to another read, up to the 5-read limit.
                        if (resp.endflag > 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return jaRetEvent;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return null;
    }

    /**
     * Single-packet form of GetEventList. It reads one reply of at most the size
     * SendCommandAndWaitResp returns, and matches the record channel directly against the
     * requested channel, with no +1. Returns null when there is no reply.
     */
    public JSONArray GetEventList_NEW(int channel, long time_st, long time_ed, int eventStatus, int Internal_Outside_CloudAPI, int Category, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel < 0)
                channel = 0xFF;

            JSONArray jaRetEvent = new JSONArray();
            byte[] RespBuf = new byte[1024];
            // Drains queued list-event replies before sending the new request, so an old reply is
            // not taken as the answer. Unlike the other variants, this loop has no retry cap and
            // ends only when a 20-tick read finds nothing.
            while (true) {
                if (GetCommand(0, 793, RespBuf, 20)) {
                    Tools.Log_2.Print(0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + RespBuf.length);
                } else {
                    break;
                }
            }

            byte[] request = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, time_st, time_ed, (byte)0, (byte)0);
            byte[] resultData = SendCommandAndWaitResp(0, 792, request, timeout);
            if (resultData != null) {
                P2PCommand.SMsgAVIoctrlListEventResp resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                resp.total = P2PCommand.Packet.byteArrayToInt_Big(resultData, 4, 4);
                resp.index = resultData[8];
                resp.endflag = resultData[9];
                resp.count = resultData[10];
                resp.reserved = resultData[11];
                resp.stEvent = new P2PCommand.SAvEvent();

                Tools.Log_2.Print(2, _UID + " Get event list data : " + resp.index + "/" + resp.count + "/" + resp.total + "/" + resp.endflag);

                // endflag 2 gives a one-element array holding only "endflag". A non-positive total
                // gives an empty array.
                if (resp.endflag == 2) {
                    JSONObject jxObj = new JSONObject();
                    jxObj.put("endflag", resp.endflag);
                    jaRetEvent.put(jxObj);

                    return jaRetEvent;
                }
                if (resp.total <= 0) {
                    return jaRetEvent;
                }

                for (int index = 0, offset = 0; index < resp.count && offset < resultData.length; index++) {
                    offset = (P2PCommand.SAvEvent.getTotalSize() * index) + 12;
                    System.arraycopy(resultData, offset, resp.stEvent.utctime, 0, resp.stEvent.utctime.length);
                    resp.stEvent.event = resultData[offset + 8];
                    resp.stEvent.status = resultData[offset + 9];
                    resp.channel = resultData[offset + 10];
                    System.arraycopy(resultData, offset + 10, resp.stEvent.reserved, 0, resp.stEvent.reserved.length);

                    P2PCommand.STimeDay stTime = new P2PCommand.STimeDay(resp.stEvent.utctime);

                    if (stTime.year > 0) {
                        if ((channel == 0xFF) || (resp.channel == channel)) {
                            JSONObject jxObj = new JSONObject();
                            jxObj.put("channel", resp.channel);
                            jxObj.put("localtime", stTime.getTimeInMillis(false));
                            jxObj.put("utctime", stTime.getTimeInMillis(true));
                            jxObj.put("time_buffer", Tools.BytesToBase64(resp.stEvent.utctime).trim());
                            jxObj.put("event", resp.stEvent.event);
                            jxObj.put("status", resp.stEvent.status);
                            // Every event object here carries the packet's endflag, so the caller
                            // can see whether more packets exist.
                            jxObj.put("endflag", resp.endflag);

                            jaRetEvent.put(jxObj);
                        }
                    }
                }
                return jaRetEvent;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return null;
    }

    /**
     * Same procedure and channel+1 matching as GetEventList, without the time logging.
     */
    public JSONArray GetEventList_NEW2(int channel, long time_st, long time_ed, int eventStatus, int Internal_Outside_CloudAPI, int Category, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel < 0)
                channel = 0xFF;

            int Nmaxtotal = -1;
            JSONArray jaRetEvent = new JSONArray();
            byte[] request = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, time_st, time_ed, (byte)0, (byte)0);
            try {
                byte[] RespBuf = new byte[8*1024];

                // drop stale list-event responses left from an earlier request
                for (int retry = 0; retry < 5; retry++) {
                    if (!GetCommand(0, 793, RespBuf, 20)) {
                        break;
                    }
                }

                if (SendCommand(0, 792, request, 3)) {
                    for (int retry = 0; retry < 5; retry++) {
                        if (!GetCommand(0, 793, RespBuf, timeout / 4)) {
                            break;
                        }

                        P2PCommand.SMsgAVIoctrlListEventResp resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                        resp.total = P2PCommand.Packet.byteArrayToInt_Big(RespBuf, 4, 4);
                        resp.index = RespBuf[8];
                        resp.endflag = RespBuf[9];
                        resp.count = RespBuf[10];
                        resp.reserved = RespBuf[11];
                        resp.stEvent = new P2PCommand.SAvEvent();

                        Tools.Log_2.Print(2, _UID + " get data : " + resp.index + "/" + resp.count + "/" + resp.total);

                        if (resp.endflag == 2) {
                            JSONObject jxObj = new JSONObject();
                            jxObj.put("endflag", resp.endflag);
                            jaRetEvent.put(jxObj);
                            break;
                        }
                        if (resp.total <= 0) {
                            break;
                        }

                        if (Nmaxtotal < resp.total) {
                            Nmaxtotal = resp.total;
                        }

                        for (int index = 0, offset = 0; index < resp.count && offset < RespBuf.length; index++) {
                            try {
                                offset = (P2PCommand.SAvEvent.getTotalSize() * index) + 12;
                                System.arraycopy(RespBuf, offset, resp.stEvent.utctime, 0, resp.stEvent.utctime.length);
                                resp.stEvent.event = RespBuf[offset + 8];
                                resp.stEvent.status = RespBuf[offset + 9];
                                resp.channel = RespBuf[offset + 10];
                                System.arraycopy(RespBuf, offset + 10, resp.stEvent.reserved, 0, resp.stEvent.reserved.length);


                                P2PCommand.STimeDay stTime = new P2PCommand.STimeDay(resp.stEvent.utctime);

                                if (stTime.year > 0) {
                                    if ((channel == 0xFF) || (resp.channel == (channel + 1))) {
                                        JSONObject jxObj = new JSONObject();
                                        jxObj.put("channel", resp.channel);
                                        try {
                                            jxObj.put("localtime", stTime.getTimeInMillis(false));
                                            jxObj.put("utctime", stTime.getTimeInMillis(true));
                                            jxObj.put("time_buffer", Tools.BytesToBase64(resp.stEvent.utctime).trim());
                                            jxObj.put("event", resp.stEvent.event);
                                            jxObj.put("status", resp.stEvent.status);

                                            jaRetEvent.put(jxObj);

                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }

                        if (resp.endflag > 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return jaRetEvent;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
        return null;
    }

    /**
     * Returns -1 when the channel index is out of range, the channel has no open ID, the device
     * does not reply, or an exception occurs.
     */
    public int GetResolution(int channel, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlGetResolutionReq.parseContent(_avChID[channel], channel);
                byte[] resultData = SendCommandAndWaitResp(channel, 1068, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlGetResolutionResp resp = new P2PCommand.SMsgAVIoctrlGetResolutionResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                    // The first 4 bytes hold the channel, read little-endian. The resolution is
                    // taken from byte 5, not byte 4.
                    resp.nResolution = resultData[5];

                    Tools.Log_2.Print(2, _UID + " Get Resolution  : " + resp.nResolution);
                    return resp.nResolution;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetResolution(int channel, byte resolution, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            // Same channel guard as GetResolution. The return value is the device's 4-byte
            // little-endian value at offset 4, or -1.
            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(_avChID[channel], channel);
                byte[] resultData = SendCommandAndWaitResp(channel, 1066, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlSetResolutionResp resp = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
                    resp.nResolution = P2PCommand.Packet.byteArrayToInt_Little(resultData, 4);

                    Tools.Log_2.Print(2, _UID + " Set Resolution : " + resolution);
                    return resp.nResolution;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int GetStreamCtrl(int channel, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(_avChID[channel]);
                byte[] resultData = SendCommandAndWaitResp(channel, 802, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlGetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlGetStreamCtrlResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                    // Quality is the single byte that follows the 4-byte channel field.
                    resp.quality = resultData[4];

                    Tools.Log_2.Print(2, _UID + " Get StreamCtrl  : " + resp.quality);

                    return resp.quality;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
        return -1;
    }

    public int SetStreamCtrl(int channel, byte quality, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {
                byte[] request = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(_avChID[channel], quality);
                byte[] resultData = SendCommandAndWaitResp(channel, 800, request, timeout);
                if (resultData != null) {
                    // The channel's buffers are cleared only after the device answered. On no
                    // reply they are left untouched.
                    ClearAllBuffer(channel);
                    P2PCommand.SMsgAVIoctrlSetStreamCtrlResp resp = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
                    // Returns the device's result code from bytes 0..3, little-endian. It is not
                    // the requested quality.
                    resp.result = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);

                    Tools.Log_2.Print(2, _UID + " Set StreamCtrl : " + quality);

                    return resp.result;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int GetVideoFlipMode(int channel, int timeout)
    {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < _avChID.length && _avChID[channel] >= 0) {

                byte[] request = P2PCommand.SMsgAVIoctrlGetVideoModeReq.parseContent(_avChID[channel]);
                byte[] resultData = SendCommandAndWaitResp(channel, 882, request, timeout);
                if (resultData != null) {
                    P2PCommand.SMsgAVIoctrlGetVideoModeResp resp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(resultData, 0);
                    // Mode is read from byte 5, skipping byte 4 after the 4-byte little-endian
                    // channel field.
                    resp.mode = resultData[5];

                    Tools.Log_2.Print(2, _UID + " Get video flip mode  : " + resp.mode);
                    return resp.mode;
                }
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }
}
