/*
 * Wraps a native audio engine loaded from the EZAudioSDK library. The constructor asks the native
 * side for a port number, and every native call gets that number as its first argument. Each
 * public method forwards its arguments to a native method and returns the native result unchanged.
 * The methods cover decoding, encoding, codec parameters, volume, gain control, denoising, pitch
 * shifting, echo cancellation settings and file writing. release hands the port back through
 * FreePort.
 */
package com.velsarix.audio;

class AudioCodec {
	
	static {
		// Runs once, when the class is first initialised, so the native methods below are bound
		// before any constructor runs; if the library cannot be loaded, the UnsatisfiedLinkError
		// ends class initialisation and no instance can be made.
		System.loadLibrary("EZAudioSDK");
	}

	/**
	 * Has the same six fields as AudioCodecParam, but setAudioParam in this class takes
	 * AudioCodecParam, not this type.
	 */
	public static class AudioParamDown {
		public int nCodecType;		// 编码方式
		public int nBitRate;  		// 码率
		public int nSampleRate; 	// 采样率
		public int nBitWidth;		// 采样位数
		public int nChannel; 		// 通道数
		public int nVolume;  		// 音量
	}

	/**
	 * Sizes come in pairs for each codec, the encoded length first and then the decoded length;
	 * G711 pairs 160 with 320, while OPUS and AACLD use 2048 for both.
	 */
	public static final int G711_ENC_SIZE = 160;		// 编码长度
	public static final int G711_DEC_SIZE = 320;		// 解码长度
	public static final int G722_ENC_SIZE = 80;
	public static final int G722_DEC_SIZE = 1280;
	public static final int G723_ENC_SIZE = 40;
	public static final int G723_DEC_SIZE = 480;
	public static final int G726_ENC_SIZE = 80;
	public static final int G726_DEC_SIZE = 640;
	public static final int G729_ENC_SIZE = 10;
	public static final int G729_DEC_SIZE = 160;
	public static final int AAC_ENC_SIZE = 640;
	public static final int AAC_DEC_SIZE = 320;
	public static final int MPEG2_ENC_SIZE = 144;
	public static final int MPEG2_DEC_SIZE = 4608;
	public static final int OPUS_ENC_SIZE = 2048;
	public static final int OPUS_DEC_SIZE = 2048;
	public static final int AACLD_ENC_SIZE = 2048;
	public static final int AACLD_DEC_SIZE = 2048;
	
	// 编解码器ID
	private int mPort = -1;
	
	private static final String TAG = "AudioCodec";
	// 构造函数
	public AudioCodec() {
		// The result is stored without any check, and every later native call receives it as the
		// port.
		mPort = GetPort();
	}
	
	public int release() {
		return FreePort(mPort);
	}
	
	public int openAudioDecoder(int nType) {
		return OpenAudioDecoder(mPort, nType);
	}
	
	/**
	 * The input length is passed separately from decInBuffer, and decOutBuffer goes to the native
	 * DecodeAudioData as it is.
	 */
	public int decodeAudioData(byte[] decInBuffer, int nDecInBufferSize, byte[] decOutBuffer) {
		return DecodeAudioData(mPort, decInBuffer, nDecInBufferSize, decOutBuffer);
	}
	
	public int openAudioEncoder(int nType) {
		return OpenAudioEncoder(mPort, nType);
	}
	
	/**
	 * Takes only an output array and no PCM input; getEncUsedPCMLen reads a PCM length back from
	 * the same port.
	 */
	public int encodeAudioData(byte[] encOutBuffer) {
		return EncodeAudioData(mPort, encOutBuffer);
	}

	public int setAudioParam(AudioCodecParam param) {
		return SetAudioParam(mPort, param);
	}

	public int setVolume(int nVolume) {
		return SetVolume(mPort, nVolume);
	}
	
	public int openAGC(int nMode, int nLevel) {
		return OpenAGC(mPort, nMode, nLevel);
	}
	
	public int setFastDenoiseMode(boolean bIsFastDenoise) {
		return FastDenoiseMode(mPort, bIsFastDenoise);
	}
	
	public int setWriteFile(boolean bIsWrite) {
		return SetWriteFile(mPort, bIsWrite);
	}
	
	public int getEncUsedPCMLen() {
		return GetEncUsedPCMLen(mPort);
	}
	
	public int openPitchShifer(boolean bPitchShiferEnable, int nPitchShiferLevel, int nCAEMode) {
		return OpenPitchShifer(mPort, bPitchShiferEnable, nPitchShiferLevel, nCAEMode);
	}
	
	public int setAECType(int nAECType) {
		return SetAECType(mPort, nAECType);
	}
	
	/**
	 * readBytes travels with audioBuffer to the native side on the same port that encoding and
	 * decoding use.
	 */
	public int preAudioData(byte[] audioBuffer, int readBytes) {
		return PreAudioData(mPort, audioBuffer, readBytes);
	}
	
	public int setAecParam(AudioEngineParam audioEngineParam) {
		return SetAecParam(mPort, audioEngineParam);
	}
	
	/**
	 * The only forwarder that returns an object instead of an int status; the object comes
	 * straight from the native GetAecParam.
	 */
	public AudioEngineParam getAecParam() {
		return GetAecParam(mPort);
	}
	
	/**
	 * Sends five settings to the native side in one call, while getAecConfig reads back a single
	 * value chosen by nType.
	 */
	public int setAecConfig(int nAECSwitch, int nAECLevel, int nANRSwitch, int nANRLevel, int nRefLen) {
		return SetAecConfig(mPort, nAECSwitch, nAECLevel, nANRSwitch, nANRLevel, nRefLen);
	}
	
	public int getAecConfig(int nType) {
		return GetAecConfig(mPort, nType);
	}
	
	public int setWriteFileEx(boolean bIsWrite, String sAddr) {
		return SetWriteFileEx(mPort, bIsWrite, sAddr);
	}
	
	/**
	 * Each native declaration mirrors a public method and takes the port first; because they are
	 * private, callers always go through the stored mPort.
	 */
	private native int GetPort();
	
	private native int FreePort(int nPort);
	
	private native int OpenAudioDecoder(int nPort, int nType);
	
	private native int DecodeAudioData(int nPort, byte[] decInBuffer, int nDecInBufferSize, byte[] decOutBuffer);
	
	private native int OpenAudioEncoder(int nPort, int nType);
	
	private native int EncodeAudioData(int nPort, byte[] encOutBuffer);

	private native int SetAudioParam(int nPort, AudioCodecParam param);

	private native int SetVolume(int nPort, int nVolume);
	
	private native int OpenAGC(int nPort, int nMode, int nLevel);
	
	private native int FastDenoiseMode(int nPort, boolean bIsFastDenoise);
	
	private native int SetWriteFile(int nPort, boolean bIsWrite);
	
	private native int GetEncUsedPCMLen(int nPort);
	
	private native int OpenPitchShifer(int nPort, boolean bPitchShiferEnable, int nPitchShiferLevel, int nCAEMode);
	
	private native int SetAECType(int nPort, int nAECType);
	
	private native int PreAudioData(int nPort, byte[] audioBuffer, int readBytes);
	
	private native int SetAecParam(int nPort, AudioEngineParam audioEngineParam);
	
	private native AudioEngineParam GetAecParam(int nPort);
	
	private native int SetAecConfig(int nPort, int nAECSwitch, int nAECLevel, int nANRSwitch, int nANRLevel, int nRefLen);
	
	private native int GetAecConfig(int nPort, int nType);
	
	private native int SetWriteFileEx(int nPort, boolean bIsWrite, String sAddr);
}
