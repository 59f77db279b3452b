/*
 * Attempts the ResourceLoader's initialization up to twice while the environment's storage is
 * enabled, warning and calling onInitFailed when no attempt succeeds, then calls finishInit. When
 * storage is disabled it returns at once, so neither onInitFailed nor finishInit runs.
 */
package com.apptimize;

class RetryInitTask extends AbstractTask {
    private static final String retryMessage;

    static {
        // Decodes the obfuscated log message.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        retryMessage = new String(chars).intern();
    }

    final ResourceLoader owner;
    final SettingsProvider env;

    RetryInitTask(ResourceLoader host, SettingsProvider tracker) {
        this.owner = host;
        this.env = tracker;
    }

    @Override
    public void run(){
        final int test = Constants.singlePass;
        // Only try while the environment's storage is enabled
        if (!env.getStorage().isEnabled()){
            return;
        }

        final int maxRetryCount = 2;
        boolean success = false;

        // With singlePass 0 the loop stops at the first success, so a first-try success costs one
        // tryInit call and two failures cost two; a nonzero singlePass allows only one attempt.
        for (int i = 0; i < maxRetryCount; i++){
            if (this.owner.tryInit()){
                success = true;
                if (test == 0) break;
            }
            if (test != 0) break;
        }

        // finishInit below runs after both success and failure.
        if (!success) {
            Logger.warn(ResourceLoader.logTag, retryMessage);
            this.owner.onInitFailed();
        }

        this.owner.finishInit();
    }
}
