/*
 * Appends text to a SpannableStringBuilder and attaches each given span over exactly that text,
 * returning the same builder so calls can be chained.
 */
package app.config;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class SpanUtils {
    public static SpannableStringBuilder appendWithSpans(SpannableStringBuilder ssb,
                                                         CharSequence text, Object... spans) {
        int startPos = ssb.length();
        ssb.append(text);
        for (int i = 0;i < spans.length;i++) {
            ssb.setSpan(spans[i], startPos, startPos + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }
}
