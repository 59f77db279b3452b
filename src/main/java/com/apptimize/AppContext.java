package com.apptimize;

/**
 * Where the SDK reports its own diagnostics (errors, device listings, class and certificate problems).
 */
class AppContext {
}
