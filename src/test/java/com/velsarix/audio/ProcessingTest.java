/*
 * Checks the engine's processing by level and spectrum. Tones and seeded noise go through
 * Loop.play, Loop.encode or intercom, with a setup consumer that switches one feature on after
 * setAudioParam and before any data. The result is compared by RMS or by Signals.share with a run
 * that has nothing switched on. An intercom engine takes both the played far-end signal and the
 * recorded signal, which echo cancelling and per-side pitch need. The last two tests read the
 * settings and the dump files back.
 */
package com.velsarix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Volume, AGC, noise suppression, pitch, echo cancelling and dump files. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
	/**
	 * Codec type 0 at 8000 Hz with bit rate 0; CodecTest uses it too wherever the samples must
	 * pass through unchanged.
	 */
	static final AudioCodecParam PCM = AudioEngineTest.param(0, 8000, 0);

	static byte[] noise(double seconds, int amp, long seed) {
		// A fixed seed gives every run, and each call within a test, the same noise; amp is the
		// standard deviation.
		Random r = new Random(seed);
		byte[] pcm = new byte[(int) (8000 * seconds) * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			Signals.put(pcm, i, (int) (r.nextGaussian() * amp));
		}
		return pcm;
	}

	static double playedRms(AudioCodecParam param, java.util.function.Consumer<AudioEngine> setup) throws Exception {
		List<byte[]> frames = Loop.chunks(Signals.tone(440, 8000, 2, 8000), 320);
		// 320-byte chunks are 20 ms at 8000 Hz; measuring from 0.5 s leaves the last 1.5 s of the
		// tone.
		return Signals.rms(Signals.tail(Loop.play(param, frames, setup), 8000, 0.5));
	}

	static double encodedRms(byte[] pcm, java.util.function.Consumer<AudioEngine> setup) throws Exception {
		// At 16000 bytes per second, pcm.length / 32000.0 is half the duration, so only the second
		// half is measured: 3 s of noise is 48000 bytes, measured from 1.5 s.
		return Signals.rms(Signals.tail(Loop.join(Loop.encode(PCM, pcm, setup)), 8000, pcm.length / 32000.0));
	}

	@Test
	public void decodedLevelFollowsTheVolume() throws Exception {
		double full = playedRms(PCM, e -> { });
		// Volume scales the level linearly: 50 through setVolume halves the RMS, and nVolume 30 in
		// the parameters gives 0.3, each within 0.02.
		assertEquals(0.5, playedRms(PCM, e -> assertEquals(0, e.setVolume(50))) / full, 0.02);
		AudioCodecParam quiet = AudioEngineTest.param(0, 8000, 0);
		quiet.nVolume = 30;
		assertEquals(0.3, playedRms(quiet, e -> { }) / full, 0.02);
	}

	@Test
	public void agcMakesQuietSpeechLouder() throws Exception {
		// A 4 s tone at amplitude 300 in which every third 0.2 s block (1600 samples) is zeroed,
		// such as samples 3200 to 4799.
		byte[] speech = Signals.tone(300, 8000, 4, 300);
		for (int i = 0; i < speech.length / 2; i++) {
			if ((i / 1600) % 3 == 2) {
				speech[2 * i] = speech[2 * i + 1] = 0;
			}
		}
		// openAGC(1, 12) must raise the level more than fourfold, while a first argument of 0 must
		// leave it below 1.5 times.
		assertTrue(encodedRms(speech, e -> assertEquals(0, e.openAGC(1, 12))) > 4 * encodedRms(speech, e -> { }));
		assertTrue(encodedRms(speech, e -> e.openAGC(0, 12)) < 1.5 * encodedRms(speech, e -> { }));
	}

	@Test
	public void noiseSuppressionWeakensSteadyNoise() throws Exception {
		byte[] noise = noise(3, 1000, 1);
		double plain = encodedRms(noise, e -> { });
		assertTrue(encodedRms(noise, e -> assertEquals(0, e.setFastDenoiseMode(true))) < plain / 3);
		// With the third setAecConfig argument at 1, raising the fourth from 0 to 9 must more than
		// halve what is left.
		double anr0 = encodedRms(noise, e -> e.setAecConfig(0, 0, 1, 0, 0));
		assertTrue(anr0 < plain / 3);
		assertTrue(encodedRms(noise, e -> e.setAecConfig(0, 0, 1, 9, 0)) < anr0 / 2);
	}

	/** An intercom engine plays the PCM and records it; returns what it encoded. */
	static byte[] intercom(byte[] pcm, Signals.Sink played, java.util.function.Consumer<AudioEngine> setup)
			throws Exception {
		// Play data is fed in 20 ms chunks before the record data goes in in one call, and both
		// sinks settle before close so that no output is cut off.
		Signals.Sink encoded = new Signals.Sink();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_INTERCOM);
		engine.open();
		engine.setAudioParam(PCM, AudioEngine.PARAM_MODE_PLAY);
		setup.accept(engine);
		engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) encoded::add, AudioEngine.RECORDE_DATA_CALLBACK);
		engine.startPlay();
		for (byte[] chunk : Loop.chunks(pcm, 320)) {
			engine.inputData(chunk, chunk.length);
		}
		engine.inputRecordData(pcm, pcm.length);
		Loop.settle(encoded);
		Loop.settle(played);
		engine.close();
		ShadowAudioTrack.removeAudioDataListener(listener);
		return encoded.waitFor(0);
	}

	@Test
	public void pitchShiftsTheSideThatTheModeNames() throws Exception {
		Signals.Sink played = new Signals.Sink();
		byte[] tone = Signals.tone(440, 8000, 2, 8000);
		// A shift of 12 on the record side doubles 440 Hz to 880 Hz in the encoded output, while
		// the played side stays at 440 Hz.
		byte[] encoded = intercom(tone, played, e -> assertEquals(0, e.openPitchShifer(true, 12, AudioEngine.CAE_RECORDE)));
		assertTrue(Signals.share(Signals.tail(encoded, 8000, 0.5), 880, 8000) > 0.9);
		assertTrue(Signals.share(Signals.tail(played.waitFor(0), 8000, 0.5), 440, 8000) > 0.9);
		// A shift of -12 on the play side halves the tone to 220 Hz.
		byte[] lower = Loop.play(PCM, Loop.chunks(tone, 320), e -> e.openPitchShifer(true, -12, AudioEngine.CAE_PLAY));
		assertTrue(Signals.share(Signals.tail(lower, 8000, 0.5), 220, 8000) > 0.9);
	}

	/** Plays far-end noise on an intercom engine, then captures its echo; returns the encoded level. */
	static double echoLeft(int aecType, int aecSwitch) throws Exception {
		Signals.Sink encoded = new Signals.Sink();
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_INTERCOM);
		engine.open();
		engine.setAudioParam(PCM, AudioEngine.PARAM_MODE_PLAY);
		assertEquals(0, engine.setAECType(aecType));
		assertEquals(0, engine.setAecConfig(aecSwitch, 2, 0, 0, 0));
		engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) encoded::add, AudioEngine.RECORDE_DATA_CALLBACK);
		engine.startPlay();
		// 256 silent samples get the record side running before any far-end audio is played.
		engine.inputRecordData(new byte[512], 512);
		Loop.settle(encoded);
		byte[] far = noise(3, 3000, 2), echo = new byte[far.length];
		for (byte[] chunk : Loop.chunks(far, 320)) {
			engine.inputData(chunk, chunk.length);
		}
		// The echo is the far-end noise at half amplitude, aligned sample for sample.
		for (int i = 0; i < far.length / 2; i++) {
			Signals.put(echo, i, Signals.sample(far, i) / 2);
		}
		engine.inputRecordData(echo, echo.length);
		Loop.settle(encoded);
		engine.close();
		// Measuring from 2 s keeps only the last second of the 3 s echo.
		return Signals.rms(Signals.tail(encoded.waitFor(0), 8000, 2));
	}

	@Test
	public void softwareAecCancelsTheEchoOfThePlayedSignal() throws Exception {
		// With noise of standard deviation 3000 halved, the echo left with AECTYPE_SYSTEM must
		// stay above 1000 RMS; AECTYPE_HIK with switch 1 must cut it below a tenth, and with
		// switch 0 must keep over half.
		double kept = echoLeft(AudioEngine.AECTYPE_SYSTEM, 1);
		assertTrue(kept > 1000);
		assertTrue(echoLeft(AudioEngine.AECTYPE_HIK, 1) < kept / 10);
		assertTrue(echoLeft(AudioEngine.AECTYPE_HIK, 0) > kept / 2);
	}

	@Test
	public void aecSettingsAreReadBack() {
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_RECORDE);
		engine.open();
		// Keys 1 to 5 of getAecConfig return the five setAecConfig arguments in order, and
		// GET_AEC_VERSION must be positive.
		assertEquals(0, engine.setAecConfig(1, 3, 1, 7, 2));
		int[] expected = {1, 3, 1, 7, 2};
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], engine.getAecConfig(i + 1));
		}
		assertTrue(engine.getAecConfig(AudioEngineParam.AEC_CONFIG.GET_AEC_VERSION) > 0);
		AudioEngineParam bands = new AudioEngineParam(), read = new AudioEngineParam();
		bands.D_LFREQ = 100;
		bands.D_HFREQ = 200;
		bands.P_LFREQ = 300;
		bands.P_HFREQ = 400;
		bands.S_LFREQ = 500;
		bands.S_HFREQ = 600;
		// The six band limits must come back unchanged.
		assertEquals(0, engine.setAecParam(bands));
		assertEquals(0, engine.getAecParam(read));
		assertEquals(List.of(100, 200, 300, 400, 500, 600),
				List.of(read.D_LFREQ, read.D_HFREQ, read.P_LFREQ, read.P_HFREQ, read.S_LFREQ, read.S_HFREQ));
		engine.close();
	}

	@Test
	public void dumpFilesLandInTheGivenFolder() throws Exception {
		File dir = Files.createTempDirectory("dump").toFile();
		byte[] tone = Signals.tone(440, 8000, 1, 8000);
		// The folder is passed with a trailing separator, and each dump is expected directly in it
		// as AudioEngine_ followed by its name.
		intercom(tone, new Signals.Sink(), e -> assertEquals(0, e.setWriteFileEx(true, dir.getPath() + "/")));
		for (String name : new String[] {"decode.data", "encode.data", "input.data", "audiotrack.data", "inputRecordData.pcm"}) {
			byte[] data = Files.readAllBytes(new File(dir, "AudioEngine_" + name).toPath());
			// Codec type 0 leaves samples as they are, so every dump can be checked for the 440 Hz
			// tone; each must hold more than half of the tone's bytes.
			assertTrue(name, data.length > tone.length / 2 && Signals.share(data, 440, 8000) > 0.9);
		}
	}
}
