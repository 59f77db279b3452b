/*
 * Holds six untyped values, set once by the constructor and read back only through static
 * accessors that each take the model. It gives the values no meaning of its own, and a null model
 * passed to any accessor throws NullPointerException.
 */
package com.apptimize;

/**
 * The six settings of the SDK's threading that its diagnostics report.
 */
class ThreadingModel {
    private final Object first;
    private final Object second;
    private final Object third;
    private final Object fourth;
    private final Object fifth;
    private final Object sixth;

    ThreadingModel(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    static Object firstOf(ThreadingModel model) {
        return model.first;
    }

    static Object secondOf(ThreadingModel model) {
        return model.second;
    }

    static Object thirdOf(ThreadingModel model) {
        return model.third;
    }

    static Object fourthOf(ThreadingModel model) {
        return model.fourth;
    }

    static Object fifthOf(ThreadingModel model) {
        return model.fifth;
    }

    static Object sixthOf(ThreadingModel model) {
        return model.sixth;
    }
}
