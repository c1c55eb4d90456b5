/*
 * Plays PCM audio through one Android AudioTrack in streaming mode. The constructor records sample
 * rate, channel count, bit depth and a suggested buffer size, then calls ReInit, which closes any
 * existing track and creates and starts a new one. PutFrameData writes incoming PCM in chunks of
 * that buffer size, and SetMute pauses or resumes playback. The track and the mute flag are
 * static, so all instances share them: building a second decoder closes the first one's track, and
 * muting through one mutes all. Close silences, stops and releases the shared track.
 */
package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 預設的聲音解碼器，輸入聲音資料使用，使用系統的AudioTrack輸出。
 */
public class DefaultAudioDecoder extends AbstractObject.IAudioDecoder {
    /*
     * 基本設定
     */
    private AbstractObject.IAudioDataCallback _AudioCallBack = null; //解碼後資料回呼
    /**
     * Shared by all instances; ReInit replaces it, and Close releases it and sets it to null.
     */
    private static AudioTrack _AudioTrack = null;
    /**
     * Shared by all instances; PutFrameData writes nothing while it is true.
     */
    private static boolean _IsMute = false;
    private int _SampleRate = 0;
    private int _AudioChannel = 0;
    private int _Bits = 0;
    /**
     * Chunk size used by PutFrameData; ReInit raises it to at least the computed track buffer
     * size.
     */
    private int _SuggestSize = 0;

