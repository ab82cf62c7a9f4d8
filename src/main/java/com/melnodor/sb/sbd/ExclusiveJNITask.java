package com.melnodor.sb.sbd;

import com.melnodor.sb.util.Msg;

public class ExclusiveJNITask implements Runnable {
    private int _taskId;

    /**
     * @param taskId The ID of the native task to run.
     */
    public ExclusiveJNITask(int taskId) {
        _taskId = taskId;
    }

    @Override
    public void run() {
        Msg.debug("Running task {0} in thread {1}", String.valueOf(_taskId), Thread.currentThread().getName());
        // Runs on the calling thread, the executor's worker when this task is submitted to one.
        ExclusiveJNITask.runTask(_taskId);
    }

    /**
     * Runs the native task with the given ID on the calling thread.
     */
    public static native void runTask(int taskId);
}
