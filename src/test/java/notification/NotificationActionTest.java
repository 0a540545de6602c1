/*
 * Builds a NotificationAction whose title is longer than the limit and checks that the title it
 * keeps is cut to exactly 5120 characters.
 */
package notification;

import static org.junit.Assert.assertEquals;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "open on phone" action: its title cut to the notification limit. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    @Test
    public void titleIsCutToTheNotificationLimit() {
        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
        // Replacing each of 6000 NUL characters with 'x' gives a 6000-character title, 880 over
        // the limit.
        String longTitle = new String(new char[6000]).replace('\0', 'x');
        assertEquals(5120, new NotificationAction(longTitle, intent).title.length());
    }
}
