/*
 * Two-valued enum: ON has ordinal 0 and OFF has ordinal 1.
 */
package com.apptimize;

/**
 * On or off.
 */
enum Kind {
    ON,
    OFF
}
