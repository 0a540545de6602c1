package androidx.fragment.app;

import java.util.ArrayList;

/**
 * Stand-in for a library holder that plays several roles, as the code builds it:
 * u_2(name, builder, key) an API descriptor; u_2(kind, flag) an options holder with c and d (also
 * the holder of a Handler in d); u_2(object) a to-string helper filled by c(value, name);
 * u_2(first, second, kind, flag) a call body with a and b.
 */
public final class u_2 {
    public final int kind;
    public Object a;
    public Object b;
    public Object c;
    public Object d;

    public u_2(String name, Object clientBuilder, a0_2 clientKey) {
        this.kind = -1;
        this.a = name;
        this.b = clientBuilder;
        this.c = clientKey;
    }

    public u_2(int kind, boolean flag) {
        this.kind = kind;
    }

    public u_2(Object target) {
        this.kind = -2;
        this.a = target.getClass().getSimpleName();
        this.b = new ArrayList<String>();
    }

    public u_2(Object first, Object second, int kind, boolean flag) {
        this.kind = kind;
        this.a = first;
        this.b = second;
    }

    /** Adds "name=value" to the to-string helper. */
    public u_2 c(Object value, String name) {
        ((ArrayList<String>) b).add(name + "=" + value);
        return this;
    }

    /** The helper's text, as in "AchievementEntity{Id=a, Type=1}". */
    @Override
    public String toString() {
        if (kind != -2) return super.toString();
        return a + "{" + String.join(", ", (ArrayList<String>) b) + "}";
    }
}
