package com.talratec.smsboxad;

/**
 * Indexes of the smileys in R.array.default_smiley_texts, with the same icons as SmileyParser.
 */
public class Smileys {
	public static final int HAPPY = 0;
	public static final int WINKING = 2;
	public static final int TONGUE_STICKING_OUT = 3;
	public static final int SURPRISED = 4;
	public static final int KISSING = 5;
	public static final int COOL = 7;
	public static final int ANGEL = 11;
	public static final int LAUGHING = 15;

	/**
	 * which is an index into the smiley texts; for example, COOL (7) gives emo_im_cool. An index
	 * outside the array throws.
	 */
	public static int getSmileyResource(int which) {
		return SmileyParser.DEFAULT_SMILEY_RES_IDS[which];
	}
}
