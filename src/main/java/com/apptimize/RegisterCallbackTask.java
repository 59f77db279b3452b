package com.apptimize;

/**
 * Hands a callback task for the owner to the task executor.
 */
class RegisterCallbackTask extends AbstractTask {
    final ApptimizeCore owner;

    RegisterCallbackTask(ApptimizeCore host) {
        this.owner = host;
    }

    @Override
    public void run(){
        TaskExecutor.run(ApptimizeCore.TAG, new CallbackTask(this));
    }
}
