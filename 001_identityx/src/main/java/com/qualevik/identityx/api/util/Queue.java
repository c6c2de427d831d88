package com.qualevik.identityx.api.util;

import java.util.Vector;

/**
 * First in, first out. Not synchronized: callers lock, wait and notify on the queue object.
 */
public class Queue {

    private final Vector items = new Vector();

    public void enqueue(Object item) {
        items.addElement(item);
    }

    /**
     * Removes and returns the oldest item; check isEmpty first.
     */
    public Object dequeue() {
        return items.remove(0);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
