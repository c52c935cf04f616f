package com.melridex.synapse.Utilities;

/**
 * Initial consonants (choseong) of Hangul syllables, for the choseong search of names: "홍길동"
 * gives "ㅎㄱㄷ". The "IgnoringFortis" forms fold the doubled consonants ㄲㄸㅃㅆㅉ into ㄱㄷㅂㅅㅈ.
 */
public final class HangulUtils
{
	private static final char SYLLABLE_FIRST = 0xAC00;
	private static final char SYLLABLE_LAST = 0xD7A3;
	private static final int SYLLABLES_PER_CHOSEONG = 21 * 28;

	/** The 19 choseong as compatibility jamo (what a keyboard types) and as conjoining jamo. */
	private static final char[] COMPAT_CHOSEONG = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};
	private static final char JAMO_CHOSEONG_FIRST = 0x1100;
	/** Index of the plain consonant for each choseong index (fortis folded). */
	private static final int[] PLAIN_INDEX = { 0, 0, 2, 3, 3, 5, 6, 7, 7, 9, 9, 11, 12, 12, 14, 15, 16, 17, 18 };

	private HangulUtils() {}

	/**
	 * Each Hangul syllable becomes its choseong (compatibility jamo when compatJamo, else
	 * conjoining jamo U+1100…); other characters are kept when keepOthers. A null name gives null.
	 */
	public static String convertHangulJamoChoseongWithString(String s, boolean keepOthers, boolean compatJamo)
	{
		return convert(s, keepOthers, compatJamo, false);
	}

	public static String convertHangulJamoChoseongIgnoringFortisWithString(String s, boolean keepOthers, boolean compatJamo)
	{
		return convert(s, keepOthers, compatJamo, true);
	}

	/** One character: a syllable or a choseong becomes its plain choseong; others are kept. */
	public static char convertHangulJamoChoseongIngnoringFortis(char c, boolean compatJamo)
	{
		int index = choseongIndex(c);
		return index < 0 ? c : toChar(PLAIN_INDEX[index], compatJamo);
	}

	public static boolean isHangulChoseong(char c)
	{
		return choseongIndexOfJamo(c) >= 0;
	}

	private static String convert(String s, boolean keepOthers, boolean compatJamo, boolean ignoreFortis)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= SYLLABLE_FIRST && c <= SYLLABLE_LAST) {
				int index = (c - SYLLABLE_FIRST) / SYLLABLES_PER_CHOSEONG;
				sb.append(toChar(ignoreFortis ? PLAIN_INDEX[index] : index, compatJamo));
			} else if (keepOthers) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static char toChar(int index, boolean compatJamo)
	{
		return compatJamo ? COMPAT_CHOSEONG[index] : (char) (JAMO_CHOSEONG_FIRST + index);
	}

	private static int choseongIndex(char c)
	{
		if (c >= SYLLABLE_FIRST && c <= SYLLABLE_LAST)
			return (c - SYLLABLE_FIRST) / SYLLABLES_PER_CHOSEONG;
		return choseongIndexOfJamo(c);
	}

	private static int choseongIndexOfJamo(char c)
	{
		if (c >= JAMO_CHOSEONG_FIRST && c < JAMO_CHOSEONG_FIRST + COMPAT_CHOSEONG.length)
			return c - JAMO_CHOSEONG_FIRST;
		for (int i = 0; i < COMPAT_CHOSEONG.length; i++)
			if (COMPAT_CHOSEONG[i] == c)
				return i;
		return -1;
	}
}
