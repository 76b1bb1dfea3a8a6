package com.velsarix.audio.example;

import com.velsarix.audio.AudioCodecParam;
import com.velsarix.audio.AudioEngine;
import com.velsarix.audio.AudioEngineCallBack;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Intercom over one engine: the PCM file that example.in names is recorded (inputRecordData, at a
 * microphone's pace), each encoded frame is handed back to play (inputData), and what reaches the
 * AudioTrack is written to example.out. example.codec, example.rate and example.bitrate set the
 * codec (G.711 A-law, 8000 Hz, 64000 bit/s by default). Robolectric's AudioTrack stands in for the
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class IntercomExample {
	@Test
	public void run() throws Exception {
		// The file is read whole; parts are sized for 16-bit mono PCM at example.rate.
		byte[] pcm = Files.readAllBytes(Paths.get(System.getProperty("example.in")));
		AtomicLong encoded = new AtomicLong(), played = new AtomicLong();
		try (FileOutputStream out = new FileOutputStream(System.getProperty("example.out"))) {
			// Writes run on the engine's play thread; out stays open until the engine is closed
			// inside the try block.
			ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
				try {
					out.write(data);
					played.addAndGet(data.length);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			AudioCodecParam param = new AudioCodecParam();
			// Integer.getInteger falls back to the default when the property is unset or not a
			// number.
			param.nCodecType = Integer.getInteger("example.codec", AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A);
			param.nSampleRate = Integer.getInteger("example.rate", AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K);
			param.nBitRate = Integer.getInteger("example.bitrate", AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K);
			param.nBitWidth = AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT;
			param.nChannel = AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO;

			AudioEngine engine = new AudioEngine(AudioEngine.CAE_INTERCOM);
			engine.open();
			check("play parameters", engine.setAudioParam(param, AudioEngine.PARAM_MODE_PLAY));
			check("record parameters", engine.setAudioParam(param, AudioEngine.PARAM_MODE_RECORDE));
			// Each encoded frame goes back to play from within the record callback, so played
			// output follows recorded input.
			engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) (data, len) -> {
				encoded.addAndGet(len);
				engine.inputData(data, len);
			}, AudioEngine.RECORDE_DATA_CALLBACK);
			check("startPlay", engine.startPlay());
			// at a microphone's pace: 20 ms of PCM, then a 20 ms wait
			int chunk = param.nSampleRate / 50 * 2;
			for (int i = 0; i < pcm.length; i += chunk) {
				// The last part is shorter when the file is not a multiple of the chunk.
				byte[] part = Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + chunk));
				check("inputRecordData", engine.inputRecordData(part, part.length));
				Thread.sleep(20);
			}
			// Waits until no new bytes have reached the track for 500 ms before closing.
			long last = -1;
			while (played.get() != last) {
				last = played.get();
				Thread.sleep(500);
			}
			engine.close();
		}
		System.out.println("read " + pcm.length + " bytes, encoded " + encoded.get() + " bytes, played "
				+ played.get() + " bytes");
	}

	/**
	 * Any non-zero code stops the run with the call's name and the code.
	 */
	private static void check(String what, int code) {
		if (code != 0) {
			throw new IllegalStateException(what + " failed: " + code);
		}
	}
}
