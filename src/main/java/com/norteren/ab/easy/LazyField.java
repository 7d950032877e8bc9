package com.norteren.ab.easy;

/**
 * A reference to a node that is created on first use.
 */
public class LazyField<T> {
    private final NodeManager nodeManager;
    private final AppRuntime.ObjectRef ref;
    private T value;

    public LazyField(NodeManager nodeManager, AppRuntime.ObjectRef ref) {
        this.nodeManager = nodeManager;
        this.ref = ref;
    }

    public T get() {
        if (value == null)
            value = (T) nodeManager.getNode(ref);
        return value;
    }
}
