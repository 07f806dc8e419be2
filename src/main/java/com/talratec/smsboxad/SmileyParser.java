package com.talratec.smsboxad;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.ti.fbchat.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts an icon over each smiley text of R.array.default_smiley_texts, including the status markers
 * ":==>" (online / incoming call), ":==|" (offline / outgoing call) and ":==X" (missed call).
 */
public class SmileyParser {
	/**
	 * Built once from the first context passed to init. getInstance returns null until init has
	 * run.
	 */
	private static SmileyParser sInstance;

	/** Aligned with R.array.default_smiley_texts; R.array.default_smiley_names leaves out the status markers. */
	public static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.emo_im_happy,
		R.drawable.emo_im_sad,
		R.drawable.emo_im_winking,
		R.drawable.emo_im_tongue_sticking_out,
		R.drawable.emo_im_surprised,
		R.drawable.emo_im_kissing,
		R.drawable.emo_im_yelling,
		R.drawable.emo_im_cool,
		R.drawable.emo_im_money_mouth,
		R.drawable.emo_im_foot_in_mouth,
		R.drawable.emo_im_embarrassed,
		R.drawable.emo_im_angel,
		R.drawable.emo_im_undecided,
		R.drawable.emo_im_crying,
		R.drawable.emo_im_lips_are_sealed,
		R.drawable.emo_im_laughing,
		R.drawable.emo_im_wtf,
		R.drawable.presence_active,
		R.drawable.presence_inactive,
		R.drawable.ic_call_log_header_missed_call,
	};

	private final Context mContext;
	private final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
	private final Pattern mPattern;

	public static void init(Context context) {
		if (sInstance == null) {
			// The application context is kept, so the static instance holds no activity.
			sInstance = new SmileyParser(context.getApplicationContext());
		}
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private SmileyParser(Context context) {
		mContext = context;
		String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
		StringBuilder regex = new StringBuilder();
		// The arrays are paired by index: text i gets icon i. More texts than icons throws while
		// building.
		for (int i = 0; i < texts.length; i++) {
			mSmileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
			// Quoted because smiley texts contain regex symbols such as "|" and ")". At one
			// position the first listed text that matches wins, so a longer smiley must come
			// before any text that is its prefix.
			regex.append(i == 0 ? "" : "|").append(Pattern.quote(texts[i]));
		}
		mPattern = Pattern.compile(regex.toString());
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			// Every match is a key of the map, since the pattern is built from the same texts.
			int resId = mSmileyToRes.get(matcher.group());
			builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
