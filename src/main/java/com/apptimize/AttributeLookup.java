/*
 * Gives a fresh map of device and app attributes on each fetch.
 */
package com.apptimize;

import java.util.Map;

/**
 * Reads the attributes the SDK knows about the device and app at this moment.
 */
interface AttributeLookup {
    Map<String, Object> fetch();
}
