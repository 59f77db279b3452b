/*
 * When run, passes its single android.os.Message straight to the owning MessageHost's dispatch
 * method without inspecting it.
 */
package com.apptimize;

import android.os.Message;

/**
 * Hands a message to the owning host.
 */
class ForwardMessageTask extends AbstractTask {
    final MessageHost owner;
    final Message msg;

    ForwardMessageTask(MessageHost host, Message message) {
        owner = host;
        this.msg = message;
    }

    @Override
    public void run(){
        owner.dispatch(msg);
    }
}
