// Stand-in for play-services-tasks (Google Maven only).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
