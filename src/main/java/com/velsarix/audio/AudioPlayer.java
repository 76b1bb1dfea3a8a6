/*
 * Decodes audio that callers push in and plays it through an Android AudioTrack on a background
 * thread. startPlay builds the decoder, buffers and track when in the release state, starts
 * playback and launches a thread that drains the shared PCM buffer into the track. inputData
 * appends encoded bytes to mDataBuffer, cuts them into frames for the codec and appends the
 * decoded PCM to that shared buffer. stopPlay pauses the track and joins the thread but keeps the
 * track, while closePlay releases the track, files, callbacks and buffers. The sample rate, AEC
 * type and PCM buffer size are read only when startPlay builds from the release state.
 */
package com.velsarix.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.velsarix.audio.AudioCodecParam.AudioEncodeType;

import java.io.FileOutputStream;
import java.io.IOException;

/**
* AudioPlayer类是使用AudioTrack播放音频的类
*/
class AudioPlayer {
	private final String TAG = "AudioPlayer";

	private AudioTrack mAudioPlayer = null; //AudioTrack播放器
	private AudioCodec mAudioCodec = null;	//AudioCodec类对象
	private AudioEngineCallBack.PlayDataCallBack mDataCallBack = null;	//PlayDataCallBack回调函数
	private AudioEngineCallBack.ErrorInfoCallBack mErrorInfoCallBack = null;	//ErrorInfoCallBack回调函数
	
	/**
	 * Receives each decoded frame before it is copied into mPCMDataBuffer; its size comes from
	 * mDecOutSize.
	 */
	private byte[] mDecOutBuffer = null;    //解码输出缓冲区
	/**
	 * Holds encoded bytes that do not yet form a complete frame; mDataBufferOffset counts the
	 * valid bytes.
	 */
	private byte[] mDataBuffer = null;		//数据缓冲区
	/**
	 * Decoded PCM waiting for the play thread; it is also the lock guarding mPCMDataBufferOffset
	 * between inputData and that thread.
	 */
	private byte[] mPCMDataBuffer = null;	//PCM数据缓冲区
	private byte[] mDecInBuffer = null;		//解码器编码数据输入缓冲区


	private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO; //设置播放为单声道
	private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; //设置量化精度为16位PCM
	/**
	 * The AAC path needs at least this many buffered bytes before it searches for a header, and
	 * accepts no shorter frame.
	 */
	private final int ADTS_LENGTH = 7; 		//ADTS头长度,单位字节
		
	/**
	 * startPlay moves release or stop to start, stopPlay moves start to stop, and closePlay moves
	 * start or stop to release.
	 */
	private final int PLAY_STATUS_START = 0;//播放线程状态:开始
	private final int PLAY_STATUS_STOP = 1; //播放线程状态:已经停止
	private final int PLAY_STATUS_RELEASE = 2; //播放线程状态:播放器资源已释放
	
	private int mAudioType = AudioEncodeType.AUDIO_TYPE_G711A;				    //音频格式
	private int mSampleRateInHz = 8000;			//采样率
	private int mDataBufferSize = 102400;		//数据缓冲区大小	
	private int mPCMDataBufferSize = 102400;    //PCM数据缓冲区大小
	/**
	 * Encoded frame size for the fixed-frame path and upper bound for a parsed AAC frame length;
	 * initAudioFormat sets it per codec.
	 */
	private int mDecInBufferSize = 320;			//解码输入数据缓冲区大小
	private	int mDataBufferOffset = 0;			//数据缓冲区偏移量
	private	int mPCMDataBufferOffset = 0;		//PCM数据缓冲区偏移量
	private int mDecOutSize = 4096;				//解码输出数据大小
	/**
	 * Passed to AudioTrack as its buffer size, and the play thread waits until more PCM bytes than
	 * this are queued before its first write.
	 */
	private int mPlayBufferSize = 0;			//播放缓冲区大小
	private int mPlayState = PLAY_STATUS_RELEASE;//播放器状态
	private boolean mIntercomType = true;		//对讲类型
	private Thread mPlayThread = null;			//播放线程
	/**
	 * clearThread sets this to end the play loop; stopPlay and closePlay clear it again so the
	 * next thread can run.
	 */
	private volatile boolean mIsThreadExit = false;		//播放线程是否退出
	private volatile boolean mStartWritePCM = false;    //PCM数据缓冲区是否开始向播放器写数据
	private int mMinBufferSize = 0;							//最小缓冲区
	/**
	 * Bytes per track write, and the least amount the play thread waits for before writing.
	 */
	private int mInputLen = 320;							//输入长度
	/**
	 * Divisor for the PCM chunk size: at 8000 Hz, 8000 * 2 / 100 gives 160 bytes, a hundredth of a
	 * second of 16-bit mono.
	 */
	private int mInputInterval = 100;						//输入间隔

