/*
 * Checks that a fresh start shows the tutorial and the training button. Finishing the tutorial
 * with camera permission must then switch to the pattern page, with a twenty-image pattern and a
 * live camera view.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.FrameLayout;

import org.junit.Test;

public class TutorialTest extends AppTest {

    @Test
    public void freshStartShowsTutorialThenFinishedTutorialStartsCameraAndPatternView() throws Exception {
        start();
        assertEquals(HTML + "tutorial.html", lastUrl(activity.mainJsWebView));
        assertEquals(HTML + "trainbutton.html", lastUrl(activity.buttonWebView));
        for (String name : new String[]{"tutorial", "index", "trainbutton"}) {
            // Opening and closing each asset fails the test with an IOException if that page is
            // not packaged.
            app.getAssets().open("camfinger-html/" + name + ".html").close();
        }

        // Granted before the callback, since the test then expects a LiveView in the preview.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page(activity.mainJsWebView).finishedTutorial();
        await("pattern view", () -> (HTML + "index.html").equals(lastUrl(activity.mainJsWebView)));

        assertEquals(20, actions(Action.Type.PATTERN_STARTED).getElements().get(0).patternImageCount);
        assertTrue(((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0) instanceof LiveView);
    }
}
