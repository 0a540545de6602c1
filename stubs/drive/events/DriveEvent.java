package drive.events;

/** Stand-in for the Drive API's event interface. */
public interface DriveEvent {
    int getEventType();
}
