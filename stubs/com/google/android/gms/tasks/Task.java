/*
 * Stand-in for Google Play services' Task: the stand-in clients finish their work at once, so a
 * task is already complete and runs each listener as it is added.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public boolean isSuccessful() {
        // Always true here; a real Task may be incomplete or failed.
        return true;
    }

    public T getResult() {
        return result;
    }
}
