/*
 * Exposes the TransactionTooLargeException class object through a public static field.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class TransactionErrorHolder {
    public static Class<TransactionTooLargeException> transactionErrorClass = TransactionTooLargeException.class;
}
