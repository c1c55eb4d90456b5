package com.torsavio.cloud;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import java.util.ArrayList;

public class P2PTunnel extends AbstractObject.ITunnel {
    private String _UID = "";

    private int[] _avChID = new int[] { -1, -1 };

    private boolean _IsVideoForceDecode = false;

    private boolean _IsCleanBufferStartup = true;

    private int _VideoBufferFrameTime = 0;

    private VideoThread _VideoThread = null;

    public long _AVSyncInterval = 8000;

    private boolean _singleMode = false;

    public static boolean _FrameInfoDebug = false;

    private int _receiveData_ErrorCode = -1;

    private long _VideoStartPTS = -1;
    private long _VideoCurrentPTS = -1;

    private int _CalcInterval = 1000;
    private int _FPS = 0;
    private int _FailFPS = 0;
    private int _FrameCount = 0;
    private int _FailFrameCount = 0;
    private long _BPS = 0;
    private int _OnLineUserCount = 0;
    private class StreamFrame {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean _isKeyFrame = false;
        /**
         * On a failed copy the exception is swallowed and the frame keeps whatever fields were
         * already set, which may leave _Buf null; consumers skip frames with an empty buffer.
         */
        public StreamFrame(int index, int codec, boolean isKeyFrame, byte[] buf, int size, long ts) {
            try {
                _Index = index;
                _isKeyFrame = isKeyFrame;
                _Codec = codec;
                _TimeStamp = ts;
                // The frame data is copied into a new array because the receive buffer is reused
                // for every frame.
                _Buf = new byte[size];
                System.arraycopy(buf, 0, _Buf, 0, _Buf.length);
            } catch(Exception ex) {
            }
        }
    }
    /**
     * Receives, buffers and delivers video frames on one channel, polling every 10 ms until the
     * receive index turns negative or the session ends.
     */
    private class VideoThread extends Thread {
        /**
         * Frames larger than 1 MiB cannot be received into this buffer.
         */
        private int _BUF_SIZE = 1048576;
        private P2PTunnel _Parent = null;
        private int _avDisplayChIndex = -1;
        private int _avRecvChIndex = -1;
        private boolean _IsWaitForTimeStamp = false;
        private byte[] _videoBuffer = new byte[_BUF_SIZE];

        public boolean _isGetFirstIFrame = false;

        int i = 0;

