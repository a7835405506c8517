/*
 * Builds one alternation regex of all smiley texts and a map from each text to its drawable id,
 * once per package. addSmileySpans then walks the regex matches over a text and lays an ImageSpan
 * on each. A single instance is shared statically, so init must run before getInstance, which
 * returns null until then.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the smiley texts of a tweet (":-)", ";-)", ...) into their pictures. The texts are the
 * array default_smiley_texts of the context given to init, item i shown by the drawable
 * emo_im_<SMILEY_IMAGES[i]>; both are looked up by name, so a smiley package's context works the
 * same as the app's.
 */
public class SmileyParser {
	/** The picture of each item of default_smiley_texts, in the array's order. */
	static final String[] SMILEY_IMAGES = { "happy", "sad", "winking", "tongue_sticking_out", "surprised", "kissing",
			"yelling", "cool", "money_mouth", "foot_in_mouth", "embarrased", "angel", "undecided", "crying",
			"lips_are_sealed", "laughing", "wtf" };

	private static SmileyParser sInstance;

	private final Context mContext;
	private final Map<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
	private final Pattern mPattern;

	private SmileyParser(Context context) {
		mContext = context;
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		String[] texts = res.getStringArray(res.getIdentifier("default_smiley_texts", "array", pkg));
		StringBuilder pattern = new StringBuilder();
		// The loop stops at the shorter of the two lists, so extra texts or extra picture names
		// are dropped.
		for (int i = 0; i < texts.length && i < SMILEY_IMAGES.length; i++) {
			mSmileyToRes.put(texts[i], res.getIdentifier("emo_im_" + SMILEY_IMAGES[i], "drawable", pkg));
			// Pattern.quote makes characters such as ')' literal. Alternatives are tried in array
			// order, so at one position an earlier text that is a prefix of a later one wins.
			pattern.append(pattern.length() > 0 ? "|" : "").append(Pattern.quote(texts[i]));
		}
		mPattern = Pattern.compile(pattern.toString());
	}

	/** Reads the smileys of the context's package (the app, or a smiley package) when it changes. */
	public static synchronized void init(Context context) {
		String pkg = context.getPackageName();
		if (sInstance == null || !sInstance.mContext.getPackageName().equals(pkg)) {
			Context app = context.getApplicationContext();
			// The application context is kept when it has the same package, so the static instance
			// holds no activity.
			sInstance = new SmileyParser(app != null && pkg.equals(app.getPackageName()) ? app : context);
		}
	}

	public static synchronized SmileyParser getInstance() {
		return sInstance;
	}

	/** Marks each smiley of the text with its picture, in place; returns the same text. */
	public CharSequence addSmileySpans(Spannable text) {
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			// Each match is exactly one of the quoted texts, so it is always a key of the map;
			// with duplicate texts the later picture wins.
			int resId = mSmileyToRes.get(matcher.group());
			text.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}
}
