package com.velrelin.capture.columbus;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for a Columbus <em>ValidatorDeclaration</em> class, which provides
 * a means for declaring a set of documents. The <em>ValidatorDeclaration</em>
 * class provides a simple way of limiting learning of a stream set to a set of
 * well defined training documents.
 */
public class ValidatorDeclaration extends CppWrapper {

    /**
     * Initializes the underlying C++ object space.
     */
    public ValidatorDeclaration() {
        // Allocates the native declaration that declareValidator fills and the getters read.
        ValidatorDeclarationCpp( );
    }

    /**
     * Defines the document.
     * 
     * @param langId
     *            The identifier under which the validator is declared.
     * @param validator
     *            The validator to define.
     * @return true iff the validators were declared successfully.
     */

    public boolean declareValidator(int langId, String validator) {
        // The validator text is encoded with the one-argument stringToBytes and stored under
        // langId. The return value reports whether the native side accepted it.
        return declareValidatorCpp(langId, stringToBytes(validator));
    }

    /**
     * Low-level method to declare a document.
     * 
     * @param langId
     *            The identifier under which the validator is declared.
     * @param validator
     *            The validator to define.
     * @return true iff the validators were declared successfully.
     */    
    private native boolean declareValidatorCpp(int langId, byte[] validator);

    /**
     * Allocates and initializes the underlying ValidatorDeclaration C++ object.
     * 
     * @see #ValidatorDeclaration()
     */
    private native void ValidatorDeclarationCpp();

    /**
     * Returns the document validator identified by the provided
     * <em>langId</em> parameter.
     * 
     * @param langId
     *            The identifier under which the validator was declared.
     * @return The validator declared under <em>langId</em>.
     */
    public String getValidator(int langId) {
        // The native side returns the stored bytes, which are decoded with bytesToString.
        return bytesToString(getValidatorCpp(langId));
    }

    /**
     * Returns a byte array which represents the current document validator
     * identified by the provided <em>langId</em> parameter.
     * 
     * @param langId
     *            The identifier under which the validator was declared.
     * @return The validator declared under <em>langId</em> as an array of
     *         bytes.
     */
    private native byte[] getValidatorCpp(int langId);

    /**
     * Returns the document requests which have been declared for the
     * underlying validator.
     * 
     * @return The list of declaration which have been declared for the
     *         current ValidatorDeclaration object.
     */
    public Map<Integer, String> getDeclarations() {
        // Copied into a new HashMap with each value decoded from bytes. The iteration order of the
        // result is unspecified.
        Map<Integer, String> convs = new HashMap<Integer, String>();
        Map<Integer, byte[]> sconvs = getDeclarationsCpp();
        for(Map.Entry<Integer, byte[]> e : sconvs.entrySet()) {
            convs.put(e.getKey(), bytesToString(e.getValue()));
        }
        // Changes to the returned map do not reach the native declaration.
        return convs;
    }

    /**
     * Low-level method which returns the document requests which were declared
     * for the underlying validator.
     * 
     * @return The list of declaration which were declared for the current
     *         ValidatorDeclaration object.
     */
    private native Map<Integer, byte[]> getDeclarationsCpp();

    /**
     * Finalizes the underlying C++ object.
     * 
     * @see CppWrapper#finalizeCpp()
     */
    protected native void finalizeCpp();

}