        @Override
        public void run() {
            try {
                byte[] frameInfo = new byte[24];
                int[] outFrameSize = new int[1];
                int[] outExpectedFrameSize = new int[1];
                int[] outFrameInfoSize = new int[1];
                int[] outFrameIndex = new int[1];
                p2pFrameInfo _FrameInfo = new p2pFrameInfo();
                ArrayList<StreamFrame> videoBufferQueue = new ArrayList<StreamFrame>();
                //
                _isGetFirstIFrame = false;
                _Parent._BPS = 0;
                _Parent._FrameCount = 0;
                _Parent._FailFrameCount = 0;
                _Parent._VideoStartPTS = -1;
                Tools.Log_2.Print(2,
                        _Parent._UID + " video thread start : ch " +
                                _avDisplayChIndex + "/" +
                                _avRecvChIndex + "[" + _Parent._avChID[_avRecvChIndex] + "]");
                //
                int[] ret = new int[1];
                boolean IsCorruptFrameFlag = true;
                int FPS_Counter=0,FailFPS_Counter=0;
                long BPS_Counter=0;
                long FPS_Timer = 0;
                long BaseAVSyncTimer = 0;
                long VideoOutTick = 0;
                int PrevousIndex = 0;
                //
                while(_avRecvChIndex >= 0 && _Parent != null) {
                    try {
                        Thread.sleep(10);
                        long tickNow = System.currentTimeMillis();
                        // Rates are recomputed once per _CalcInterval. For example, 25 frames and
                        // 50000 bytes counted over 1000 ms give 25 FPS and 400000 bits per second.
                        if(tickNow - FPS_Timer >= _Parent._CalcInterval) {
                            FPS_Timer = tickNow;
                            _Parent._FPS = FPS_Counter * 1000 / _Parent._CalcInterval;
                            _Parent._FailFPS = FailFPS_Counter * 1000 / _Parent._CalcInterval;
                            _Parent._BPS = BPS_Counter * 8 * 1000 / _Parent._CalcInterval;
                            FPS_Counter = 0;
                            FailFPS_Counter = 0;
                            BPS_Counter = 0;
                        }
                        outFrameSize[0] = 0;
                        outExpectedFrameSize[0] = 0;
                        outFrameIndex[0] = 0;
                        // Setting the receive channel index to -1 stops the thread; it clears its
                        // own reference in the parent so a new thread can be started.
                        if(_avRecvChIndex == -1) {
                            if(_Parent != null) {
                                _Parent._VideoStartPTS = -1;
                                _Parent._VideoThread = null;
                            }
                            return;
                        }else {

                            // In single mode the first AV channel is always read, whatever the
                            // receive index is.
                            if(!_singleMode) {
                                ret[0] = AVAPIs.avRecvFrameData2(_Parent._avChID[_avRecvChIndex],
                                        _videoBuffer, _BUF_SIZE,
                                        outFrameSize, outExpectedFrameSize,
                                        frameInfo, frameInfo.length,
                                        outFrameInfoSize, outFrameIndex);
                            }else {
                                ret[0] = AVAPIs.avRecvFrameData2(_Parent._avChID[0],
                                        _videoBuffer, _BUF_SIZE,
                                        outFrameSize, outExpectedFrameSize,
                                        frameInfo, frameInfo.length,
                                        outFrameInfoSize, outFrameIndex);
                            }
                            _receiveData_ErrorCode = ret[0];
                        }

                        // AV_ER_DATA_NOREADY only means no frame is waiting yet, so it is polled
                        // again silently.
                        if (ret[0] < 0 && ret[0] != AVAPIs.AV_ER_DATA_NOREADY) {
                            Tools.Log_2.Print(4,
                                    "VideoThread avRecvFrame Error : " +
                                            Tools.GetAVAPIErrorDescription(ret[0]));
                        }
                        // Remote close, remote timeout and an invalid session end the loop after
                        // reporting the error; other errors leave it running.
                        if(ret[0] == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                            break;
                        }else if(ret[0] == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                            break;
                        }else if(ret[0] == AVAPIs.AV_ER_INVALID_SID) {
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                            break;
                        }else if(ret[0] == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                            // With force decode on, lost or incomplete frames do not block output;
                            // otherwise output is held until the next key frame.
                            if(!_Parent._IsVideoForceDecode) IsCorruptFrameFlag = true;
                            else IsCorruptFrameFlag = false;
                            _Parent._FrameCount++;_Parent._FailFrameCount++;
                            FailFPS_Counter++;
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                        }else if(ret[0] == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
                            if(!_Parent._IsVideoForceDecode) IsCorruptFrameFlag = true;
                            else IsCorruptFrameFlag = false;
                            _Parent._FrameCount++;_Parent._FailFrameCount++;
                            FailFPS_Counter++;
                            _Parent.OnError(_avDisplayChIndex, 0, ret[0], Tools.GetAVAPIErrorDescription(ret[0]));
                        } else if(ret[0] > 0) {
                            _FrameInfo.Update(frameInfo);

                            //
                            boolean IsKeyFrame = false;
                            if(_FrameInfo._Flags == 1) IsKeyFrame = true;

                            Log.i("dddddddd", IsKeyFrame + "");
                            //
                            if(IsKeyFrame) Tools.Log_2.Print(0, "Get video Key Frame : " + outFrameIndex[0] + " -> " + _FrameInfo._CodecID + "/" + ret[0] + "/" + _FrameInfo._TimeStamp);
                            // The stream start is reset on the first key frame, and again whenever
                            // a key frame arrives with index 0.
                            if(IsKeyFrame && (!_isGetFirstIFrame || outFrameIndex[0] == 0)) {
                                // The start time is backed off by _Reserve2 so this key frame's
                                // relative PTS equals that value instead of zero.
                                _Parent._VideoStartPTS = _FrameInfo._TimeStamp - _FrameInfo._Reserve2;
                                //
                                _isGetFirstIFrame = true;
                                // the first key frame is queued here one tick later and once more below
                                videoBufferQueue.add(new StreamFrame(outFrameIndex[0], _FrameInfo._CodecID, IsKeyFrame, _videoBuffer, ret[0], _FrameInfo._TimeStamp + 1L));
                                Tools.Log_2.Print(2,
                                        "video stream get first Key Frame : time --> " +
                                                _FrameInfo._CamID + "/" +
                                                outFrameIndex[0] + "/" +
                                                _FrameInfo._TimeStamp + " , size --> " +
                                                ret[0]);
                            }
                            _Parent._OnLineUserCount = _FrameInfo._OnlineClientNum;
                            //
                            if(_Parent._VideoStartPTS > _FrameInfo._TimeStamp) {
                                Tools.Log_2.Print(3, "video start time is incorrect : " + _Parent._VideoStartPTS + " < - > " + _FrameInfo._TimeStamp);
                                _Parent._VideoStartPTS = _FrameInfo._TimeStamp;
                            }
                            //
                            videoBufferQueue.add(new StreamFrame(outFrameIndex[0], _FrameInfo._CodecID, IsKeyFrame, _videoBuffer, ret[0], _FrameInfo._TimeStamp));
                        }
                        //Process VideoStream, one frame per pass
                        while(videoBufferQueue != null && videoBufferQueue.size() > 500) {
                            videoBufferQueue.clear();
                            IsCorruptFrameFlag = true;
                        }
                        if(videoBufferQueue != null && videoBufferQueue.size() > 0) {
                            StreamFrame sf = videoBufferQueue.get(0);
                            if(!_Parent._IsCleanBufferStartup && VideoOutTick <= 0) VideoOutTick = tickNow;
                            if(_Parent._VideoStartPTS < 0) {
                                _Parent._VideoStartPTS = sf._TimeStamp;
                                _Parent._VideoCurrentPTS = 0;
                            }
                            //
                            long dwCurrentPTS = sf._TimeStamp - _Parent._VideoStartPTS;
                            // With _IsCleanBufferStartup true, VideoOutTick stays 0 until a sync
                            // reset, so the first pass with sync enabled always counts as out of
                            // range and clears the buffers.
                            boolean IsOutSyncRange = tickNow - VideoOutTick >= _Parent._AVSyncInterval;
                            // On a sync reset all buffers for this channel are cleared and
                            // decoding resumes only from a key frame; VideoOutTick then restarts
                            // the interval.
                            if(_Parent.GetAVSync() && IsOutSyncRange) {
                                _Parent.ClearAllBuffer(_avRecvChIndex);
                                if(!IsOutSyncRange)
                                    Tools.Log_2.Print(4, "AV Sync out of range (video) : " + sf._Index + "/" + sf._TimeStamp);
                                IsCorruptFrameFlag = true;
                                VideoOutTick = tickNow;
                            }
                            //
                            long timeCurrent = tickNow - BaseAVSyncTimer;
                            long timeFrame = (_Parent._VideoBufferFrameTime + dwCurrentPTS);
                            //
                            _IsWaitForTimeStamp = false;
                            if(_Parent._VideoBufferFrameTime > 0) {
                                // Buffering holds delivery only while the queue spans less than
                                // _VideoBufferFrameTime; once the spread from head to tail reaches
                                // it, frames flow at once. For example, with 200 and a head at
                                // 1000, the head waits until the tail is at 1200 or more.
                                if(videoBufferQueue.get(videoBufferQueue.size() - 1)._TimeStamp - sf._TimeStamp < _Parent._VideoBufferFrameTime) {
                                    if(BaseAVSyncTimer > 0) {
                                        // Before the first delivery BaseAVSyncTimer is 0, so the
                                        // head always waits; afterwards it waits until wall time
                                        // since the base reaches its relative PTS plus the buffer
                                        // time.
                                        if(timeCurrent < timeFrame) _IsWaitForTimeStamp = true;
                                        else _IsWaitForTimeStamp = false;
                                    } else
                                        _IsWaitForTimeStamp = true;
                                }
                            }
                            // A waiting frame stays at the head of the queue and is retried on the
                            // next 10 ms pass.
                            if(_IsWaitForTimeStamp) continue;
                            if(sf._Index < PrevousIndex) {
                                Tools.Log_2.Print(3,
                                        "video Frame Index Error : " +
                                                PrevousIndex + " -> " +
                                                sf._Index);
                            }

                            if(BaseAVSyncTimer <= 0) BaseAVSyncTimer = tickNow;
                            PrevousIndex = sf._Index;
                            _Parent._VideoCurrentPTS = dwCurrentPTS;
                            _Parent._FrameCount++;
                            FPS_Counter++;
                            // The frame is dequeued and counted even when it is later skipped as
                            // corrupt, so FPS counts frames consumed, not frames shown.
                            videoBufferQueue.remove(0);
                            // after a corrupt frame, wait for the next key frame
                            if(IsCorruptFrameFlag) {
                                if(sf._isKeyFrame) IsCorruptFrameFlag = false;
                            }
                            if(IsCorruptFrameFlag) continue;
                            if(sf._Buf == null || sf._Buf.length <= 0) continue;
                            BPS_Counter += sf._Buf.length;
                            if(_FrameInfoDebug)
                                Tools.Log_2.Print(3, "Get video Frame : " + _FrameInfo._CamID + "/" + sf._Index + " -> " + sf._isKeyFrame + "/" + sf._Buf.length + "/" + sf._TimeStamp + "/" + dwCurrentPTS);
                            DeliverFrame(_avDisplayChIndex, sf._Codec, sf._Buf, sf._Buf.length, dwCurrentPTS, sf._Index);
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
                try {
                    if(videoBufferQueue != null) videoBufferQueue.clear();
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            } catch (Error err) {
                if(_Parent != null) {
                    _Parent._VideoStartPTS = -1;
                    _Parent._VideoThread = null;
                }
                throw err;
            }
            // Every normal exit resets the start PTS, so the next thread recomputes it from its
            // own first frame.
            if(_Parent != null) {
                _Parent._VideoStartPTS = -1;
                _Parent._VideoThread = null;
                Tools.Log_2.Print(2, "VideoThread : Close");
            } else
                Tools.Log_2.Print(2, "VideoThread : Close");
        }
    }
}
