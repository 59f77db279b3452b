/*
 * Says which side sets a kind of attribute, and so which side wins when names collide.
 */
package com.apptimize;

/**
 * Who sets a kind of attribute: the app for its user, or the SDK.
 */
enum AttributeScope {
    USER,
    SDK
}
