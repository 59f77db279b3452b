package com.apptimize;

/**
 * Flushes the owner's flusher if the environment's storage is enabled.
 */
class FlushIfEnabledTask extends AbstractTask {
    final EnvHost owner;
    final SettingsProvider env;

    FlushIfEnabledTask(EnvHost host, SettingsProvider tracker) {
        owner = host;
        env = tracker;
    }

    @Override
    public void run(){
        if (!env.getStorage().isEnabled()){
            return;
        }

        if (this.owner.flusher != null){
            this.owner.flusher.flush();
        }
    }
}
