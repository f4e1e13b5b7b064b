// Stand-in for com.google.android.play.core.tasks.Task (Play Core, not served): the outcome of an asset-pack call
// whose work is already done, handed to each listener as it is added.
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final ResultT result;

    private Task(ResultT result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        listener.onSuccess(result);
        return this;
    }

    /**
     * Never called, since no task here fails.
     */
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
