/*
 * Turns frames decoded by an FFMpegDemuxer into Android Bitmaps for a video callback. Reset binds
 * a fixed RGBA output buffer to the demuxer. On each PutFrameData call, if the demuxer reports a
 * successful decode, the decoder takes the demuxer's current video size, copies the buffer into a
 * reused ARGB_8888 Bitmap and passes that Bitmap to the callback with the frame's timestamp. Stop
 * and Close detach the buffer and drop the demuxer, after which PutFrameData does nothing.
 * GetSnapshot returns a copy of the last Bitmap.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * 以FFMpeg解碼影像
 */
public class FFMpegDecoder extends AbstractObject.IVideoDecoder {

    /*
     * 基本設定
     */
    private AbstractObject.IVideoDataCallback _VideoCallBack = null; //解碼後資料回呼
    /**
     * Null after Stop; PutFrameData skips all work while it is null.
     */
    private FFMpegDemuxer _FFMpegDemuxer = null;
    private Bitmap _OutputImage = null;                 //解碼後輸出的影像
    /**
     * 1920 * 1080 * 4 = 8,294,400 bytes, one 1920x1080 frame at 4 bytes per pixel; GetBitmap reads
     * width * height * 4 bytes from it.
     */
    private byte[] _OutputBuffer = new byte[1920 * 1080 * 4];   //解碼後的輸出緩衝區
    private int _Channel = -1;
    private int _Width = 0;
    private int _Height = 0;
    /**
     * Updated for each frame that passes the input checks, including frames then skipped while
     * waiting for a key frame.
     */
    private int _PrevFrameSize = 0;
    private long _PrevFramePTS = 0;
    private long _PrevUpdateFrameTime = System.currentTimeMillis(); // 前次更新畫面的時間

    /**
     * While true, PutFrameData returns false for non-key frames; any call that gets past that
     * check clears it.
     */
    private boolean _WaitForKeyFrame = false;

    /**
     * 預設建構函數。
     * 解碼後輸出格式為RGBA8888。
     *
     * @param channel 通道
     * @param demuxer FFMpeg處理類別
     * @param width   影像寬
     * @param height  影像高
     */
    public FFMpegDecoder(int channel, FFMpegDemuxer demuxer, int width, int height) {
        // Hardware acceleration is reported as unsupported; a null demuxer makes Reset fail and
        // leaves the decoder inert.
        try {
            _IsSupportHWAcc = false;
            _Channel = channel;
            Reset(demuxer, width, height);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * 重設影像解碼器，綁定FFMpeg處理類別與輸出緩衝區。
     */
    private boolean Reset(FFMpegDemuxer demuxer, int width, int height) {
        boolean result = false;
        try {
            // Detaches any earlier demuxer from the output buffer before binding the new one.
            Stop();     //關閉之前的資源
            _FFMpegDemuxer = demuxer;
            _Width = width;
            _Height = height;
            if (_FFMpegDemuxer != null) {
                _FFMpegDemuxer.SetDecodeBuffer(_OutputBuffer);
                Tools.Log_2.Print(2, "Reset decoder OK");
                result = true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        if (!result) Tools.Log_2.Print(4, "Reset decoder FAIL");
        return result;
    }

    /**
     * 停止解碼處理，解除解碼Buffer的綁定
     */
    @Override
    public void Stop() {
        try {
            // A second call finds the demuxer null and does nothing.
            if (_FFMpegDemuxer != null) {
                _FFMpegDemuxer.SetDecodeBuffer(null);   //解除綁定
                _FFMpegDemuxer = null;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * 釋放資源
     */
    @Override
    public void Close() {
        try {
            Stop();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * 綁定影像解碼後資料回呼函數
     *
     * @param callback 回呼的實作類別
     * @return boolean
     */
    @Override
    public boolean BindCallback(AbstractObject.IVideoDataCallback callback) {
        try {
            _VideoCallBack = callback;
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    /**
     * No render target is supported; frames reach the caller only through the callback.
     */
    @Override
    public boolean SetRender(Object view) {
        return false;
    }

    /**
     * 加入新的影像資料，解碼成功時將影像交給回呼
     *
     * @param mediaType 資料型態 {see MEDIA_VIDEO_* }
     * @param data      資料
     * @param len       大小
     * @param ts        timestamp
     * @param isKeyF    是否為AV同步的關鍵禎
     * @return boolean 回傳結果
     */
    @Override
    public boolean PutFrameData(int mediaType, byte[] data, int len, long ts, boolean isKeyF) {
        boolean result = false;
        try {
            // Frames with a negative channel, no demuxer, null data or len 0 are ignored yet still
            // return true. The pixels come from _OutputBuffer through the demuxer; data is only
            // checked here.
            if (_Channel >= 0 && _FFMpegDemuxer != null && data != null && len > 0) {
                _PrevFrameSize = len;
                _PrevFramePTS = ts;
                if (_WaitForKeyFrame && !isKeyF) return result;

                if (_OutputBuffer != null) {
                    // Takes the demuxer lock and then the buffer lock before checking
                    // IsDecodeSuccess and reading pixels.
                    synchronized (_FFMpegDemuxer) {
                        try {
                            if (_FFMpegDemuxer.IsDecodeSuccess()) {
                                synchronized (_OutputBuffer) {
                                    try {
                                        if (_VideoCallBack != null) {
                                            // The demuxer's reported size wins, so a resolution
                                            // change in the stream resizes the Bitmap on this
                                            // frame.
                                            if (_FFMpegDemuxer._VideoWidth != _Width
                                                    || _FFMpegDemuxer._VideoHeight != _Height) {
                                                _Width = _FFMpegDemuxer._VideoWidth;
                                                _Height = _FFMpegDemuxer._VideoHeight;
                                                Tools.Log_2.Print(3, "Resolution changing : " + _Width + "x" + _Height);
                                            }
                                            // The same Bitmap object is reused while the size
                                            // stays the same, so a callback that keeps it sees
                                            // later frames overwrite it; GetSnapshot gives a
                                            // separate copy.
                                            _OutputImage = GetBitmap(_OutputBuffer, _Width, _Height, _OutputImage);
                                            if (_OutputImage != null) {
                                                _VideoCallBack.OnDecodedData(_Channel, AVCodec.VCodecID_BITMAP, _OutputImage, 0, ts);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                    }
                }
            }
            // Reached by every call that did not return early, whether or not a frame was
            // delivered.
            _WaitForKeyFrame = false;
            result = true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return result;
    }

    /**
     * 將解碼後的緩衝區內容轉成Bitmap
     *
     * @param data   資料
     * @param width  寬
     * @param height 高
     * @param bitmap 原本的Bitmap，尺寸相同時重複使用。
     * @return Bitmap
     */
    public Bitmap GetBitmap(byte[] data, int width, int height, Bitmap bitmap) {
        // Copies rowBytes * height bytes, which is width * 4 * height for ARGB_8888; for example,
        // 1280x720 copies 3,686,400 bytes. If that exceeds data.length, wrap throws, the exception
        // is logged and the bitmap keeps its old pixels.
        try {
            if (data != null && data.length > 0) {
                if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, bitmap.getRowBytes() * bitmap.getHeight()));
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return bitmap;
    }

    /**
     * 取得影像快照
     *
     * @return Bitmap
     */
    @Override
    public Bitmap GetSnapshot() {
        // Returns a mutable copy with the same config, so callers can keep or change it; returns
        // null before the first frame or when copying fails.
        try {
            if (_OutputImage != null) {
                synchronized (_OutputImage) {
                    return _OutputImage.copy(_OutputImage.getConfig(), true);
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }
}
