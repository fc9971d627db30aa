/*
 * A WorkManager worker whose doWork only writes a debug log line and reports success, so each
 * scheduled run completes at once without doing other work.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Returning success marks the run finished, so WorkManager does not retry it.
        SmartLog.d("NotificationWorker", "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }
}