	private boolean mbIsWrite = false;					//是否将音频数据写入文件
	private FileOutputStream mInputFile = null;			//AudioEngine_input.data文件输出流
	private	FileOutputStream mAudioTrackFile = null;		//AudioEngine_audiotrack.data文件输出流
	
	private int mAECType = AudioEngine.AECTYPE_SYSTEM;							//AEC类型:1-语音通话模式,其他-媒体播放模式 
	/**
	 * Joined directly to the dump file names, so a directory prefix must end with a separator.
	 */
	private String msAddr = "/sdcard/";
	
	/**
	* AudioPlayer类构造函数
	* @param:audioCodec 一个AudioCodec对象
	*/
	public AudioPlayer(AudioCodec audioCodec){
		this.mAudioCodec = audioCodec;
	}
	
	/**
	* 方法名：startPlay<br>
	* 说明：开启音频播放器<br>
	* 参数：@param audioType 音频类型<br>
	* 返回值：0:成功 -2147483628:用户已设置为开始播放状态 -2147483646:Buffer分配失败
	* 其他非0值:打开解码器失败<br> 
	* -2147483648:意外的参数<br>初始化AudioTrack失败<br>
	* -2147483639:启动AudioTrack失败
	*/
	public int startPlay(int audioType){
		if (mPlayState == PLAY_STATUS_START){
			return -2147483628;
		}

		// The decoder, buffers and track are built only from release; after stopPlay the existing
		// track is resumed by play() below.
		if (mPlayState == PLAY_STATUS_RELEASE){
			initAudioFormat(audioType);
			int nRet = mAudioCodec.openAudioDecoder(audioType);
			if (nRet != 0){
				return nRet;
			}

			//获取播放器允许的最小缓冲区大小
			mMinBufferSize = AudioTrack.getMinBufferSize(
				mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT);
			mPlayBufferSize = mMinBufferSize;
			// For PCM the track buffer becomes four times the minimum and the data buffer a
			// hundred times; with a 640-byte minimum that is 2560 and 64000 bytes.
			if(mAudioType == AudioEncodeType.AUDIO_TYPE_PCM){
				mDataBufferSize = 100 * mMinBufferSize;
				mPlayBufferSize = 4 * mMinBufferSize;
				mInputLen = mSampleRateInHz * 2 / mInputInterval;
				Log.i(TAG,"AudioPlayer input PCM data size: " + mInputLen);
				// Keeps a decoded block at least as large as one play chunk; at 8000 Hz the chunk
				// is 160 bytes, below the default 4096, so nothing changes.
				if(mDecOutSize < mInputLen){ //解码输出数据大小
					mDecOutSize = 2 * mInputLen;
				}
			}		

			if(mAudioType == AudioEncodeType.AUDIO_TYPE_AAC){
				mInputLen = 2*1024;
			}

			//分配解码输入、输出、PCM数据分配Buffer
			mDecInBuffer = new byte[mDecInBufferSize];
			mDecOutBuffer = new byte[mDecOutSize];
			mDataBuffer = new byte[mDataBufferSize];
			if (mDecInBuffer == null || mDecOutBuffer == null || 
				mDataBuffer == null) {
				return -2147483646;
			}
			
			mPCMDataBuffer = new byte[mPCMDataBufferSize];
			if (mPCMDataBuffer == null) {
				return -2147483646;
			}

			try{
				// System AEC mode plays on the voice-call stream, passing the id from AudioRecoder
				// as the track's audio session id when it is not -1; any other mode uses the music
				// stream.
				if (mAECType == AudioEngine.AECTYPE_SYSTEM){
					int nID = AudioRecoder.getSessionID();
					//nID为-1表示没有可用的会话ID
					if (nID == -1){
						Log.i(TAG,"startPlay: new track id = -1,no id");
						mAudioPlayer = new AudioTrack(
							AudioManager.STREAM_VOICE_CALL, 
							mSampleRateInHz,
							CHANNEL_CONFIG, 
							AUDIO_FORMAT, 
							mPlayBufferSize, 
							AudioTrack.MODE_STREAM);
					} else {
						Log.i(TAG,"startPlay: new track with id");
						mAudioPlayer = new AudioTrack(
							AudioManager.STREAM_VOICE_CALL, 
							mSampleRateInHz,
							CHANNEL_CONFIG, 
							AUDIO_FORMAT, 
							mPlayBufferSize, 
							AudioTrack.MODE_STREAM,
							nID);
					}
				} else {
					Log.i(TAG,"startPlay: new track with no id");
					mAudioPlayer = new AudioTrack(
						AudioManager.STREAM_MUSIC, 
						mSampleRateInHz,
						CHANNEL_CONFIG, 
						AUDIO_FORMAT, 
						mPlayBufferSize, 
						AudioTrack.MODE_STREAM);
				}

			} catch (IllegalArgumentException e){
				Log.i(TAG,"new AudioTrack exception: " + e.toString());
				// The state stays release, so the next startPlay allocates the buffers and builds
				// the track again.
				return Integer.MIN_VALUE;
			} 
		}

		try{
			mAudioPlayer.play();
		} catch (IllegalStateException e){
			Log.i(TAG,"AudioTrack play exception: " + e.toString());
			// The track is released and the state goes back to release, so the next startPlay
			// builds a new track.
			mAudioPlayer.release();
			mAudioPlayer = null;
			mPlayState = PLAY_STATUS_RELEASE;
			return -2147483639;
		}

		mPlayState = PLAY_STATUS_START;

		// stopPlay joins the thread and nulls this field, so a restart after stopPlay creates a
		// new thread.
		if (mPlayThread == null){
			//创建播放线程
			mPlayThread = new Thread(new Runnable(){
				public void run(){
					// Polls every millisecond. With a 2560-byte track buffer at 8000 Hz, writing
					// starts once 2561 bytes are queued and then proceeds in 160-byte chunks
					// whenever at least 160 are available.
					while(mIsThreadExit == false){
						//等待PCM数据缓冲区中的数据量大于播放缓冲区大小后再开始向播放器写数据
						if (mStartWritePCM == false 
							&& mPCMDataBufferOffset > mPlayBufferSize){
							mStartWritePCM = true;
						}
						
						if (mPCMDataBufferOffset < mInputLen
							|| mStartWritePCM == false){	//缓冲区数据不足一次写入长度,或尚未开始写入
							try{
								Thread.sleep(1);
							} catch(InterruptedException e){
								e.printStackTrace();
							}
							continue;
						} 

						// A negative result is only reported through the error callback; the loop
						// keeps running.
						int nRet = writeTrack(mPCMDataBuffer, mInputLen);
						if (nRet < 0 && mErrorInfoCallBack != null){
							mErrorInfoCallBack.onErrorInfoCallBack(nRet);
						}
					}
				}
			});
			
			mPlayThread.start();
		}
		
		return 0;
	}

