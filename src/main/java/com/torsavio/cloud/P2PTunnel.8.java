package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tunnel that receives stream data over AV channels and exposes device commands such as
 * schedules, battery status and camera pairing.
 */
public class P2PTunnel extends AbstractObject.ITunnel{
    /**
     * A copy of one received frame, kept so that the shared receive buffer can be reused for the
     * next read.
     */
    private class StreamFrame{
        public int     _Codec= -1;
        public int     _Index= -1;
        public long    _TimeStamp= -1;
        public byte[]  _Buf = null;

        boolean        _isKeyFrame = false;
        public StreamFrame(int index, int codec, boolean isKeyFrame, byte[] buf, int len, long pts){
            try{
                _Index = index;
                _isKeyFrame = isKeyFrame;
                _Codec = codec;
                _TimeStamp = pts;
                // Only the first len bytes are copied. If buf is shorter than len, the exception
                // is swallowed and the frame keeps an empty buffer of that size.
                _Buf = new byte[len];
                System.arraycopy(buf, 0, _Buf,0, _Buf.length);
            }catch (Exception localException){}
        }
    }
    private String _UID = "";
    private int _TimeOut = 3000;
    /**
     * AV channel ids, indexed by the thread channel indexes. -1 marks an unused slot.
     */
    private int[] _avChID = {-1, -1};
    private boolean _isAVMuxTogether = false;
    private VideoThread _VideoThread = null;
    private AudioThread _AudioThread = null;
    private boolean _singleMode = false;

    private long _VideoCurrentPTS = -1;
    private long _AudioStartPTS = -1;
    private long _AudioCurrentPTS = -1;

    private class VideoThread extends Thread {
        private int _BUF_SIZE = 1048576;
        private P2PTunnel _Parent = null;
        private int _avDisplayChIndex = -1;
        private int _avRecvChIndex = -1;
        private int _PrevFrameIndex = -1;
        private boolean _IsWaitForTimeStamp = false;

        private byte[] _videoBuffer = new byte[_BUF_SIZE];
        private byte[] _audioBuffer = null;

        public boolean _isGetFirstIFrame = false;

        public VideoThread(P2PTunnel Parent, int avDisplayChIndex, int avRecvChIndex) {
            _Parent = Parent;
            _avDisplayChIndex = avDisplayChIndex;
            _avRecvChIndex = avRecvChIndex;
            // The stream waits for a timestamp only when the display and receive channels differ.
            // When they match, stale data on the receive channel is cleared right away.
            _IsWaitForTimeStamp = (_avDisplayChIndex != _avRecvChIndex);
            if ( _IsWaitForTimeStamp == false)
                _Parent.ClearAllBuffer(_avRecvChIndex);

        }

        /**
         * Setting the indexes to -1 is the stop signal for this thread.
         */
        public void finish() {
            try {
                _avDisplayChIndex = -1;
                _avRecvChIndex = -1;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            }
        }

