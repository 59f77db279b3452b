package com.apptimize;

public interface BinaryStore {


    SocketListener open();


    void close();


    void flush();


    void writeBytes(byte[] p0);


    void readBytes(byte[] p0);

}
