/*
 * Recycles objects: acquire reuses stored ones or builds new ones through the factory, and release
 * stores returned ones up to a fixed capacity.
 */
package com.calrilin.framework;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool<T> {
 
    private final List<T> pool;
    private final int capacity;
    private final Factory<T> factory;
 
    public interface Factory<T> {
        T create();
    }

    public ObjectPool(final Factory<T> f, final int size) {
        factory = f;
        capacity = size;
        pool = new ArrayList<T>(size);
    }

    public T acquire() {
        if (pool.size() == 0) {
			return factory.create();
        }
		// Taking from the end makes the pool last-in first-out and avoids shifting the list.
		return pool.remove(pool.size() - 1);
    }
 
    // Objects released once the pool is full are dropped.
    public void release(final T o) {
        if (pool.size() < capacity) {
            pool.add(o);
        }
	}
}
