package com.google.android.play.core.review;

import android.content.Context;

import app.status.ResolutionResult;

import tasks.Task;

/**
 * Stand-in for Play Core's review manager. No store review is to be had here, so the review info
 * it gives is the no-op one (alreadyResolved): no dialog is shown.
 */
public final class ReviewManager {
    public final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager(context);
    }

    /** A task that has completed with the review info. */
    public Task requestReviewFlow() {
        Task task = new Task();
        task.setResult(new ResolutionResult(null, true));
        return task;
    }
}
