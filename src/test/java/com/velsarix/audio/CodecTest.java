/*
 * Sends audio through AudioEngine end to end under Robolectric and checks the signal, not only the
 * return codes. Tones from Signals are encoded by a CAE_RECORDE engine and decoded by a CAE_PLAY
 * engine through Loop, then measured with Signals.share, the fraction of the power at the tone's
 * frequency. Shadow AudioTrack listeners collect what was played, and a shadow AudioRecord source
 * stands in for the microphone. alawDecode checks the encoder's A-law output without using the
 * engine. Callbacks run on the engine's threads, so their data is gathered in Signals.Sink, whose
 * waitFor blocks for up to 20 seconds.
 */
package com.velsarix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Play, record and intercom through AudioEngine, over the codec types. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
	/**
	 * This G.711 A-law setting is 8000 Hz at 64000 bit/s: one byte per sample.
	 */
	static final AudioCodecParam G711A = AudioEngineTest.param(1, 8000, 64000);

	/** G.711 A-law to linear, written from the standard, to check the encoder from outside. */
	static byte[] alawDecode(byte[] alaw) {
		// Each A-law byte expands to one little-endian 16-bit sample, so the output is twice as
		// long as the input.
		byte[] pcm = new byte[alaw.length * 2];
		for (int i = 0; i < alaw.length; i++) {
			// XOR with 0x55 undoes A-law's inversion of the even bits; bits 4 to 6 then give the
			// segment and bits 0 to 3 the step, shifted up by 4.
			int a = alaw[i] ^ 0x55, seg = (a & 0x70) >> 4, t = (a & 0x0f) << 4;
			// Segment 0 is linear plus half a step (8); higher segments add the leading bit 0x100
			// plus half a step and double per segment. For a = 0x25, segment 2 and step 5: 0x50 +
			// 0x108 = 0x158, shifted by 1 gives 688.
			t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : (t + 0x108) << (seg - 1);
			// After the XOR a set top bit means a positive sample, so a = 0x25 gives -688.
			t = (a & 0x80) != 0 ? t : -t;
			pcm[2 * i] = (byte) t;
			pcm[2 * i + 1] = (byte) (t >> 8);
		}
		return pcm;
	}

	@Test
	public void playDecodesFramesToTheTrackAndTheCallBack() throws Exception {
		// The 2 s tone is 16000 samples, 32000 PCM bytes, which the encoder turns into 16000 A-law
		// bytes.
		List<byte[]> frames = Loop.encode(G711A, Signals.tone(500, 8000, 2, 8000), e -> { });
		Signals.Sink decoded = new Signals.Sink();
		byte[] played = Loop.play(G711A, frames, e -> e.setAudioCallBack(
				(AudioEngineCallBack.PlayDataCallBack) decoded::add, AudioEngine.PLAY_DATA_CALLBACK));
		// More than 16000 bytes means over a second of the tone reached the track; the first 0.3 s
		// are left out of the spectrum check.
		assertTrue(played.length > 16000);
		assertTrue(Signals.share(Signals.tail(played, 8000, 0.3), 500, 8000) > 0.9);
		// The play callback must receive all 32000 decoded bytes, while the track only needs more
		// than half of them.
		assertEquals(32000, decoded.size());
		assertTrue(Signals.share(decoded.waitFor(0), 500, 8000) > 0.9);
	}

	@Test
	public void recordEncodesTheMicrophone() throws Exception {
		byte[] tone = Signals.tone(700, 8000, 2, 8000);
		AtomicInteger read = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				// read counts every byte asked for, so once past the tone from exceeds its length
				// and n stays 0; Math.min keeps arraycopy's start index in range then.
				int from = read.getAndAdd(size), n = Math.max(0, Math.min(size, tone.length - from));
				System.arraycopy(tone, Math.min(from, tone.length), buf, off, n);
				return n;
			}
		});
		Signals.Sink encoded = new Signals.Sink(), captured = new Signals.Sink();
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_RECORDE);
		engine.open();
		assertEquals(0, engine.setAudioParam(G711A, AudioEngine.PARAM_MODE_RECORDE));
		engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) encoded::add, AudioEngine.RECORDE_DATA_CALLBACK);
		engine.setAudioCallBack((AudioEngineCallBack.CaptureDataCallBack) captured::add, AudioEngine.CAPTURE_DATA_CALLBACK);
		assertEquals(0, engine.startRecord());
		// While recording runs, getAECSessionID no longer returns the wrong-state code.
		assertTrue(engine.getAECSessionID() != -2147483644);
		// At one A-law byte per sample, tone.length / 2 encoded bytes (16000) cover the whole 2 s
		// tone.
		byte[] pcm = alawDecode(encoded.waitFor(tone.length / 2));
		assertEquals(0, engine.stopRecord());
		engine.close();
		// The source is static, so it is cleared here so that other tests' recorders are not fed
		// this tone.
		ShadowAudioRecord.clearSource();
		assertTrue(Signals.share(pcm, 700, 8000) > 0.9);
		// The capture callback gets the microphone PCM unchanged; copyOf cuts off whatever was
		// captured after the tone, or pads with zeros if less arrived, which then fails the
		// comparison.
		assertArrayEquals(tone, java.util.Arrays.copyOf(captured.waitFor(0), tone.length));
	}

	@Test
	public void recordEncodesCallerPcm() throws Exception {
		byte[] tone = Signals.tone(300, 8000, 1, 8000);
		// Decoded length must equal the tone's 16000 bytes: no sample may be dropped or added.
		byte[] pcm = alawDecode(Loop.join(Loop.encode(G711A, tone, e -> { })));
		assertEquals(tone.length, pcm.length);
		assertTrue(Signals.share(pcm, 300, 8000) > 0.9);
	}

	@Test
	public void callerPcmHandedInPiecesComesOutWhole() throws Exception {
		// the record thread shifts the buffer while each call appends to it, and often grows it
		byte[] pcm = Signals.tone(440, 8000, 40, 8000);
		// The interleaving of the record thread and the caller differs from run to run, so the
		// check is repeated with a fresh engine each time.
		for (int run = 0; run < 8; run++) {
			Signals.Sink out = new Signals.Sink();
			AudioEngine engine = new AudioEngine(AudioEngine.CAE_RECORDE);
			engine.open();
			// With codec type 0 the output must equal the input byte for byte, so any lost,
			// doubled or reordered byte fails the comparison.
			engine.setAudioParam(ProcessingTest.PCM, AudioEngine.PARAM_MODE_RECORDE);
			engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) out::add, AudioEngine.RECORDE_DATA_CALLBACK);
			for (byte[] piece : Loop.chunks(pcm, 330)) {
				engine.inputRecordData(piece, piece.length);
			}
			byte[] encoded = out.waitFor(pcm.length);
			engine.close();
			assertArrayEquals(pcm, encoded);
		}
	}

	@Test
	public void intercomFramesOfOneEnginePlayOnAnother() throws Exception {
		Signals.Sink played = new Signals.Sink();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data, data.length));
		AudioEngine a = new AudioEngine(AudioEngine.CAE_INTERCOM), b = new AudioEngine(AudioEngine.CAE_INTERCOM);
		for (AudioEngine e : new AudioEngine[] {a, b}) {
			assertEquals(0, e.open());
			e.setAudioParam(G711A, AudioEngine.PARAM_MODE_PLAY);
			e.setAudioParam(G711A, AudioEngine.PARAM_MODE_RECORDE);
		}
		// Only b plays; a's record callback hands each encoded frame to b.inputData, whose int
		// result is dropped because the callback returns void.
		assertEquals(0, b.startPlay());
		a.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) b::inputData, AudioEngine.RECORDE_DATA_CALLBACK);
		byte[] tone = Signals.tone(900, 8000, 2, 8000);
		assertEquals(0, a.inputRecordData(tone, tone.length));
		// Three quarters of the 32000-byte tone is enough to measure from 0.3 s on.
		byte[] out = played.waitFor(24000);
		a.close();
		b.close();
		assertTrue(Signals.share(Signals.tail(out, 8000, 0.3), 900, 8000) > 0.9);
	}

	@Test
	public void eachPlayerBranchAndCodecRoundTripsATone() throws Exception {
		// One row per codec type 0 and 3 to 10, each with an accepted rate and bit rate; rates
		// above 20000 Hz get a 1 s tone instead of 2 s.
		int[][] cases = {{0, 8000, 0}, {3, 16000, 16000}, {4, 8000, 16000}, {5, 16000, 64000}, {6, 44100, 128000},
			{7, 8000, 5300}, {8, 8000, 8000}, {9, 48000, 64000}, {10, 16000, 32000}};
		for (int[] c : cases) {
			AudioCodecParam param = AudioEngineTest.param(c[0], c[1], c[2]);
			byte[] tone = Signals.tone(440, c[1], c[1] > 20000 ? 1 : 2, 8000);
			byte[] played = Loop.play(param, Loop.encode(param, tone, e -> { }), e -> { });
			// For example 44100 Hz over 1 s is 88200 bytes, so at least 79380 must reach the
			// track.
			assertTrue("type " + c[0], played.length >= 0.9 * tone.length
					&& Signals.share(Signals.tail(played, c[1], 0.3), 440, c[1]) > 0.9);
		}
	}

	@Test
	public void playStartsAgainAfterTheTrackFailedToStart() {
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_PLAY);
		engine.open();
		engine.setAudioParam(G711A, AudioEngine.PARAM_MODE_PLAY);
		assertEquals(0, engine.startPlay());
		assertEquals(0, engine.stopPlay());
		// While this is enabled the shadow AudioTrack throws IllegalStateException from play;
		// startPlay reports -2147483639, and the next startPlay must still succeed.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		assertEquals(-2147483639, engine.startPlay());
		ShadowAudioTrack.enableIllegalStateOnPlay(false);
		assertEquals(0, engine.startPlay());
		engine.close();
	}

	@Test
	public void aacFramesAreFoundAtTheirHeaders() throws Exception {
		AudioCodecParam aac = AudioEngineTest.param(6, 16000, 32000);
		byte[] frame = Loop.encode(aac, Signals.tone(440, 16000, 1, 8000), e -> { }).get(2);
		Signals.Sink decoded = new Signals.Sink();
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_PLAY);
		engine.open();
		engine.setAudioParam(aac, AudioEngine.PARAM_MODE_PLAY);
		engine.setAudioCallBack((AudioEngineCallBack.PlayDataCallBack) decoded::add, AudioEngine.PLAY_DATA_CALLBACK);
		engine.startPlay();
		// two stray bytes between two frames of one input are skipped
		byte[] two = Loop.join(List.of(frame, new byte[2], frame));
		assertEquals(0, engine.inputData(two, two.length));
		// 4096 bytes is two AAC frames of 1024 16-bit samples, so both frames were decoded and the
		// two zero bytes only skipped.
		assertEquals(4096, decoded.size());
		// after a header with an invalid length, the next input's frame is decoded
		byte[] bad = Loop.join(List.of(frame, new byte[] {(byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 0x00, 0x1F, (byte) 0xFC}));
		// The whole input is refused with -2147483630, yet the later total of 8192 (4096 + 2048 +
		// 2048) shows that the frame before the bad header was decoded too.
		assertEquals(-2147483630, engine.inputData(bad, bad.length));
		assertEquals(0, engine.inputData(frame, frame.length));
		assertEquals(8192, decoded.size());
		engine.close();
	}

	@Test
	public void undecodableFrameIsADecodeError() {
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_PLAY);
		engine.open();
		engine.setAudioParam(AudioEngineTest.param(6, 16000, 32000), AudioEngine.PARAM_MODE_PLAY);
		engine.startPlay();
		byte[] frame = new byte[107];
		java.util.Arrays.fill(frame, (byte) 0xA5);
		// an ADTS header (AAC-LC, 16 kHz, mono, 107 bytes) before bytes that are no AAC
		System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 0x0D, 0x7F, (byte) 0xFC}, 0, frame, 0, 7);
		// A header that parses, followed by bytes the decoder cannot use, gives -2147483640, the
		// same code that a failed track write reports through the error callback.
		assertEquals(-2147483640, engine.inputData(frame, frame.length));
		engine.close();
	}

	/** An AudioTrack whose writes fail, as a device's do once its audio output is gone. */
	@Implements(AudioTrack.class)
	public static class FailingAudioTrack extends ShadowAudioTrack {
		@Implementation
		@Override
		protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
			// Every write fails with the platform's ERROR_INVALID_OPERATION.
			return AudioTrack.ERROR_INVALID_OPERATION;
		}
	}

	@Test
	@Config(shadows = FailingAudioTrack.class)
	public void failedTrackWriteReachesTheErrorCallBack() throws Exception {
		AtomicInteger code = new AtomicInteger();
		CountDownLatch failed = new CountDownLatch(1);
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_PLAY);
		engine.open();
		engine.setAudioParam(G711A, AudioEngine.PARAM_MODE_PLAY);
		// The callback is registered before startPlay so that it is in place before the play
		// thread's first write.
		assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.ErrorInfoCallBack) n -> {
			code.set(n);
			failed.countDown();
		}, AudioEngine.ERROR_INFO_CALLBACK));
		engine.startPlay();
		for (byte[] frame : Loop.encode(G711A, Signals.tone(440, 8000, 2, 8000), e -> { })) {
			engine.inputData(frame, frame.length);
		}
		// The failure is reported on the engine's play thread, so the test waits on the latch for
		// up to 10 seconds.
		assertTrue(failed.await(10, TimeUnit.SECONDS));
		assertEquals(-2147483640, code.get());
		// close still returns 0 after the play thread has met write errors.
		assertEquals(0, engine.close());
	}

	@Test
	public void encUsedPcmLenIsThePcmThatTheLastEncodeTook() throws Exception {
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_RECORDE);
		engine.open();
		engine.setAudioParam(AudioEngineTest.param(8, 8000, 8000), AudioEngine.PARAM_MODE_RECORDE);
		Signals.Sink used = new Signals.Sink();
		// This runs on the record thread after each frame, so getEncUsedPCMLen still holds that
		// frame's PCM. At 8000 bit/s against the 128000 bit/s of 16-bit 8 kHz PCM the ratio is 16:
		// a 20-byte frame must have taken 320 PCM bytes.
		engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) (data, len) -> {
			int pcm = engine.getEncUsedPCMLen();
			used.add(new byte[] {(byte) (pcm == 16 * len ? 1 : 0)}, 1);
		}, AudioEngine.RECORDE_DATA_CALLBACK);
		byte[] tone = Signals.tone(440, 8000, 1, 8000);
		engine.inputRecordData(tone, tone.length);
		// One check byte per encoded frame; the 1 s tone has to produce at least 50 frames.
		byte[] checks = used.waitFor(50);
		engine.close();
		assertEquals(50, checks.length);
		for (byte ok : checks) {
			assertEquals(1, ok);
		}
	}
}
