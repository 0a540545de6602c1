/*
 * Describes one notification action: a length-limited title, the PendingIntent to fire, an empty
 * extras bundle and a default icon built from a drawable resource. Enabled and showsUserInterface
 * start true.
 */
package notification;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import net.hexage.redcon.R;

public final class NotificationAction {
    public final PendingIntent actionIntent;
    public final Bundle extras;
    public boolean enabled;
    public final CharSequence title;
    public IconCompat icon;
    public final boolean showsUserInterface;

    public int iconResId;

    public NotificationAction(String str, PendingIntent pendingIntent) {
        IconCompat iconCompat = IconCompat.a(R.drawable.common_full_open_on_phone);
        Bundle bundle = new Bundle();
        this.enabled = true;
        this.icon = iconCompat;
        // type 2 is a resource icon
        if ((iconCompat.a == -1 ? icons.IconTypes.getType(iconCompat.b) : iconCompat.a) == 2) {
            this.iconResId = iconCompat.b();
        }
        this.title = NotificationBuilder.limitLength(str);
        this.actionIntent = pendingIntent;
        this.extras = bundle;
        this.showsUserInterface = true;
        this.enabled = true;
    }
}
