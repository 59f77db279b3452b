package com.apptimize;

/*  Hands the wrapped task to the task executor.  */
final class PostRunnable implements Runnable {

    final AbstractTask runnable;
    PostRunnable(AbstractTask task) {
        runnable = task;
    }

    @Override
    public void run() {
        TaskExecutor.run(MainThreadPoster.TAG, runnable);
    }
}
