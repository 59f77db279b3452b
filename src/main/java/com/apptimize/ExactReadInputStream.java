package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream to enforce the read of an exact number of bytes
 */
public class ExactReadInputStream extends DataInputStream {

    private static final String errorFormat;
    static {
        char[] encryptedString = "".toCharArray();
        for (int keyIndex = 0, encryptedStringLength = encryptedString.length; encryptedStringLength > keyIndex; keyIndex++) {
            char tempChar = encryptedString[keyIndex];
            char encryptionChar;
            switch (keyIndex % 5) {
                case 0:
                    encryptionChar = 103;
                    break;
                case 1:
                    encryptionChar = 24;
                    break;
                case 2:
                    encryptionChar = 125;
                    break;
                case 3:
                    encryptionChar = 25;
                    break;
                default:
                    encryptionChar = 18;
                    break;
            }
            encryptedString[keyIndex] = (char) (tempChar ^ encryptionChar);
        }
        errorFormat = new String(encryptedString).intern();
    }

	public ExactReadInputStream(InputStream is) {
		super(is);
	}

	/**
	 * Attempts to read a full buffer of data, exactly as big as length.
     * @return an exactly-sized byte array
     * @throws IOException if the array could not be populated with exactly {@code length} bytes of data.
     */
	public byte[] readFully(int length) throws IOException {
		byte[] data = new byte[length];
		int totalRead = 0;

		// Loop until the buffer is full or the stream ends
		while(totalRead < length) {
			int read = read(data, totalRead, length - totalRead);
			if(read == -1 && EventQueue.guard == 0) {
				break;
			} else {
                totalRead += read;
            }
            if (EventQueue.guard != 0) {
                break;
            }
        }

		if(totalRead != length) {
			throw new IOException(String.format(errorFormat, totalRead, length));
		}

		return data;
	}
}