	//清除播放线程
	private int clearThread(){
		// The flag is set before the interrupt so a sleeping loop wakes, sees it and exits; join
		// then waits for the thread to end.
		mIsThreadExit = true;
		if (mPlayThread != null){
			try{
				mPlayThread.interrupt();
				mPlayThread.join();
			} catch(InterruptedException e){
				e.printStackTrace();
			}
			
			mPlayThread = null;
			Log.i(TAG,"play thread exit ok");
		}
		
		return 0;
	}

	/**
	* 方法名：stopPlay<br>
	* 说明：停止音频播放器<br>
	* 返回值：0:成功<br>
	* -2147483628:用户没有设置为开始播放状态
	*/
	public synchronized int stopPlay(){
		if (mPlayState != PLAY_STATUS_START){
			return -2147483628;
		}

		if (mAudioPlayer != null){
			// Pause and flush drop audio still queued in the track but keep the track for a later
			// startPlay.
			mAudioPlayer.pause();
			mAudioPlayer.flush();
		}
		
		Log.e(TAG, "stopPlay: stop player");

		clearThread();
		
		// Zeroing both offsets discards encoded and decoded data left over from this session.
		mStartWritePCM = false;
		mIsThreadExit = false;
		mDataBufferOffset = 0;
		mPCMDataBufferOffset = 0;
		mPlayState = PLAY_STATUS_STOP;

		return 0;
	}

