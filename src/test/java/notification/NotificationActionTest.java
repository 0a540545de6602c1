package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import net.hexage.redcon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "open on phone" action: its icon, its title cut to the notification limit, its intent. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    @Test
    public void actionCarriesTheOpenOnPhoneIconAndALimitedTitle() {
        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
        NotificationAction action = new NotificationAction("Open on phone", intent);
        assertEquals(R.drawable.common_full_open_on_phone, action.iconResId);
        assertEquals("Open on phone", action.title);
        assertSame(intent, action.actionIntent);
        assertTrue(action.enabled && action.showsUserInterface);
        assertTrue(action.extras.isEmpty());

        String longTitle = new String(new char[6000]).replace('\0', 'x');
        assertEquals(5120, new NotificationAction(longTitle, intent).title.length());
    }
}
