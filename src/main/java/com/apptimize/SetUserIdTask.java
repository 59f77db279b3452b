/*
 * Applies a new user id through the EventSender: with storage enabled it flushes and passes the id
 * to notifySessionId, otherwise it saves the id in the tracker's pending store under a fixed key.
 */
package com.apptimize;

/**
 * Sets the user id.
 */
class SetUserIdTask extends AbstractTask {
    private static final String userIdKey;

    static {
        // Decodes the obfuscated key.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        userIdKey = new String(chars).intern();
    }

    final String userId;
    final EventSender parent;

    SetUserIdTask(EventSender sender, String userId) {
        this.parent = sender;
        this.userId = userId;
    }

    @Override
    public void run() {
         // flush runs before notifySessionId receives the new id, so whatever flush handles is
         // processed under the previous id.
         if (parent.tracker.environment.getStorage().isEnabled()) {
            parent.flush();
            parent.notifySessionId(this.userId);
            // With DebugFlags.fallThrough true the id is also saved to the pending store after
            // being applied.
            if (!DebugFlags.fallThrough) {
                return;
            }
        }
        parent.tracker.pendingStore.save(userIdKey, this.userId);
    }
}
