/*
 * Wraps a shared AudioCodec together with an AudioPlayer, an AudioRecoder or both, chosen by the
 * mode given to the constructor, and guards every call with state flags. Calls must follow this
 * order: construct, open() to build the components, setAudioParam() to validate and store
 * settings, then startPlay or startRecord, and close() to release everything. Play and record
 * settings are kept in separate field groups and copied in and out through AudioCodecParam. Only
 * the first accepted parameter set is forwarded to the components. Most effect and AEC calls pass
 * straight through to the codec, and failures are returned as negative int codes.
 */
package com.velsarix.audio;

import android.util.Log;

import com.velsarix.audio.AudioCodecParam.AudioBitWidth;
import com.velsarix.audio.AudioCodecParam.AudioChannel;
import com.velsarix.audio.AudioCodecParam.AudioEncodeType;

public class AudioEngine {

    // 音频为播放控制模式
    public static final int CAE_PLAY  = 1;
    // 音频为录音控制模式
    public static final int CAE_RECORDE = 2;
    // 音频为语音对讲控制模式
    public static final int CAE_INTERCOM = 3;

    /**
     * Selects which field group setAudioParam and getAudioParam use: the record settings or the
     * play settings.
     */
    public static final int PARAM_MODE_RECORDE = 1;
    public static final int PARAM_MODE_PLAY = 2;

    /**
     * Values for nType in setAudioCallBack, which casts the callback to a different
     * AudioEngineCallBack interface for each value.
     */
    public static final int PLAY_DATA_CALLBACK = 1;
    public static final int RECORDE_DATA_CALLBACK = 2;
    public static final int CAPTURE_DATA_CALLBACK = 3;
    public static final int ERROR_INFO_CALLBACK = 4;

    /**
     * The only two values setAECType accepts; it rejects any other value before it even checks
     * whether the engine is open.
     */
    public static final int AECTYPE_SYSTEM = 1;
    public static final int AECTYPE_HIK = 2;

    /**
     * isOpened runs from open() to close(). isParamSet becomes true after the first accepted
     * setAudioParam and stops later calls from forwarding parameters. isParamCorrect is required
     * by startPlay, startRecord and inputRecordData.
     */
    private boolean			         isOpened             = false;
    private boolean                  isParamSet           = false;
    private boolean                  isParamCorrect       = false;
    /**
     * Stays 0 when the constructor gets an unknown mode, and open() then refuses to run.
     */
    private int                      mMode			      = 0;
    // 播放属性值
    private int                      mPlayCodecType       = AudioEncodeType.AUDIO_TYPE_G711A;
    /**
     * Play defaults that getAudioParam reports until setAudioParam overrides them: 8000 Hz, 64000
     * bit/s, mono, 16-bit, and a volume of 0.5F, which reads back as 50 on the 0 to 100 scale.
     */
    private int                      mPlayBitWidth        = AudioBitWidth.AUDIO_WIDTH_16BIT;
    private int                      mPlaySampleRate      = 8000;
    private int                      mPlayBitRate         = 64000;
    private int                      mPlayChannel         = AudioChannel.AUDIO_CHANNEL_MONO;
    private float                    mPlayVolume          = 0.5F;
    // 录音属性值
    private int                      mRecordCodecType     = AudioEncodeType.AUDIO_TYPE_G711A;
    /**
     * Record defaults, the same as the play defaults but with no volume.
     */
    private int                      mRecordBitWidth      = AudioBitWidth.AUDIO_WIDTH_16BIT;
    private int                      mRecordSampleRate    = 8000;
    private int                      mRecordBitRate       = 64000;
    private int                      mRecordChannel       = AudioChannel.AUDIO_CHANNEL_MONO;
	
    /**
     * Created in open() according to mMode and cleared in close(). The player and the recorder are
     * both built on the single codec instance.
     */
    private AudioRecoder             mAudioRecoder		   = null;
    private AudioPlayer              mAudioPlayer	       = null;
    private AudioCodec               mAudioCodec	       = null;

