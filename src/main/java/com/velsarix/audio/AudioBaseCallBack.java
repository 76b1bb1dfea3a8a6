package com.velsarix.audio;

/**
 * Common type of the callbacks that AudioEngine.setAudioCallBack takes; the nested types of
 * AudioEngineCallBack extend it.
 */
public interface AudioBaseCallBack {
}
