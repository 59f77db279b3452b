/*
 * Decodes Base64 text into bytes with Android's default flags.
 */
package com.apptimize;

import android.util.Base64;

/**
 * Turns an encoded binary blob back into its bytes.
 */
final class BlobDecoder {
    private BlobDecoder() {
    }

    static byte[] decode(String blob) {
        // Android's Base64.decode throws IllegalArgumentException on malformed input.
        return Base64.decode(blob, Base64.DEFAULT);
    }
}
