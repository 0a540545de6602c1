/*
 * One class serves two unrelated jobs, chosen by mode. As a task listener it drives an in-app
 * confirmation dialog. As a database function it lists transport contexts. In mode 1, a successful
 * task's resolution result either yields an already-finished task or launches the Play Core dialog
 * activity, whose result receiver completes a new task. A mode-2 instance is then attached to that
 * task. MainActivity.dialogShown is set before the dialog and cleared by the mode-2 listener.
 */
package app.transport;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Base64;

import androidx.fragment.app.u_2;

import app.billing.ServiceHolder;
import app.runtime.RuntimeBase;
import app.status.ResolutionResult;
import app.status.ResultReceiverStub;
import app.status.StatusResult;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import factories.ServiceHolderFactory;

import java.util.ArrayList;

import mojo.Platform;

import net.hexage.redcon.MainActivity;

import priority.PriorityConverter;

import tasks.DbFunction;
import tasks.Task;
import tasks.TaskCompletionSource;

public final class TransportContextLoader implements OnTaskComplete, DbFunction {
    public final int mode;

    public TransportContextLoader(int i) {
        this.mode = i;
    }

    @Override
    public final void onComplete(Task task) {
        // Mode 1 handles the original result. Every other mode, including the 2 used for the
        // chained listener, only clears the dialog flag.
        switch (this.mode) {
            case 1:
                Task task2 = null;
                // A failed task returns here without touching dialogShown.
                if (task.isSuccessful()) {
                    StatusResult statusResult = (StatusResult) task.getResult();
                    Activity activity = Platform.activity;
                    MainActivity.dialogShown = true;
                    u_2 managerDueFragment = RuntimeBase.handlerOwner;
                    ResolutionResult resolutionResult = (ResolutionResult) statusResult;
                    // When no confirmation is needed, a task holding a null result is created, so
                    // the same mode-2 listener is still attached below.
                    if (resolutionResult.alreadyResolved) {
                        task2 = new Task();
                        task2.setResult(null);
                    } else {
                        Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                        intent.putExtra("confirmation_intent", resolutionResult.intent);
                        intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                        // The receiver is built from the handler in handlerOwner.d and a fresh
                        // completion source; that source's task is what the chained listener waits
                        // on.
                        intent.putExtra("result_receiver", new ResultReceiverStub((Handler) managerDueFragment.d, taskCompletionSource));
                        activity.startActivity(intent);
                        task2 = taskCompletionSource.task;
                    }
                    if (task2 != null) {
                        task2.addOnCompleteListener(new TransportContextLoader(2));
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity.dialogShown = false;
                return;
        }
    }

    @Override
    public final Object apply(Object obj) {
        // The join against events keeps only contexts referenced by at least one event row.
        // DISTINCT drops repeats when a context has several events.
        Cursor rawQuery = ((SQLiteDatabase) obj).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
        try {
            ArrayList arrayList = new ArrayList();
            while (rawQuery.moveToNext()) {
                ServiceHolder holder = ServiceHolderFactory.create();
                holder.setBackendName(rawQuery.getString(1));
                // The priority column is converted through PriorityConverter rather than stored as
                // the raw int.
                holder.tertiary = PriorityConverter.fromInt(rawQuery.getInt(2));
                String encodedExtras = rawQuery.getString(3);
                byte[] extras = null;
                // A null extras column stays null. Non-null text is decoded with Base64 default
                // flags.
                if (encodedExtras != null) {
                    extras = Base64.decode(encodedExtras, 0);
                }
                holder.secondary = extras;
                arrayList.add(holder.build());
            }
            return arrayList;
        } finally {
            rawQuery.close();
        }
    }
}
