package app.transport;

import tasks.Task;

/** Stand-in for Play services' OnCompleteListener. */
public interface OnTaskComplete {
    void onComplete(Task task);
}
