package tasks;

import app.transport.OnTaskComplete;

import java.util.ArrayList;

import listeners.FailureListener;
import listeners.SuccessListener;

/**
 * Stand-in for Play services' Task. It completes once, with a result or an exception, and then
 * calls its listeners in the order they were added; a listener added later is called at once.
 */
public class Task {
    public boolean complete;
    public Object result;
    public Exception exception;
    final ArrayList<SuccessListener> successListeners = new ArrayList<>();
    final ArrayList<FailureListener> failureListeners = new ArrayList<>();
    final ArrayList<OnTaskComplete> completeListeners = new ArrayList<>();

    public Task onSuccess(SuccessListener listener) {
        successListeners.add(listener);
        if (complete) notifyListeners();
        return this;
    }

    public Task onFailure(FailureListener listener) {
        failureListeners.add(listener);
        if (complete) notifyListeners();
        return this;
    }

    public Task addOnCompleteListener(OnTaskComplete listener) {
        completeListeners.add(listener);
        if (complete) notifyListeners();
        return this;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public Object getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // Wraps the failure in a plain RuntimeException, where Play services throws
        // RuntimeExecutionException.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public void setResult(Object result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, exception);
    }

    void finish(Object result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.complete = true;
        this.result = result;
        this.exception = exception;
        notifyListeners();
    }

    /**
     * Listeners run at once on the calling thread, unlike Play services, which posts them to the
     * main thread by default.
     */
    void notifyListeners() {
        if (exception == null) {
            for (SuccessListener l : successListeners) l.writeData(result);
        } else {
            for (FailureListener l : failureListeners) l.onFailure(exception);
        }
        successListeners.clear();
        failureListeners.clear();
        ArrayList<OnTaskComplete> done = new ArrayList<>(completeListeners);
        completeListeners.clear();
        for (OnTaskComplete l : done) l.onComplete(this);
    }
}
