/*
 * Holds the context, session source, snapshot and buffer used for settings work, and tracks per
 * thread whether a settings pass is running. enter marks the start of a pass and throws if the
 * same thread is already inside one. dispatch clears the mark and runs the registered listeners in
 * order, so on a given thread enter must come before dispatch.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class SettingsProvider {

    public static boolean debugEnabled;

    private static final String REENTRANT_ERROR = decode("");

    private AppContext context;
    private SessionSource settings;
    private SettingsSnapshot storage;
    private Buffer buffer;
    /**
     * The flag is a ThreadLocal, so each thread has its own value, with its initial value supplied
     * by FlagThreadLocal. enter and isRunning unbox it, so that value must not be null.
     */
    private ThreadLocal<Boolean> inProgress = new FlagThreadLocal(this);
    private List<AbstractTask> listeners = new ArrayList<AbstractTask>();

    public SettingsProvider(AppContext context, SessionSource settings, SettingsSnapshot storage) {
        // This passes a null buffer, so the full constructor creates a fresh Buffer.
        this(context, settings, storage, null);
    }

    public SettingsProvider(AppContext context, SessionSource settings, SettingsSnapshot storage, Buffer buffer) {
        final boolean D = SettingsProvider.debugEnabled;
        this.context = context;
        this.settings = settings;
        this.storage = storage;
        this.buffer = buffer != null ? buffer : new Buffer();
        // When AbstractTask.flag is set, the constructor flips the static debugEnabled from the
        // value it had on entry. This changes state shared by every provider.
        if(AbstractTask.flag)
            SettingsProvider.debugEnabled = !D;
    }

    public AppContext getContext() {
        return this.context;
    }

    public SessionSource getSettings() {
        return this.settings;
    }

    public SettingsSnapshot getStorage() {
        return this.storage;
    }

    public Buffer getBuffer() {
        return this.buffer;
    }

    public void enter() {
        if (inProgress.get()) {
            throw new IllegalStateException(REENTRANT_ERROR);
        }
        inProgress.set(true);
    }

    public void dispatch() {
        final boolean D = SettingsProvider.debugEnabled;
        // The flag is cleared before the listeners run, so a listener may call enter on this
        // thread without getting the exception.
        inProgress.set(false);
        for(AbstractTask listener : listeners) {
            listener.run();
            // When debugEnabled was set at the start of the call, only the first listener runs.
            if(D)
                break;
        }
    }

    public boolean isRunning() {
        return inProgress.get();
    }

    public void addListener(AbstractTask callback) {
        // Listeners run in insertion order, and a callback added twice runs twice.
        listeners.add(callback);
    }

    // Reverses the per-character XOR applied to the stored string
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
