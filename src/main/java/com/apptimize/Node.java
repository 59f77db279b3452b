package com.apptimize;

/**
 * Something the SDK keeps or reads: a config node, an event, a stored record.
 */
interface Node {
}
