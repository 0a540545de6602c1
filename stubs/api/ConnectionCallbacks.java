package api;

/** Stand-in for Play services' connection callbacks (the code only passes them on). */
public interface ConnectionCallbacks {
}
