package com.velrelin.capture.columbus;

import com.velrelin.capture.columbus.stdstream.StdInputOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps the Columbus FieldExtractor class. A FieldExtractor object
 * may be used to extract data from TermDocument resources.
 */
public class FieldExtractor extends CppWrapper {

    /**
     * List of CppWrapper objects to destroy when finalizing the underlying
     * <em>FieldExtractor</em> C++ object.
     */
    private List<CppWrapper> objectsToDestroy;

    /**
     * Caches the UTF-8 state of the current FieldExtractor object. This
     * variable is used to determine the character encoding of Java strings, and
     * should be either <em>true</em>, <em>false</em> or <em>null</em>. If the
     * variable is <em>null</em> it needs to be loaded from the underlying C++
     * object first.
     * 
     * @see #toBytes(String)
     */
    private Boolean useUTF8;

    /**
     * Constructor. This empty constructor simply creates a new empty extractor
     * object. See {@link #connect(StreamSetBase)} to load a TermDocument
     * resource.
     */
    public FieldExtractor() {
        // Allocates the native extractor first. objectsToDestroy and useUTF8 stay null here and
        // are filled lazily by the methods that need them.
        FieldExtractorCpp( );
    }

    /**
     * Low-level constructor used to instantiate a new underlying
     * <em>FieldExtractor</em> C++ object. In general, you should not need to
     * manually call this method.
     * 
     * @see #FieldExtractor()
     */
    private native void FieldExtractorCpp();

    /**
     * Initializes the native field extraction library.
     * 
     * @return true if the initialization succeeded.
     */
    public static native boolean initialize();

    /**
     * Initializes the current field extractor with a specific TermDocument
     * resource.
     * 
     * @param stream
     *            The TermDocument resource to use when initializing the current
     *            extractor.
     * @return This method returns true iff a valid TermDocument resource is
     *         loaded.
     */
    public native boolean connect(StreamSetBase stream);

    /**
     * Disconnects the current Extractor object from any currently loaded
     * TermDocument resource.
     */
    public void disconnect() {
        // Passes false, so the learned field identification data is dropped. Call disconnect(true)
        // to keep it across a reconnect.
        disconnect(false);
    }

    /**
     * Low level disconnects the current Extractor object from any currently
     * loaded TermDocument resource. You should generally not call this method
     * directly, see {@link #disconnect()}.
     * 
     * @param keepLearnData
     *            This parameter specifies whether the learned field
     *            identification data should be kept. {@link #disconnect()}
     *            passes false.
     * @see #disconnect()
     */
    public native void disconnect(boolean keepLearnData);

    /**
     * Specifies a set of fields to read from an existing TermDocument resource.
     * 
     * @see #declareFields(FieldDeclaration, boolean)
     * @param fields
     *            The set of fields to declare.
     * @return Returns true if the field declaration succeeds; otherwise the
     *         call returns false.
     */
    public boolean declareFields(FieldDeclaration fields) {
        // The public overload always validates the ids. Skipping validation is only possible
        // through the protected two-argument form.
        return declareFields(fields, true);
    }

    /**
     * Specifies a set of fields to read from an existing TermDocument resource.
     * 
     * @see #declareFields(FieldDeclaration)
     * @param fields
     *            The set of fields to declare.
     * @param checkIds
     *            This parameter specifies whether the current extractor should
     *            validate the ids in <em>fields</em>.
     * @return Returns true if the field declaration succeeds; otherwise the
     *         call returns false.
     */
    protected native boolean declareFields(FieldDeclaration fields,
            boolean checkIds);

    /**
     * Limits the list of documents to use when initializing the current
     * extractor object.
     * 
     * @see #declareValidators(ValidatorDeclaration, boolean)
     * @param validators
     *            A list of documents used when initializing the extractor
     *            object.
     * @return This method returns true iff the list of documents is declared
     *         successfully.
     */
    public boolean declareValidators(ValidatorDeclaration validators) {
        // As with declareFields, the public form always validates ids. Only subclasses can pass
        // false.
        return declareValidators(validators, true);
    }

