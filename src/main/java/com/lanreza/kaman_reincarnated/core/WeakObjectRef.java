/*
 * Weak reference whose equality compares the referents by identity, so two cleared references
 * count as equal.
 */
package com.lanreza.kaman_reincarnated.core;

import java.lang.ref.WeakReference;

public class WeakObjectRef<T> extends WeakReference<T> {
    public WeakObjectRef(T target) {
        super(target);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof WeakObjectRef) && get() == ((WeakObjectRef)o).get();
    }
}
