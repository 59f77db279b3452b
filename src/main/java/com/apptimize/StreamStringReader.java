/*
 * A ResponseReader that reads a whole response stream into a String. The constructor passes the
 * loader to the superclass with a null second argument. It then sets the inherited first, third
 * and fourth fields from the URL, the header and a table string. read buffers all bytes with
 * StreamUtil.readAll and decodes them with the charset named by another table string.
 */
package com.apptimize;

import java.io.InputStream;

class StreamStringReader extends ResponseReader<String> {
    final ResourceLoader resourceLoader;

    public StreamStringReader(ResourceLoader resourceLoader, String requestUrl, String requestHeader) {
        super(resourceLoader, null);
        this.resourceLoader = resourceLoader;
        this.first = requestUrl;
        this.third = requestHeader;
        this.fourth = STRINGS[1];
    }

    @Override
    public String read(InputStream inputStream) {
        // Any failure, including a checked UnsupportedEncodingException from the String
        // constructor or whatever readAll throws, goes out through sneakyThrow unchanged, so
        // callers see the original type though read declares no checked exceptions.
        try {
            byte[] e = StreamUtil.readAll(inputStream);
            return new String(e, STRINGS[0]);
        } catch(Throwable throwable) {
            throw StreamStringReader.<RuntimeException>sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no ClassCastException occurs; the
        // RuntimeException return type exists only so the caller can write throw before the call
        // and the compiler treats that path as ending.
        throw (T) thrown;
    }

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 99;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
