/*
 * Keeps at most one ListListener through a WeakReference, so registering a listener here does not
 * keep it alive; subclasses read the protected field.
 */
package com.lanreza.kaman_reincarnated.education;

import java.lang.ref.WeakReference;

public abstract class WeakListenerHolder<T> {
    protected WeakReference<ListListener<T>> listener;

    public void setListener(ListListener<T> listener) {
        this.listener = new WeakReference<ListListener<T>>(listener);
    }

    /**
     * Clears the reference only when the given listener is the same object as the one currently
     * held.
     */
    public void removeListener(ListListener<T> listener) {
        if (this.listener != null && this.listener.get() == listener) {
            this.listener = null;
        }
    }
}
