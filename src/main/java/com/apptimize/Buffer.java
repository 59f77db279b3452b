package com.apptimize;

/**
 * The settings provider's own buffer, made when none is handed in.
 */
class Buffer {
}
