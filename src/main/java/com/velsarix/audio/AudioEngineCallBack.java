package com.velsarix.audio;

/**
 * Callback types for AudioEngine.setAudioCallBack, one for each of its callback kinds.
 */
public class AudioEngineCallBack {

	// PLAY_DATA_CALLBACK: decoded PCM before it is played
	public interface PlayDataCallBack extends AudioBaseCallBack {
		/**
		 * Only the first len bytes of data count; the test helpers copy just those before keeping
		 * them.
		 */
		void onPlayDataCallBack(byte[] data, int len);
	}

	// RECORDE_DATA_CALLBACK: encoded recorded data
	public interface RecordDataCallBack extends AudioBaseCallBack {
		void onRecordDataCallBack(byte[] data, int len);
	}

	// CAPTURE_DATA_CALLBACK: captured PCM before it is encoded
	public interface CaptureDataCallBack extends AudioBaseCallBack {
		void onCaptureDataCallBack(byte[] data, int len);
	}

	// ERROR_INFO_CALLBACK: error codes of the player
	public interface ErrorInfoCallBack extends AudioBaseCallBack {
		/**
		 * A failed track write and an undecodable frame both arrive with the same code.
		 */
		void onErrorInfoCallBack(int nErrorCode);
	}
}
