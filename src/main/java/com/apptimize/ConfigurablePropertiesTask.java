package com.apptimize;

/**
 * Evaluates the owner's configurable properties and hands the result to the dispatcher.
 */
class ConfigurablePropertiesTask extends AbstractTask {
    final ConfigHost owner;

    ConfigurablePropertiesTask(ConfigHost host) {
        owner = host;
    }

    @Override
    public void run(){

        final boolean trackingEnabled = Config.trackingForced || ApptimizeManager.isTrackingEnabled(owner.configurableProperties);
        EventDispatcher.runSync(new ApplyTrackingTask(this,trackingEnabled));
    }
}
