/*
 * Keeps managed items by string id in a HashMap, and every map access locks on that map. get
 * refreshes an item's idle timestamp. cleanUp removes and destroys items that allow timeout once
 * they have been idle too long. close only disposes items, so their files stay on disk.
 */
package com.velrelin.capture.columbus.ws.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry for managed items, keyed by id.
 */
public class ManagedItemRegistry<T> {

    private Map<String, ManagedItem<T>> items = new HashMap<String, ManagedItem<T>>();

    /**
     * Idle time in minutes after which an item that is destroyed after timeout is removed from the registry and
     * destroyed.
     */
    private int expirationTime = 30;

    public void register(String id, ManagedItem<T> item) {
        synchronized (items) {
            items.put(id, item);
        }
    }

    /**
     * Removal happens under the map lock and destroy under the item's own lock, so other ids stay
     * reachable while the item is torn down.
     */
    public void destroy(String id) {
        ManagedItem<T> f = null;
        synchronized (items) {
            f = items.remove(id);
        }
        if (f != null) {
            synchronized (f) {
                f.destroy();
            }
        }
    }

    public ManagedItem<T> get(String id) {
        ManagedItem<T> f = null;
        synchronized (items) {
            f = items.get(id);
            if (f != null) {
                f.updateTimestamp();
            }
        }
        return f;
    }

    public void close() {
        synchronized (items) {
            for (ManagedItem<T> f : items.values()) {
                synchronized (f) {
                    f.dispose();
                }
            }
            items.clear();
        }
    }

    /**
     * Expires stale items from memory.
     */
    public void cleanUp() {
        synchronized (items) {
            List<Map.Entry<String, ManagedItem<T>>> expired = new ArrayList<Map.Entry<String, ManagedItem<T>>>();
            for (Map.Entry<String, ManagedItem<T>> item : items.entrySet()) {
                if (item.getValue().isDestroyedAfterTimeout() &&
                    ((System.currentTimeMillis() - item.getValue().getLastAccess()) > (expirationTime * 1000 * 60))) {
                    expired.add(item);
                }
            }
            // Collected first and removed in a second pass, since removing from a HashMap during
            // its own iteration throws ConcurrentModificationException.
            for (Map.Entry<String, ManagedItem<T>> item : expired) {
                items.remove(item.getKey());
                item.getValue().destroy();
            }
        }
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

}
