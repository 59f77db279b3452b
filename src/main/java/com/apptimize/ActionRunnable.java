/*
 * Runs on the clipboard thread. It gets the system clipboard through that thread's context and
 * stores the primary clip's first item in the thread's shared reference, where the thread's holder
 * can read it.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the first item of the primary clip into the clipboard thread's result.
 */
class ActionRunnable implements Runnable {
    private final ClipboardThread thread;

    ActionRunnable(ClipboardThread thread) {
        this.thread = thread;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) thread.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // With no clipboard service, no clip or a clip with no items, the reference is not touched
        // and keeps whatever it held before.
        if (clip != null && clip.getItemCount() > 0) {
            thread.clipRef.set(clip.getItemAt(0));
        }
    }
}