	/**
	* 方法名：closePlay<br>
	* 说明：关闭音频播放器并释放资源<br>
	* 返回值：0:成功<br>
	* -2147483644:播放器被释放
	*/
	public synchronized int closePlay(){
		// Closing is allowed from both start and stop.
		if(mPlayState == PLAY_STATUS_RELEASE){
			return -2147483644;
		}

		if(mAudioPlayer != null){
			// The play thread is joined after the stop and before the track is released and set
			// to null, so it never writes to them. The next startPlay rebuilds the track through
			// the release branch.
			mAudioPlayer.flush();
			mAudioPlayer.stop();
			clearThread();
			mAudioPlayer.release();
			mAudioPlayer = null;
		}

		try{
			if (mInputFile != null){
				mInputFile.close();
			}
			if (mAudioTrackFile != null){
				mAudioTrackFile.close();
			}
		} catch(IOException e){
			e.printStackTrace();
		}
		mInputFile = null;
		mAudioTrackFile = null;
		
		// The callbacks are cleared on close, so they must be set again before the next session.
		mDataCallBack = null;
		mErrorInfoCallBack = null;
		mDecOutBuffer = null;
		mDecInBuffer = null;
		mDataBuffer = null;
		mPCMDataBuffer = null;
		mDataBufferOffset = 0;
		mPCMDataBufferOffset = 0;
		mIsThreadExit = false;
		mPlayState = PLAY_STATUS_RELEASE;
		mIntercomType = true;
		
		return 0;
	}

	//播放PCM音频数据
	private int writeTrack(byte[] audioData, int len){
		if (mPlayState != PLAY_STATUS_START){
			return -2147483628;
		}
		
		if (audioData == null || len <= 0){
			return -2147483645;
		}
		
		if (mbIsWrite){	//是否将音频数据写入文件
			try{
				// The dump file is opened on the first write and stays open until closePlay closes
				// it.
				if (mAudioTrackFile == null){
					mAudioTrackFile = new FileOutputStream(
						msAddr + "AudioEngine_audiotrack.data");
				}
				
				if(mAudioTrackFile != null){
					mAudioTrackFile.write(audioData, 0, len);
				}
			} catch(IOException e){		//打开或写入文件失败
			 	e.printStackTrace();
			}
		}
		
		//将PCM音频数据写入AudioTrack
		int nRet = mAudioPlayer.write(audioData, 0, len);
		// A failed track write discards all queued PCM by zeroing the offset under the buffer
		// lock.
		if(nRet < 0){
			synchronized(mPCMDataBuffer){
				mPCMDataBufferOffset = 0;
			}
			return -2147483640;
		}
		
		//以下操作是将PCM缓冲区多余的数据向前移动
		synchronized(mPCMDataBuffer){
			// The offset is changed under the buffer lock, which the decoding side also holds
			// while it adds data. The bytes after the nRet written bytes are then moved to the
			// front, still under the lock.
			mPCMDataBufferOffset -= nRet;
		
		// Example: with 500 bytes queued and 160 written, the offset becomes 340 and bytes 160 to
		// 499 move to positions 0 to 339.
		if(mPCMDataBufferOffset >= 0){
			System.arraycopy(mPCMDataBuffer, 
							 nRet, 
							 mPCMDataBuffer, 
							 0, 
							 mPCMDataBufferOffset);
		}
		}

		return nRet;
	}
	
