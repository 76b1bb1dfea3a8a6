package com.velsarix.audio;

/**
 * Constant groups for AEC and ANR configuration, plus the frequency fields that
 * AudioEngine.getAecParam copies out one by one.
 */
public class AudioEngineParam {

    /**
     * Selector values passed as nType to AudioEngine.getAecConfig.
     */
    public static class AEC_CONFIG {
		public static final int GET_AEC_SWITCH = 1;					/**< AEC开关 */
		public static final int GET_AEC_LEVEL = 2;					/**< AEC等级 */
		public static final int GET_ANR_SWITCH = 3;					/**< ANR开关 */
		public static final int GET_ANR_LEVEL = 4;					/**< ANR等级 */
		public static final int GET_AEC_REFLEN = 5;					/**< REF参考时延 */
		public static final int GET_AEC_VERSION= 6;					/**< 版本号 */
	}

    public static class AEC_SWITCH {
		public static final int AEC_CLOSE = 0;				/**< AEC关 */
		public static final int AEC_OPEN = 1;					/**< AEC开 */
	}

    public static class ANR_SWITCH {
		public static final int ANR_CLOSE = 0;				/**< ANR关 */
		public static final int ANR_OPEN = 1;					/**< ANR开 */
	}

    public static class AEC_LEVEL {
		public static final int AEC_LEVEL_ZERO = 0;				/**< AEC 0级 */
		public static final int AEC_LEVEL_ONE = 1;					/**< AEC 1级 */
		public static final int AEC_LEVEL_TWO = 2;				/**< AEC 2级 */
		public static final int AEC_LEVEL_THREE = 3;					/**< AEC 3级 */
	}

    public static class ANR_LEVEL {
		public static final int ANR_LEVER_ZERO = 0;				/**< ANR 等级0 */
		public static final int ANR_LEVER_ONE = 1;					/**< ANR 等级1 */
		public static final int ANR_LEVER_TWO = 2;					/**< ANR 等级2 */
		public static final int ANR_LEVER_THREE = 3;				/**< ANR 等级3 */
		public static final int ANR_LEVER_FOUR = 4;					/**< ANR 等级4 */
		public static final int ANR_LEVER_FIVE = 5;					/**< ANR 等级5 */
		public static final int ANR_LEVER_SIX = 6;					/**< ANR 等级6 */
		public static final int ANR_LEVER_SEVEN = 7;					/**< ANR 等级7 */
		public static final int ANR_LEVER_EIGHT = 8;					/**< ANR 等级8 */
		public static final int ANR_LEVER_NINE = 9;					/**< ANR 等级9 */
	}

	/**
	 * Possible values for the nRefLen argument of setAecConfig.
	 */
	public static class AEC_REFLEN {
		public static final int AEC_REFLEN_ZERO = 0;
		public static final int AEC_REFLEN_ONE = 1;
		public static final int AEC_REFLEN_TWO = 2;
	}

	/**
	 * Any new field here must also be copied in AudioEngine.getAecParam, or callers will not see
	 * it.
	 */
	public int  D_LFREQ;
	public int  D_HFREQ;
	public int  P_LFREQ;
	public int  P_HFREQ;
	public int  S_LFREQ;
	public int  S_HFREQ;
}
