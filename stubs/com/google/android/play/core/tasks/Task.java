// Stand-in for Play Core's Task (served by no registry here): a task that is already complete, with
// a result or an exception. A listener added to it runs at once.
package com.google.android.play.core.tasks;

public class Task<ResultT> {

    private final ResultT mResult;
    private final Exception mException;

    Task(ResultT result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<ResultT>(result, null);
    }

    public static <ResultT> Task<ResultT> forException(Exception exception) {
        return new Task<ResultT>(null, exception);
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public ResultT getResult() {
        if (mException != null) {
            // Play Core throws RuntimeExecutionException here; this class throws a plain
            // RuntimeException wrapping the cause.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (isSuccessful()) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful()) {
            listener.onFailure(mException);
        }
        return this;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
