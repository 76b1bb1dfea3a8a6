/*
 * Captures 16-bit mono PCM, either from an Android AudioRecord or from bytes pushed in through
 * inputRecordData, cuts it into fixed-size chunks, and passes each chunk through an AudioCodec for
 * pre-processing and encoding before handing the results to callbacks. startRecord builds the
 * recorder only when coming from the released state, optionally with platform echo cancellation
 * and gain control, then calls initRecord, which sizes buffers through initAudioFormat and opens
 * the encoder. createRecordThread then runs a background loop that drains the buffer. stopRecord
 * pauses capture and keeps the recorder, while closeRecord frees everything and returns to the
 * released state. The loop and inputRecordData share mAudioBuffer and its fill count, and
 * mAudioBufferLock guards the shifting and appending of that data.
 */
package com.velsarix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.util.Log;

import com.velsarix.audio.AudioCodecParam.AudioEncodeType;

import java.io.FileOutputStream;

// 录音部分代码
class AudioRecoder implements AudioRecord.OnRecordPositionUpdateListener
{
    private final String TAG = "AudioRecoder";
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;      //声道数
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;   //音频采样格式
    private final int RECORD_STATUS_START = 0;                                    //开始录音
    private final int RECORD_STATUS_STOP = 1;                                     //停止
    private final int RECORD_STATUS_RELEASE = 2;                                  //释放
    private AudioEngineCallBack.RecordDataCallBack mDataCallBack = null;               //编码后数据回调
    private AudioEngineCallBack.CaptureDataCallBack mCapDataCallBack = null;           //编码前捕获数据回调
    private volatile byte[] mAudioBuffer = null;                                  //音频数据缓存
    private volatile int mAudioBufferDataLen = 0;                              //音频数据缓存中的数据长度
    private final Object mAudioBufferLock = new Object();                          //音频数据缓存锁
    private byte[] mEncOutBuffer = null;                                          //编码数据输出缓存
    private byte[] mMuxOutBuffer = null;                                          //封包数据输出缓存
    private int mMic = MediaRecorder.AudioSource.MIC;                              //音频输入源
    private int mSampleRateInHz = 8000;                                            //采样率
    private int mCodecType = 0;                                                   //媒体子类型
    /**
     * These start-up values come from the 8000 Hz default (320 frames here, 640 bytes for
     * mBuffLen, 256 bytes for mReadDataLen), and initAudioFormat recomputes all three before any
     * buffer is allocated.
     */
    private int mPeriodInFrames = mSampleRateInHz / 25;     //产生数据周期点
    private int mBuffLen = mPeriodInFrames * 2;                            //音频数据缓存区长度
    private int mEncOutBufferSize = 4096;                                          //编码缓存区长度
    /**
     * Moves to START through startRecord or inputRecordData, to STOP through stopRecord, and back
     * to RELEASE only through closeRecord.
     */
    private int mRecordState = RECORD_STATUS_RELEASE;                              //录音状态
    private int mReadDataLen = mSampleRateInHz * 16 * 2 / 1000;         //读数据长度
    private AudioCodec mAudioCodec = null;                                        //音频编解码器
    private AudioRecord mAudioRecorder = null;                                        //录音对象
    private int mMinBufferSize = 0;                                             //录音内部缓存区分大小
    /**
     * Static, so getSessionID returns the value most recently set by any instance, including -1 on
     * platforms before Jelly Bean.
     */
    private static int mID = 0;                                             //录音SessionId
    private AcousticEchoCanceler mAec = null;                                        //回音消除
    private AutomaticGainControl mAgc = null;                                        //自动增益
    private boolean mIntercomType = true;                                           //对讲类型
    private Thread mRecordThread = null;                                         	//录音线程
    private volatile boolean mIsThreadExit = false;                                         //退出线程标志
    private FileOutputStream mCaptureFile = null;                               //输入文件
    private boolean mbIsWrite = false;                                          //是否写文件的标志位
    private int mAECType = AudioEngine.AECTYPE_SYSTEM;
    private String mAddr = "/sdcard/";
    /**
     * Set on the first inputRecordData call; while it is true startRecord refuses, and only
     * closeRecord clears it.
     */
    private boolean mbRecordDataFromOut = false;

