package com.velsarix.audio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.robolectric.shadows.ShadowAudioTrack;

/** Test helper: runs PCM through AudioEngine's record side and encoded frames through its play side. */
final class Loop {
	private Loop() {
	}

	/** Waits until the sink has stopped growing for a while. */
	static void settle(Signals.Sink sink) throws InterruptedException {
		// last starts at -1 so the loop sleeps at least once; it ends after 400 ms without new
		// data, also when nothing ever arrives.
		int last = -1;
		while (sink.size() != last) {
			last = sink.size();
			Thread.sleep(400);
		}
	}

	/** Splits PCM into chunks of size bytes, as a caller hands it on. */
	static List<byte[]> chunks(byte[] pcm, int size) {
		List<byte[]> out = new ArrayList<>();
		for (int i = 0; i < pcm.length; i += size) {
			// The last chunk is shorter when the length is not a multiple of size.
			out.add(java.util.Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + size)));
		}
		return out;
	}

	/** Joins frames into one byte array. */
	static byte[] join(List<byte[]> frames) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		frames.forEach(out::writeBytes);
		return out.toByteArray();
	}

	/** Encodes caller PCM with a CAE_RECORDE engine; returns the RecordDataCallBack frames. */
	static List<byte[]> encode(AudioCodecParam param, byte[] pcm, Consumer<AudioEngine> setup)
			throws InterruptedException {
		List<byte[]> frames = new ArrayList<>();
		Signals.Sink sink = new Signals.Sink();
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_RECORDE);
		assertEquals(0, engine.open());
		assertEquals(0, engine.setAudioParam(param, AudioEngine.PARAM_MODE_RECORDE));
		engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) (data, len) -> {
			// The callback runs on the engine's thread; only len bytes are copied, as only they
			// count.
			synchronized (frames) {
				byte[] frame = new byte[len];
				System.arraycopy(data, 0, frame, 0, len);
				frames.add(frame);
			}
			sink.add(data, len);
		}, AudioEngine.RECORDE_DATA_CALLBACK);
		setup.accept(engine);
		assertEquals(0, engine.inputRecordData(pcm, pcm.length));
		// settle rather than waitFor, since how many bytes come out depends on the codec.
		settle(sink);
		engine.close();
		return frames;
	}

	/** Plays frames with a CAE_PLAY engine; returns what reached the AudioTrack. */
	static byte[] play(AudioCodecParam param, List<byte[]> frames, Consumer<AudioEngine> setup)
			throws InterruptedException {
		Signals.Sink played = new Signals.Sink();
		// The listener sees the writes of every AudioTrack, so it is removed once play is over.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		AudioEngine engine = new AudioEngine(AudioEngine.CAE_PLAY);
		assertEquals(0, engine.open());
		assertEquals(0, engine.setAudioParam(param, AudioEngine.PARAM_MODE_PLAY));
		setup.accept(engine);
		assertEquals(0, engine.startPlay());
		for (byte[] frame : frames) {
			assertEquals(0, engine.inputData(frame, frame.length));
		}
		settle(played);
		engine.stopPlay();
		engine.close();
		ShadowAudioTrack.removeAudioDataListener(listener);
		// waitFor(0) returns at once with everything collected.
		return played.waitFor(0);
	}
}