    /**
     * Limits the list of documents to use when initializing the current
     * extractor object.
     * 
     * @see #declareValidators(ValidatorDeclaration)
     * @param validators
     *            A list of documents used when initializing the extractor
     *            object.
     * @param checkIds
     *            This parameter specifies whether the current extractor should
     *            validate the ids in <em>validators</em>.
     * @return This method returns true iff the list of documents is declared
     *         successfully.
     */
    protected native boolean declareValidators(ValidatorDeclaration validators,
            boolean checkIds);

    /**
     * Initializes the current extractor's model from a full training set.
     * 
     * @return The result code of the learning session.
     */
    public int learn() {
        // Passes false, so a model is built. Use learn(true) when the extractor will only extract.
        return learn(false);
    }

    /**
     * Initializes the current extractor's model from a full training set.
     * 
     * @param extractOnly
     *            A flag which should be set to <em>true</em> if no model will
     *            be created and the extractor will be used only in extraction
     *            mode.
     * @return The result code of the learning session.
     */
    public native int learn(boolean extractOnly);

    /**
     * Initializes the extractor's model from a limited training set of
     * documents.
     * 
     * @param docs
     *            The documents which will represent the training set.
     * @param streamSet
     *            The stream associated with the set of documents defined in
     *            <em>docs</em>.
     * @return The result code of the learning session.
     */
    public int learn(List<? extends DocumentAdapter> docs,
            StdInputOutputStream streamSet) {
        // Same as the three-argument form with extractOnly false, so a model is built from docs.
        return learn(docs, streamSet, false);
    }

    /**
     * Initializes the extractor's model from a limited training set of
     * documents.
     * 
     * @param docs
     *            The documents which will represent the training set.
     * @param streamSet
     *            The stream associated with the set of documents defined in
     *            <em>docs</em>.
     * @param extractOnly
     *            A flag which should be set to <em>true</em> if no model will
     *            be created and the extractor will be used only in extraction
     *            mode.
     * @return The result code of the learning session.
     */
    public int learn(List<? extends DocumentAdapter> docs,
            StdInputOutputStream streamSet, boolean extractOnly) {
        // Thin delegate to the private native method. It keeps the public signature apart from the
        // native one.
        return learnDocuments(docs, streamSet, extractOnly);
    }

    /**
     * Low level method to learn from a limited set of documents.
     * 
     * @see #learn(List, StdInputOutputStream, boolean)
     * @param docs
     *            The documents which will represent the training set.
     * @param streamSet
     *            The stream associated with the set of documents defined in
     *            <em>docs</em>.
     * @param extractOnly
     *            A flag which should be set to <em>true</em> if no model will
     *            be created and the extractor will be used only in extraction
     *            mode.
     * @return The result code of the learning session.
     */
    private native int learnDocuments(List<? extends DocumentAdapter> docs,
            StdInputOutputStream streamSet, boolean extractOnly);

    /**
     * Finalizes the current extraction session.
     * 
     * @return Returns true if the extraction session was finalized
     *         successfully.
     */
    public native boolean finalizeExtractor();

    /**
     * Extracts the fields contained in the specified document.
     * 
     * @see #extract(DocumentAdapter, StdInputOutputStream, boolean)
     * @param docno
     *            The document number to process.
     * @param replaceExtractedData
     *            Set to <em>true</em> if extracted fields from previous calls
     *            to <em>extract</em> should be overwritten.
     * @return A list of ExtractedData objects which represent the extracted
     *         information for <em>docno</em>.
     */
    public List<ExtractedData> extract(int docno,
            boolean replaceExtractedData) {
        // A new list is built for every call and filled by the native side. Results never carry
        // over between calls through this list; the flag only controls what the native extractor
        // keeps.
        ArrayList<ExtractedData> extractedData = new ArrayList<ExtractedData>();
        extractFromStream(docno, replaceExtractedData, extractedData);
        return extractedData;
    }

    /**
     * Low-level method to extract a list of fields from a specified document
     * of the connected stream set. To extract from a document object, use
     * {@link #extract(DocumentAdapter, StdInputOutputStream, boolean)}
     * 
     * @param docno
     *            the document to extract information from.
     * @param replaceExtractedData
     *            Set to <em>true</em> if extracted fields from previous calls
     *            to <em>extract</em> should be overwritten.
     * @param extractedData
     *            A list to hold the extracted fields.
     */
    private native void extractFromStream(int docno,
            boolean replaceExtractedData, List<ExtractedData> extractedData);

