/*
 * Wraps a native document and gives Java access to its text, names, id and its lists of pages,
 * fields, words, lines and characters. Each list is read from native code on first request and
 * cached, and its elements are registered for destruction, so destroyCppObject frees them before
 * the document. Setters push data to native code first and then replace the Java cache with the
 * caller's list. Strings cross the boundary as bytes encoded with UTF-8 or ISO-8859-1, depending
 * on useUTF8.
 */
package com.velrelin.capture.columbus;

import java.util.ArrayList;
import java.util.List;

/**
 * DocumentAdapter class is used to describe documents.
 * It contains fields which describe the document: identifier, text,
 * file name, class name, pages, fields, words, lines and characters.
 */
public class DocumentAdapter extends CppWrapper {

    /**
     * Selects the encoding used by toBytes and toString; only the text, class name and file name
     * go through them.
     */
    private boolean useUTF8 = false;

    private List<PageInfo> documentPages;

    private List<FieldInfo> documentFields;

    private List<WordInfo> documentWords;

    private List<LineInfo> documentLines;

    private List<CharInfo> documentChars;

    /**
     * Wrappers owned by this document: elements of lists fetched from native code, plus anything
     * passed to destroyOnFinalize.
     */
    private List<CppWrapper> objectsToDestroy;

    public DocumentAdapter() {
        this(true, false);
    }

    public DocumentAdapter(boolean useUTF8) {
        this(true, useUTF8);
    }

    /**
     * With createCpp false no native object is made and cppObj stays 0, so destroyCppObject frees
     * only the owned wrappers.
     */
    protected DocumentAdapter(boolean createCpp, boolean useUTF8) {
        objectsToDestroy = new ArrayList<CppWrapper>();

        if (createCpp) {
            DocumentAdapterCpp();
        }

        this.useUTF8 = useUTF8;
    }

    public DocumentAdapter(DocumentAdapter adapter) {
        this.objectsToDestroy = new ArrayList<CppWrapper>();
        this.useUTF8 = adapter.isUseUTF8();

        // The native copy is built from the other adapter's native object; its cached lists are
        // not copied, so this adapter fetches its own on demand.
        DocumentAdapterCpp2(adapter);
    }

    public synchronized void destroyCppObject() {
        // Owned wrappers are freed before the document itself.
        for (CppWrapper object : objectsToDestroy) {
            object.destroyCppObject();
        }
        objectsToDestroy.clear();

        super.destroyCppObject();
    }

    protected void destroyOnFinalize(CppWrapper dec) {
        objectsToDestroy.add(dec);
    }

    /**
     * Only drops the caches; wrappers already registered stay in objectsToDestroy, so the next
     * getter fetches fresh objects and registers them as well.
     */
    void discardCachedLists() {
        documentChars = null;
        documentFields = null;
        documentLines = null;
        documentPages = null;
        documentWords = null;
    }

    private native void DocumentAdapterCpp();

    private native void DocumentAdapterCpp2(DocumentAdapter otherDoc);

    protected native void finalizeCpp();

    /**
     * Information of the document characters
     * Set of document characters positions and identificators
     */
    public List<CharInfo> getDocumentChars() {
        // Fetched once: for example, a document with 3 characters fills a new list with 3 CharInfo
        // wrappers, all of which this adapter then owns. Later calls return the same list until
        // discardCachedLists or setDocumentChars replaces it.
        if (documentChars == null) {
        	documentChars = new ArrayList<CharInfo>();
        	getDocumentCharsCpp(documentChars);
        	objectsToDestroy.addAll(documentChars);
        }

        return documentChars;
    }

    private native void getDocumentCharsCpp(List<CharInfo> output);

    /**
     * Supplied text-based class of the document.
     */
    public String getDocumentClassName() {
        // Decoded with the encoding chosen by useUTF8; a null result from native code stays null.
        return toString(getDocumentClassNameCpp());
    }

    private native byte[] getDocumentClassNameCpp();

    /**
     * Set of document fields positions and identificators
     */
    public List<FieldInfo> getDocumentFields() {
        if (documentFields == null) {
        	documentFields = new ArrayList<FieldInfo>();
        	getDocumentFieldsCpp(documentFields);
        	objectsToDestroy.addAll(documentFields);
        }

        return documentFields;
    }

    private native void getDocumentFieldsCpp(List<FieldInfo> output);

    /**
     * Path to the image of the document.
     */ 
    public String getDocumentFileName() {
        return toString(getDocumentFileNameCpp());
    }

