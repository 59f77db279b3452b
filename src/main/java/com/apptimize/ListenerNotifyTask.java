/*
 * Pushes holder.outer.currentState to the listeners from getListeners in iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifyTask extends AbstractTask {

    final ListenerHolder holder;
    ListenerNotifyTask(ListenerHolder listenerHolder) {
        holder = listenerHolder;
    }

    @Override
    public void run() {
        // Read once before the loop; when it is nonzero, the loop stops after the first listener.
        int breakFlag = ScreenRoot.breakFlag;
        for (Iterator iterator = holder.outer.getListeners().iterator(); iterator.hasNext();) {
            Listener listener = (Listener) iterator.next();
            // State is read again for each listener, so a change made during one callback reaches
            // later listeners.
            listener.onUpdate(holder.outer.currentState);
            if(breakFlag != 0) break;
        }
    }
}
