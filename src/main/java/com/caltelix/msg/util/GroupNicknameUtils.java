/*
 * Finds the literal placeholder {caltelix:nickname} in text. It either covers each occurrence with
 * a drawable span built from a styled TextView, or deletes every occurrence. The compiled pattern
 * is cached lazily in a static field behind synchronized accessors.
 */
package com.caltelix.msg.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.widget.WidgetDrawableSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupNicknameUtils {
	public static String sHolderString = "{caltelix:nickname}";
	private static Pattern mPattern;

	public static synchronized Pattern getPattern() {
		if (mPattern == null) {
			mPattern = buildPattern();
		}
		return mPattern;
	}

	private static synchronized Pattern buildPattern() {
		// Pattern.quote makes the braces and colon match literally.
		return Pattern.compile("(" + Pattern.quote(sHolderString)+")");
	}

	public static synchronized SpannableStringBuilder addNicknameSpans(Context context, CharSequence text){
        SpannableStringBuilder s = new SpannableStringBuilder(text);
        Matcher matcher = getPattern().matcher(text);
        while (matcher.find()) {
        	// Each match gets its own TextView and span. The placeholder characters stay in the
        	// builder, covered by the span.
        	TextView textView = new TextView(context);
        	textView.setText(R.string.group_nickname);
        	textView.setBackgroundResource(R.drawable.nickname);
        	WidgetDrawableSpan span = new WidgetDrawableSpan(context, textView);
            s.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
	}
	
	public static CharSequence removeNickname(CharSequence text) {
		if (!TextUtils.isEmpty(text)) {
			SpannableStringBuilder s = new SpannableStringBuilder(text);
			Matcher matcher = getPattern().matcher(text);
			while(matcher.find()){
				// Deleting shifts later indexes, so the matcher is rebuilt on the shortened
				// builder and searching restarts from its start. Example:
				// "a{caltelix:nickname}b{caltelix:nickname}" becomes "ab" after two rounds.
				s.delete(matcher.start(), matcher.end());
				matcher = getPattern().matcher(s);
			}
			// Returns a plain String, dropping any spans the input carried.
			text = s.toString();
		}
		return text;
	}
	
	public static void removeNicknameFromEditText(EditText editText) {
		if (editText != null) {
			CharSequence text = editText.getText();
			if (!TextUtils.isEmpty(text)) {
				SpannableStringBuilder s = new SpannableStringBuilder(text);
				Matcher matcher = getPattern().matcher(text);
				while(matcher.find()){
					s.delete(matcher.start(), matcher.end());
					matcher = getPattern().matcher(s);
				}
				editText.setText(s);
			}
		}
	}
}
