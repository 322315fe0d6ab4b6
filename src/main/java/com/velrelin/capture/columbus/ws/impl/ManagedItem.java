package com.velrelin.capture.columbus.ws.impl;

/**
 * Base for registry entries. It holds the wrapped object and the last access time that
 * ManagedItemRegistry compares against its expiration time.
 */
public abstract class ManagedItem<T> {

    protected T item;

    /**
     * Starts at construction, so a new item is not already stale.
     */
    private long lastAccess = System.currentTimeMillis();

    public ManagedItem(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void updateTimestamp() {
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * Only call if data for this object is offloaded to disk and will be recreated on load anyway. Subclasses release
     * the underlying object here to reduce memory usage.
     */
    public void dispose() {
    }

    /**
     * Destroys the underlying <code>Object</code> and frees the provided storage
     */
    public abstract void destroy();

    public void setItem(T item) {
        this.item = item;
    }

    /**
     * By default every item expires when idle; persistent subclasses override this.
     */
    public boolean isDestroyedAfterTimeout() {
        return true;
    }
}
