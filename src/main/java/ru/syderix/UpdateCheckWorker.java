/*
 * Runs the update check, then the server catalog refresh unless the work was stopped; either
 * step's failure is ignored, and success is returned in every case.
 */
package ru.syderix;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Background update check followed by a server catalog refresh. */
public class UpdateCheckWorker extends Worker {
	public UpdateCheckWorker(Context context, WorkerParameters parameters) {
		super(context, parameters);
	}

	@Override public ListenableWorker.Result doWork() {
		try { Updates.check(getApplicationContext()); }
		catch (Exception ignored) {}
		if (!isStopped()) try { ServerCatalog.fetch(); } catch (Exception ignored) {}
		return ListenableWorker.Result.success();
	}
}
