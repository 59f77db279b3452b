package com.apptimize;

/**
 * Hands a callback task for the owner to the task executor.
 */
class RegisterCallbackTask extends AbstractTask {
    final CallbackHost owner;

    RegisterCallbackTask(CallbackHost host) {
        this.owner = host;
    }

    @Override
    public void run(){
        TaskExecutor.execute(CallbackHost.handler, new CallbackTask(this));
    }
}
