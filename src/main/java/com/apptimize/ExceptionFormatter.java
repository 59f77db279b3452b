/*
 * Turns a throwable into text by passing it to ObjectUtil.describe.
 */
package com.apptimize;

final class ExceptionFormatter {
    private ExceptionFormatter() {
    }

    static String format(Throwable throwable) {
        return ObjectUtil.describe(throwable);
    }
}