    private String TAG = "AudioEngine";

    /**
     * An unknown mode leaves mMode at 0 rather than throwing, so the error only shows up at
     * open().
     */
    public AudioEngine(int nMode) {
    	if (nMode == CAE_PLAY || nMode == CAE_RECORDE || nMode == CAE_INTERCOM){
    		mMode = nMode;
    	}
    	else{
    		return;
    	}
    }

    /**
     * Fails if the mode is unknown or the engine is already open. Otherwise it builds the
     * components for the mode: a player for CAE_PLAY, a recorder for CAE_RECORDE, and both for
     * CAE_INTERCOM.
     */
    public int open(){
        
    	if (!(mMode == CAE_PLAY || mMode == CAE_RECORDE || mMode == CAE_INTERCOM)){
    		return -2147483645;
    	}
    	
    	if (isOpened) {
			return -2147483644;
		}
    	// The codec must exist first because both the AudioPlayer and AudioRecoder constructors
    	// take it.
    	mAudioCodec = new AudioCodec();  
    	
    	switch (mMode) {
		case CAE_PLAY:
			mAudioPlayer = new AudioPlayer(mAudioCodec);    		
			break;
		case CAE_RECORDE:
			mAudioRecoder = new AudioRecoder(mAudioCodec);  		 
			break;
		case CAE_INTERCOM:
		    mAudioPlayer = new AudioPlayer(mAudioCodec);   
		    mAudioRecoder = new AudioRecoder(mAudioCodec);
			break;
		default:

			if (mAudioCodec != null)
			{
				mAudioCodec.release();
				mAudioCodec = null;
			}
			
			return -2147483642;
		}	

    	// Set only after the components exist, so a failed open leaves the engine closed and
    	// open() can be called again.
    	isOpened = true;
        
        return 0;
    	
    }

    /**
     * Closes the player, then the recorder, then releases the codec they were built on, and nulls
     * each reference.
     */
    public int close(){
    	int hr =  0;
        if (!isOpened) return -2147483644;
        
        if (mAudioPlayer != null){
        	 hr = mAudioPlayer.closePlay();  		 
        	 mAudioPlayer = null;
        }
        
        if (mAudioRecoder != null){
        	hr = mAudioRecoder.closeRecord();   		 
        	mAudioRecoder = null;
        }
        
        if (mAudioCodec != null){
        	hr = mAudioCodec.release();
        	mAudioCodec = null;
        }
        
        // Clearing both flags means that after a reopen, setAudioParam must succeed again before
        // playing or recording can start, and its parameters are forwarded again.
        isParamCorrect = false;
        isParamSet = false;
        isOpened = false;

        // hr is overwritten by each step, so only the last component's result comes back. For
        // example, if the player fails but the codec releases with 0, the method returns 0.
        return hr;
    	
    }

    public int startPlay(){
    	
        // Playback needs open state, a player and at least one accepted setAudioParam call. The
        // mode check below returns a separate code for a record-only engine.
        if (!isOpened || null == mAudioPlayer || !isParamCorrect) return -2147483644;
        
        if(mMode == CAE_PLAY || mMode == CAE_INTERCOM)
        {
        	// Starts with the stored play codec type, which is the default G711A unless a
        	// play-type setAudioParam changed it.
        	return mAudioPlayer.startPlay(mPlayCodecType);   		 
        }
        else
        {
        	return -2147483647;
        }
    	
    }
    
    public int stopPlay(){
    	
        // Unlike startPlay, stopping does not require the parameters to have been accepted.
        if (!isOpened || null == mAudioPlayer) return -2147483644;

        if(mMode == CAE_PLAY || mMode == CAE_INTERCOM)
        {
        	return mAudioPlayer.stopPlay();  		 
        }
        else
        {
        	return -2147483647;
        }
    }
    
