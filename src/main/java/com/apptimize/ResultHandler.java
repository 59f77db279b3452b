/*
 * Notified when a task is added for or removed from a payload.
 */
package com.apptimize;

public interface ResultHandler {

    void onAdded(Payload runSource, AbstractTask callback);

    void onRemoved(Payload runSource, AbstractTask callback);
}
