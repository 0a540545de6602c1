package androidx.fragment.app;

import mojo.GlObject;

/**
 * Stand-in for a library holder of several roles; kind 5 wraps a framebuffer: c its GL object,
 * and the static d the id of the framebuffer bound now.
 */
public final class i_2 {
    public static int d;
    public final int kind;
    public Object c;

    public i_2(int kind) {
        this.kind = kind;
        if (kind == 5) c = new GlObject();
    }
}
