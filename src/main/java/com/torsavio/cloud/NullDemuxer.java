package com.torsavio.cloud;

import org.json.JSONObject;

public class NullDemuxer extends AbstractObject.IDemuxer
{
    private int _Channel = -1;

    private AbstractObject.IVideoDataCallback _VideoCallback = null;
    private AbstractObject.IAudioDataCallback _AudioCallback = null;

    private String _VCodec = "";
    private int _Width  = 0;
    private int _Height = 0;
    private String _ACodec = "";
    private int _SampleRate = 0;
    private int _AudioCH = 0;
    private int _Bits = 0;
    private int _SuggestSize = 0;

    public NullDemuxer(int iChannel)
    {
        try
        {
            //support or not
            _IsSupportFormatDetect = false;
            _Channel = iChannel;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //abstract method
    /**
     * Force video format, if media combine by one video which you need to set
     *
     * @param Codec  : video codec
     * @param Width  : video width
     * @param Height : video height
     * @return : none
     */
    @Override
    public void ForceVideoFormat(String Codec, int Width, int Height)
    {
        try
        {
            _VCodec = Codec;
            _Width  = Width;
            _Height = Height;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Force audio format, if media combine by one audio which you need to set
     *
     * @param Codec      : audio codec
     * @param SampleRate : Sample rate
     * @param AudioCH    : Audio channel
     * @param Bits       : Bit per sample
     * @param Size       : decode audio data, size
     * @return : none
     */
    @Override
    public void ForceAudioFormat(String Codec, int SampleRate, int AudioCH, int Bits, int Size)
    {
        try
        {
            _ACodec = Codec;
            _SampleRate = SampleRate;
            _AudioCH = AudioCH;
            _Bits = Bits;
            _SuggestSize = Size;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Reset all parameter
     *
     * @param None
     * @return None
     */
    @Override
    public void Reset()
    {
        try
        {
            //Force Video Format
            if ((_VideoCallback != null) && (_VCodec.length() > 0))
                _VideoCallback.OnProbeVideo(_Channel, _VCodec, _Width, _Height);
            //Force Audio Format
            if ((_AudioCallback != null) && (_ACodec.length() > 0))
                _AudioCallback.OnProbeAudio(_Channel, _ACodec, _SampleRate, _AudioCH, _Bits, _SuggestSize);
            Tools.Log_2.Print(2, "Reset NullDemuxer Success");
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Input data and output data via callback
     *
     * @param Channel        : stream flag (0x80 : audio, otherwise video)
     * @param Data           : byte array
     * @param Size           : data size
     * @param NumberOfFrames : number of frames
     * @return : success : true, fail : false
     */
    @Override
    public boolean PushRawData(int Channel, byte[] Data, int Size, long NumberOfFrames)
    {
        // Only bit 0x80 of Channel picks the stream: set means audio, clear means video. Data goes
        // on unparsed, and the callbacks always get this instance's _Channel.
        int StreamID = Channel & 0x80;
        try
        {
            //input data output data
            if ((StreamID == 0x00) && (_VideoCallback != null))
                _VideoCallback.OnDemuxData(_Channel, StreamID, Data, Size, NumberOfFrames, false);
            if ((StreamID == 0x80) && (_AudioCallback != null))
                _AudioCallback.OnDemuxData(_Channel, StreamID, Data, Size, NumberOfFrames, false);
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }

    /**
     * Bind video data demux callback, for combine with video decoder
     *
     * @param VideoCallback : callback pointer link to core layer
     * @return: IsSuccess : true or false
     */
    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback VideoCallback)
    {
        try
        {
            _VideoCallback = VideoCallback;
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }

    /**
     * Bind audio data demux callback, for combine with audio decoder
     *
     * @param AudioCallback : callback pointer link to core layer
     * @return: IsSuccess : true or false
     */
    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback AudioCallback)
    {
        try
        {
            _AudioCallback = AudioCallback;
            return true;
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            return false;
        }
    }

    /**
     * Always returns null because no stream parsing is done here.
     */
    private JSONObject TryToGetVideoStreamInfo()
    {
        return null;
    }

    private JSONObject TryToGetAudioStreamInfo()
    {
        return null;
    }
}//end of class
