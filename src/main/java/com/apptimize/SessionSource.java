package com.apptimize;

/**
 * The SDK's clock and scheduling for its session work.
 */
class SessionSource {
}
