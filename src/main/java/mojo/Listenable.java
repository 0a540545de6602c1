/*
 * Keeps listeners in a growable array and sends each event to them in order, passing itself as
 * source; its own handleEvent ignores events.
 */
package mojo;

/** An object that others listen to: dispatchEvent calls every listener's handleEvent. */
public class Listenable extends Base implements EventListener {
    public EventListener[] listeners;
    public int listenerCount;

    public void addListener(EventListener listener) {
        // Starts at two slots and doubles when full; a listener added twice hears each event
        // twice.
        if (listeners == null) listeners = new EventListener[2];
        else if (listenerCount == listeners.length) listeners = java.util.Arrays.copyOf(listeners, listenerCount * 2);
        listeners[listenerCount++] = listener;
    }

    public void removeListener(EventListener listener) {
        // Searching from the end removes only the last copy of a duplicate; later entries shift
        // down.
        for (int i = listenerCount - 1; i >= 0; i--) {
            if (listeners[i] == listener) {
                System.arraycopy(listeners, i + 1, listeners, i, --listenerCount - i);
                listeners[listenerCount] = null;
                return;
            }
        }
    }

    public void removeAllListeners() {
        if (listeners != null) java.util.Arrays.fill(listeners, null);
        listenerCount = 0;
    }

    /** Listeners added or removed while dispatching take effect from the next event. */
    public void dispatchEvent(int code, Object data) {
        int count = listenerCount;
        if (count == 0) return;
        // The clone and fixed count keep removals or additions during dispatch from changing this
        // loop.
        EventListener[] current = listeners.clone();
        for (int i = 0; i < count; i++) current[i].handleEvent(code, this, data);
    }

    public void handleEvent(int code, Object source, Object data) {
    }
}
