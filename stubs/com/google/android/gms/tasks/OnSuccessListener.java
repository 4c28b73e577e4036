// Stand-in for play-services-tasks (Google Maven only).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