	/**
	* 方法名：inputData<br>
	* 说明：播放音频类型数据，如果音频类型为6(AAC)，则输入的audioData中必须含ADTS头<br>
	* 参数：@param audioData 音频数据<br>
	* 参数：@param len 音频数据长度<br>
	* 返回值：0:成功 -2147483631:缓冲区满<br>
	* -2147483630:输入的数据不正确<br>
	* -2147483628:用户没有设置为开始播放状态<br>
	* -2147483640:解码失败<br>
	* -2147483645:参数错误
	*/
	public int inputData(byte[] audioData, int len){
		if (mPlayState != PLAY_STATUS_START){
			return -2147483628;
		}
		
		if (len <= 0 || audioData == null){
			return -2147483645;
		}

		if (mbIsWrite){	//是否将音频数据写入文件
			try{
				if (mInputFile == null){
					mInputFile = new FileOutputStream(
						msAddr + "AudioEngine_input.data");
				}
				
				if(mInputFile != null){
					mInputFile.write(audioData,0,len);
				}
				
			} catch(IOException e){	//打开或写入文件失败
			 	e.printStackTrace();
			}
		}
		
		// Input that would overflow the encoded buffer is rejected whole, and the earlier data is
		// kept.
		if ((mDataBufferOffset + len) >mDataBuffer.length){ //溢出处理
			Log.e(TAG, "input data buffer over");
			return -2147483631;
		}

		if(mDataBufferOffset >= 0){
			System.arraycopy(audioData, 0, mDataBuffer, mDataBufferOffset, len);
		}
		
		mDataBufferOffset += len;
		
		int procSize = 0; //将要解码的数据大小
		if (mAudioType == AudioEncodeType.AUDIO_TYPE_AAC)
		{
			int decSize = 0; //已经解码的数据大小
			// decSize marks where unprocessed bytes begin, and mDataBufferOffset counts how many
			// follow it; each pass finds a header, decodes one full frame and advances decSize
			// past it.
			while(mDataBufferOffset >= ADTS_LENGTH){
				//查找ADTS头标志位
				int i;
				// This scans for the sync bytes 0xFF followed by 0xF9 or 0xF1, starting where the
				// previous frame ended. The buffered data ends at decSize + mDataBufferOffset, and
				// the scan stops two bytes short of that end so that i+1 stays inside the data.
				for (i=decSize;i<(decSize+mDataBufferOffset-2);i++){
					if ((mDataBuffer[i] == (byte)0xff) && 
						((mDataBuffer[i+1] == (byte)0xf9) ||  
						(mDataBuffer[i+1] == (byte)0xf1))){
						break;
					}
				}
				
				// With no header found, everything buffered is dropped.
				if (i == (decSize+mDataBufferOffset-2)){
				 	mDataBufferOffset = 0;
				 	break;
				}

				//跳过ADTS头之前的数据
				mDataBufferOffset += decSize;
				mDataBufferOffset -= i;
				// The frame length read next is the 13-bit ADTS field: the low two bits of byte 3,
				// all of byte 4 and the top three bits of byte 5. If byte 3 ends in 00, byte 4 is
				// 0x20 and byte 5 starts with 000, the length is 0x20 << 3 = 256, header included.
				decSize = i;
				
				//计算一帧数据大小
				procSize = ((mDataBuffer[decSize+3] & 0x03) << 11)  
						 | ((mDataBuffer[decSize+4] & 0xff) << 3) 		
						 | ((mDataBuffer[decSize+5] & 0xe0) >> 5);	

				//检查帧长度是否合法
				// An invalid length drops the buffered data, so the next input starts clean.
				if (procSize < ADTS_LENGTH || procSize > mDecInBufferSize){
					mDataBufferOffset = 0;
					return -2147483630;
				}
				
				// An incomplete frame ends the loop; its bytes are moved to the front below and
				// completed by later input.
				if (procSize > mDataBufferOffset){ //帧长度大于缓冲区中剩余的数据长度
					Log.e(TAG,"procSize buffer over");
					break;
				}

				System.arraycopy(mDataBuffer, decSize, mDecInBuffer, 0, procSize);
				
				//解码音频数据
				int decOutSize = mAudioCodec.decodeAudioData(mDecInBuffer, 
															 procSize, 
															 mDecOutBuffer);
				if (decOutSize < 0){
					mDataBufferOffset = 0;
					return -2147483640;
				}
				
				//抛出解码后的数据给用户处理
				if (mDataCallBack != null && decOutSize > 0){
					// The AAC path calls back only for non-empty output; the fixed-frame and
					// other-codec paths call back for every frame, and the PCM path never does.
					mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
				}

				//防止PCM数据缓冲区溢出
				if ((mPCMDataBufferOffset + decOutSize) > mPCMDataBuffer.length){
					Log.e(TAG, "inputData: aac pcm buffer overflow");
					return -2147483631;
				}

				synchronized(mPCMDataBuffer){
				if (mPCMDataBufferOffset >= 0){
					System.arraycopy(mDecOutBuffer, 
									 0, 
									 mPCMDataBuffer, 
									 mPCMDataBufferOffset, 
									 decOutSize);
				}
					mPCMDataBufferOffset += decOutSize;
				}
				decSize += procSize;
				mDataBufferOffset -= procSize;
			}
			
			// The undecoded tail starting at decSize moves to the front for the next call.
			if (mDataBufferOffset >= 0){
				System.arraycopy(mDataBuffer, decSize, mDataBuffer, 0, mDataBufferOffset);
			} else {
				mDataBufferOffset = 0;
			}
			
		} else if (mAudioType == AudioEncodeType.AUDIO_TYPE_PCM){
			// PCM is decoded as one block of len bytes from the front of mDataBuffer, and those
			// bytes are then removed, leaving the offset as it was before the call.
			int decOutSize  = mAudioCodec.decodeAudioData(mDataBuffer, len, mDecOutBuffer);
			if (decOutSize < 0){
				mDataBufferOffset = 0;
				return -2147483640;
			}
			
			//防止PCM数据缓冲区溢出
			if ((mPCMDataBufferOffset + decOutSize) > mPCMDataBuffer.length){
				Log.e(TAG, "input pcm buffer overflow");
				return -2147483631;
			}

			synchronized(mPCMDataBuffer){
			if (mPCMDataBufferOffset >= 0){
				System.arraycopy(mDecOutBuffer, 
								 0, 
								 mPCMDataBuffer, 
								 mPCMDataBufferOffset, 
								 decOutSize);
			}
				mPCMDataBufferOffset += decOutSize;
			}
			mDataBufferOffset -= len;
			if (mDataBufferOffset >= 0){
				System.arraycopy(mDataBuffer, len, mDataBuffer, 0, mDataBufferOffset);
			} else {
				mDataBufferOffset = 0;
			}
		} else if (mAudioType != AudioEncodeType.AUDIO_TYPE_MPEG2
				&& mAudioType != AudioEncodeType.AUDIO_TYPE_OPUS
				&& mAudioType != AudioEncodeType.AUDIO_TYPE_AACLD){//按固定帧长解码
		
			// 再拷贝解码
			int iFrames = mDataBufferOffset/mDecInBufferSize;
			
			// Types other than AAC, PCM, MPEG2, Opus and AAC-LD are cut into whole frames. With
			// 320-byte frames and 700 bytes buffered, two frames are decoded and the last 60 bytes
			// move to the front.
			for (int i = 0; i < iFrames; i++){
				System.arraycopy(mDataBuffer, 
								 i * mDecInBufferSize, 
								 mDecInBuffer, 
								 0, 
								 mDecInBufferSize);
				int decOutSize = mAudioCodec.decodeAudioData(mDecInBuffer, 
															 mDecInBufferSize,
						 									 mDecOutBuffer);
				if (decOutSize < 0){
					mDataBufferOffset = 0;
					return -2147483640;
				}
				
				if (mDataCallBack != null){
					mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
				}
			
				//防止PCM数据缓冲区溢出
				if ((mPCMDataBufferOffset + decOutSize) > mPCMDataBuffer.length){
					Log.e(TAG, "inputData: g711 pcm buffer overflow");
					return -2147483631;
				}

				synchronized(mPCMDataBuffer){
				if (mPCMDataBufferOffset >= 0){
					System.arraycopy(mDecOutBuffer, 
									 0, 
									 mPCMDataBuffer, 
									 mPCMDataBufferOffset, 
									 decOutSize);
				}
					mPCMDataBufferOffset += decOutSize;
				}
				mDataBufferOffset -= mDecInBufferSize;
			}

			int decSize = iFrames*mDecInBufferSize;
			//再移位
			if (mDataBufferOffset >= 0){
				System.arraycopy(mDataBuffer, decSize, mDataBuffer, 0, mDataBufferOffset);
			} else {
				mDataBufferOffset = 0;
			}
			
		} else {
			// MPEG2, Opus and AAC-LD are decoded one call's block at a time, as with PCM, but each
			// result also goes to the data callback.
			int decOutSize  = mAudioCodec.decodeAudioData(mDataBuffer, len, mDecOutBuffer);
			if (decOutSize < 0){
				mDataBufferOffset = 0;
				return -2147483640;
			}
			
			if (mDataCallBack != null){
				mDataCallBack.onPlayDataCallBack(mDecOutBuffer, decOutSize);
			}
			
			//防止PCM数据缓冲区溢出
			if ((mPCMDataBufferOffset + decOutSize) > mPCMDataBuffer.length){
				Log.e(TAG, "inputData: pcm buffer overflow");
				return -2147483631;
			}

			synchronized(mPCMDataBuffer){
			if (mPCMDataBufferOffset >= 0){
				System.arraycopy(mDecOutBuffer, 
								 0, 
								 mPCMDataBuffer, 
								 mPCMDataBufferOffset, 
								 decOutSize);
			}
				mPCMDataBufferOffset += decOutSize;
			}
			mDataBufferOffset -= len;
			if (mDataBufferOffset >= 0){
				System.arraycopy(mDataBuffer, len, mDataBuffer, 0, mDataBufferOffset);
			} else {
				mDataBufferOffset = 0;
			}	
		}

		return 0;
	}
	
