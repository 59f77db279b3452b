package com.apptimize;

/**
 * Matches selector steps on their attributes alone.
 */
class DefaultComparator extends BindingContext {
}
