package androidx.core.graphics.drawable;

import android.graphics.drawable.Icon;

/**
 * Stand-in for AndroidX core's IconCompat under the short names the code calls: a is the type
 * (-1 for a wrapped platform Icon, 2 for a resource), b the wrapped object, c the resource id.
 */
public final class IconCompat {
    public int a = -1;
    public Object b;
    public int c;

    /** A resource icon. */
    public static IconCompat a(int resId) {
        IconCompat icon = new IconCompat();
        icon.a = 2;
        icon.b = "";
        icon.c = resId;
        return icon;
    }

    /** The resource id; only a resource icon has one. */
    public int b() {
        if (a == -1) {
            return ((Icon) b).getResId();
        }
        if (a != 2) {
            throw new IllegalStateException("called getResId() on " + this);
        }
        return c;
    }
}