    /**
     * 預設建構函數。
     * 輸入聲音解碼後輸出用的格式。
     *
     * @param type       資料型態 {see MEDIA_AUDIO_* }
     * @param sampleRate 取樣率
     * @param channel    聲道
     * @param bits       位元數
     * @param suggestion 建議的緩衝區大小
     */
    public DefaultAudioDecoder(int type, int sampleRate, int channel, int bits, int suggestion) {
        try {
            _SampleRate = sampleRate;
            _AudioChannel = channel;
            _Bits = bits;
            _SuggestSize = suggestion;
            ReInit();   // 重新初始_AudioTrack
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * _AudioTrack 初始
     */
    private void ReInit() {
        try {
            Tools.Log_2.Print(2, "DefaultAudioDecoder Init : " + _SampleRate + "/" + _AudioChannel + "/" + _Bits);

            // 初始系統的_AudioTrack
            int channel = -1;
            int bits = -1;
            // Channel counts other than 1 or 2 and bit depths other than 8 or 16 keep the -1
            // defaults; then either size is not positive or the AudioTrack constructor throws, and
            // in both cases _AudioTrack stays null.
            switch (_AudioChannel) {        // 設定聲道
                case 1:
                    channel = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    channel = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
            }
            switch (_Bits) {               // 設定取樣位元
                case 8:
                    bits = AudioFormat.ENCODING_PCM_8BIT;
                    break;
                case 16:
                    bits = AudioFormat.ENCODING_PCM_16BIT;
                    break;
            }
            // 釋放與建立新的_AudioTrack
            while (_AudioTrack != null) {       // 嘗試釋放
                Close();
                Thread.sleep(1);
            }
            // 建立AudioTrack
            int size = AudioTrack.getMinBufferSize(_SampleRate, channel, bits) * 2 * channel * bits / 8;
            if (size > 0) {
                Tools.Log_2.Print(2, "DefaultAudioDecoder creating ...");
                Tools.Log_2.Print(2, "DefaultAudioDecoder buffer size : " + size + "/" + _SuggestSize);
                // Example: a suggestion of 4096 against a computed size of 2000 keeps 4096; a
                // suggestion of 0 takes 2000.
                _SuggestSize = _SuggestSize < size ? size : _SuggestSize;                   // 取樣緩衝區大小，盡量取較大值
                _AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _SampleRate, channel, bits, _SuggestSize, AudioTrack.MODE_STREAM);
                if (_AudioTrack != null) {
                    // Going through stop and then play leaves the new track playing, which
                    // PutFrameData requires through its PLAYSTATE_PLAYING check.
                    _AudioTrack.stop();
                    _AudioTrack.play();
                    Tools.Log_2.Print(2, "DefaultAudioDecoder _AudioTrack play");
                }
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
            // Writes a short fixed block and flushes before pausing and stopping; the release is
            // left to the finally block.
            if (_AudioTrack != null) {
                byte[] silence = new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80,
                        (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                        (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                        (byte) 0x80, (byte) 0x80};
                _AudioTrack.write(silence, 0, silence.length);
                _AudioTrack.flush();
                _AudioTrack.pause();
                _AudioTrack.stop();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        } finally {
            // Released here, so a call above that throws (e.g. pause on an uninitialized track)
            // still releases the track and ReInit's wait for a null track ends.
            if (_AudioTrack != null) {
                _AudioTrack.release();
                _AudioTrack = null;
            }
        }
    }

    /**
     * 綁定聲音解碼後資料回呼函數
     *
     * @param callback 回呼的實作類別
     * @return boolean
     */
    @Override
    public boolean BindCallback(AbstractObject.IAudioDataCallback callback) {
        try {
            _AudioCallBack = callback;
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    /**
     * 加入新的聲音資料，寫入AudioTrack播放
     *
     * @param mediaType 資料型態 {see MEDIA_AUDIO_* }
     * @param data      資料
     * @param len       大小
     * @param ts        timestamp
     * @param isKeyF    是否為AV同步的關鍵禎
     * @return boolean 回傳結果
     */
    @Override
    public boolean PutFrameData(int mediaType, byte[] data, int len, long ts, boolean isKeyF) {
        // Only the listed PCM codec ids are played, and any other mediaType returns false. For
        // those ids the result is true whenever a track exists, even when nothing is written
        // because of mute, a track that is not playing, or len of 0.
        boolean result = false;
        switch (mediaType) {
            case AVCodec.ACodecID_PCM_S8:
            case AVCodec.ACodecID_PCM_U8:
            case AVCodec.ACodecID_PCM_S16BE:
            case AVCodec.ACodecID_PCM_S16BEP:
            case AVCodec.ACodecID_PCM_U16PBE:
            case AVCodec.ACodecID_PCM_U16PLE:
                try {
                    if (_AudioTrack != null) {
                        // Locks on the shared track object, so writers from different instances do
                        // not interleave their chunks.
                        synchronized (_AudioTrack) {
                            try {
                                if (_AudioTrack != null && len > 0 &&
                                        _AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING &&
                                        !_IsMute) {
                                    int startIndex = 0;       // 設定開始位置
                                    // Walks len, so bytes past len in a larger buffer are not
                                    // played.
                                    while (startIndex < len) {   // 寫入相關資料
                                        _AudioTrack.flush();
                                        if (startIndex > 0) {    //延遲一個緩衝，免得寫入不及
                                            Thread.sleep(1);
                                        }
                                        // Writes at most _SuggestSize bytes per pass. Example: len
                                        // 5000 with _SuggestSize 2048 writes 2048 bytes at 0, 2048
                                        // at 2048, then 904 at 4096.
                                        _AudioTrack.write(data, startIndex, startIndex + _SuggestSize > len ? len - startIndex : _SuggestSize);
                                        startIndex += _SuggestSize;
                                    }
                                }
                            } catch (Exception ex) {
                                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                            }
                        }
                        result = true;
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
                break;
        }
        return result;
    }

    /**
     * The shared flag changes before the track is touched, so with no track the flag still
     * changes, the NullPointerException is logged and false is returned. Both branches pause and
     * flush first, which drops queued audio, then stop when muting or play when unmuting.
     */
    @Override
    public boolean SetMute(boolean mute) {
        boolean result = false;
        try {
            Tools.Log_2.Print(0, "DefaultAudioDecoder AudioTrack SetMute, /" + mute);
            _IsMute = mute;
            _AudioTrack.pause();
            _AudioTrack.flush();
            if (_IsMute) {
                _AudioTrack.stop();
            } else {
                _AudioTrack.play();
            }
            result = true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return result;
    }

    /**
     * Reports the static flag, so it reflects the last SetMute made through any instance.
     */
    @Override
    public boolean IsMute() {
        return _IsMute;
    }

}
