/*
 * Small static helpers: reading a stream to its end, turning a collection into bytes that don't
 * depend on its order, feeding bytes to a checksum, and splitting text into lines.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.Checksum;

/**
 * Static helpers on streams and bytes.
 */
final class StreamUtil {

    private StreamUtil() {
    }

    // Reads the stream to its end.
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads in 8192-byte chunks until read returns -1; the stream is left open for the caller
        // to close.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // The items in a stable order, one a line, so that equal collections give equal bytes.
    static byte[] toBytes(Collection<?> items) {
        List<String> lines = new ArrayList<String>();
        for (Object item : items) {
            // String.valueOf turns a null item into the text null instead of throwing.
            lines.add(String.valueOf(item));
        }
        // Sorting makes the bytes independent of iteration order: items 3, 1, 2 give 1, newline,
        // 2, newline, 3, and an empty collection gives zero bytes. The sort compares strings, so
        // 10 comes before 9.
        Collections.sort(lines);
        return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
    }

    static void update(Checksum checksum, byte[] bytes) {
        // Feeds the whole array, starting at offset 0.
        checksum.update(bytes, 0, bytes.length);
    }

    // A multi-line text as its list of lines.
    static List<String> convert(String text) {
        // Splits on LF or CRLF; split drops trailing empty strings, so a final newline adds no
        // empty line, and the list is fixed-size, so adding or removing throws
        // UnsupportedOperationException.
        return Arrays.asList(text.split("\r?\n"));
    }
}