    public int inputData(byte[] audioData, int len){

        // Forwards the buffer and length unchanged and does no parameter check. Any length
        // checking is left to the player.
        if (!isOpened || null == mAudioPlayer) return -2147483644;
        
        if(mMode == CAE_PLAY || mMode == CAE_INTERCOM)
        {
        	return mAudioPlayer.inputData(audioData, len);   		 
        }
        else
        {
        	return -2147483647;
        }
    	
    }
    
    public int startRecord(){
    	
        // The recorder counterpart of startPlay, which starts with the stored record codec type.
        if (!isOpened || null == mAudioRecoder || !isParamCorrect) return -2147483644;
        

        if(mMode == CAE_RECORDE || mMode == CAE_INTERCOM)
        {
	        if (!isParamCorrect) return -2147483646;
	        return mAudioRecoder.startRecord(mRecordCodecType);
        }
        else
        {
        	return -2147483647;
        }
    }
    
    public int stopRecord(){
    	
        // Stopping recording needs only open state and a recorder.
        if (!isOpened || null == mAudioRecoder) return -2147483644;
        
        
        if(mMode == CAE_RECORDE || mMode == CAE_INTERCOM)
        {
        	return mAudioRecoder.stopRecord();   		 
        }
        else
        {
        	return -2147483647;
        }
    }
    
