/*
 * Decodes compressed MPEG-4, H.265 or H.264 frames with an Android MediaCodec decoder and hands
 * the results to a bound callback as Bitmaps. The constructor maps the codec id to a MIME type and
 * calls Reset, which creates, configures and starts the codec; SetRender reruns Reset with the
 * stored format. Each PutFrameData call queues one frame, then drains the output buffers that are
 * ready, treats their bytes as NV21 and converts them to an ARGB bitmap through a RenderScript
 * intrinsic that GetBitmap builds once and reuses. The single _OutputImage bitmap is shared by the
 * callback and GetSnapshot, and Close flushes, stops and releases the codec.
 */
package com.torsavio.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The annotation only covers lint checks against the minimum SDK; PutFrameData still checks for
 * Lollipop at run time before it uses the per-index buffer getters.
 */
@TargetApi(16)
public class HWVideoDecoder extends AbstractObject.IVideoDecoder
{
    //MPEG-4 Configuration Data : Simple Profile, Level 3
    byte[] _MPEG4_CSD_0 = new byte[]
    {
      (byte)0x00, (byte)0x00, (byte)0x01, (byte)0xB0, (byte)0x03, (byte)0x00, (byte)0x00, (byte)0x01, 
      (byte)0xB5, (byte)0x09, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, 
      (byte)0x01, (byte)0x20, (byte)0x00, (byte)0xC4, (byte)0x88, (byte)0xBA, (byte)0x98, (byte)0x50, 
      (byte)0x00, (byte)0x40, (byte)0x01, (byte)0x44, (byte)0x3F
    };

    /**
     * Replaced on each BindCallback; while null, decoded frames are kept in _OutputImage but not
     * reported.
     */
    private AbstractObject.IVideoDataCallback _VideoCallBack = null;
    /**
     * Passed unchanged to OnDecodedData; the Channel argument of PutFrameData is not used for
     * this.
     */
    private int _Channel = -1;
    /**
     * Kept so that SetRender can rebuild the codec with the same MIME type, width and height.
     */
    private MediaFormat _Format = null;

    private Activity _Activity = null;
    private Surface _Surface  = null;
    /**
     * Null after Close or a failed create, and PutFrameData then skips decoding entirely.
     */
    private MediaCodec _HWDecoder       = null;
    /**
     * Reused for every dequeueOutputBuffer call, which fills in the offset and size of the
     * returned buffer.
     */
    private MediaCodec.BufferInfo _BufferInfo = new MediaCodec.BufferInfo();

    /**
     * The RenderScript context, intrinsic and both allocations are built together on the first
     * GetBitmap call, sized by that call's width and height, and are not rebuilt for later calls.
     */
    private RenderScript _RenderScript = null;
    private ScriptIntrinsicYuvToRGB _YUV2RGBIntrinsic = null;
    private Allocation _AllocationIn  = null;
    private Allocation _AllocationOut = null;
    
    /**
     * Reused from frame to frame and reallocated only when a decoded buffer has a different size.
     */
    private byte[]     _LastOutputBuffer = null;
    /**
     * Created by the first GetBitmap call and then refilled in place, so the callback and
     * GetSnapshot always receive this same object.
     */
    private Bitmap     _OutputImage      = null;
    private int        _Width  = 0;
    private int        _Height = 0;