    public AudioRecoder(AudioCodec audioCodec)
    {
        mAudioCodec = audioCodec;
    }

    public void setRecordIntercomType(boolean bFlag) {
        mIntercomType = bFlag;
    }

    public void setAudioPlayParam(AudioCodecParam param)
    {
        // Both values take effect only at the next initRecord, where the buffer sizes and the
        // encoder are derived from them.
        mSampleRateInHz = param.nSampleRate;
        mCodecType = param.nCodecType;
    }
    
    public static int getSessionID(){
    	return mID;
    }
    
    /**
     * Returns 0 once the recorder is capturing and the thread is running, otherwise a negative
     * code or the encoder's own error from initRecord; it refuses while already recording or while
     * external input is active.
     */
    public int startRecord(int audioType)
    {
    	int nRet = 0;
    	// 如果当前是录音的状态
        if(mRecordState == RECORD_STATUS_START)
        {
            return -2147483628;
        }
        if(mbRecordDataFromOut)
        {
            return -2147483644;
        }

        try
        {
        	// After stopRecord the state is STOP, so the existing recorder and buffers are reused
        	// and only startRecording is called again.
        	if(mRecordState == RECORD_STATUS_RELEASE)
        	{
                // init mMinBufferSize
                mMinBufferSize = AudioRecord.getMinBufferSize(mSampleRateInHz, CHANNEL_CONFIG,
                        AUDIO_FORMAT);
                // The system path records from the voice-communication source and attaches the
                // echo canceller and gain control to its session; the other path uses mMic with no
                // effects.
                if(mAECType == AudioEngine.AECTYPE_SYSTEM)
                {
                    mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            mSampleRateInHz, CHANNEL_CONFIG,
                            AUDIO_FORMAT, mMinBufferSize);
                    if(null == mAudioRecorder)
                    {
                        return Integer.MIN_VALUE;
                    }
                    // The effects are created on the recorder's session id, which is fetched only
                    // from Jelly Bean on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        mID = mAudioRecorder.getAudioSessionId();
                        if (AcousticEchoCanceler.isAvailable())
                        {
                            mAec = AcousticEchoCanceler.create(mID); // 创建回音消除器
                            if (mAec != null)
                            {
                                mAec.setEnabled(true);
                            }
                        }
                        if (AutomaticGainControl.isAvailable())
                        {
                            mAgc = AutomaticGainControl.create(mID);//创建自动增益
                            if(mAgc != null)
                            {
                                mAgc.setEnabled(true);
                            }
                        }
                    }
                    else
                    {
                        mID = -1;
                    }
                }
                else
                {
                    mAudioRecorder = new AudioRecord(mMic, mSampleRateInHz, CHANNEL_CONFIG,
                            AUDIO_FORMAT, mMinBufferSize);
                    if(null == mAudioRecorder)
                    {
                        return Integer.MIN_VALUE;
                    }
                }
                // 录音机没有被初始化
	            if(AudioRecord.STATE_UNINITIALIZED == mAudioRecorder.getState())
	            {
	            	Log.i(TAG, "AudioRecord STATE_UNINITIALIZED");
	            	return Integer.MIN_VALUE;
	            }                
                // Buffers and the encoder are set up only after the recorder reports an
                // initialized state, so a failed device leaves them untouched.
                nRet = initRecord();
                if(nRet != 0)
                {
	            	return nRet;
                }
			}
            mAudioRecorder.startRecording();     	// 开始录音
        }
        catch(Exception e)
        {
        	Log.i(TAG, "AudioRecord record exception: "+e.toString() );

            // The state is not changed here, so a later startRecord tries again from the same
            // state.
            mAudioRecorder = null;
            return -2147483632;
        }
        // Setting START before the check lets closeRecord below get past its released-state guard
        // and free the recorder and effects.
        mRecordState = RECORD_STATUS_START;
        if(mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        {
            closeRecord();
            Log.e(TAG, "AudioRecord RECORDSTATE_STOPPED");

            return -2147483632;
        }

        createRecordThread();
        return 0;
    }

	/**
	 * 通知录音线程退出并等待其结束
	 */
	private synchronized int clearThread()
	{
		// Interrupting breaks the loop out of its one-millisecond sleep so it sees the flag, and
		// join waits until the loop has stopped touching the shared buffers.
		mIsThreadExit = true;
		if (null != mRecordThread)
		{
			try
			{
                mRecordThread.interrupt();
				mRecordThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			mRecordThread = null;
            Log.i(TAG, "record thread exit ok");
        }

		return 0;
	}
    
    public synchronized int stopRecord()
    {
        if(mRecordState != RECORD_STATUS_START) { return -2147483628; }
        if(null != mAudioRecorder) { mAudioRecorder.stop(); }                          // 在这里告诉后台线程要退出，因为本身后台线程会被阻塞，所以前面要调用mAudioRecorder.stop()
        Log.i(TAG, "stop record");
        clearThread();
        // Cleared again so that the next thread started by createRecordThread does not exit at
        // once.
        mIsThreadExit = false;
        mRecordState = RECORD_STATUS_STOP;
        
        return 0;
    }

    public synchronized int closeRecord()
    {
    	// 当前录音机已经释放
    	if(mRecordState == RECORD_STATUS_RELEASE){ return -2147483646; }
    	// Stopping first unblocks a pending read in the thread, so the join inside clearThread can
    	// finish.
    	if(null != mAudioRecorder)
    	{
            //退出阻塞状态
            mAudioRecorder.stop();
            // The record thread is joined before the recorder is released and set to null.
            clearThread();
            mAudioRecorder.release();
            mAudioRecorder = null;
    	}
    	if(mAec!=null)
    	{
    		mAec.release();
    		mAec=null;
    	}
    	if(mAgc!=null)
    	{
    		mAgc.release();
    		mAgc=null;
    	}
        // Also covers external-input mode, where there is no recorder but the thread may still be
        // running.
        clearThread();
        mIsThreadExit = false;
        mbRecordDataFromOut = false;
        try {
            if (null != mCaptureFile) { mCaptureFile.close(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCaptureFile = null;
    	// The capture callback set through the other setAudioDataCallBack overload is left in
    	// place.
    	mDataCallBack = null;
    	mEncOutBuffer = null;
        mMuxOutBuffer = null;

        Log.i(TAG, "close record");
        mRecordState = RECORD_STATUS_RELEASE;

        mIntercomType = true;
        return 0;
    }

    public void onMarkerReached(AudioRecord recorder)
    {
    	
    }
    
    public synchronized void onPeriodicNotification(AudioRecord recorder)
    {

    }
    
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.RecordDataCallBack dataCbf)
    {
        mDataCallBack = dataCbf;
    }

    public synchronized void setAudioDataCallBack(AudioEngineCallBack.CaptureDataCallBack dataCbf)
    {
        mCapDataCallBack = dataCbf;
    }
    
    /**
     * Sets the chunk size in bytes (mBuffLen, also used as mReadDataLen), the frame count (half of
     * it for 16-bit samples) and the encoder output size; initRecord passes mCodecType as
     * audioType, and the method always returns true.
     */
    protected boolean initAudioFormat(int audioType)
    {
        if(mAECType == AudioEngine.AECTYPE_SYSTEM)
        {
            // Default for the system path is 320 bytes, i.e. 160 samples, whatever the sample
            // rate; AAC-family types switch to 640-byte chunks with a 2048-byte output and Opus
            // keeps 320 bytes with a 1280-byte output.
            mBuffLen = 160 * 2;
            mPeriodInFrames = mBuffLen/2;
            mEncOutBufferSize = mBuffLen;
            if((AudioEncodeType.AUDIO_TYPE_AAC == audioType) || (AudioEncodeType.AUDIO_TYPE_MPEG2 == audioType)
                    || (AudioEncodeType.AUDIO_TYPE_AACLD == audioType))
            {
                mEncOutBufferSize = 2048;
                mBuffLen = 640;
                mPeriodInFrames = mBuffLen/2;
            }
            else if(AudioEncodeType.AUDIO_TYPE_OPUS == audioType)
            {
                mEncOutBufferSize = 1280;
                mBuffLen = 160 * 2;
                mPeriodInFrames = mBuffLen/2;
            }
            mReadDataLen = mBuffLen;
        }
        else
        {
            if((8000 == mSampleRateInHz) || (16000 == mSampleRateInHz) || (32000 == mSampleRateInHz)
                    || (48000 == mSampleRateInHz))
            {
                //初始化数据块长度，16毫秒的16位采样数据
                mBuffLen = (mSampleRateInHz/1000) * 2 * 16;
                // Worked example: 16000 Hz gives 16 * 2 * 16 = 512 bytes per 16 ms chunk and 256
                // frames; other rates fall back to 320 bytes.
                mPeriodInFrames = mBuffLen / 2;
                mReadDataLen = mBuffLen;
            }
            else
            {
                mBuffLen = 160 * 2;
                mPeriodInFrames = mBuffLen / 2;
                mReadDataLen = mBuffLen;
            }
        }

        return true;
    }

    public int setAECType(int nType)
    {
        // Changing the type while recording is refused; a new type only matters the next time the
        // recorder is built from the released state.
        if(RECORD_STATUS_START == mRecordState)
        {
            return -2147483628;
        }
        mAECType = nType;
        return 0;
    }

    public void setWriteFile(boolean bIsWrite)
    {
        mbIsWrite = bIsWrite;
    }

    public void setWriteFileEx(boolean bIsWrite,String sAddr)
    {
        mbIsWrite = bIsWrite;
        mAddr = sAddr;
    }

    //从外部输入数据
    public int inputRecordData(final byte[] recordData,final int nDataLen)
    {
        // Null data or a non-positive length is rejected before any state changes.
        if((nDataLen <= 0) || (null == recordData)) { return -2147483645; }
        if(!mbRecordDataFromOut)
        {
            // External input cannot start while a microphone recording is active.
            if (mRecordState == RECORD_STATUS_START) { return -2147483644; }
            mBuffLen = 1024 * 1024;

            int nRet = initRecord();
            if(nRet != 0) { return nRet; }                                // 初始化录音

            // 更改标志，开始从外部输入数据
            mbRecordDataFromOut = true;                                                                     //从外部输入数据
            mRecordState = RECORD_STATUS_START;
        }

        synchronized (mAudioBufferLock){
            // The buffer grows to exactly the bytes needed, and the unconsumed data is kept at the
            // front. The record thread reads the buffer without the lock, so the larger buffer is
            // filled before it replaces the old one.
            if(mAudioBufferDataLen + nDataLen > mAudioBuffer.length){                                              // 缓冲区不足就扩大缓冲区
                // Example: 300 bytes buffered, 400 arriving and a capacity of 640 give a new
                // 700-byte array holding the old 300 bytes first.
                byte[] tempBuffer = new byte[mAudioBufferDataLen + nDataLen];
                System.arraycopy(mAudioBuffer, 0, tempBuffer, 0, mAudioBufferDataLen);
                mAudioBuffer = tempBuffer;
            }
            System.arraycopy(recordData, 0, mAudioBuffer, mAudioBufferDataLen, nDataLen);         // 加入到缓冲区
            mAudioBufferDataLen += nDataLen;
            // The caller's PCM is written to a file only when setWriteFile or setWriteFileEx asks
            // for it, in the folder that setWriteFileEx gives (/sdcard/ by default).
            if (mbIsWrite) {
                try {
                    if (null == mCaptureFile) {
                        mCaptureFile = new FileOutputStream(mAddr + "AudioEngine_inputRecordData.pcm");
                    }
                    mCaptureFile.write(recordData, 0, nDataLen);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 开启后台线程进行处理
        if (mRecordThread == null) {
            // The START state satisfies the guard in createRecordThread, which otherwise returns
            // without starting anything.
            mRecordState = RECORD_STATUS_START;
            createRecordThread();
        }
        return 0;
    }

    private void createRecordThread()
    {
        // Returns without starting a thread if one already exists or capture is not in the START
        // state, so repeated calls never start a second loop.
        if((mRecordThread != null) || (mRecordState != RECORD_STATUS_START)) { return ; }
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                while((!mIsThreadExit))
                {
                    if((null != mAudioRecorder) || (mbRecordDataFromOut))
                    {
                        if(null != mAudioRecorder)
                        {
                            // In recorder mode each read blocks and replaces the fill count with
                            // the bytes just read; a negative result keeps the inner loop from
                            // running.
                            mAudioBufferDataLen = mAudioRecorder.read(mAudioBuffer, 0, mAudioBuffer.length);    // 读取录音数据到缓冲区
                        }
                        // Drains whole chunks from the front; example with 700 bytes and 320-byte
                        // chunks: two chunks are encoded, 60 bytes are shifted to the front and
                        // wait for more input.
                        while(mAudioBufferDataLen >= mReadDataLen)
                        {
                            if(null != mCapDataCallBack) { mCapDataCallBack.onCaptureDataCallBack(mAudioBuffer, mReadDataLen); } // 捕获采样数据

                            // preAudioData takes the raw chunk and encodeAudioData then writes the
                            // coded bytes into mEncOutBuffer, so the two calls must stay in this
                            // order.
                            int nRet = mAudioCodec.preAudioData(mAudioBuffer, mReadDataLen);                     // 进行编码前处理
                            if(0 != nRet)
                            {
                                Log.e(TAG, "preAudioData return err: " + nRet);
                                // The chunk is not removed, so in external mode it is offered
                                // again after the sleep.
                                break;
                            }

                            int nEncodeDataLen = mAudioCodec.encodeAudioData(mEncOutBuffer);                     // 进行编码
                            if((null != mDataCallBack) && (nEncodeDataLen > 0)){ mDataCallBack.onRecordDataCallBack(mEncOutBuffer, nEncodeDataLen); } // 回调编码后的数据

                            synchronized (mAudioBufferLock) { // 移动缓存数组
                                mAudioBufferDataLen = mAudioBufferDataLen - mReadDataLen;
                                if (mAudioBufferDataLen > 0) {
                                    System.arraycopy(mAudioBuffer, mReadDataLen, mAudioBuffer, 0, mAudioBufferDataLen);
                                }
                                else {
                                    // Nothing is left to shift once the count reaches zero, so
                                    // draining stops here.
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "record obj is null");
                        continue;
                    }
                    // 休眠
                    try {
                        // The short sleep keeps the loop from spinning, and an interrupt from
                        // clearThread lands here before the exit flag is checked again.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mRecordThread.start();
    }

    private int initRecord()
    {
        // Sizes must be computed first because the audio buffer and the encoder output buffer
        // below are allocated from them.
        initAudioFormat(mCodecType);

        // An existing buffer is kept, including one left over from an earlier session.
        if(null == mAudioBuffer)
        {
            mAudioBuffer = new byte[mBuffLen];
            if(null == mAudioBuffer) { return -2147483646; }
        }

        // An encoder error code is returned as it is, and the output buffers are then not
        // allocated.
        int nRet = mAudioCodec.openAudioEncoder(mCodecType);
        if(0 != nRet) { return nRet; }

        mEncOutBuffer = new byte[mEncOutBufferSize];
        if(null == mEncOutBuffer){ mEncOutBuffer = null; return -2147483646;}

        mMuxOutBuffer = new byte[3 * 1024];
        if(null == mMuxOutBuffer){ mMuxOutBuffer = null; return -2147483646;}

        return 0;
    }

}
