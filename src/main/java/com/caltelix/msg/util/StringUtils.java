/*
 * Escapes user-typed keywords for use inside SQL LIKE text and Java regular expressions, and
 * builds styled text for display. The keyword form of highlight escapes the keyword with
 * dealRegexWildcard, matches it case-insensitively and marks every hit in colour and bold. The
 * one-argument highlight wraps text in brackets and colours it in two greys.
 */
package com.caltelix.msg.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    // 匹配干扰掉的集合
    static ArrayList<String> regexList = new ArrayList<String>();
    static {
        // A backslash before any of these non-letter characters makes Java's regex read it
        // literally, including characters such as # or % that are not special.
        regexList.add("?");
        regexList.add("+");
        regexList.add(".");
        regexList.add("*");
        regexList.add("(");
        regexList.add(")");
        regexList.add("[");
        regexList.add("]");
        regexList.add("{");
        regexList.add("}");
        regexList.add("#");
        regexList.add("%");
        regexList.add("~");
        regexList.add("\\");
        regexList.add("$");
        regexList.add("&");
        regexList.add("^");
        regexList.add("'");

    }

    static ArrayList<String> sqlList = new ArrayList<String>();
    static {
        sqlList.add("%");
        sqlList.add("_");
        sqlList.add("^");
        sqlList.add("!");
        sqlList.add("[");
        sqlList.add("]");
    }

    /**
     * For each distinct special character met, every occurrence is replaced in one pass: SQL
     * characters get a backslash and a single quote is doubled. Example: 50%_' becomes 50\%\_''.
     * keyword must not be null.
     */
    public static String dealSqlWidcard(String keyword) {

        String tempWords = keyword;
        ArrayList<String> tempList = new ArrayList<String>();

        for (int i = 0; i < keyword.length(); i++) {
            char c = keyword.charAt(i);
            String temp = c + "";
            if (sqlList.contains(temp)) {
                // The tempList check keeps a later occurrence of the same character from prefixing
                // the already escaped ones again.
                if (!tempList.contains(temp)) {
                    tempWords = tempWords.replace(temp, "\\" + temp);
                    tempList.add(temp);
                }
            } else if (temp.equals("'")) {
                if (!tempList.contains(temp)) {
                    tempWords = tempWords.replace(temp, "''");
                    tempList.add(temp);
                }

            }
        }

        return tempWords;

    }

    /**
     * Each regex-special character is replaced once. The backslash is escaped first, so the
     * backslashes added for other special characters are not escaped a second time.
     */
    public static String dealRegexWildcard(String keyword) {

        String tempWords = keyword.replace("\\", "\\\\");
        ArrayList<String> tempList = new ArrayList<String>();
        tempList.add("\\");
        // Scans the original keyword, so the backslashes already added to tempWords are never read
        // as input; 1+1 becomes 1\+1.
        for (int i = 0; i < keyword.length(); i++) {
            char c = keyword.charAt(i);
            String temp = c + "";
            if (regexList.contains(temp)) {
                if (!tempList.contains(temp)) {
                    tempWords = tempWords.replace(temp, "\\" + temp);
                    tempList.add(temp);
                }
            }
        }

        return tempWords;
    }

    /**
     * A null or empty string gives an empty builder. With isNumber, the text becomes " (text)"
     * before matching, so span offsets refer to that form. An empty keyword adds no spans, and a
     * null keyword fails on length().
     */
    public static SpannableStringBuilder highlight(String string, String keyword, boolean isNumber) {
        SpannableStringBuilder spannable = new SpannableStringBuilder("");
        if (TextUtils.isEmpty(string)) {
            return spannable;
        } else {
            if (isNumber) {
                string = " (" + string + ")";
            }
            spannable = new SpannableStringBuilder(string);
            if (keyword.length() > 0) {

                Pattern p = Pattern.compile(StringUtils.dealRegexWildcard(keyword),
                        Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(string);

                while (m.find()) {
                    // New span objects are made for each match, because setting the same span
                    // object again moves it instead of adding a copy.
                    ForegroundColorSpan span = new ForegroundColorSpan(0xffec6e4e);
                    StyleSpan ss = new StyleSpan(Typeface.BOLD);
                    spannable.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(ss, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }
        }
        return spannable;
    }

    /**
     * Example: abc becomes [abc], of length 5, and the darker grey covers offsets 1 to 4, the text
     * between the brackets.
     */
    public static SpannableStringBuilder highlight(String string) {
        string = "[" + string + "]";
        int postLen = string.length();
        SpannableStringBuilder spannable = new SpannableStringBuilder(string);
        ForegroundColorSpan span = new ForegroundColorSpan(0xff939292);
        ForegroundColorSpan span2 = new ForegroundColorSpan(0xff6b6b6b);

        spannable.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(span, postLen - 1, postLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(span2, 1, postLen - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

}
