/*
 * Wraps a native batch stream set that stores documents and a field declaration. It can be created
 * or opened on its own, or over PTB and CBM streams supplied by the caller. The constructor builds
 * the native object, and create or open sets up its storage. A field declaration read from native
 * code is cached and owned by this wrapper, and destroyCppObject frees the owned wrappers before
 * the set itself.
 */
package com.velrelin.capture.columbus;

import com.velrelin.capture.columbus.stdstream.StdInputOutputStream;

import java.util.ArrayList;
import java.util.List;

public class BatchStreamSet extends CppWrapper implements StreamSetBase
{
    // Java-only variables
    private List<CppWrapper> objectsToDestroy = new ArrayList<CppWrapper>();
    private StdInputOutputStream ptbStream;
    private StdInputOutputStream cbmStream;
    private FieldDeclaration fieldDeclaration;
    // Java-only variables

    public BatchStreamSet()
    {
        BatchStreamSetCpp();
    }

    private native void BatchStreamSetCpp();

    public native boolean create();
    
    protected native void finalizeCpp();

    public native boolean addDocument(DocumentAdapter document);

    @Override
    public native int getCurrentDocument();

    @Override
    public FieldDeclaration getFieldDeclaration() {
    	// Fetched once and registered for destruction; later calls return the cached object, which
    	// declareFields may have replaced.
    	if (fieldDeclaration == null){
    		fieldDeclaration = getFieldDeclarationCpp();
    		objectsToDestroy.add(fieldDeclaration);
    	}
        return fieldDeclaration;
    }

    private native FieldDeclaration getFieldDeclarationCpp();
    
    /**
     * No Java reference to this stream is kept, so no getter returns it.
     */
    public native void setStreamXTR(StdInputOutputStream xtrStream);
    public StdInputOutputStream getStreamCBM() {
        return cbmStream;
    }
    public StdInputOutputStream getStreamPTB() {
        return ptbStream;
    }

    @Override
    public native int getTermDocumentNumber();

    public String getBaseName() {
        return bytesToString(getBaseNameCpp());
    }

    public void setBaseName(String baseName) {
        setBaseNameCpp(stringToBytes(baseName));
    }

    private native byte[] getBaseNameCpp();

    private native void setBaseNameCpp(byte[] baseName);

    @Override
    public synchronized void destroyCppObject() {
        for (CppWrapper object : objectsToDestroy) {
            object.destroyCppObject();
        }
        objectsToDestroy.clear();

        super.destroyCppObject();
    }

	public boolean create(StdInputOutputStream PTB, StdInputOutputStream CBM) {
	    // The streams are stored before the native call, so the getters return them even when
	    // creation fails.
	    ptbStream = PTB;
	    cbmStream = CBM;
	    return createFromStreams(PTB, CBM);
	}
	
	private native boolean createFromStreams(StdInputOutputStream PTB, StdInputOutputStream CBM);

	@Override
	public native boolean open(boolean writable);
	
	public boolean open(StdInputOutputStream PTB, StdInputOutputStream CBM)
	{
		ptbStream = PTB;
		cbmStream = CBM;
		return openFromStreams(PTB, CBM);
	}

	private native boolean openFromStreams(StdInputOutputStream PTB, StdInputOutputStream CBM);

	@Override
	public native void close();

	@Override
	public void declareFields(FieldDeclaration fieldDeclaration) {
		this.declareFieldsCpp(fieldDeclaration);			
		// Cached but not added to objectsToDestroy, so the caller keeps ownership of this
		// declaration.
		this.fieldDeclaration = fieldDeclaration;			
	}
	
	private native void declareFieldsCpp(FieldDeclaration fieldDeclaration);

	@Override
	public native int setCurrentDocument(int docIndex);

}
