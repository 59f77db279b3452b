/*
 * Picks between queuing an event for the next batch and sending it at once.
 */
package com.apptimize;

/**
 * When a new event is sent: with the next batch, or at once.
 */
enum SendPolicy {
    BATCHED,
    IMMEDIATE
}
