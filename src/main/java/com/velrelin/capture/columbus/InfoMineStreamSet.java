package com.velrelin.capture.columbus;

/**
 * This class provides a wrapper for the InfoMine StreamSet class. This will
 * generally never be used directly, it acts only as a wrapper for other classes
 * which use this functionality. <br>
 */
class InfoMineStreamSet extends CppWrapper implements StreamSetBase {

    /**
     * Empty constructor which calls the low-level native method to create an
     * empty instance of the wrapped C++ object.
     */
    public InfoMineStreamSet() {
        // Allocates the native stream set. Base name, config file name and fields must be set
        // before open(boolean) is called.
        InfoMineStreamSetCpp( );
    }

    /**
     * Creates the underlying C++ object.
     */
    private native void InfoMineStreamSetCpp();

    /**
     * Closes any current open disk files.
     */
    public native void close();

    /**
     * Specifies the set of fields to retrieve from the current dataset.
     * 
     * @param list
     *            The FieldDeclaration
     */
    public native void declareFields(FieldDeclaration list);

    /**
     * Marks for destruction the underlying InfoMineStreamSet C++ object.
     */
    protected native void finalizeCpp();

    /**
     * Returns the base document name for the current stream set.
     * 
     * @return The base document name for the current stream set.
     */
    public String getBaseName() {
        // The native side returns the name as bytes, and bytesToString converts it. The charset is
        // not tied to any FieldExtractor UTF-8 setting.
        return bytesToString(getBaseNameCpp( ));
    }

    /**
     * Low-level method to return the base document name for the current stream
     * set as an array of bytes.
     * 
     * @return The base document name for the current stream set as an array of
     *         bytes.
     */
    private native byte[] getBaseNameCpp();

    /**
     * Retrieves the name of the current InfoMineStreamSet configuration file.
     * 
     * @see #setConfigFileName(String)
     * @return The configuration file name for the current IMStreamSet.
     */
    public String getConfigFileName() {
        // Returned as bytes from the native side and converted with bytesToString, like
        // getBaseName.
        return bytesToString(getConfigFileNameCpp( ));
    }

    /**
     * Low-level method to return the current configuration filename as an array
     * of bytes.
     * 
     * @see #getConfigFileName()
     * @return The current configuration filename as an array of bytes.
     */
    private native byte[] getConfigFileNameCpp();

    /**
     * Returns the current active document in the stream set.
     * 
     * @see #setCurrentDocument(int)
     * @return Returns the current active document in the stream set.
     */
    public native int getCurrentDocument();

    /**
     * Returns the set of fields that the stream set has been configured to
     * retrieve.
     * 
     * @return The list of declared fields.
     */
    public native FieldDeclaration getFieldDeclaration();

    /**
     * Returns the term document number of the current stream set.
     * 
     * @return Returns the term document number of the current stream set.
     */
    public native int getTermDocumentNumber();

    /**
     * Prepares the current stream set to read from or write to the data file(s)
     * indicated.
     * 
     * @param create
     *            Set to <em>true</em> if the stream should be in write mode.
     * @return Returns true if the data file(s) could be opened as configured.
     */
    public native boolean open(boolean create);

    /**
     * Specifies the base document name for the current stream set.
     * 
     * @see #getBaseName()
     * @param newValue
     *            The base document name for the current stream set as a String.
     */
    public void setBaseName(String newValue) {
        // Uses the one-argument stringToBytes, so the encoding does not follow any extractor's
        // setUseUTF8 choice.
        setBaseNameCpp(stringToBytes(newValue));
    }

    /**
     * Low-level method to set the base document name for the current stream set
     * from an array of bytes.
     * 
     * @see #getBaseName()
     * @param newValue
     *            The base document name for the current stream set as an array
     *            of bytes.
     */
    private native void setBaseNameCpp(byte[] newValue);

    /**
     * Sets the name of the configuration file from which to read the data file
     * information for this data stream. The current name can be then read with
     * the matching getConfigFileName() method.
     * 
     * @see #getConfigFileName()
     * @param configFileName
     *            The configuration file name for the current IMStreamSet.
     */
    public void setConfigFileName(String configFileName) {
        // Encoded the same way as setBaseName. The name is only stored here; the file is read when
        // the stream set is opened.
        setConfigFileNameCpp(stringToBytes(configFileName));
    }

    /**
     * Low-level method to specify configuration file name using a byte array.
     * 
     * @see #setConfigFileName(String)
     * @param configFileName
     *            The configuration file name for the current IMStreamSet as an
     *            array of bytes.
     */
    private native void setConfigFileNameCpp(byte[] configFileName);

    /**
     * Sets the current document of the current stream set to the given document
     * index.
     * 
     * @see #getCurrentDocument()
     * @param docno
     *            The stream set document to make the current document.
     * @return This method returns a number which represents the currently
     *         active stream set document.
     */
    public native int setCurrentDocument(int docno);

}