	/**
	* 方法名：setAudioPlayParam<br>
	* 说明：设置播放的参数<br>
	* 参数：@param param 用户设置的参数<br>
	*/
	public void setAudioPlayParam(AudioCodecParam param){
		// Only the sample rate is taken from the parameters.
		mSampleRateInHz = param.nSampleRate;
	}
	
	/**
	* 方法名：setPlayIntercomType<br>
	* 说明：设置对讲类型<br>
	* 参数：@param bFlag 对讲类型标志<br>
	*/
	public void setPlayIntercomType(boolean bFlag){
		mIntercomType = bFlag;
	}
	
	//通过播放音频类型来初始化部分参数
	protected boolean initAudioFormat(int audioType){
		mAudioType = audioType;
		// Each codec sets its encoded frame size and decoded output size, and some also set the
		// encoded buffer size; any other type, PCM included, returns false and leaves the sizes
		// unchanged.
		if (AudioEncodeType.AUDIO_TYPE_G711U == audioType
			|| AudioEncodeType.AUDIO_TYPE_G711A == audioType){
			mDecInBufferSize = AudioCodec.G711_ENC_SIZE;
			mDecOutSize = AudioCodec.G711_DEC_SIZE;
		} else if (AudioEncodeType.AUDIO_TYPE_G722 == audioType){
			mDecInBufferSize = AudioCodec.G722_ENC_SIZE;
			mDecOutSize = AudioCodec.G722_DEC_SIZE;
		} else if (AudioEncodeType.AUDIO_TYPE_G723 == audioType){
			mDecInBufferSize = AudioCodec.G723_ENC_SIZE;
			mDecOutSize = AudioCodec.G723_DEC_SIZE;
		} else if (AudioEncodeType.AUDIO_TYPE_G726 == audioType){
			mDecInBufferSize = AudioCodec.G726_ENC_SIZE;
			mDecOutSize = AudioCodec.G726_DEC_SIZE;
		} else if (AudioEncodeType.AUDIO_TYPE_G729 == audioType){
			mDecInBufferSize = AudioCodec.G729_ENC_SIZE;
			mDecOutSize = AudioCodec.G729_DEC_SIZE;
		} else if (AudioEncodeType.AUDIO_TYPE_AAC == audioType){
			// This value also bounds the parsed ADTS frame length, so AAC frames of up to 2048
			// bytes are accepted.
			mDecInBufferSize = 2048;
			mDecOutSize = 4096;
			mDataBufferSize = 100 * 1024;
		} else if (AudioEncodeType.AUDIO_TYPE_MPEG2 == audioType){
			mDecInBufferSize = AudioCodec.MPEG2_ENC_SIZE;
			mDecOutSize = AudioCodec.MPEG2_DEC_SIZE;
			mDataBufferSize = 115200;
		} else if (AudioEncodeType.AUDIO_TYPE_OPUS == audioType){
			mDecInBufferSize = AudioCodec.OPUS_ENC_SIZE;
			mDecOutSize = AudioCodec.OPUS_DEC_SIZE;
			mDataBufferSize = 100 * 1024;
		} else if (AudioEncodeType.AUDIO_TYPE_AACLD == audioType){
			mDecInBufferSize = AudioCodec.AACLD_ENC_SIZE;
			mDecOutSize = AudioCodec.AACLD_DEC_SIZE;
			mDataBufferSize = 100 * 1024;
		} else {	
			return false;
		}
		return true;
	}
	
