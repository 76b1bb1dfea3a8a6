/*
 * Checks AudioEngine's call rules under Robolectric by the integer codes its methods return: 0 for
 * success and fixed negative codes when a call comes before open, in the wrong mode, before the
 * parameters of a direction are set, or with invalid values. Engines are built with opened and
 * parameters with param, so each test only states the order of calls and the expected code. Play
 * and record are separate directions, each configured on its own, and a mode without a direction
 * refuses that direction's calls. The last test stalls the shadow AudioTrack so that decoded PCM
 * piles up and the size of the player's PCM buffer becomes measurable.
 */
package com.velsarix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Opening, parameters and the rules of AudioEngine's calls. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
	/**
	 * Builds a 16-bit mono parameter set; nVolume and other fields keep their defaults unless a
	 * test sets them.
	 */
	static AudioCodecParam param(int type, int rate, int bitRate) {
		AudioCodecParam p = new AudioCodecParam();
		p.nCodecType = type;
		p.nSampleRate = rate;
		p.nBitRate = bitRate;
		p.nBitWidth = AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT;
		p.nChannel = AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO;
		return p;
	}

	/**
	 * Asserting on open here makes a failed open fail the test at once instead of showing up as a
	 * later wrong-state code.
	 */
	static AudioEngine opened(int mode) {
		AudioEngine engine = new AudioEngine(mode);
		assertEquals(0, engine.open());
		return engine;
	}

	@Test
	public void opensAndClosesInEachMode() {
		// In every mode a second open and a second close each return -2147483644 instead of being
		// ignored.
		for (int mode : new int[] {AudioEngine.CAE_PLAY, AudioEngine.CAE_RECORDE, AudioEngine.CAE_INTERCOM}) {
			AudioEngine engine = opened(mode);
			assertEquals(-2147483644, engine.open());
			assertEquals(0, engine.close());
			assertEquals(-2147483644, engine.close());
		}
		// Mode 4 is none of the three mode constants, and open rejects it with -2147483645, the
		// same code invalid parameters get.
		assertEquals(-2147483645, new AudioEngine(4).open());
	}

	@Test
	public void paramsAreSetAndReadBackPerDirection() {
		AudioEngine engine = opened(AudioEngine.CAE_INTERCOM);
		// Open is not enough: with no parameters set, both start calls are refused with
		// -2147483644.
		assertEquals(-2147483644, engine.startPlay());
		assertEquals(-2147483644, engine.startRecord());
		// Codec type 1 at 16000 Hz is a refused combination, so the play side stays unconfigured,
		// as the next two asserts show.
		AudioCodecParam bad = param(1, 16000, 64000);
		assertEquals(-2147483645, engine.setAudioParam(bad, AudioEngine.PARAM_MODE_PLAY));
		assertEquals(-2147483644, engine.startPlay());
		assertEquals(-2147483644, engine.inputRecordData(new byte[320], 320));

		AudioCodecParam play = param(6, 16000, 32000);
		play.nVolume = 40;
		// The two directions are set independently, here with different codecs.
		assertEquals(0, engine.setAudioParam(play, AudioEngine.PARAM_MODE_PLAY));
		assertEquals(0, engine.setAudioParam(param(8, 8000, 8000), AudioEngine.PARAM_MODE_RECORDE));
		AudioCodecParam read = new AudioCodecParam();
		assertEquals(0, engine.getAudioParam(read, AudioEngine.PARAM_MODE_PLAY));
		// In the readback, 2 and 1 are the values of AUDIO_WIDTH_16BIT and AUDIO_CHANNEL_MONO,
		// which param sets, and 40 is the volume set above.
		assertEquals(java.util.List.of(6, 16000, 32000, 2, 1, 40),
				java.util.List.of(read.nCodecType, read.nSampleRate, read.nBitRate, read.nBitWidth, read.nChannel, read.nVolume));
		// The same object is reused, so the record readback overwrites the play values; only the
		// three fields that differ are checked.
		assertEquals(0, engine.getAudioParam(read, AudioEngine.PARAM_MODE_RECORDE));
		assertEquals(java.util.List.of(8, 8000, 8000), java.util.List.of(read.nCodecType, read.nSampleRate, read.nBitRate));
		assertEquals(-2147483645, engine.getAudioParam(null, AudioEngine.PARAM_MODE_PLAY));
		engine.close();

		// A CAE_PLAY engine has no record side, so both record calls get the wrong-state code, not
		// the invalid-input code.
		engine = opened(AudioEngine.CAE_PLAY);
		assertEquals(-2147483644, engine.setAudioParam(param(1, 8000, 64000), AudioEngine.PARAM_MODE_RECORDE));
		assertEquals(-2147483644, engine.getAudioParam(read, AudioEngine.PARAM_MODE_RECORDE));
		engine.close();
	}

	@Test
	public void checkParamTableAcceptsAndRefusesPerCodecType() {
		// type, rate, bit rate: one valid, then one invalid combination for each type
		int[][] table = {
			{0, 32000, 0}, {0, 44100, 0}, {1, 8000, 16000}, {1, 8000, 32000}, {2, 8000, 64000}, {2, 16000, 64000},
			{3, 16000, 16000}, {3, 16000, 64000}, {4, 8000, 16000}, {4, 8000, 32000}, {5, 44100, 192000}, {5, 16000, 192000},
			{6, 32000, 128000}, {6, 8000, 64000}, {7, 8000, 6300}, {7, 8000, 8000}, {8, 8000, 8000}, {8, 16000, 8000},
			{9, 16000, 6000}, {9, 48000, 8000}, {10, 44100, 256000}, {10, 24000, 32000}};
		// Rows come in pairs, so an even index must be accepted and an odd one refused: i = 4, {2,
		// 8000, 64000}, returns 0, while i = 5, {2, 16000, 64000}, returns -2147483645.
		AudioEngine engine = opened(AudioEngine.CAE_PLAY);
		for (int i = 0; i < table.length; i++) {
			int[] t = table[i];
			assertEquals("type " + t[0], i % 2 == 0 ? 0 : -2147483645,
					engine.setAudioParam(param(t[0], t[1], t[2]), AudioEngine.PARAM_MODE_PLAY));
		}
		// The first entry uses type 11, beyond the table's types 0 to 10; the other three start
		// from the G.711 A-law setting that other tests accept and each get one invalid field:
		// volume 101, channel 2, bit width 1.
		AudioCodecParam[] bad = {param(11, 8000, 64000), param(1, 8000, 64000), param(1, 8000, 64000), param(1, 8000, 64000)};
		bad[1].nVolume = 101;
		bad[2].nChannel = 2;
		bad[3].nBitWidth = 1;
		for (AudioCodecParam p : bad) {
			assertEquals(-2147483645, engine.setAudioParam(p, AudioEngine.PARAM_MODE_PLAY));
		}
		assertEquals(-2147483645, engine.setAudioParam(null, AudioEngine.PARAM_MODE_PLAY));
		engine.close();
	}

	@Test
	public void callsAreRefusedInTheWrongModeOrWhenClosed() {
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_RECORDE);
		// Before open, setAudioParam gets -2147483644, but setAudioCallBack gets a different code,
		// -2147483646.
		assertEquals(-2147483644, engine.setAudioParam(param(1, 8000, 64000), AudioEngine.PARAM_MODE_RECORDE));
		assertEquals(-2147483646, engine.setAudioCallBack(null, AudioEngine.PLAY_DATA_CALLBACK));
		// setAECType checks its argument before the engine's state: type 5 is invalid even before
		// open, while a valid type gets the wrong-state code.
		assertEquals(-2147483645, engine.setAECType(5));
		assertEquals(-2147483644, engine.setAECType(AudioEngine.AECTYPE_HIK));
		assertEquals(-2147483644, engine.setVolume(50));
		engine.open();
		engine.setAudioParam(param(1, 8000, 64000), AudioEngine.PARAM_MODE_RECORDE);
		assertEquals(-2147483644, engine.startPlay());
		assertEquals(-2147483644, engine.inputData(new byte[160], 160));
		// On a record engine a play callback is the wrong kind for the mode, while kind 9 is no
		// callback kind at all.
		assertEquals(-2147483644, engine.setAudioCallBack(null, AudioEngine.PLAY_DATA_CALLBACK));
		assertEquals(-2147483645, engine.setAudioCallBack(null, 9));
		assertEquals(-2147483645, engine.setWriteFileEx(true, null));
		// A CAE_PLAY engine refuses getAECSessionID even when open.
		assertEquals(-2147483644, opened(AudioEngine.CAE_PLAY).getAECSessionID());
		assertEquals(0, engine.setIntercomType());
		assertEquals(50398213, engine.getVersion());
		engine.close();
	}

	@Test
	public void playBuffSizeOnlyGrowsThePcmBufferWhileStopped() throws Exception {
		// the track blocks in its writes, so decoded PCM piles up in the player's PCM buffer
		CountDownLatch never = new CountDownLatch(1);
		// The listener runs inside each AudioTrack write and waits on a latch that is never
		// counted down, so the first write blocks the play thread and nothing drains the PCM
		// buffer.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			try {
				never.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		AudioEngine engine = opened(AudioEngine.CAE_PLAY);
		assertTrue(pcmBytesTaken(engine) <= 102400);
		engine.close();

		engine = opened(AudioEngine.CAE_PLAY);
		// The input-data buffer cannot be resized; for the PCM buffer 102400 is refused and 204800
		// accepted.
		assertEquals(-2147483645, engine.setPlayBuffSize(AudioCodecParam.PlayBuffType.PLAY_BUFF_INPUT_DATA, 204800));
		assertEquals(-2147483645, engine.setPlayBuffSize(AudioCodecParam.PlayBuffType.PLAY_BUFF_OUTPUT_PCM, 102400));
		assertEquals(0, engine.setPlayBuffSize(AudioCodecParam.PlayBuffType.PLAY_BUFF_OUTPUT_PCM, 204800));
		assertTrue(pcmBytesTaken(engine) > 102400);
		// pcmBytesTaken has started play, and while the player runs a resize returns -2147483628.
		assertEquals(-2147483628, engine.setPlayBuffSize(AudioCodecParam.PlayBuffType.PLAY_BUFF_OUTPUT_PCM, 409600));
		engine.close();
	}

	/** Starts G.711 play and feeds 128000 bytes' worth of frames; returns the PCM bytes taken. */
	static int pcmBytesTaken(AudioEngine engine) {
		// Type 1 at 8000 Hz decodes each byte to one 16-bit sample, so every accepted 160-byte
		// frame adds 320 PCM bytes. The loop stops at the first nonzero return or at the 128000
		// cap, so that a grown buffer still ends the loop; 102400 bytes is 320 frames.
		engine.setAudioParam(param(1, 8000, 64000), AudioEngine.PARAM_MODE_PLAY);
		assertEquals(0, engine.startPlay());
		int taken = 0;
		while (taken < 128000 && engine.inputData(new byte[160], 160) == 0) {
			taken += 320;
		}
		return taken;
	}
}
