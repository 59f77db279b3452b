/*
 * Registers a test run listener taken from its DispatchTestRunListenerTask, both on the running
 * instance when one exists and in the static testRunListeners collection. The call guard's log
 * call decides first: a true result skips both registrations.
 */
package com.apptimize;

/**
 * Registers the owner's test run listener with the running instance and the listener list,
 * unless the call guard skips the call.
 */
class TestRunListenerNotifier extends AbstractTask {
    private static final String logMessage;
    final DispatchTestRunListenerTask owner;

    static {
        // Decodes the obfuscated log message.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logMessage = new String(chars).intern();
    }

    TestRunListenerNotifier(DispatchTestRunListenerTask host) {
        owner = host;
    }

    @Override
    public void run(){
        // No call guard means registration always proceeds.
        if (Apptimize.callGuard == null || !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logMessage))
        {
            if (Apptimize.instance != null) {
                Apptimize.instance.addTestRunListener(owner.listener);
            }
            // Added even when Apptimize.instance is null, so the listener is kept in the static
            // collection with no instance to attach to.
            Apptimize.testRunListeners.add(owner.listener);
        }
    }
}
