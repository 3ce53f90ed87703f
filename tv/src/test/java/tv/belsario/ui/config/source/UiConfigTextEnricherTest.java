/*
 * Checks that the enricher replaces an <icon_cast> tag at the end of a text with exactly one image
 * span.
 */
package tv.belsario.ui.config.source;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiConfigTextEnricherTest {

    @Test
    public void aCastIconAtTheEndOfATextGetsItsImage() {
        Spanned text = (Spanned) new UiConfigTextEnricher(RuntimeEnvironment.getApplication()).enrichTextWithImage("Tap <icon_cast>");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        // The tag becomes a single character after "Tap ", so the text is five characters long and
        // the span covers index 4 to 5.
        assertEquals("Tap  ", text.toString());
        assertEquals(1, spans.length);
        assertEquals(4, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
    }
}
