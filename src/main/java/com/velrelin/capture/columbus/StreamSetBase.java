package com.velrelin.capture.columbus;

/*
* This file defines the StreamSet interface, that defines common functionality
* for classes that wrap information about a set of documents.  */
public interface StreamSetBase {

    /**
     * InfoMineStreamSet implements this interface, and FieldExtractor.connect accepts any
     * implementation.
     */
    public abstract void close();

    public abstract void declareFields(FieldDeclaration list);

    public abstract int getCurrentDocument();

    public abstract FieldDeclaration getFieldDeclaration();

    public abstract int getTermDocumentNumber();

    public abstract boolean open(boolean create);

    public abstract int setCurrentDocument(int docno);

}
