/*
 * Wraps a TestDocumentSource as a ManagedItem, so destroying the managed item deletes the wrapped
 * source through its delete method.
 */
package com.velrelin.capture.columbus.ws.lsm.impl;

import com.velrelin.capture.columbus.ws.impl.ManagedItem;
import com.velrelin.capture.columbus.ws.lsm.testdoc.TestDocumentSource;

public class ManagedTestDocumentSource extends ManagedItem<TestDocumentSource> {

    public ManagedTestDocumentSource(TestDocumentSource item) {
        super(item);
    }

    @Override
    public void destroy() {
        item.delete();
    }
}
