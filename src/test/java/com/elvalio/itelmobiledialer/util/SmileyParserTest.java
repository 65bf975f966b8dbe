/*
 * Checks that SmileyParser turns the emoticon in a sentence into exactly one ImageSpan covering
 * just its characters.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest {

    @Test
    public void emoticonBecomesOneImageSpanOverItsCharacters() {
        Context context = RuntimeEnvironment.getApplication();
        Spannable text = SmileyParser.replaceSmileys(context, "hi :) there");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // In "hi :) there" the emoticon occupies characters 3 and 4, so the span runs from 3 up to
        // 5, exclusive.
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
    }
}
