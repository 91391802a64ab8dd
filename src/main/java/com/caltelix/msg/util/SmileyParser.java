/*
 * Maps each smiley text from R.array.default_smiley_texts to the drawable at the same index of
 * DEFAULT_SMILEY_RES_IDS, then compiles one alternation pattern over all the texts. addSmileySpans
 * runs that pattern over a message and lays an ImageSpan on each match, while getGridAdapter shows
 * the same drawables as a picker whose views carry the text to insert. There is one shared
 * instance: init must run before getInstance, which returns null until then, and a later init
 * replaces the instance.
 */
package com.caltelix.msg.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns smiley texts such as ":-)" into their icons, and offers the grid of smileys to insert.
 * Setting pref_key_custom_emoji "1" keeps smileys as plain text.
 */
public class SmileyParser {
    private static final String KEY_CUSTOM_EMOJI = "pref_key_custom_emoji";

    // Same order as R.array.default_smiley_texts.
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
        R.drawable.emo_im_wtf
    };

    /**
     * init stores an instance built on the application context, not the caller's, because the
     * instance lives in a static field.
     */
    private static SmileyParser sInstance = null;

    private final Context mContext;
    private final String[] mSmileyTexts;
    private final Pattern mPattern;
    private final HashMap<String, Integer> mSmileyToRes;
    /**
     * Read once from the preference at construction, so a changed preference takes effect only
     * after init builds a new instance.
     */
    private final boolean mShowImages;

    public static void init(Context context) {
        sInstance = new SmileyParser(context.getApplicationContext());
    }

    public static SmileyParser getInstance() {
        return sInstance;
    }

    private SmileyParser(Context context) {
        mContext = context;
        mSmileyTexts = context.getResources().getStringArray(R.array.default_smiley_texts);
        mSmileyToRes = new HashMap<String, Integer>();
        // Pairs by index and stops at the shorter array, so a text beyond the last drawable gets
        // no entry in the map.
        for (int i = 0; i < mSmileyTexts.length && i < DEFAULT_SMILEY_RES_IDS.length; i++) {
            mSmileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
        }
        mPattern = buildPattern();
        mShowImages = !"1".equals(PreferenceHelper.getDefPref(context)
                .getString(KEY_CUSTOM_EMOJI, "0"));
    }

    /**
     * Builds "(t1|t2|...)" with each text quoted, so characters such as ')' or '|' inside a smiley
     * match literally; the trailing '|' is then swapped for the closing parenthesis. Alternatives
     * are tried in array order, so at one position an earlier text wins over a later one that also
     * matches there.
     */
    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);
        patternString.append('(');
        for (String s : mSmileyTexts) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        return Pattern.compile(patternString.toString());
    }

    /** The text with an icon span over every smiley text it holds. */
    public CharSequence addSmileySpans(CharSequence text) {
        // Returns the same object, not a copy, when images are off or there is nothing to scan.
        if (!mShowImages || text == null || text.length() == 0) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        // find resumes after each match, so matches never overlap; in "hi :-) :-(", if both texts
        // are in the list, the spans cover characters 3 to 5 and 7 to 9.
        while (matcher.find()) {
            int resId = mSmileyToRes.get(matcher.group());
            // EXCLUSIVE_EXCLUSIVE keeps text typed right before or after a smiley out of its image
            // span.
            builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** Grid of the smiley icons; each item view carries its smiley text in its tag. */
    public BaseAdapter getGridAdapter(final Context context) {
        return new BaseAdapter() {
            public int getCount() {
                return mSmileyTexts.length;
            }

            public Object getItem(int position) {
                return mSmileyTexts[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell; only a new one needs its 40-dip square size and centred
                // scaling.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(context);
                    int size = CommonLib.getPixByDip(40);
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                view.setImageResource(DEFAULT_SMILEY_RES_IDS[position]);
                // The tag is the smiley text that a click on this cell should insert.
                view.setTag(mSmileyTexts[position]);
                return view;
            }
        };
    }
}
