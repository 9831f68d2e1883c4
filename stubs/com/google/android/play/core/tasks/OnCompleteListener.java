// Stand-in for Play Core's task listener (served by no registry here).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {

    void onComplete(Task<ResultT> task);
}
