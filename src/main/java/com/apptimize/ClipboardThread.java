/*
 * A thread that keeps a Context and an AtomicReference. When started, it builds an ActionRunnable
 * around itself and hands it to TaskExecutor.runWithMessage, together with MainThreadPoster.TAG
 * and a tag string computed once when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardThread extends Thread {
    final Context ctx;
    final AtomicReference clipRef;
    /**
     * The static block below builds this tag once. Each character of the source is XORed with a
     * five-entry key, chosen by the character's index modulo 5, and the result is interned.
     */
    private static final String clipboardTag;
    static {
        char[] chars = ""
                .toCharArray();
        int length;
        int i = (length = chars.length) == 1 ? 0 : 1;
        int i2 = 0;
        String intern;
        while (true) {
            if (i == 0) {
                char[] chars_ = chars;
                int chars_i = i2;
                while (true) {
                    char c = chars_[chars_i];
                    char c2;
                    switch (i2 % 5) {
                        case 0:
                            c2 = 15;
                            break;
                        case 1:
                            c2 = 'i';
                            break;
                        case 2:
                            c2 = 'x';
                            break;
                        case 3:
                            c2 = '7';
                            break;
                        default:
                            c2 = 20;
                            break;
                    }
                    chars_[chars_i] = (char) (c ^ c2);
                    i2 += 1;
                    if (length == 0) {
                        chars_ = chars;
                        chars_i = length;
                    } else {
                        break;
                    }
                }
                i = 1;
            } else if (length > i2) {
                i = 0;
            } else {
                intern = new String(chars).intern();
                break;
            }
        }
        clipboardTag = intern;
    }

    ClipboardThread(Context ctx, AtomicReference ref) {
        super();
        this.ctx = ctx;
        this.clipRef = ref;
    }

    @Override
    public void run() {
        // run does no work of its own. It passes the runnable and the two tags to TaskExecutor,
        // and whatever ActionRunnable does with this thread's fields happens from there.
        TaskExecutor.runWithMessage(MainThreadPoster.TAG, new ActionRunnable(this), clipboardTag);
    }
}
