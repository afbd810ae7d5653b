package nz.co.meldavia.android.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Utilities for links in text
 * 
 */
public class JSALinkifyUtil {

	/**
	 * Called with the text of the link that was tapped
	 */
	public interface OnLinkClickListener {
		public void onLinkClick(CharSequence text);
	}

	/**
	 * Replaces every link in the text view's text, so that a tap on a link calls the listener
	 * instead of opening the link. The text view needs a movement method that handles clicks,
	 * such as LinkMovementMethod.
	 */
	public static void hijackLinks(TextView textView, final OnLinkClickListener listener) {
		SpannableString text = new SpannableString(textView.getText());
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			final CharSequence linkText = text.subSequence(start, end);
			text.removeSpan(span);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onLinkClick(linkText);
				}
			}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
	}
}
