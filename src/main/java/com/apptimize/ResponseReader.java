/*
 * Base for readers that turn an InputStream into a T. It keeps the ResourceLoader and four public
 * string slots, all null until a subclass sets them; the public constructor ignores its listener
 * argument.
 */
package com.apptimize;

import java.io.InputStream;

abstract class ResponseReader<T> {

    final ResourceLoader loader;
    public String first;
    public String second;
    public String third;
    public String fourth;
    
    private ResponseReader(ResourceLoader rl) {
        this.loader = rl;
        this.first = null;
        this.second = null;
        this.third = null;
        this.fourth = null;
    }

    public abstract T read(InputStream in);

    ResponseReader(ResourceLoader resourceLoader, ConnectionCaptureListener connectionCaptureListener) {
        this(resourceLoader);
    }
}
