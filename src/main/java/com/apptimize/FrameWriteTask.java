/*
 * Writes one prepared frame to the socket client's socket and flushes it; write errors go to the
 * client's listener instead of being thrown.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends AbstractTask {

    final SocketClient client;
    final byte[] frame;
    FrameWriteTask(SocketClient socketClient, byte[] bytes) {
        client = socketClient;
        frame = bytes;
    }

    @Override
    public void run() {
        try {
            // The null check and the write run under socketLock, so other code holding that lock
            // cannot interleave with them.
            synchronized (client.socketLock) {
                if(client.socket==null) {
                    // With no socket, the frame is dropped and no error is reported.
                    return;
                }
                OutputStream out = client.socket.getOutputStream();
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            client.listener.onError(e);
        } catch (RuntimeException e) {
            // Runtime failures are reported through onError too, so the task never throws from
            // run.
            client.listener.onError(e);
        }
    }
}
