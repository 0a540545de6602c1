package notification;

/** Stand-in for AndroidX NotificationCompat.Builder's text limit: at most 5120 characters. */
public final class NotificationBuilder {
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }
}
