package com.velsarix.audio;

import java.io.ByteArrayOutputStream;

/** Test helper: PCM (16-bit mono little-endian) signals and their measures. */
final class Signals {
	private Signals() {
	}

	/** A sine of freq Hz, amplitude amp, seconds long. */
	static byte[] tone(double freq, int rate, double seconds, double amp) {
		// The sample count is truncated before doubling to bytes: 44100 Hz for 0.3 s is 13230
		// samples, 26460 bytes.
		byte[] pcm = new byte[(int) (rate * seconds) * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			put(pcm, i, (int) Math.round(amp * Math.sin(2 * Math.PI * freq * i / rate)));
		}
		return pcm;
	}

	static void put(byte[] pcm, int i, int v) {
		// Little-endian, low byte first; the casts keep only the low 16 bits of v.
		pcm[2 * i] = (byte) v;
		pcm[2 * i + 1] = (byte) (v >> 8);
	}

	static short sample(byte[] pcm, int i) {
		// The low byte is masked against sign extension; the high byte carries the sign.
		return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
	}

	/** The samples from fromSecond on, so that codec and filter start-up is left out. */
	static byte[] tail(byte[] pcm, int rate, double fromSecond) {
		// Clamped so that a start past the end gives an empty array.
		int from = Math.min(pcm.length, (int) (rate * fromSecond) * 2);
		byte[] out = new byte[pcm.length - from];
		System.arraycopy(pcm, from, out, 0, out.length);
		return out;
	}

	static double rms(byte[] pcm) {
		double sum = 0;
		int n = pcm.length / 2;
		for (int i = 0; i < n; i++) {
			sum += (double) sample(pcm, i) * sample(pcm, i);
		}
		return n == 0 ? 0 : Math.sqrt(sum / n);
	}

	/** Goertzel power of freq, relative to the signal's whole power (1 for a pure tone). */
	static double share(byte[] pcm, double freq, int rate) {
		int n = pcm.length / 2;
		double c = 2 * Math.cos(2 * Math.PI * freq / rate), s1 = 0, s2 = 0, total = 0;
		for (int i = 0; i < n; i++) {
			double x = sample(pcm, i);
			double s = x + c * s1 - s2;
			s2 = s1;
			s1 = s;
			total += x * x;
		}
		double power = s1 * s1 + s2 * s2 - c * s1 * s2;
		// A pure sine of amplitude A has Goertzel power (nA/2)² and total nA²/2, so the ratio is
		// 1.
		return total == 0 ? 0 : 2 * power / (n * total);
	}

	/** Collects callback data; waitFor blocks until it holds enough bytes or time runs out. */
	static final class Sink {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		synchronized void add(byte[] data, int len) {
			out.write(data, 0, len);
			notifyAll();
		}

		synchronized byte[] waitFor(int bytes) throws InterruptedException {
			// Gives up after 20 s and returns what it has, so callers must check the length.
			long end = System.currentTimeMillis() + 20000;
			while (out.size() < bytes && System.currentTimeMillis() < end) {
				// wait can return early; the loop checks size and time again.
				wait(end - System.currentTimeMillis());
			}
			return out.toByteArray();
		}

		synchronized int size() {
			return out.size();
		}
	}
}
