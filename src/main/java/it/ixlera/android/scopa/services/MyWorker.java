/*
 * A WorkManager worker whose doWork logs one debug line and reports success at once, with no other
 * work and no retry or failure path.
 */
package it.ixlera.android.scopa.services;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {

	public MyWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public ListenableWorker.Result doWork() {
		Log.d(TAG, "Performing long running task in scheduled job");
		return ListenableWorker.Result.success();
	}

	private static final String TAG = "MyWorker";
}
