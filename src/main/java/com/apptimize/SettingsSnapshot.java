package com.apptimize;

/**
 * Whether the SDK's storage may be used, and from which thread.
 */
class SettingsSnapshot {
}
