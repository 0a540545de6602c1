package app.status;

/** Stand-in for Play Core's base of request results. */
public abstract class StatusResult {
}
