package com.norteren.ab.easy;

import java.util.WeakHashMap;

/**
 * Keeps one state per key, made by the creator on first lookup; keys are held weakly.
 */
public class WeakStateHolder<K, S> {
    private final WeakHashMap<K, S> states = new WeakHashMap<K, S>();
    private final InstanceCreator creator;

    public WeakStateHolder(InstanceCreator creator) {
        this.creator = creator;
    }

    public synchronized S getState(K key) {
        S state = states.get(key);
        if (state == null) {
            state = (S) creator.createInstance();
            states.put(key, state);
        }
        return state;
    }
}