    //判断音频参数的正确性
    private boolean checkParam(AudioCodecParam audioCodecParam)
    {
    	// Returns true only if the parameters pass the general limits and the per-codec
    	// sample-rate and bit-rate tables below. Any null parameter object is rejected.
    	if (audioCodecParam == null)
    	{
    		return false;
    	}
    	
    	// The codec type is checked as a numeric range between the PCM and AACLD constants rather
    	// than against a list.
    	if (audioCodecParam.nCodecType < AudioEncodeType.AUDIO_TYPE_PCM || audioCodecParam.nCodecType > AudioEncodeType.AUDIO_TYPE_AACLD)
    	{
    		return false;
    	}
    	
    	// The 0 to 100 volume range is checked for record calls as well, although only play
    	// settings store a volume.
    	if (audioCodecParam.nVolume < 0 || audioCodecParam.nVolume > 100)
    	{
    		return false;
    	}
    	
		// Only mono is accepted, and the bit width must be exactly 8-bit or 16-bit, so 0 never
		// passes for either field.
		if (audioCodecParam.nChannel != AudioChannel.AUDIO_CHANNEL_MONO)
		{
            return false;				
		}
		
		if (audioCodecParam.nBitWidth != AudioBitWidth.AUDIO_WIDTH_16BIT
				&& audioCodecParam.nBitWidth != AudioBitWidth.AUDIO_WIDTH_8BIT)
		{
            return false;				
		}
    	
		// This general range is narrowed per codec below. For example, 44100 passes here but is
		// rejected for PCM, which allows only 8000, 16000, 32000 or 48000.
		if (audioCodecParam.nSampleRate <4000 || audioCodecParam.nSampleRate > 48000)
		{
			return false; 
		}

		if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_PCM)
		{
            if (audioCodecParam.nSampleRate != 8000 && audioCodecParam.nSampleRate != 16000
                    && audioCodecParam.nSampleRate != 32000 && audioCodecParam.nSampleRate != 48000)
            {
                return false;
            }
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_G711A
		        || audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_G711U)
		{
		    // G711A and G711U need 8000 Hz with a bit rate of 16000 or 64000. The default play and
		    // record settings fit this case.
		    if (audioCodecParam.nSampleRate != 8000)
		    {
		        return false;
		    }
		    if (audioCodecParam.nBitRate != 16000 && audioCodecParam.nBitRate != 64000)
		    {
		        return false;				
		    }
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_G722)
		{
		    if (audioCodecParam.nSampleRate != 16000)
		    {
		        return false;
		    }
		    if (audioCodecParam.nBitRate != 16000)
		    {
		        return false;				
		    }
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_G723)
		{
		    if (audioCodecParam.nSampleRate != 8000)
		    {
		        return false;
		    }
		    if (audioCodecParam.nBitRate != 5300 && audioCodecParam.nBitRate != 6300)
		    {
		        return false;				
		    }
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_G726)
		{
		    if (audioCodecParam.nSampleRate != 8000)
		    {
		        return false;
		    }
		    if (audioCodecParam.nBitRate != 16000)
		    {
		        return false;				
		    }
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_G729)
		{
		    if (audioCodecParam.nSampleRate != 8000)
		    {
		        return false;
		    }
		    if (audioCodecParam.nBitRate != 8000)
		    {
		        return false;				
		    }
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_AAC)
		{
			// AAC allows more bit rates at higher sample rates. For example, 16000 Hz accepts
			// 64000 bit/s but 8000 Hz does not, and 44100 or 48000 Hz accept 16000 to 128000 but
			// not 8000.
			if(audioCodecParam.nSampleRate == 8000)
			{
				switch (audioCodecParam.nBitRate)
				{
				case 8000:
				case 16000:
				case 32000:
					break;
					
				default: 
					return false;
				}
			}
			else if(audioCodecParam.nSampleRate == 16000)
			{
				switch (audioCodecParam.nBitRate)
				{
				case 8000:
				case 16000:
				case 32000:
				case 64000:
					break;

				default: 
					return false;
				}
			}
			else if(audioCodecParam.nSampleRate == 32000)
			{				
				switch (audioCodecParam.nBitRate)
				{
				case 8000:
				case 16000:
				case 32000:
				case 64000:
				case 128000:
					break;
					
				default: 
					return false;
				}
			}
			else if(audioCodecParam.nSampleRate == 48000  || audioCodecParam.nSampleRate == 44100)
			{
				switch (audioCodecParam.nBitRate)
				{
				case 16000:
				case 32000:
				case 64000:
			    case 128000:
					break;
					
				default: 
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_MPEG2)
		{
			// MPEG2 at 16000 Hz accepts bit rates from 8000 to 160000. At 32000, 44100 or 48000 Hz
			// it needs at least 32000 and allows up to 192000.
			if(audioCodecParam.nSampleRate == 16000)
			{
				switch (audioCodecParam.nBitRate)
				{
				case 8000:
				case 16000:
				case 24000:
				case 32000:
				case 40000:				
				case 48000:
				case 56000:
				case 64000:
				case 80000:
				case 96000:
				case 112000:
				case 128000:
				case 144000:
				case 160000:
					break;

				default:
					return false;
				}
			}
			else if((audioCodecParam.nSampleRate == 32000  || audioCodecParam.nSampleRate == 44100) || audioCodecParam.nSampleRate == 48000)
			{
				switch (audioCodecParam.nBitRate)
				{
				case 32000:
				case 48000:
				case 56000:
				case 64000:
				case 80000:				
				case 96000:
				case 112000:
				case 128000:
				case 160000:
				case 192000:
					break;

				default:
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_OPUS)
		{
		    // Opus at 8000 or 16000 Hz accepts 6000 to 64000 bit/s, and at 48000 Hz accepts 16000
		    // to 192000. Every other sample rate is rejected.
		    if (audioCodecParam.nSampleRate == 8000 || audioCodecParam.nSampleRate == 16000)
		    {
		        switch (audioCodecParam.nBitRate)
		        {
				case 6000:
		        case 8000:
				case 16000:
		        case 32000:
			    case 64000:
		            break;
		            
		        default: 
		            return false;
		        }
		    }
		    else if (audioCodecParam.nSampleRate == 48000)
		    {
		        switch (audioCodecParam.nBitRate)
		        {
		        case 16000:
		        case 32000:
		        case 64000:
			    case 128000:
				case 160000:
				case 192000:
		            break;
		            
		        default: 
		            return false;
		        }
		    }
			else
			{
				return false;
			}
		}
		else if (audioCodecParam.nCodecType == AudioEncodeType.AUDIO_TYPE_AACLD)
		{
			// AACLD uses one bit-rate list, 16000 to 256000, for all five of its sample rates.
			if(audioCodecParam.nSampleRate == 8000 || audioCodecParam.nSampleRate == 16000 || audioCodecParam.nSampleRate == 32000 || audioCodecParam.nSampleRate == 44100 || audioCodecParam.nSampleRate == 48000)
			{
				switch (audioCodecParam.nBitRate)
				{
				case 16000:
				case 32000:
				case 48000:
			    case 64000:
			    case 128000:
				case 160000:
				case 192000:
				case 256000:
					break;
					
				default: 
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		// A codec type inside the numeric range that matches none of the branches above gets here
		// with only the general checks applied.
		return true;
    	
    }
    
    public int setAudioParam(AudioCodecParam audioCodecParam, int nType) {

        // Fails if the engine is not open, or if nType asks for play settings in record mode or
        // record settings in play mode. Intercom mode accepts both.
        if (!isOpened)   return -2147483644;
        
        if ( ( nType == PARAM_MODE_PLAY && mMode == CAE_RECORDE) ||
        	 ( nType == PARAM_MODE_RECORDE && mMode == CAE_PLAY) )
        {
       	    return -2147483644;
        }

        if (!checkParam(audioCodecParam))
        {
        	Log.e(TAG, "audio param error");
        	return -2147483645;
        }

		// Each field is copied into the selected group. A zero value keeps the stored one, which
		// can only happen for bit rate (for example with PCM) or volume, because checkParam
		// rejects zero for the other fields.
		if (nType == PARAM_MODE_PLAY) {

			// 播放编码类型
			mPlayCodecType = audioCodecParam.nCodecType;

			if (audioCodecParam.nSampleRate != 0) {
				mPlaySampleRate = audioCodecParam.nSampleRate;
			}

			if (audioCodecParam.nBitRate != 0) {
				mPlayBitRate = audioCodecParam.nBitRate;
			}

			if (audioCodecParam.nChannel != 0) {
				mPlayChannel = audioCodecParam.nChannel;
			}

			if (audioCodecParam.nBitWidth != 0) {
				mPlayBitWidth = audioCodecParam.nBitWidth;
			}

			if (audioCodecParam.nVolume != 0) {
				// Converts 0 to 100 into 0.0 to 1.0, so 50 becomes 0.5F. A volume of 0 keeps the
				// previous value rather than muting.
				mPlayVolume = 1.0F * audioCodecParam.nVolume / 100;
			}
		}
		else if( nType == PARAM_MODE_RECORDE)
        {
        	mRecordCodecType = audioCodecParam.nCodecType;
        	
        	if( audioCodecParam.nSampleRate != 0)
        	{
        		mRecordSampleRate = audioCodecParam.nSampleRate;
        	}
        	
        	if ( audioCodecParam.nBitRate != 0)
        	{
        		mRecordBitRate = audioCodecParam.nBitRate;
        	}
        	
        	if ( audioCodecParam.nChannel != 0)
        	{
        		mRecordChannel = audioCodecParam.nChannel;
        	}
        	
        	if( audioCodecParam.nBitWidth != 0)
        	{
        		mRecordBitWidth = audioCodecParam.nBitWidth;
        	}
        }
        else
        {
        	return -2147483645;
        }

        // Set only after the type check above, so a call with an unknown nType leaves it as it was.
        isParamCorrect = true;
		
        // Only the first accepted call reaches the recorder, player and codec, and it passes the
        // same object whatever nType is. Later calls only update the stored fields.
        if (!isParamSet) {

        	// 设置录音类型参数
        	if (mAudioRecoder != null)
            {
            	mAudioRecoder.setAudioPlayParam(audioCodecParam);
            }

        	// 设置播放类型参数
        	if (mAudioPlayer != null)
        	{
        		mAudioPlayer.setAudioPlayParam(audioCodecParam);
        	}
        	
            // Called unconditionally because open() always creates the codec before isOpened can
            // be true.
            mAudioCodec.setAudioParam(audioCodecParam);

			isParamSet = true;
		}
        
		return 0;

    }
    

    public int getAudioParam(AudioCodecParam audioCodecParam, int nType){

		// Fills the caller's object from the stored field group. It has the same state and mode
		// checks as setAudioParam, plus a null check on the object.
		if (!isOpened)
			return -2147483644;

		if (audioCodecParam == null) {
			return -2147483645;
		}

		if ((nType == PARAM_MODE_PLAY && mMode == CAE_RECORDE)
				|| (nType == PARAM_MODE_RECORDE && mMode == CAE_PLAY)) {
			return -2147483644;
		}

		if (nType == PARAM_MODE_PLAY) {

			audioCodecParam.nCodecType = mPlayCodecType;
			audioCodecParam.nBitRate = mPlayBitRate;
			audioCodecParam.nBitWidth = mPlayBitWidth;
			audioCodecParam.nChannel = mPlayChannel;
			audioCodecParam.nSampleRate = mPlaySampleRate;
            // Converts back to 0 to 100, so 0.5F gives 50. A record-type call leaves the caller's
            // nVolume unchanged.
            audioCodecParam.nVolume =(int)(100 * mPlayVolume);
		} else if (nType == PARAM_MODE_RECORDE) {
			audioCodecParam.nCodecType = mRecordCodecType;
			audioCodecParam.nBitRate = mRecordBitRate;
			audioCodecParam.nBitWidth = mRecordBitWidth;
			audioCodecParam.nChannel = mRecordChannel;
			audioCodecParam.nSampleRate = mRecordSampleRate;
		} else
			return -2147483645;

		return 0;
        	
    }
    
    public int setAudioCallBack(AudioBaseCallBack dataCbf, int nType){
    	
    	 // This not-open check returns a different code from the one most other methods use.
    	 if (!isOpened )
             return -2147483646;

    	 // Rejects play-data callbacks in record mode and record or capture callbacks in play
    	 // mode. ERROR_INFO_CALLBACK passes in every mode.
    	 if ( (nType == PLAY_DATA_CALLBACK && mMode == CAE_RECORDE) 
    		|| (mMode == CAE_PLAY && (nType == RECORDE_DATA_CALLBACK || nType == CAPTURE_DATA_CALLBACK) )
    		)
    	 {
    		 return -2147483644;
    	 }
    	 
	    // Each case casts to a specific AudioEngineCallBack interface, so passing a callback of
	    // the wrong type throws ClassCastException. Record and capture callbacks both go through
	    // the recorder's single setter.
	    switch (nType) {
	    
		case PLAY_DATA_CALLBACK:
			mAudioPlayer.setAudioDataCallBack((AudioEngineCallBack.PlayDataCallBack)dataCbf);
			break;
		case RECORDE_DATA_CALLBACK:
		    mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.RecordDataCallBack) dataCbf);
			break;
		case CAPTURE_DATA_CALLBACK:
			mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBack)dataCbf);
			break;
		case ERROR_INFO_CALLBACK:

			// The error callback is attached only to the player. In record mode nothing is
			// registered, yet the method still returns 0.
			if (mAudioPlayer != null)
			{
				mAudioPlayer.setErrorInfoCallBack((AudioEngineCallBack.ErrorInfoCallBack)dataCbf);
			}
			break;
		default:
	    	return -2147483645;
		}
	    
	    return 0;
    }
    
    /**
     * Goes to the codec and leaves mPlayVolume unchanged, so getAudioParam does not reflect this
     * volume.
     */
    public int setVolume(int nVolume)
    {
    	if (!isOpened )return -2147483644;
    	if (mAudioCodec == null)  return -2147483644;
		return mAudioCodec.setVolume(nVolume);
    }
    
    /**
     * This and the next two methods only check open state and the codec, then return the codec's
     * result unchanged.
     */
    public int openAGC(int nMode, int nLevel){
    	if (!isOpened )return -2147483644;
    	if (mAudioCodec == null) return -2147483644;
    	return mAudioCodec.openAGC(nMode, nLevel);
    }
    
    public int setFastDenoiseMode(boolean bIsFastDenoise)
    {
    	if (!isOpened )return -2147483644;
    	if (mAudioCodec == null)  return -2147483644;
		return mAudioCodec.setFastDenoiseMode(bIsFastDenoise);
    }
    
    public int openPitchShifer(boolean bPitchShiferEnable, int nPitchShiferLevel, int nCAEMode){
    	if (!isOpened )return -2147483644;
    	if (mAudioCodec == null)  return -2147483644;
		return mAudioCodec.openPitchShifer(bPitchShiferEnable, nPitchShiferLevel, nCAEMode);
    }
    
    public int setPlayBuffSize(int nPlayBuffType, int nBuffSize)
    {
    	// Requires a player, so in record mode it returns the not-open code.
    	if (!isOpened || null == mAudioPlayer) return -2147483644;
		return mAudioPlayer.setPlayBuffSize(nPlayBuffType, nBuffSize);
    }
    
    /**
     * The codec's result is returned. The recorder and player are switched too, but their results
     * are ignored.
     */
    public int setWriteFile(boolean bIsWrite){
    	
    	if (!isOpened )return -2147483644;
    	if (mAudioCodec == null) return -2147483644;
    	
    	int nRet = mAudioCodec.setWriteFile(bIsWrite);
    	
    	if (mAudioRecoder != null){
    		mAudioRecoder.setWriteFile(bIsWrite);
    	}
    	
    	if (mAudioPlayer != null){
    		mAudioPlayer.setWriteFile(bIsWrite);
    	}
    	return nRet;
    }
    
    //设置对讲类型
    public int setIntercomType(){
    	
    	// Needs open state and the codec.
    	if (!isOpened )return -2147483644;
    	if (mAudioCodec == null) return -2147483644;
    	
		// Every mode passes false to the components that exist for it.
		switch (mMode) {
		case CAE_PLAY:
			mAudioPlayer.setPlayIntercomType(false);
			break;
		case CAE_RECORDE:
			mAudioRecoder.setRecordIntercomType(false);
			break;
		case CAE_INTERCOM:
			mAudioPlayer.setPlayIntercomType(false);
			mAudioRecoder.setRecordIntercomType(false);
			break;
		default:
			return -2147483642;
		}
		
	    return 0;
    }

    //获取编码器已使用的PCM数据长度(也可以理解为编码器待编码PCM的数据长度)
    public int getEncUsedPCMLen(){
    	
    	// Passes the codec's count of pending PCM data straight through.
    	if (!isOpened )return -2147483644;
    	if (mAudioCodec == null) return -2147483644;
    	
    	return mAudioCodec.getEncUsedPCMLen();
    }

	public int setAECType(int nAECType)
    {

		// Validated before the open check, so an invalid type is reported even on a closed engine.
		if (nAECType != AECTYPE_SYSTEM && nAECType != AECTYPE_HIK)
		{
			return -2147483645;
		}
		
		if (!isOpened )
			return -2147483644;

		int nRet = 0;
		
		// Applied to the player, then the recorder, then the codec, stopping at the first non-zero
		// result. Components already updated keep the new type.
		if (mAudioPlayer != null){
			nRet = mAudioPlayer.setAECType(nAECType);
			if (nRet != 0)
			{
				return nRet;
			}
		}
		if (mAudioRecoder != null){
			nRet = mAudioRecoder.setAECType(nAECType);
			if (nRet != 0)
			{
				return nRet;
			}
		}
		if (mAudioCodec != null)
		{
			nRet = mAudioCodec.setAECType(nAECType);
			if (nRet != 0)
			{
				return nRet;
			}
		}

    	return 0;
    }

	public int setAecParam(AudioEngineParam audioEngineParam)
	{

		// Passed straight to the codec.
		if (!isOpened )
			return -2147483644;
		if (mAudioCodec == null)
			return -2147483644;
		return mAudioCodec.setAecParam(audioEngineParam);

	}

	public int getAecParam(AudioEngineParam audioEngineParam)
	{
		// The caller must supply a non-null object, which receives a copy of the codec's values.
		if (!isOpened )
			return -2147483644;
		if (mAudioCodec == null)
			return -2147483644;
		
		AudioEngineParam audioEngineParamTmp;
		// Copies the six fields out of the object the codec returns, rather than handing that
		// object to the caller.
		audioEngineParamTmp = mAudioCodec.getAecParam();
		
		audioEngineParam.D_LFREQ = audioEngineParamTmp.D_LFREQ;
		audioEngineParam.D_HFREQ = audioEngineParamTmp.D_HFREQ;
		audioEngineParam.P_LFREQ = audioEngineParamTmp.P_LFREQ;
		audioEngineParam.P_HFREQ = audioEngineParamTmp.P_HFREQ;
		audioEngineParam.S_LFREQ = audioEngineParamTmp.S_LFREQ;
		audioEngineParam.S_HFREQ = audioEngineParamTmp.S_HFREQ;
		
		return 0;
	}

    public int setAecConfig(int nAECSwitch, int nAECLevel, int nANRSwitch ,int nANRLevel,int nRefLen){
		// Passes the five AEC and ANR settings unchanged to the codec.
		if (!isOpened )
			return -2147483644;
		if (mAudioCodec == null)
			return -2147483644;
		return mAudioCodec.setAecConfig(nAECSwitch, nAECLevel, nANRSwitch ,nANRLevel, nRefLen);
    }

    public int getAecConfig(int nType){

		// Returns the codec's value for nType directly, so the single int carries either a value
		// or an error code.
		if (!isOpened )
			return -2147483644;
		if (mAudioCodec == null)
			return -2147483644;
		return mAudioCodec.getAecConfig(nType);
    }

	public int getAECSessionID() {
		if (!isOpened)
			return -2147483644;
		// Uses the static AudioRecoder.getSessionID, but only when this engine has a recorder, so
		// play mode gets the error code.
		if (mAudioRecoder != null)
			return AudioRecoder.getSessionID();
		return -2147483644;
	}

    public int setWriteFileEx(boolean bIsWrite, String sAddr){
    	
		if (!isOpened )
			return -2147483644;
		if (mAudioCodec == null)
			return -2147483644;
		// The path is checked for null before anything is forwarded. The codec's result is the one
		// returned, and the recorder and player results are ignored.
		if (null == sAddr)
			return -2147483645;
		if (mAudioRecoder != null){
    		mAudioRecoder.setWriteFileEx(bIsWrite,sAddr);
    	}
    	if (mAudioPlayer != null){
    		mAudioPlayer.setWriteFileEx(bIsWrite,sAddr);
    	}
		return mAudioCodec.setWriteFileEx(bIsWrite,sAddr);
    }

    public int inputRecordData(byte[] recordData, int nDataLen) {

        // Feeds data captured outside the engine to the recorder. Unlike inputData, it also
        // requires accepted parameters.
        if (!isOpened || null == mAudioRecoder)
            return -2147483644;

        if ((mMode == CAE_RECORDE || mMode == CAE_INTERCOM)) {
            if (!isParamCorrect)
                return -2147483644;
            return mAudioRecoder.inputRecordData(recordData, nDataLen);
        } else {
            return -2147483647;
        }
    }

    
	/**
	 * Returns a fixed constant that does not depend on state, so it can be called before open().
	 */
	public int getVersion ()
	{
		/**< 版本号 */
		return 50398213;
	}
}
