package api;

/** Stand-in for Play services' connection-failed listener (the code only passes it on). */
public interface ConnectionFailedListener {
}
