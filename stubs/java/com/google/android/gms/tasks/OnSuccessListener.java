package com.google.android.gms.tasks;

/** Stand-in for the Google Play services Tasks API: a task listener. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
