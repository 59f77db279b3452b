package com.apptimize;

/**
 * Where an update the dashboard hears of came from.
 */
enum UpdateOrigin {
    SOCKET,
    LOCAL
}
