package mojo;

/** Receives the events that a Listenable dispatches: code, the sender and its data. */
public interface EventListener {
    void handleEvent(int code, Object source, Object data);
}
