/*
 * Singleton dispatcher: submit runs a task's execute on a pool of four threads and then posts
 * delivery to the main looper. Each task is kept in pending until delivery, so cancelAll can reach
 * it. Objects that are not HttpTask instances are dropped without effect.
 */
package com.taldelin.core.service.manager;

import android.os.Handler;
import android.os.Looper;

import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.HttpTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's requests and tasks on background threads and delivers each response to its
 * listener on the main looper. Anything else submitted (the session and account events) has no
 * subscriber and is ignored.
 */
public class ServiceManager {
	private static ServiceManager instance;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final Set<HttpTask> pending = Collections.synchronizedSet(new HashSet<HttpTask>());

	public static synchronized ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	public void submit(Object request) {
		if (!(request instanceof HttpTask)) {
			return;
		}
		final HttpTask task = (HttpTask) request;
		// Added before the task is queued, so a cancelAll issued while it waits or runs still
		// cancels it.
		pending.add(task);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final ServiceResponse response = task.execute();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Removal and delivery both run on the main thread; a cancelled task is
						// removed and deliver returns without calling its listener.
						pending.remove(task);
						task.deliver(response);
					}
				});
			}
		});
	}

	/** Cancels every task that has not delivered yet. */
	public void cancelAll() {
		// Iterating a synchronized set needs its lock held; after the clear, tasks still running
		// stay cancelled and are simply no longer tracked.
		synchronized (pending) {
			for (HttpTask task : pending) {
				task.cancel();
			}
			pending.clear();
		}
	}
}
