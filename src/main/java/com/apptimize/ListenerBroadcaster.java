package com.apptimize;

/**
 * Node listener that passes each visited node to the owning filter's callbacks in list order.
 */
class ListenerBroadcaster extends NodeListener
{
    final VisitorFilter owner;

    ListenerBroadcaster(VisitorFilter filter) {
        super();
        owner = filter;
    }

    @Override
    public void onNode(final VisitableNode visitableNode) {
        // The static flag is read once per node; when it is set, only the first callback runs.
        final boolean stop = NodeCallback.breakAfterFirst;
        for (final NodeCallback callback : owner.callbacks) {
            callback.onNode(visitableNode);
            if (stop) {
                break;
            }
        }
    }
}