	/**
	* 方法名：setAudioDataCallBack<br>
	* 说明：设置播放数据的回调函数，通过此函数可以获取解码后的PCM数据<br>
	* 参数：@param dataCbf 播放数据回调接口<br>
	*/	
	public synchronized void setAudioDataCallBack(AudioEngineCallBack.PlayDataCallBack dataCbf){
		mDataCallBack = dataCbf;
	}
	
	public synchronized void setErrorInfoCallBack(AudioEngineCallBack.ErrorInfoCallBack dataCbf){
		mErrorInfoCallBack = dataCbf;
	}

	/**
	* 方法名：setWriteFile<br>
	* 说明：设置是否保存音频数据到Sdcard的文件中<br>
	* 参数：@param bIsWrite 是否保存音频数据标识<br>
	*/
	public void setWriteFile(boolean bIsWrite){
		mbIsWrite = bIsWrite;
	}
	
	/**
	* 方法名：setPlayBuffSize<br>
	* 说明：设置播放的缓冲池大小<br>
	* 参数：@param nPlayBuffType 缓冲池类型，仅支持3(PCM数据缓冲区)<br>
	* 参数：@param nBuffSize 缓冲池中缓冲区大小<br>
	* 返回值：-2147483645:用户设置缓冲类型错误或者用户设置的缓冲区不大于当前大小、
	* 0:成功
	* -2147483628:用户已设置为开始播放状态
	*/
	public int setPlayBuffSize(int nPlayBuffType, int nBuffSize){
		// Only the PCM output buffer can be changed, and only to a larger size; the new size is
		// used when startPlay next allocates from release, so after stopPlay it waits until
		// closePlay.
		if (nPlayBuffType != AudioCodecParam.PlayBuffType.PLAY_BUFF_OUTPUT_PCM){ 
			return -2147483645;
		}
		
		if (nBuffSize <= mPCMDataBufferSize){
			return -2147483645;
		}
		
		if (mPlayState == PLAY_STATUS_START){
			return -2147483628;
		}

		mPCMDataBufferSize = nBuffSize;
		return 0;
	}
	
	/**
	* 方法名：setAECType<br>
	* 说明：设置播放AECType值，必须在播放之前设置<br>
	* 参数：@param nType:1-语音通话模式 其他-媒体播放模式<br>
	* 返回值：0:成功 -2147483628:用户已设置为开始播放状态
	*/
	public int setAECType(int nType){
		// The type is read only when startPlay builds the track, so a change made after stopPlay
		// waits until closePlay.
		if (mPlayState == PLAY_STATUS_START){
			return -2147483628;
		}
		
		mAECType = nType;
		return 0;
	}
	
	public void setWriteFileEx(boolean bIsWrite, String sAddr){
		mbIsWrite = bIsWrite;
		// Dump files that are already open keep their old location until closePlay closes them.
		msAddr = sAddr;
	}
	
}
