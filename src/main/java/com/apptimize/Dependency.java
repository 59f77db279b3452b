package com.apptimize;

/**
 * A resource a payload needs fetched before it can be shown.
 */
class Dependency {
}
