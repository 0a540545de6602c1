package priority;

import events.Priority;

/** Stand-in for datatransport's priority mapping: 0 DEFAULT, 1 VERY_LOW, 2 HIGHEST. */
public final class PriorityConverter {
    public static Priority fromInt(int value) {
        Priority[] all = Priority.values();
        if (value < 0 || value >= all.length) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return all[value];
    }
}
