package com.torsavio.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class JPEGDecoder extends AbstractObject.IVideoDecoder
{
    private AbstractObject.IVideoDataCallback _VideoCallBack = null;
    private int _Channel = -1;
    private Bitmap _LastOutputBitmap = null;
    private BitmapFactory.Options _BitmapOptions = new BitmapFactory.Options();

    public JPEGDecoder(int Channel)
    {
        try
        {
            _Channel = Channel;

            _BitmapOptions.inJustDecodeBounds = false;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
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
            _VideoCallBack = VideoCallback;
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }

    /**
     * Put One frame video data
     *
     * @param Channel        : Map to input pin number, link render
     * @param Data           : One frame encode data
     * @param Size           : Data size
     * @param NumberOfFrames : return frame number for render
     * @param IsFullFrame    : do not care it
     * @return : success : true, fail : false
     */
    @Override
    public boolean PutFrameData(int Channel, byte[] Data, int Size, long NumberOfFrames, boolean IsFullFrame)
    {
        boolean Result = false;
        try
        {
            // A null result from a corrupt image is still passed to the callback and stored, so
            // the next snapshot returns null.
            _LastOutputBitmap = BitmapFactory.decodeByteArray(Data, 0, Size);
            if (_VideoCallBack != null)
                _VideoCallBack.OnDecodedData(_Channel, AVCodec.VCodecID_BITMAP, _LastOutputBitmap, 0, NumberOfFrames);
            Result = true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return Result;
    }

    /**
     * Get decoder current frame image
     *
     * @param None
     * @return Current decoder output for snapshot
     */
    @Override
    public Bitmap GetSnapshot()
    {
        Bitmap Snapshot = _LastOutputBitmap;
        if (Snapshot == null)
            return null;
        // Locks on the old bitmap but returns the current field, which a later frame may already
        // have replaced.
        synchronized(Snapshot)
        {
            return _LastOutputBitmap;
        }//end of synchronized
    }

}//end of class
