package com.jaldemex.mycamview;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.Tools;

/**
 * The camera's own IO controls (light, PIR, alarm, light schedule, firmware update). Ints are
 * little-endian; offsets are bytes into the payload.
 */
public class CustomedAVIOCTRLDEFs {

    /**
     * Returns a zero-filled buffer of size bytes, with each value written as 4 little-endian bytes
     * at offset i * 4, so reserved fields stay zero. values.length * 4 must not exceed size, or
     * arraycopy throws. Example: Pack(8, 3) gives channel 3 in bytes 0..3 and zeros in bytes 4..7.
     */
    private static byte[] Pack(int size, int... values) {
        byte[] buf = new byte[size];
        for (int i = 0; i < values.length; i++)
            System.arraycopy(P2PCommand.Packet.intToByteArray_Little(values[i]), 0, buf, i * 4, 4);
        return buf;
    }

    // 1793: channel @0, reserved[4] @4 (8 bytes); reply 1794: channel @0, light on/off byte @4
    public static class SMsgAVIoctrlCheckSupportLightReq {
        public static byte[] parseContent(int channel) {
            return Pack(8, channel);
        }
    }

    // 1795: channel @0, on (0/1) @4 (8 bytes); reply 1796: result byte @0 (0 = OK)
    public static class SMsgAVIoctrlSetCameraLightReq {
        public static byte[] parseContent(int channel, int on) {
            return Pack(8, channel, on);
        }
    }

    // 1114: channel @0, reserved[4] @4 (8 bytes); reply 1115: channel @0, PIR level @4 (0 low, 1 mid, 2 high)
    public static class SMsgAVIoctrlGetCameraPIRReq {
        public static byte[] parseContent(int channel) {
            return Pack(8, channel);
        }
    }

    // 1120: channel @0, reserved[4] @4 (8 bytes); reply 1121: light status byte @2
    public static class SMsgAVIoctrlGetCameraLightReq {
        public static byte[] parseContent(int channel) {
            return Pack(8, channel);
        }
    }

    // 1106: channel @0, reserved[4] @4 (8 bytes); reply 1107: channel @0, alarm on/off @4
    public static class SMsgAVIoctrlGetCameraAlarmReq {
        public static byte[] parseContent(int channel) {
            return Pack(8, channel);
        }
    }

    // 1108: channel @0, on (0/1) @4, param @8 (12 bytes)
    public static class SMsgAVIoctrlSetCameraAlarmReq {
        public static byte[] parseContent(int channel, int on, int param) {
            return Pack(12, channel, on, param);
        }
    }

    // 1799: channel @0, duration @4, dimmer @8, on hour @12, on minute @16, off hour @20, off minute @24, repeat[7] @28, reserved @35 (36 bytes; @4.. as the 1798 reply)
    public static class SMsgAVIoctrlSetLightConfigReq {
        public static byte[] parseContent(int channel, int duration, int dimmer, int onHour, int onMin, int offHour, int offMin, byte[] repeat) {
            byte[] buf = Pack(36, channel, duration, dimmer, onHour, onMin, offHour, offMin);
            // At most 7 repeat bytes are copied to @28..34. A shorter array leaves the rest zero,
            // byte @35 always stays zero, and a null array throws NullPointerException.
            System.arraycopy(repeat, 0, buf, 28, Math.min(repeat.length, 7));
            return buf;
        }
    }

    /**
     * Reply of 1032 (request 16 zero bytes): result @0, 1 = update started. A missing reply (null)
     * leaves result 0.
     */
    public static class SMsgAVIoctrlSetFWUpdateResp {
        public int result = 0;

        /**
         * Any exception while reading the reply is logged and leaves result at 0, the same as no
         * reply.
         */
        public SMsgAVIoctrlSetFWUpdateResp(byte[] reply) {
            try {
                if (reply != null)
                    result = P2PCommand.Packet.byteArrayToInt_Little(reply, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }
}
