package app.status;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import tasks.TaskCompletionSource;

/** Stand-in for Play Core's receiver of the dialog's end: any result completes the task. */
public final class ResultReceiverStub extends ResultReceiver {
    public final TaskCompletionSource source;

    public ResultReceiverStub(Handler handler, TaskCompletionSource source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (!source.task.complete) source.setResult(null);
    }
}
