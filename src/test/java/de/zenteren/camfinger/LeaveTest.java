/*
 * Checks four ways out of the activity. A poll started before the activity exists must stay
 * pending until a FinishActivityEvent finishes the activity with its message as a toast, and must
 * then be cancelled. The page's exit callback also finishes. Back first goes to the page's onBack
 * handler and only leaves once the camera preview shows.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.zenteren.camfinger.events.FinishActivityEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LeaveTest extends AppTest {

    @Test
    public void exitBackAndFinishEventsLeaveAndStopPolls() throws Exception {
        awaitLogin();
        // Polls for a pattern of this user that nothing creates, so it can end only by being
        // cancelled.
        Task<ParseObject> poll = ParseAwaiter.getInstance().awaitObject(
                ParseQuery.getQuery("Pattern").whereEqualTo("user", ParseUser.getCurrentUser()), "test");
        runFor(2000);
        assertFalse(poll.isCompleted());

        start();
        EventBus.getDefault().post(new FinishActivityEvent("Bye"));
        await("finish", () -> activity.isFinishing());
        assertEquals("Bye", ShadowToast.getTextOfLatestToast());
        await("poll stopped", poll::isCancelled);

        start();
        page(activity.mainJsWebView).exit();
        await("exit", () -> activity.isFinishing());

        start();
        // runJs waits for the page load, so without this onBack() would never reach the view.
        pageLoaded(activity.mainJsWebView);
        activity.onBackPressed();
        await("page's onBack", () -> "onBack()".equals(lastJs(activity.mainJsWebView)));
        assertFalse(activity.isFinishing());
        startCamera();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
