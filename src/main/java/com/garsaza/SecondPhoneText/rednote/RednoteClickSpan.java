/*
 * Wraps a plain callback in a ClickableSpan, and clickify attaches one to the first match of a
 * string in a TextView.
 */
package com.garsaza.SecondPhoneText.rednote;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes a piece of a view's text clickable.
 */
public class RednoteClickSpan extends ClickableSpan {

    public interface OnClickListener {
        void onClick();
    }

    private final OnClickListener mListener;

    public RednoteClickSpan(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        // A null listener leaves the span clickable but doing nothing.
        if (mListener != null) mListener.onClick();
    }

    /** Makes the first clickableText in the view's text call the listener; false when it is not there. */
    public static boolean clickify(TextView view, String clickableText, OnClickListener listener) {
        CharSequence text = view.getText();
        // A plain, case-sensitive text search, so only the first occurrence gets a span.
        int start = text.toString().indexOf(clickableText);
        if (start < 0) return false;
        // Reuses the view's own Spannable when it has one, so its existing spans stay; otherwise
        // the text is copied.
        Spannable s = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        s.setSpan(new RednoteClickSpan(listener), start, start + clickableText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set back only when a copy was made, since spans on the view's own Spannable take effect
        // in place.
        if (s != text) view.setText(s, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView does not pass taps on to the span.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return true;
    }
}