    /**
     * Extracts the fields contained in the specified document.
     * 
     * @see #extractFromStream(int, boolean, List)
     * @param doc
     *            The document to extract data from.
     * @param stream
     *            The stream to use when extracting from <em>doc</em>.
     * @param clearExtractedData
     *            Set to <em>true</em> if extracted fields from previous calls
     *            to <em>extract</em> should be overwritten.
     * @return A list of the ExtractedData results which represent the
     *         extraction results for <em>doc</em>.
     */
    public List<ExtractedData> extract(DocumentAdapter doc, StdInputOutputStream stream, boolean clearExtractedData) {
        // Like extract(int, boolean), each call returns a fresh list. clearExtractedData reaches
        // the native method as replaceExtractedFields.
        ArrayList<ExtractedData> extractedData = new ArrayList<ExtractedData>();
        extractDocument(doc, stream, clearExtractedData, extractedData);
        return extractedData;
    }

    /**
     * Low-level method which performs the actual extraction from a given
     * document. For normal use, you should use
     * {@link #extract(DocumentAdapter, StdInputOutputStream, boolean)}
     * 
     * @see #extract(DocumentAdapter, StdInputOutputStream, boolean)
     * @see #extractFromStream(int, boolean, List)
     * @param dataId
     *            The document to extract data from.
     * @param fstream
     *            The stream to use when extracting from <em>dataId</em>.
     * @param replaceExtractedFields
     *            Set to <em>true</em> if extracted fields from previous calls
     *            to <em>extract</em> should be overwritten.
     * @param results
     *            A list to hold the extracted fields.
     */
    private native void extractDocument(DocumentAdapter dataId,
            StdInputOutputStream fstream, boolean replaceExtractedFields,
            List<ExtractedData> results);

    /**
     * Returns the base file name of the extracted data file which will contain
     * data extracted by the current field extractor.
     * 
     * @return This method returns a string which represents the wrapped field
     *         extractor's base file name.
     */
    public String getExtractedFileName() {
        // The native call returns raw bytes, and bytesToString turns them into the returned
        // String.
        return bytesToString(getExtractedFileNameCpp( ));
    }

    /**
     * Low-level method to retrieve the base file name of the extracted data
     * file which will contain data extracted by the current field extractor.
     * 
     * @return This method returns an array of bytes which represents the
     *         wrapped field extractor's base file name.
     */
    private native byte[] getExtractedFileNameCpp();

    /**
     * Returns a FieldDeclaration object which represents the current
     * FieldExtractor's declared fields.
     * <p>
     * The returned object is owned by the current <em>FieldExtractor</em>
     * object. That is, destroying the current extractor <b>will destroy the
     * returned object</b>, and using the
     * <em>FieldDeclaration.destroyCppObject()</em> method <b>is not
     * recommended</b>.
     */
    public FieldDeclaration getFieldDeclaration() {
        // -1 asks the native side for all declared fields rather than a single field id.
        FieldDeclaration field = getFieldDeclaration(-1);
        // The list is created on first use. While it is null, destroyCppObject has nothing extra
        // to destroy.
        if(objectsToDestroy == null) {
            objectsToDestroy = new ArrayList<CppWrapper>();
        }
        // Registered so that destroying this extractor also destroys the returned wrapper. Every
        // call appends one entry, so repeated calls grow the list until destroyCppObject clears
        // it.
        objectsToDestroy.add(field);
        return field;
    }

    /**
     * Low-level method to retrieve a FieldDeclaration object which represents
     * the current <em>FieldExtractor</em> object's declared fields.
     * 
     * @see #getFieldDeclaration()
     * @param fieldId
     *            {@link #getFieldDeclaration()} passes -1 to retrieve all
     *            declared fields.
     * @return The current <em>FieldExtractor</em> object's field declaration.
     */
    private native FieldDeclaration getFieldDeclaration(int fieldId);

