/*
 * Accumulates plain text while recording, for each appended piece that carries spans, its start
 * offset in the text so far; build then copies the text into a SpannableStringBuilder and attaches
 * every recorded span over its piece.
 */
package miveren.hlibs.android.helper;

import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

public class SimpleSpanBuilder {

    private List<SpanEntry> spans;
    private StringBuilder text;

    public SimpleSpanBuilder() {
        text = new StringBuilder();
        spans = new ArrayList<SpanEntry>();
    }

    public SimpleSpanBuilder append(String text, ParcelableSpan... spans) {
        if (spans != null && spans.length > 0) {
            // The start is taken before appending: after a 3-character piece, appending a
            // 3-character piece with a span records start 3, so build covers offsets 3 to 6.
            this.spans.add(new SpanEntry(text, this.text.length(), spans));
        }
        this.text.append(text);
        return this;
    }

    public SpannableStringBuilder build() {
        SpannableStringBuilder finalText = new SpannableStringBuilder(text.toString());

        for (SpanEntry span : spans) {
            span.applySpans(finalText);
        }
        return finalText;
    }

    @Override
    public String toString() {
        return text.toString();
    }

    private class SpanEntry {

        private final ParcelableSpan[] spanArray;

        private final String text;

        private final int start;

        private SpanEntry(String text, int start, ParcelableSpan... spans) {
            this.spanArray = spans;
            this.text = text;
            this.start = start;
        }

        private void applySpans(SpannableStringBuilder text) {
            if (text == null) {
                return;
            }

            for (ParcelableSpan span : spanArray) {
                // SPAN_INCLUSIVE_EXCLUSIVE extends the span to text later inserted at its start
                // but not at its end.
                text.setSpan(span, start, start + SpanEntry.this.text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
