package com.torsavio.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class NullDemuxerTest
{
	@Test
	public void pcmPushedThroughNullDemuxerIsPlayedByDefaultAudioDecoder()
	{
		final NullDemuxer demuxer = new NullDemuxer(0);
		final AbstractObject.IAudioDecoder[] decoder = new AbstractObject.IAudioDecoder[1];
		final int[] probes = new int[1];
		// As MetaClient's audio callback: the probe forces the format on the demuxer (it cannot
		// detect one) and makes the decoder for PCM; demuxed data goes to the decoder.
		AbstractObject.IAudioDataCallback channel = new AbstractObject.IAudioDataCallback()
		{
			@Override
			protected void OnProbeAudio(int ch, String codec, int rate, int channels, int bits, int size)
			{
				probes[0]++;
				demuxer.ForceAudioFormat(codec, rate, channels, bits, size);
				// A second probe, such as the one from Reset, replaces the decoder, so the old one
				// is closed first.
				if (decoder[0] != null)
					decoder[0].Close();
				decoder[0] = new DefaultAudioDecoder(ch, rate, channels, bits, size);
				decoder[0].SetMute(false);
			}

			@Override
			protected boolean OnDemuxData(int ch, int type, Object data, int size, long ts, boolean key)
			{
				return decoder[0].PutFrameData(type, (byte[])data, size, ts, key);
			}
		};
		demuxer.BindAudioCallback(channel);
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		final AudioFormat[] playedFormat = new AudioFormat[1];
		// Collects every byte written to any AudioTrack, along with the format it was written in.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { played.write(data, 0, data.length); playedFormat[0] = format; });

		// The tunnel announces its 16 kHz 8-bit mono PCM; a stream start resets the demuxer, which
		// announces the forced format again.
		channel.OnProbeAudio(0, "pcm_8bits", 16000, 1, 8, 8000);
		demuxer.Reset();
		byte[] pcm = new byte[1600];
		// A sine centred on 128 with amplitude 60 stays within 68 to 188, inside unsigned 8-bit
		// range; one period is about 31 samples.
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte)(128 + 60 * Math.sin(i / 5.0));
		assertTrue(demuxer.PushRawData(128, pcm, pcm.length, 1));

		// Two probes: the explicit call and the one Reset repeats with the forced format.
		assertEquals(2, probes[0]);
		assertEquals(16000, playedFormat[0].getSampleRate());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, playedFormat[0].getEncoding());
		// Only the last 1600 bytes are this push, so only the tail of the played data is compared.
		assertArrayEquals(pcm, java.util.Arrays.copyOfRange(played.toByteArray(), played.size() - pcm.length, played.size()));

		// a reused buffer larger than the data: only the data is played
		int playedBefore = played.size();
		// The buffer is 4000 bytes, but only the 1600 given as the size may be played.
		assertTrue(demuxer.PushRawData(128, java.util.Arrays.copyOf(pcm, 4000), pcm.length, 2));
		assertEquals(playedBefore + pcm.length, played.size());
		decoder[0].Close();
	}
}