    private native byte[] getDocumentFileNameCpp();

    /**
     * Unique identificator of the document
     */
    public native int getDocumentId();

    /**
     * Set of document lines information
     */
    public List<LineInfo> getDocumentLines() {
        if (documentLines == null) {
        	documentLines = new ArrayList<LineInfo>();
        	getDocumentLinesCpp(documentLines);
        	objectsToDestroy.addAll(documentLines);
        }
        
        return documentLines;
    }

    private native void getDocumentLinesCpp(List<LineInfo> output);

    /**
     * Set of document pages information
     */
    public List<PageInfo> getDocumentPages() {
        if (documentPages == null) {
        	documentPages = new ArrayList<PageInfo>();
        	getDocumentPagesCpp(documentPages);
        	objectsToDestroy.addAll(documentPages);
        }

        return documentPages;
    }

    private native void getDocumentPagesCpp(List<PageInfo> output);

    /**
     * Document text.
     */
    public String getDocumentText() {
        return toString(getDocumentTextCpp());
    }

    private native byte[] getDocumentTextCpp();

    /**
     * Information of document words
     */
    public List<WordInfo> getDocumentWords() {
        if (documentWords == null) {
            documentWords = new ArrayList<WordInfo>();
            getDocumentWordsCpp(documentWords);
        	objectsToDestroy.addAll(documentWords);
        }

        return documentWords;
    }

    private native void getDocumentWordsCpp(List<WordInfo> output);

    /**
     * If true, strings are converted using UTF-8,
     * if false, using the default ISO 8859-1.
     * By default, ISO 8859-1 is used.
     */
    public boolean isUseUTF8() {
        return useUTF8;
    }

    public void setDocumentChars(List<CharInfo> const_characters) {
        // The native side is updated first; the given list then becomes the cache, but its
        // elements are not registered for destruction, so the caller keeps ownership.
        setDocumentCharsCpp(const_characters);
        documentChars = const_characters;
    }

    private native void setDocumentCharsCpp(List<CharInfo> const_characters);

    public void setDocumentClassName(String documentClassName) {
        // Encoded according to useUTF8; reading the value back with a different setting decodes
        // the same bytes differently.
        setDocumentClassNameCpp(toBytes(documentClassName));
    }

    private native void setDocumentClassNameCpp(byte[] documentClassName);

    public void setDocumentFields(List<FieldInfo> const_fields) {
        setDocumentFieldsCpp(const_fields);
        documentFields = const_fields;
    }

    private native void setDocumentFieldsCpp(List<FieldInfo> const_fields);

    public void setDocumentFileName(String pathToImage) {
        setDocumentFileNameCpp(toBytes(pathToImage));
    }

    private native void setDocumentFileNameCpp(byte[] pathToImage);

    public native void setDocumentId(int documentId);

    public void setDocumentLines(List<LineInfo> const_line_blocks) {
        setDocumentLinesCpp(const_line_blocks);
        documentLines = const_line_blocks;
    }

    private native void setDocumentLinesCpp(List<LineInfo> const_line_blocks);

    public void setDocumentPages(List<PageInfo> const_pages) {
        setDocumentPagesCpp(const_pages);
        documentPages = const_pages;
    }

    private native void setDocumentPagesCpp(List<PageInfo> const_pages);

    public void setDocumentText(String text) {
        setDocumentTextCpp(toBytes(text));
    }

    protected native void setDocumentTextCpp(byte[] text);

    public void setDocumentWords(List<WordInfo> const_words) {
        setDocumentWordsCpp(const_words);
        documentWords = const_words;
    }

    private native void setDocumentWordsCpp(List<WordInfo> const_words);

    /**
     * If true, strings are converted using UTF-8,
     * if false, using the default ISO 8859-1.
     * Set the encoding before any other operation with the document.
     */
    public void setUseUTF8(boolean useUTF8) {
        // Changes only how later strings are converted; bytes already stored natively are not
        // re-encoded.
        this.useUTF8 = useUTF8;
    }

    private byte[] toBytes(String value) {
        // For example, "é" becomes the single byte 0xE9 in ISO-8859-1 but the two bytes 0xC3 0xA9
        // in UTF-8.
        return stringToBytes(value, useUTF8 ? "UTF-8" : "ISO-8859-1");
    }

    private String toString(byte[] value) {
        return bytesToString(value, useUTF8 ? "UTF-8" : "ISO-8859-1");
    }
}
