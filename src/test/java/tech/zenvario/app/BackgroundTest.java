/*
 * Checks what the activity does when it leaves and comes back. On leaving, it posts a media
 * notification whose buttons and session callbacks reach the page as scripts, and it starts two
 * polling intervals in the page. On destroy, it clears its notifications and releases the session.
 * Each test starts resumed, so controller.pause() stands for the user leaving.
 */
package tech.zenvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.session.PlaybackState;
import android.os.Looper;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class BackgroundTest extends AppTest {
    @Test
    public void leavingPostsMediaControlsThatReachThePage() {
        controller.pause();
        // 4242 is the id the media notification is posted under; 4444 is the call notification.
        Notification media = shadowNotifications.getNotification(4242);
        assertTrue((media.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // There are four actions. The one at index 2 is labelled Pause because the session reports
        // playing right after leaving.
        assertEquals(4, media.actions.length);
        assertEquals("Pause", media.actions[2].title.toString());
        assertEquals(PlaybackState.STATE_PLAYING, state());

        page.scripts.clear();
        // Delivers the intent the Pause action would send, as if tapped; the activity gets it
        // through onNewIntent.
        controller.newIntent(shadowOf(media.actions[2].actionIntent).getSavedIntent());
        // The script must pause the player and must not also call play.
        assertTrue(page.scripts.stream().anyMatch(s -> s.contains(".pause()") && !s.contains(".play()")));
        assertEquals(PlaybackState.STATE_PAUSED, state());

        // The system calls the session's callback stub, as a headset or the lock screen does.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onNext",
                ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000));
        // Runs whatever the callback posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // onNext reaches the page as a drQueueNext call and puts the state back to playing.
        assertTrue(page.handed("drQueueNext"));
        assertEquals(PlaybackState.STATE_PLAYING, state());

        controller.resume();
        // Coming back removes the media notification.
        assertNull(shadowNotifications.getNotification(4242));
    }

    @Test
    public void leavingArmsBothPollersAndComingBackDisarmsThem() {
        // Cleared first so that only scripts sent on pause are counted.
        page.scripts.clear();
        controller.pause();
        assertTrue(page.handed("window.__drAndroidCallPoll=setInterval"));
        assertTrue(page.handed("window.__drAndroidMessagePoll=setInterval"));
        // Both channels exist once the activity has left.
        assertNotNull(notifications.getNotificationChannel("discordian_calls_v3"));
        assertNotNull(notifications.getNotificationChannel("discordian_messages"));
        page.scripts.clear();
        controller.resume();
        assertTrue(page.handed("clearInterval(window.__drAndroidCallPoll)"));
        assertTrue(page.handed("clearInterval(window.__drAndroidMessagePoll)"));
    }

    @Test
    public void closingRemovesNotificationsAndReleasesTheSession() {
        controller.pause();
        // A call notification is posted too, so destroy is checked against both ids.
        title("DRCALL:Ada");
        controller.stop().destroy();
        assertNull(shadowNotifications.getNotification(4242));
        assertNull(shadowNotifications.getNotification(4444));
        // After destroy the session reports inactive.
        assertFalse(session.isActive());
    }
}
