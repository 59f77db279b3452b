package com.apptimize;

/**
 * A view property that a binding could not reach.
 */
class BindingException extends RuntimeException {
}
