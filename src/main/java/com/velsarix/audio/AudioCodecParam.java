/*
 * Holds the audio format fields that AudioCodec.setAudioParam passes to native code. Nested
 * classes group integer constants for duplex mode, microphone source, codec type, bit width,
 * sample rate, channel, bit rate and play buffer kind. The constant groups have no methods, and
 * the fields are plain ints, so only matching names link a field to its group.
 */
package com.velsarix.audio;

/**
 * The fields are public, mutable and unchecked; any field left unset keeps Java's default of 0,
 * and for nCodecType that equals AUDIO_TYPE_PCM.
 */
public class AudioCodecParam {
	public int nCodecType;		// 编码方式
	public int nBitRate;  		// 码率
	public int nSampleRate; 	// 采样率
	public int nBitWidth;		// 采样位数
	public int nChannel; 		// 通道数
	public int nVolume;  		// 音量

	public static class IntercomType {
		public static final int HALF_DUPLEX = 0;
		public static final int FULL_DUPLEX = 1;
	}

	public static class AudioMicType {
		public static final int DEFAULT = 0;
		public static final int AUDIO_MIC = 1;
		public static final int AUDIO_CAMCORDER = 2;
	}
	
	/**
	 * 音频编码类型，
	 * 和终端Audio_Encode_Type编码类型对应
	 * 
	 */
	public static class AudioEncodeType {
		// PCM
		public static final int AUDIO_TYPE_PCM    = 0;
		//G711 A率
		public static final int AUDIO_TYPE_G711A  = 0x01;		
		// G711 U率
		public static final int AUDIO_TYPE_G711U  = 0x02;		
		// G722
		public static final int AUDIO_TYPE_G722   = 0x03;		
		// G726
		public static final int AUDIO_TYPE_G726   = 0x04;		
		// MPEG2
		public static final int AUDIO_TYPE_MPEG2  = 0x05;		
		// AAC
		public static final int AUDIO_TYPE_AAC    = 0x06;		
		/**
		 * The codes continue in sequence after AAC, so the whole set runs from 0 for PCM up to
		 * 0x0A for AACLD.
		 */
		public static final int AUDIO_TYPE_G723   = 0x07;
		public static final int AUDIO_TYPE_G729   = 0x08;	
		public static final int AUDIO_TYPE_OPUS   = 0x09;
		public static final int AUDIO_TYPE_AACLD  = 0x0A;
	}
	
	/**
	 * 音频数据位宽枚举，
	 * 和终端Audio_Bit_Width数据位宽对应
	 */	
	public static class AudioBitWidth {
		/**
		 * These are codes, not bit counts: 16-bit is 0x02 and 8-bit is 0x03, so a value of 16
		 * matches neither.
		 */
		public static final int AUDIO_WIDTH_16BIT = 0x02;
		public static final int AUDIO_WIDTH_8BIT = 0x03;
	}
	
	/**
	 * 音频数据采样率，
	 * 和终端Audio_Samplerate采样率对应
	 * 
	 */
	public static class AudioSampleRate {
		/**
		 * Values are plain hertz, so 44.1 kHz is written as 44100.
		 */
		public static final int AUDIO_SAMPLERATE_8K  = 8000;
		public static final int AUDIO_SAMPLERATE_16K = 16000;
		public static final int AUDIO_SAMPLERATE_32K = 32000;
		public static final int AUDIO_SAMPLERATE_44K = 44100; //44.1K
		public static final int AUDIO_SAMPLERATE_48K = 48000;
	}
	
	/**
	 * 音频数据通道，
	 * 和终端Audio_Chanel_Type通道对应
	 */
	public static class AudioChannel {
		/**
		 * Unlike the bit width codes, each channel code equals the channel count: 1 for mono and 2
		 * for stereo.
		 */
		public static final int AUDIO_CHANNEL_MONO = 0x01;			// 单声道
		public static final int AUDIO_CHANNEL_STEREO = 0x02;		// 双声道
	}
	
	/**
	 * 音频比特率，
	 * 和终端Audio_Bitrate比特率对应
	 */
	public static class AudioBitRate {
		/**
		 * The G723.1 rates are given as 5300 and 6300, and the list is not in order, since 6000
		 * and 256000 come after 192000.
		 */
		public static final int AUDIO_BITRATE_53    = 5300;	// G723.1 5.3K
		public static final int AUDIO_BITRATE_63   = 6300;	// G723.1 6.3K
		public static final int AUDIO_BITRATE_8K    = 8000;		
		public static final int AUDIO_BITRATE_16K   = 16000;	
		public static final int AUDIO_BITRATE_24K   = 24000;	
		public static final int AUDIO_BITRATE_32K   = 32000;	
		public static final int AUDIO_BITRATE_40K   = 40000;	
		public static final int AUDIO_BITRATE_48K   = 48000;	
		public static final int AUDIO_BITRATE_56K   = 56000;	
		public static final int AUDIO_BITRATE_64K   = 64000;	
		public static final int AUDIO_BITRATE_80K   = 80000;	
		public static final int AUDIO_BITRATE_96K   = 96000;	
		public static final int AUDIO_BITRATE_112K  = 112000;	
		public static final int AUDIO_BITRATE_128K  = 128000;	
		public static final int AUDIO_BITRATE_144K  = 144000;	
		public static final int AUDIO_BITRATE_160K  = 160000;	
		public static final int AUDIO_BITRATE_192K  = 192000;	
		public static final int AUDIO_BITRATE_6K    = 6000;
		public static final int AUDIO_BITRATE_256K  = 256000;
	}
	
	/**
	 * Names four play-side buffers, from a single incoming frame or packet, through accumulated
	 * undecoded data and decoded frames, to PCM that is not yet played.
	 */
	public static class PlayBuffType {
		 public static final int PLAY_BUFF_INPUT_DATA = 0x00;// 帧数据（从网络来的一帧或一包数据）
		 public static final int PLAY_BUFF_INPUT_DEC  = 0x01;// 累计的未解码数据
		 public static final int PLAY_BUFF_OUTPUT_DEC = 0x02;// 解码帧数据
		 public static final int PLAY_BUFF_OUTPUT_PCM = 0x03;// 累计的未播放PCM数据
	}
}
