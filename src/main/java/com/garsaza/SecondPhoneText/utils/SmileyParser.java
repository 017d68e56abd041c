/*
 * Builds one alternation regex from the emoticon texts in a single shared instance, which init
 * creates and getInstance returns. It wraps each match in a message with an ImageSpan of the
 * matching drawable. getInstance returns null until init has run.
 */
package com.garsaza.SecondPhoneText.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.garsaza.SecondPhoneText.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows text emoticons in a message as pictures.
 */
public class SmileyParser {

    private static final String[] SMILEY_TEXTS = {":-)", ":)", ":-(", ":(", ";-)", ";)", ":-D", ":D"};
    /**
     * This array runs parallel to SMILEY_TEXTS, so entry i is the picture for text i.
     */
    private static final int[] SMILEY_RES = {R.drawable.smiley_happy, R.drawable.smiley_happy,
            R.drawable.smiley_sad, R.drawable.smiley_sad, R.drawable.smiley_wink, R.drawable.smiley_wink,
            R.drawable.smiley_laugh, R.drawable.smiley_laugh};

    private static SmileyParser sInstance;

    private final Context mContext;
    private final Pattern mPattern;

    private SmileyParser(Context context) {
        mContext = context.getApplicationContext();
        StringBuilder regex = new StringBuilder();
        for (String s : SMILEY_TEXTS) {
            if (regex.length() > 0) regex.append('|');
            // Pattern.quote makes characters such as ')' and '(' literal in the regex.
            regex.append(Pattern.quote(s));
        }
        mPattern = Pattern.compile(regex.toString());
    }

    public static void init(Context context) {
        sInstance = new SmileyParser(context);
    }

    public static SmileyParser getInstance() {
        return sInstance;
    }

    public CharSequence addSmileySpans(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            // The matched text is looked up in SMILEY_TEXTS to find its drawable, so ";)" is index
            // 5 and gives smiley_wink.
            int res = SMILEY_RES[java.util.Arrays.asList(SMILEY_TEXTS).indexOf(matcher.group())];
            builder.setSpan(new ImageSpan(mContext, res), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
