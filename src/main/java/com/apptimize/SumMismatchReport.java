/*
 * Holds one metric whose sum differs between processes: the broadcaster it came from, the test,
 * metric and tag names, and both sums. toString renders it for logs.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * A metric whose sum in another process differs from this process's.
 */
class SumMismatchReport {
    final MessengerBroadcaster source;
    final String testName;
    final String metricName;
    final Object[] tagNames;
    final long externalSum;
    final long internalSum;

    SumMismatchReport(MessengerBroadcaster source, String testName, String metricName, Object[] tagNames,
                      long externalSum, long internalSum) {
        this.source = source;
        this.testName = testName;
        this.metricName = metricName;
        this.tagNames = tagNames;
        this.externalSum = externalSum;
        this.internalSum = internalSum;
    }

    @Override
    public String toString() {
        // Example: test "t", metric "m", tags [a, b] and sums 5 and 3 give "t/m[a, b]: 5
        // elsewhere, 3 here"; null tags print as "null".
        return testName + "/" + metricName + Arrays.toString(tagNames) + ": " + externalSum + " elsewhere, "
                + internalSum + " here";
    }
}
