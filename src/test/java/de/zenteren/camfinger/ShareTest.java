/*
 * Checks that each of the three share overloads on the main page's callbacks opens a chooser
 * around a plain-text send intent with the expected subject and text.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ShareTest extends AppTest {

    /**
     * Takes the next started activity from the shadow queue, so each call checks exactly one
     * share, and the calls must follow the order of the shares.
     */
    private void assertShared(String subject, String text) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachShareFormOpensAChooserForText() {
        start();
        MainActivity.JsCallbacks page = page(activity.mainJsWebView);
        page.share();
        assertShared("CamFinger: See your camera fingerprint.",
                "Hey, I just helped science and you can too: http://project-site.example");
        page.share("Subject", "Text");
        assertShared("Subject", "Text");
        // With a link, the text carries it on a new line: "Text", then "\n", then the URL.
        page.share("Subject", "Text", "http://link.example");
        assertShared("Subject", "Text\nhttp://link.example");
    }
}