    private long _PrevUpdateFrameTime = System.currentTimeMillis();
    /**
     * Set by WaitForKeyFrame and cleared by any PutFrameData call that reaches its end.
     */
    private boolean _WaitForKeyFrame  = false;

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * HWVideoDecoder Init
     * 
     * @param Activity               : parent activity
     * @param Surface                : preview surface
     * @param Channel                : output channel, default = -1
     * @param CodecType              : input codec, current only support MPEG4, H264, H265
     * @param Width                  : input video width
     * @param Height                 : input video height
     * @return : none
     */
    public HWVideoDecoder(Activity Activity, Surface Surface, int Channel, int CodecType, int Width, int Height)
    {
        try
        {
            // Set before anything that can throw, so the flag is true even when the codec could
            // not be created.
            _IsSupportHWAcc = true;
            _Channel = Channel;
            String Codec = "";
            if (CodecType == AVCodec.VCodecID_M4V)
                Codec = MediaFormat.MIMETYPE_VIDEO_MPEG4;
            else if (CodecType == AVCodec.VCodecID_H265)
                Codec = MediaFormat.MIMETYPE_VIDEO_HEVC;
            else if (CodecType == AVCodec.VCodecID_H264)
                Codec = MediaFormat.MIMETYPE_VIDEO_AVC;
            
            // The boolean result is dropped; a failed Reset is only logged, and the object stays
            // usable with whatever codec state Reset left behind.
            Reset(Activity, Surface, Codec, Width, Height);
        }
        catch (Exception ex)
        {
            // The empty anonymous class is nested in this constructor, so its class object carries
            // the enclosing class and method for the log.
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Close decoder
     * 
     * @param None
     * @return None
     */
    @Override
    public void Close()
    {
        try
        {
            if (_HWDecoder != null)
            {
                // Flushing first discards frames still queued in the codec; clearing the field
                // afterwards makes a second Close do nothing.
                _HWDecoder.flush();
                _HWDecoder.stop();
                _HWDecoder.release();
                _HWDecoder = null;
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Creates a decoder for the MIME type, builds a Width×Height format, attaches the patched
     * header as csd-0 for MPEG-4, then configures and starts the codec; returns true only after
     * start succeeds and false on any exception.
     */
    private boolean Reset(Activity Activity, Surface Surface, String Codec, int Width, int Height)
    {
        try
        {
            // Stop is called on an existing codec before the field is overwritten by the new
            // decoder.
            if (_HWDecoder != null)
                Stop();
            _HWDecoder = MediaCodec.createDecoderByType(Codec);
            if (_HWDecoder != null)
            {
                _Activity = Activity;
                _Surface = Surface;
                _Format = MediaFormat.createVideoFormat(Codec, Width, Height);
                // Only the MPEG-4 path gets codec-specific data here; H.264 and H.265 formats are
                // configured without csd-0.
                if (Codec.equals(MediaFormat.MIMETYPE_VIDEO_MPEG4))
                {
                    //write width and height into the configuration header
                    // Patches the video object layer header with the frame size: width is split
                    // across bytes 23 to 25 and height across bytes 25 and 26, keeping only the
                    // masked bits of each original byte. For example, a width of 640 gives byte 24
                    // = (640>>1)&0xFF = 0x40.
                    _MPEG4_CSD_0[23] = (byte)((_MPEG4_CSD_0[23] & 0xF0) | ((Width>>9)&0xFF));
                    _MPEG4_CSD_0[24] = (byte)((_MPEG4_CSD_0[24] & 0x00) | ((Width>>1)&0xFF));
                    // For a height of 480, (480>>7)&0xFF = 3 goes into the low bits of byte 25,
                    // and byte 26 becomes (old & 0x01) | ((480<<1)&0xFF) = (old & 0x01) | 0xC0.
                    _MPEG4_CSD_0[25] = (byte)((_MPEG4_CSD_0[25] & 0x40) | ((Width<<7)&0xFF) | ((Height>>7)&0xFF));
                    _MPEG4_CSD_0[26] = (byte)((_MPEG4_CSD_0[26] & 0x01) | ((Height<<1)&0xFF));
                    // These two trailing bytes are written with fixed values whatever the frame
                    // size.
                    _MPEG4_CSD_0[27] = (byte)0x49;
                    _MPEG4_CSD_0[28] = (byte)0x0F;
                    // The array is a field and is patched in place, so each later Reset starts
                    // from the bytes written by the previous patch rather than from the initial
                    // table.
                    _Format.setByteBuffer("csd-0", ByteBuffer.wrap(_MPEG4_CSD_0));
                }

                if (_Format != null)
                {
                    // The surface is cleared before configure, so the codec gets no output surface
                    // and PutFrameData takes its byte-array path that builds bitmaps.
                    _Surface = null;
                    _Width  = Width;
                    _Height = Height;
                    // Asks for flexible YUV 4:2:0 output; GetBitmap later reads these bytes with
                    // an NV21 input type.
                    _Format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    // MediaCodec requires configure before start; the null crypto argument and
                    // zero flags select plain decoding.
                    _HWDecoder.configure(_Format, _Surface, null, 0);
                    _HWDecoder.start();

                    Tools.Log_2.Print(2, "HWVideoDecoder reset OK");
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * Set video parent render surface
     * @param Surface
     * @return success : true, fail : false;
     */
    @Override
    public boolean SetRender(Object Surface)
    {
        // A null surface is rejected before the codec is touched.
        if (Surface == null)
            return false;
        try
        {
            // The lock is taken on the current codec object, which Reset replaces inside the
            // block.
            synchronized(_HWDecoder)
            {
                _Surface = (Surface)Surface;
                // Width, height and MIME type come from the stored format, so the rebuilt codec
                // keeps the size it was created with.
                return Reset(_Activity, _Surface, _Format.getString(MediaFormat.KEY_MIME), _Format.getInteger(MediaFormat.KEY_WIDTH), _Format.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Bind video data callback
     * 
     * @param VideoCallback : callback pointer link to core layer
     * @return: success : true, fail : false;
     */
    @Override
    public boolean BindCallback(AbstractObject.IVideoDataCallback VideoCallback)
    {
        try
        {
            // A null callback is accepted and simply stops frame reporting.
            _VideoCallBack = VideoCallback;
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }
    }

    /**
     * Set wait for key frame mode
     * 
     * @param IsWaitForKeyFrame : true or false
     * @return: false
     */
    public boolean WaitForKeyFrame(boolean IsWaitForKeyFrame)
    {
        try
        {
            // With true, PutFrameData drops every non-key frame; the first key frame that is
            // decoded clears the flag. For example, true followed by a P frame returns false and
            // keeps waiting, while a following key frame is decoded and ends the wait.
            _WaitForKeyFrame = IsWaitForKeyFrame;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        // Returns false in every case, whatever mode was set.
        return false;
    }

    /**
     * Put One frame video data 
     * 
     * @param Channel        : Map to input pin number, link render
     * @param Data           : One frame encode data
     * @param Size           : Data size 
     * @param NumberOfFrames : return frame number for render 
     * @param IsFullFrame    : key frame flag
     * @return : success : true, fail : false
     */
    @Override
    public boolean PutFrameData(int Channel, byte[] Data, int Size, long NumberOfFrames, boolean IsFullFrame)
    {
        try
        {
            // Every frame is decoded, also one of the same length as the previous frame.
            if ((_HWDecoder != null) && (Data != null) && (Size > 0))
            {
                if (IsFullFrame)
                    Tools.Log_2.Print(0, "PutFrameData :  key frame -> " + Size);
                // Returns IsFullFrame, which is false here, and leaves the flag set so later
                // non-key frames are dropped too.
                if (_WaitForKeyFrame && (IsFullFrame == false))
                    return IsFullFrame;

                //input stage
                int InputBufferIndex = -1;
                try
                {
                    // A zero timeout means no waiting: when no input buffer is free, the index
                    // stays negative, the frame is dropped and the method returns false.
                    InputBufferIndex = _HWDecoder.dequeueInputBuffer(0);
                    if (InputBufferIndex >= 0)
                    {
                        ByteBuffer InputBuffer = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            InputBuffer = _HWDecoder.getInputBuffer(InputBufferIndex);
                        else
                            InputBuffer = _HWDecoder.getInputBuffers()[InputBufferIndex];
                        // clear resets position and limit so the frame is written from index 0;
                        // any exception in this input stage is swallowed.
                        InputBuffer.clear();
                        InputBuffer.put(Data, 0, Size);
                        // Every frame is queued with presentation time 0 and no flags.
                        _HWDecoder.queueInputBuffer(InputBufferIndex, 0, Size, 0, 0);
                    }
                }
                catch (Exception ex) { }

                //output stage
                if (InputBufferIndex >= 0)
                {
                    int OutputBufferIndex = -1;
                    do
                    {
                        // Waits up to 1000 microseconds per call; every negative result, including
                        // the try-again and format or buffer-change codes, ends the drain loop.
                        OutputBufferIndex = _HWDecoder.dequeueOutputBuffer(_BufferInfo, 1000);
                        if (OutputBufferIndex >= 0)
                        {
                            if (_Surface == null)
                            {
                                //Byte Array mode
                                ByteBuffer OutputBuffer = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    OutputBuffer = _HWDecoder.getOutputBuffer(OutputBufferIndex);
                                else
                                    OutputBuffer = _HWDecoder.getOutputBuffers()[OutputBufferIndex];
                                if ((OutputBuffer != null) && (_BufferInfo.size > 0))
                                {
                                    // A 640×480 NV21 frame has 640*480*3/2 = 460800 bytes, so the
                                    // array is kept while that size repeats.
                                    if ((_LastOutputBuffer == null) || (_LastOutputBuffer.length != _BufferInfo.size))
                                        _LastOutputBuffer = new byte[_BufferInfo.size];
                                    // get fills the whole array from the buffer's current
                                    // position; the position is then moved to the reported offset.
                                    OutputBuffer.get(_LastOutputBuffer);
                                    OutputBuffer.position(_BufferInfo.offset);
                                    // The first call passes null and gets a new bitmap, which is
                                    // stored; later calls pass it back to be overwritten.
                                    Bitmap Frame = GetBitmap(_LastOutputBuffer, _Width, _Height, _OutputImage);
                                    if (_OutputImage == null)
                                        _OutputImage = Frame;
                                }
                                // Each dequeued output index must be released so the codec can
                                // reuse the buffer; false means nothing is drawn.
                                _HWDecoder.releaseOutputBuffer(OutputBufferIndex, false);
                            }
                            else // render direct
                            {
                                synchronized (_Surface)
                                {
                                    // True renders this buffer to the surface the codec was
                                    // configured with.
                                    _HWDecoder.releaseOutputBuffer(OutputBufferIndex, true);
                                }
                            }
                        }
                        else // try again later
                            break;
                    }
                    while (true);

                    // Reported once per call, after the drain, so several outputs in one call give
                    // one callback; when nothing was dequeued, the previous frame is reported
                    // again.
                    if ((_Surface == null) && (_VideoCallBack != null) && (_OutputImage != null))
                        _VideoCallBack.OnDecodedData(_Channel, AVCodec.VCodecID_BITMAP, _OutputImage, 0, NumberOfFrames);
                }
                else
                    return false;
            }
            // Any call that gets this far clears key frame waiting, including calls without a
            // decoder or data.
            _WaitForKeyFrame = false;
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return false;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * YUV420 to Bmp
     * 
     * @param YuvData   : byte array
     * @param Width     : video width
     * @param Height    : video height
     * @param SaveImage : reuse image or null for new creation
     * @return : output image buffer
     */
    public Bitmap GetBitmap(byte[] YuvData, int Width, int Height, Bitmap SaveImage)
    {
        try
        {
            if ((YuvData != null) && (YuvData.length > 0))
            {
                // The first call's Width and Height size both allocations; later calls reuse them
                // as they are.
                if (_RenderScript == null)
                {
                    _RenderScript = RenderScript.create(_Activity);
                    _YUV2RGBIntrinsic = ScriptIntrinsicYuvToRGB.create(_RenderScript, Element.U8_4(_RenderScript));
                    // The input type is one byte per element with an NV21 YUV layout of
                    // Width×Height.
                    Type.Builder YUV2RGBTypeBuilder = new Type.Builder(_RenderScript, Element.U8(_RenderScript)).setX(Width).setY(Height).setYuvFormat(ImageFormat.NV21);
                    Type.Builder RGBATypeBuilder = new Type.Builder(_RenderScript, Element.RGBA_8888(_RenderScript)).setX(Width).setY(Height);
                    _AllocationIn  = Allocation.createTyped(_RenderScript, YUV2RGBTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                    _AllocationOut = Allocation.createTyped(_RenderScript, RGBATypeBuilder.create(), Allocation.USAGE_SCRIPT);
                }
                // Copies the frame into the input allocation before the intrinsic reads it.
                _AllocationIn .copyFrom(YuvData);
                _YUV2RGBIntrinsic.setInput(_AllocationIn);
                // Runs the YUV to RGBA conversion into the output allocation.
                _YUV2RGBIntrinsic.forEach(_AllocationOut);
                if (SaveImage == null)
                    SaveImage = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
                // Writes the converted pixels into SaveImage in place, so the caller's bitmap
                // object is kept.
                _AllocationOut.copyTo(SaveImage);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        // Returns the passed bitmap, a new one, or null when the data is empty and none was
        // passed; after an exception, the bitmap is returned as it stands.
        return SaveImage;
    }

    public Bitmap GetBitmap2(byte[] YuvData, int Width, int Height, Bitmap SaveImage)
    {
        try
        {
            if ((YuvData != null) && (YuvData.length > 0))
            {
                if (SaveImage == null)
                    SaveImage = Bitmap.createBitmap(Width, Height, Bitmap.Config.RGB_565);
                ByteBuffer Buffer = ByteBuffer.wrap(YuvData);
                SaveImage.copyPixelsFromBuffer(Buffer);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return SaveImage;
    }

    /**
     * Get decoder current frame image 
     * @param None
     * @return Current decoder output for snapshot
     */
    @Override
    public Bitmap GetSnapshot()
    {
        // The lock is held only while the field is read; the caller gets the same bitmap object
        // that later frames overwrite.
        if (_OutputImage != null)
        {
            synchronized (_OutputImage)
            {
                return _OutputImage;
            }
        }
        return null;
    }
}
