/*
 * Declares opening, closing, flushing, and byte-array writing and reading for a store.
 */
package com.apptimize;

public interface BinaryStore {


    SocketListener open();


    void close();


    void flush();


    void writeBytes(byte[] bytes);


    void readBytes(byte[] bytes);

}