    /**
     * Returns a ValidatorDeclaration object which represents the current
     * FieldExtractor's declared validators.
     * <p>
     * The returned object is owned by the current <em>FieldExtractor</em>
     * object. That is, destroying the current extractor <b>will destroy the
     * returned object</b>, and using the
     * <em>ValidatorDeclaration.destroyCppObject()</em> method <b>is not
     * recommended</b>.
     * 
     * @see #getFieldDeclaration()
     */
    public ValidatorDeclaration getValidatorDeclaration() {
        // Same ownership pattern as getFieldDeclaration. Here the list is created before the
        // native call rather than after it.
        if(objectsToDestroy == null) {
            objectsToDestroy = new ArrayList<CppWrapper>();
        }
        ValidatorDeclaration validators = getValidatorDeclarationCpp( );
        // Each call appends the returned wrapper, so it is destroyed together with this extractor.
        objectsToDestroy.add(validators);
        return validators;
    }

    /**
     * Low-level method to retrieve a ValidatorDeclaration object which
     * represents the current <em>FieldExtractor</em> object's validator
     * declaration.
     * 
     * @return The current <em>FieldExtractor</em> object's validator
     *         declaration.
     * @see #getValidatorDeclaration()
     */
    private native ValidatorDeclaration getValidatorDeclarationCpp();

    /**
     * Locates fields in the given document.
     * 
     * @param target
     *            The document to search.
     * @param fieldValue
     *            The value of the field to locate in the target document.
     * @param fieldName
     *            The name of fields being searched for.
     * @return The locations in the target document where the field value was
     *         found.
     */
    public List<int[]> locateTarget(DocumentAdapter target,
            String fieldValue, String fieldName) {
        List<int[]> result = new ArrayList<int[]>();
        // Both strings are encoded with the extractor's current charset through toBytes. The first
        // such call may query the native object for the UTF-8 flag. The result list starts empty
        // and is filled by the native call.
        locateTargetCpp(target, toBytes(fieldValue), toBytes(fieldName), result);
        // Release the document's cached lists.
        target.discardCachedLists();
        return result;
    }

    /**
     * Locates multiple field values and field names in the given document.
     * 
     * @param target
     *            The document to search.
     * @param requests
     *            A list of the fields to locate.
     * @return A new document holding the results.
     */
    public DocumentAdapter locateTargets(DocumentAdapter target,
            LocateTargetRequest[] requests) {
        // The result document starts empty and takes this extractor's UTF-8 setting. The request
        // strings themselves are always UTF-8 bytes, built in LocateTargetRequest whatever
        // getUseUTF8 returns.
        DocumentAdapter doc = new DocumentAdapter(false, getUseUTF8());
        locateTargetsCpp(target, requests, doc);
        return doc;
    }

    /**
     * Native method to locate multiple field values and field names in the
     * given document.
     * 
     * @param target
     *            The document to search.
     * @param requests
     *            A list of the fields to locate.
     * @param doc
     *            The document receiving the results.
     */
    private native void locateTargetsCpp(DocumentAdapter target,
            LocateTargetRequest[] requests, DocumentAdapter doc);

    /**
     * Low-level method to locate fields in the given document.
     * 
     * @param doc
     *            The document to search.
     * @param fieldValue
     *            The value of the field to locate in the target document.
     * @param fieldName
     *            The name of fields being searched for.
     * @param result
     *            The locations in <em>doc</em> where the field value was
     *            found.
     */
    private native void locateTargetCpp(DocumentAdapter doc,
            byte[] fieldValue, byte[] fieldName, List<int[]> result);

    /**
     * Low-level method to destroy the underlying C++ FieldExtractor object.
     */
    protected native void finalizeCpp();

    /**
     * Destroys the underlying C++ objects associated with the current
     * FieldExtractor object.
     */
    public synchronized void destroyCppObject() {
        // Owned wrappers are destroyed before the extractor itself, because their native objects
        // belong to it. Clearing the list means a second call destroys nothing twice from here.
        if(objectsToDestroy != null) {
            for(CppWrapper obj : objectsToDestroy) {
                obj.destroyCppObject();
            }
            objectsToDestroy.clear();
        }
        // The extractor's own native object goes last, after everything it owns.
        super.destroyCppObject();
    }

    /**
     * Specifies whether the underlying field extractor's classifier should use
     * positional information when classifying data.
     * 
     * @return true iff the field extractor is configured to use positional
     *         information when classifying data.
     */
    public native boolean getUsePositionalInformationForClassification();

    /**
     * Specifies whether the underlying field extractor's classifier should use
     * positional information when classifying data.
     * 
     * @param useFlag
     *            The new positional information flag.
     */
    public native void setUsePositionalInformationForClassification(
            boolean useFlag);

