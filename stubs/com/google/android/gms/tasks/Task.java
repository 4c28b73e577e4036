// Stand-in for play-services-tasks (Google Maven only): the task type.
package com.google.android.gms.tasks;

public abstract class Task<T> {
}
