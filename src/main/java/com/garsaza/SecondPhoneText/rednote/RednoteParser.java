package com.garsaza.SecondPhoneText.rednote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.garsaza.SecondPhoneText.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Rednote links in a text and makes each a span that opens it.
 */
public class RednoteParser {

    private final Context mContext;
    private final Pattern mPattern;

    public RednoteParser(Context context) {
        mContext = context;
        mPattern = Pattern.compile("https?:" + Pattern.quote(context.getString(R.string.rednoteShareURL)) + "\\S*");
    }

    public CharSequence getSpannableString(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        addRednoteSpans(builder);
        return builder;
    }

    /** Makes each Rednote link in the text a span that opens it; false when there is none. */
    public boolean addRednoteSpans(Spannable text) {
        boolean found = false;
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            found = true;
            final String link = matcher.group();
            text.setSpan(new RednoteClickSpan(new RednoteClickSpan.OnClickListener() {
                public void onClick() {
                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(web);
                }
            }), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return found;
    }
}
