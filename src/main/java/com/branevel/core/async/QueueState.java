package com.branevel.core.async;

/**
 * The idea of queue is to provide an asynchronous way of
 * working in the background with units of work items.
 *
 */
enum QueueState {
    Initialized,  // the state of waiting for the start action
    Starting,     // the state of starting - can be queuing work
    Working,      // the state of dequeuing and working
    Destroyed,    // the thread and all its fields are prepared for garbage collection
    NotStarted,   // AsyncTaskQueue: created, not started yet
    Ready,        // AsyncTaskQueue: the handler thread runs its tasks
    Stopped       // AsyncTaskQueue: quit
}
