/*
 * Lets callers register a TaskCallback and fetch a TaskDescriptor by position.
 */
package com.taldelin.core.service;

import com.taldelin.core.http.task.TaskCallback;
import com.taldelin.core.http.task.TaskDescriptor;

public interface TaskService {
    void addTaskCallback(TaskCallback callback);

    TaskDescriptor getTask(int position);
}