    /**
     * Specifies the default character encoding that should be used by the
     * current extractor object for converting String values into byte arrays.
     * 
     * @return This method returns true iff UTF-8 is the default encoding used
     *         by the current extractor object when converting strings into
     *         arrays of bytes.
     * @see #setUseUTF8(boolean)
     */
    public boolean getUseUTF8() {
        // Loaded from the native object only once. After that the cached value is returned, and
        // after setUseUTF8 the native getter is not consulted again.
        if(useUTF8 == null) {
            useUTF8 = getUseUTF8Cpp( );
        }
        return useUTF8;
    }

    /**
     * Low-level method to retrieve the default character encoding that should
     * be used by the current extractor object for converting String values
     * into byte arrays.
     * 
     * @return This method returns true iff UTF-8 is the default encoding used
     *         by the current extractor object when converting strings into
     *         arrays of bytes.
     */
    private native boolean getUseUTF8Cpp();

    /**
     * Specifies the default character encoding that should be used by the
     * current extractor object for converting String values into byte arrays.
     * 
     * @see #getUseUTF8()
     * @param value
     *            true iff the current extractor should use UTF-8 encoding for
     *            converting String objects into byte arrays.
     */
    public void setUseUTF8(boolean value) {
        // The cache is updated first, so later toBytes calls use the new charset without a native
        // round trip.
        useUTF8 = value;
        setUseUTF8Cpp(value);
    }

    /**
     * Low-level method to specify the default character encoding that should be
     * used by the current extractor object for converting String values into
     * byte arrays.
     * 
     * @see #getUseUTF8()
     * @param value
     *            true iff the current extractor should use UTF-8 encoding for
     *            converting String objects into byte arrays.
     */
    private native void setUseUTF8Cpp(boolean value);

    /**
     * Sets up a document once loaded from disk for limited learning purposes.
     * 
     * @param doc
     *            The document to process.
     * @param flag
     *            Specifies what limited learning functionality is set for this
     *            document.
     * @param docId
     *            The document identifier.
     * @param boundingRect
     *            A BoundingBox object representing the bounding rectangle for
     *            <em>doc</em>.
     * @return The result of the native preparation.
     */
    public int prepareDocumentForLimitedLearning(DocumentAdapter doc,
            int flag, String docId, BoundingBox boundingRect) {
        // docId is encoded with the extractor's current charset.
        int returnValue =
            prepareDocumentForLimitedLearningCpp(doc, flag, toBytes(docId),
                boundingRect);
        // Discarded after the native call whatever its return value, as in locateTarget.
        doc.discardCachedLists();
        return returnValue;
    }

    /**
     * Low-level method to set up a document once loaded from disk for limited
     * learning purposes.
     * <p>
     * For more information about using limited learning, see
     * {@link #prepareDocumentForLimitedLearning(DocumentAdapter, int, String, BoundingBox)}
     * .
     * 
     * @param doc
     *            The document to process.
     * @param flag
     *            Specifies what limited learning functionality is set for this
     *            document.
     * @param docId
     *            The document identifier.
     * @param boundingRect
     *            A BoundingBox object representing the bounding rectangle for
     *            <em>doc</em>.
     */
    private native int prepareDocumentForLimitedLearningCpp(
            DocumentAdapter doc, int flag, byte[] docId,
            BoundingBox boundingRect);

    /**
     * Converts a string into a byte array.
     * <p>
     * The value returned by this method is dependent on the value of
     * {@link #useUTF8}.
     * 
     * @see #getUseUTF8()
     * @param str
     *            The string to convert.
     * @return This method returns an array of bytes which represents the input
     *         string. If <em>useUTF8</em> is true, the bytes will be encoded
     *         with the UTF-8 encoding form; if it is false, they will be
     *         encoded with the ISO-8859-1 encoding form.
     */
    byte[] toBytes(String str) {
        // The charset follows getUseUTF8. For example, "é" becomes two bytes (0xC3 0xA9) in UTF-8
        // but one byte (0xE9) in ISO-8859-1, so the native side must expect the same setting.
        return stringToBytes(str, getUseUTF8() ? "UTF-8" : "ISO-8859-1");
    }

}
