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

    static Object _access$000(ThreadingModel model) {
        return model.first;
    }

    static Object _access$100(ThreadingModel model) {
        return model.second;
    }

    static Object _access$200(ThreadingModel model) {
        return model.third;
    }

    static Object _access$300(ThreadingModel model) {
        return model.fourth;
    }

    static Object _access$400(ThreadingModel model) {
        return model.fifth;
    }

    static Object _access$500(ThreadingModel model) {
        return model.sixth;
    }
}
