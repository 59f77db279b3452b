/*
 * Public static entry point that only delegates startup to Apptimize.start().
 */
package com.apptimize;

public class ApptimizeStarter {

    public static void start() {
        Apptimize.start();
    }
}
