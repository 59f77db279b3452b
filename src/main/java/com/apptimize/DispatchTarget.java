/*
 * A single-valued enum: CONFIG is its only constant.
 */
package com.apptimize;

/**
 * Which part of the SDK a dispatched report concerns.
 */
enum DispatchTarget {
    CONFIG
}
