/*
 * Checked exception that holds only a message.
 */
package com.apptimize;

public class MessageException extends Exception {

    public MessageException(final String message) {
        super(message);
    }
}