        /**
         * Passes a received video frame to the parent. Codec 76 is delivered as data type 2 and
         * every other codec as type 0.
         */
        private void DeliverFrame(int avDisplayChIndex, int CodecID, byte[] videoFrame, int frameSize, long _TimeStamp, int FrameIndex) {
            try {
                // The counter is bumped and the frame written to disk before the size and null
                // check. An empty frame still produces a file, for example path+"3".
                frameCount++;
                writeFile(MetaClient.path + frameCount, videoFrame);
                Tools.Log_2.Print(2, "PutStreamRawData : " + frameSize + "....");
                if(frameSize>0 && videoFrame!=null) {
                    // Tracks the highest frame index seen. A frame that arrives late does not move
                    // it back.
                    if (_PrevFrameIndex < FrameIndex)_PrevFrameIndex = FrameIndex;
                    if (CodecID == 76)
                        _Parent.OnData(avDisplayChIndex, 2, videoFrame, frameSize, _TimeStamp);
                    if (CodecID != 76)
                        _Parent.OnData(avDisplayChIndex, 0, videoFrame, frameSize, _TimeStamp);
                }
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
        }

        private int frameCount = 0;

        /**
         * write frame file
         */
        private void writeFile(String filePath, byte[] frameBuffer) {
            try {
                FileOutputStream fout = new FileOutputStream(filePath);
                FileChannel fc = fout.getChannel();
                fc.write(ByteBuffer.wrap(frameBuffer));
                fc.force(true);
                fc.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the raw response buffer, or null when there is no response or an exception occurs.
     */
    public byte[] GetArm_DisArmSchedule() {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buffer = SendCommandAndWaitResp(0, 4154, new byte[4], 4, _TimeOut);
            if (buffer != null) return buffer;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Reports true once the send call returns without throwing. The device's reply is not read.
     */
    public boolean SetArm_DisArmSchedule(byte[] params) {

        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            SendCommand(0, 4152, params, _TimeOut);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public JSONArray GetPirSchedule(int Camera, int Timeout){
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // Layout of the 36-byte block: byte 0 is the camera, followed by five runs of 7 day
            // values. The runs start at offsets 1 (week), 8 (start hour), 15 (start minute), 22
            // (end hour) and 29 (end minute). For day i=2 the values are at 3, 10, 17, 24 and 31.
            byte[] buffer = new byte[4 * 9];

            buffer[0] = (byte) Camera;

            // The request buffer is replaced by the response, so the parsing below reads the
            // device's reply and not the request.
            buffer = SendCommandAndWaitResp(0, 4130, buffer, buffer.length, Timeout);
            if (null != buffer) {
                JSONArray jsonArray = new JSONArray();
                for(int i=0;i<7;i++){
                    JSONObject object = new JSONObject();
                    // Every entry repeats the camera byte from offset 0. Values are signed Java
                    // bytes, so anything above 127 reads as negative.
                    object.put("Camera",buffer[0]);
                    object.put("week",buffer[i+1]);
                    object.put("StartDateHour",buffer[i+1+7]);
                    object.put("StartDateMinute",buffer[i+1+14]);
                    object.put("EndDateHour",buffer[i+1+21]);
                    object.put("EndDateMinute",buffer[i+1+28]);
                    jsonArray.put(object);
                }
                return jsonArray;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    public boolean SetPirSchedule(int Camera, int connect_mode, JSONArray jsonArray, int Timeout){
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] buf = new byte[4 * 9];

            // The array must hold at least 7 objects. The camera is taken from the first entry
            // only. Each value is cast to a byte, so 300 is stored as 44.
            buf[0] = (byte) Integer.parseInt(jsonArray.getJSONObject(0).get("Camera").toString());
            for(int i=0;i<7;i++){
                buf[i+1] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("week").toString());
                buf[i+1+7] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("StartDateHour").toString());
                buf[i+1+14] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("StartDateMinute").toString());
                buf[i+1+21] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("EndDateHour").toString());
                buf[i+1+28] = (byte) Integer.parseInt(jsonArray.getJSONObject(i).get("EndDateMinute").toString());
            }

            SendCommandAndWaitResp(0, 4128, buf, buf.length, Timeout);

        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        // This returns true even when parsing or sending threw, since the exception is caught
        // above.
        return true;
    }

    public byte[] GetBatteryStatus(int Camera, int Timeout) {
        try {
            Tools.Log_2.Print(0, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // The request is 24 bytes with the camera number at offset 14.
            byte[] buf = new byte[6 * 4];
            buf[14] = (byte)Camera;
            return SendCommandAndWaitResp(0, 4106, buf, buf.length, Timeout);

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    public byte[] GetPairCamera(int Timeout){

        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] buf = new byte[1 * 4];

            byte[] buffer = SendCommandAndWaitResp(0, 4148, buf, 16*4, Timeout);

            if (null != buffer) {

                Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");

                return buffer;

            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    public byte[] SetPairCamera(int Value, int timeOut) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] buf = new byte[1];
            buf[0] = (byte)Value;
            byte[] buffer = SendCommandAndWaitResp(0, 4146, buf, 16*4, timeOut);

            if (null != buffer) {

                Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");

                return buffer;

            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    public byte[] DeletePairCamera(int Value, int timeOut){
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] buf = new byte[1];
            buf[0] = (byte)Value;
            byte[] buffer = SendCommandAndWaitResp(0, 4150, buf, 16*4+1, timeOut);

            if (null != buffer) {

                Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " successsuccess");

                return buffer;

            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    @Override
    public void SendReceivedFirstIFrameCommand() {
        try {
            // The send runs on its own thread so the caller, reached from frame handling, is not
            // blocked by the network round trip.
            Thread startThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Nothing is sent when no video thread exists. The command goes out on
                        // that thread's receive channel.
                        if (_VideoThread != null) {
                            Tools.Log_2.Print(2, "Received First Key Frame --> Send P2PCommand.IOTYPE_USER_IPCAM_RECEIVE_FIRST_IFRAME");
                            SendCommand(_VideoThread._avRecvChIndex, 4098, new byte[1]);
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
            startThread.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
    }


    @Override
    public void CloseTCPService() {

    }

    /**
     * Always reports true.
     */
    public  boolean IsOnly2_Camera()
    {
        return true;
    }

    /**
     * Audio Thread class used by P2PTunnel
     */
    private class AudioThread extends Thread{
        private int _BUF_SIZE = 2048;
        private P2PTunnel _Parent = null;
        private int _avDisplayChIndex = -1;
        private int _avRecvChIndex = -1;

        public AudioThread(P2PTunnel Parent,
                           int avChIndex,
                           int avRecvChIndex,
                           int type) {
            _Parent = Parent;
            _avDisplayChIndex = avChIndex;
            // This constructor ignores avRecvChIndex and uses avChIndex for both display and
            // receive.
            _avRecvChIndex = avChIndex;
        }

        public AudioThread(P2PTunnel Parent,
                           int avDisplayChIndex,
                           int avRecvChIndex,
                           int BufSize,
                           int type) {
            _Parent = Parent;
            _BUF_SIZE = BufSize;
            _avDisplayChIndex = avDisplayChIndex;
            _avRecvChIndex = avRecvChIndex;
        }

        /**
         * Close Thread and reset the value of variables.
         */
        public void finish(){
            try{
                _avDisplayChIndex = -1;
                _avRecvChIndex = -1;
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Clear all Audio Buffer
         */
        public void ClearRemainBuffer(){
            try{
                if (_avRecvChIndex == -1) return ;

                byte[] frameBuffer = new byte[_BUF_SIZE];
                byte[] frameInfo = new byte[24];
                int[] pFrmNo = new int[1];
                while (AVAPIs.avRecvAudioData(_Parent._avChID[_avRecvChIndex], frameBuffer, frameBuffer.length, frameInfo, frameInfo.length, pFrmNo) > 0){
                    Thread.sleep(1);
                }
            }catch(Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Main method of Audio Thread
         */
        @Override
        public void run(){
            try {
                Tools.Log_2.Print(2, _Parent._UID + " audio thread start : ch " + _avDisplayChIndex + "[" + _Parent._avChID[_avDisplayChIndex] + "]");

                byte[] frameBuffer = new byte[_BUF_SIZE];
                byte[] frameInfo = new byte[24];
                int[] pFrmNo = new int[1];
                int _ret;
                p2pFrameInfo frameInfo2 = new p2pFrameInfo();
                StreamFrame sAudioFrame = null;
                ArrayList<StreamFrame> dataQueue = new ArrayList<StreamFrame>(); // PTS

                // Resetting the start PTS makes the first frame of this run the zero point.
                _Parent._AudioStartPTS = -1;

                // The loop ends when finish() sets the receive index to -1 or when audio is muxed
                // with video.
                while (_avRecvChIndex>=0 && _Parent!=null && (_Parent._isAVMuxTogether==false)) {
                    try {
                        Thread.sleep(1);

                        // In single mode, audio is always read from channel 0 whatever the receive
                        // index is.
                        if (P2PTunnel.this._singleMode)
                            _ret = AVAPIs.avCheckAudioBuf(_Parent._avChID[0]);
                        else
                            _ret = AVAPIs.avCheckAudioBuf(_Parent._avChID[_avRecvChIndex]);



                        if (_ret < 0) {// error
                            Tools.Log_2.Print(0, "Get Audio Frame : _ret < 0");
                            _Parent.OnError(_avDisplayChIndex, 128, _ret, _Parent._UID + " init audio Fail");
                            continue;
                        } else if (_ret == -20012) {// no data
                            Tools.Log_2.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");
                            Thread.sleep(1);
                            continue;
                        } else if (_ret < 2) {// fewer buffered frames than needed
                            Tools.Log_2.Print(0, "Get Audio Frame : _ret < _wait4packet");
                            Thread.sleep(1);
                            continue;
                        } else {
                            if (P2PTunnel.this._singleMode)
                                _ret = AVAPIs.avRecvAudioData(_Parent._avChID[0], frameBuffer, frameBuffer.length, frameInfo, frameInfo.length, pFrmNo);
                            else
                                _ret = AVAPIs.avRecvAudioData(_Parent._avChID[_avRecvChIndex], frameBuffer, frameBuffer.length, frameInfo, frameInfo.length, pFrmNo);




                            // These three codes end the thread. -20014 below is reported and the
                            // loop keeps going.
                            if (_ret == -20015) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                break;
                            } else if (_ret == -20016) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                break;
                            } else if (_ret == -20010) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                break;
                            } else if (_ret == -20014) {
                                _Parent.OnError(_avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                                continue;
                            } else if (_ret < 0) // other error
                                continue;
                            else if (_ret > 0) {
                                frameInfo2.Update(frameInfo);
                                // The frame is copied because frameBuffer is reused by the next
                                // receive.
                                sAudioFrame = new StreamFrame(pFrmNo[0], frameInfo2._CodecID, false, frameBuffer, _ret, frameInfo2._TimeStamp);

                                dataQueue.add(sAudioFrame);
                                // The first frame's timestamp becomes the base, so a start of 1000
                                // and a frame at 1040 give a PTS of 40.
                                if (_Parent._AudioStartPTS<0)
                                    _Parent._AudioStartPTS = frameInfo2._TimeStamp;
                            }
                        }

                        // If more than 500 frames pile up, the whole backlog is dropped rather
                        // than trimmed.
                        if (dataQueue.size()>500)
                            dataQueue.clear();

                        // At most one frame is delivered per loop pass, oldest first.
                        if (dataQueue.size()>0) {
                            sAudioFrame = dataQueue.get(0);
                            long pts = sAudioFrame._TimeStamp - _Parent._AudioStartPTS;
                            long diff = Math.abs(pts - _Parent._VideoCurrentPTS);

                            Tools.Log_2.Print(0,"Get Audio Frame : " + sAudioFrame._Index + " -> " + sAudioFrame._TimeStamp + "/" + pts);
                            _Parent._AudioCurrentPTS = pts;
                            dataQueue.remove(0);
                            // Delivery depends on the codec of the most recently received frame,
                            // which is read from frameInfo2 and not from the queued frame. Only
                            // codec 140 is passed on, as data type 128.
                            if (frameInfo2._CodecID == 140)
                                _Parent.OnData(_avDisplayChIndex, 128, sAudioFrame._Buf, sAudioFrame._Buf.length,_Parent._AudioCurrentPTS);
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
                dataQueue.clear();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }finally {
                    // Always runs, so leftover channel data is drained and the parent's audio
                    // state is reset even after an error exit. Clearing _AudioThread lets a new
                    // audio thread be started.
                    ClearRemainBuffer();
                    if(_Parent!=null){
                        _Parent._AudioStartPTS = -1;
                        _Parent._AudioThread = null;
                    }
            }
            Tools.Log_2.Print(2, "AudioThread : Close");
        }
    }

}
