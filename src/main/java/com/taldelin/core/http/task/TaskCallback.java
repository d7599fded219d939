package com.taldelin.core.http.task;

/**
 * Marks an object that a {@link com.taldelin.core.service.TaskService} reports its tasks to.
 */
public interface TaskCallback {
}
