/*
 * After destroyObjects frees each registered wrapper, the collection is emptied and can be filled
 * again.
 */
package com.velrelin.capture.columbus;

import java.util.List;
import java.util.Vector;

/**
 * Collects native wrappers so they can be destroyed together.
 */
public class CppGarbage {
    private Vector<CppWrapper> objects;

    public CppGarbage() {
        objects = new Vector<CppWrapper>(10);
    }

    public void add(CppWrapper x) {
        if (x != null) {
            objects.addElement(x);
        }
    }

    public void add(List<? extends CppWrapper> l) {
        // Unlike the single-wrapper add, this keeps null elements of the list; destroyObjects
        // skips them.
        objects.addAll(l);
    }

    public void destroyObjects() {
        for (int i = 0; i < objects.size(); ++i) {
            // Skip null entries
            if (objects.get(i) != null) {
                objects.get(i).destroyCppObject();
            }
        }
        objects.clear();
    }
}
