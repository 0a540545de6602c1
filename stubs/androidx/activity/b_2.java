package androidx.activity;

/** Stand-in for AndroidX activity's menu-invalidation callback, the owner of a menu host. */
public interface b_2 extends Runnable {
}
