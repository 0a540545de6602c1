package icons;

import android.graphics.drawable.Icon;

/** Stand-in for AndroidX core's icon helper: the type of a platform Icon. */
public final class IconTypes {
    public static int getType(Object icon) {
        return ((Icon) icon).getType();
    }
}
