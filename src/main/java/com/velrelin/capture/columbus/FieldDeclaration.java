/*
 * Wraps a native table of field declarations that maps integer ids to a name, type, fixed format,
 * constant and required flag. Fields are added through declareField, which checks the name in Java
 * before encoding all strings with the shared charset for native code. Reads go to native code on
 * each call. getDeclarations and getInverseDeclarations both start from the native name-to-id map
 * and convert its byte-array keys to strings.
 */
package com.velrelin.capture.columbus;

import java.util.HashMap;
import java.util.Map;

public class FieldDeclaration extends CppWrapper {
    public static final String COMPANY = "COMPANY";

    public static final String TYPE_PHRASE = "phrase";

    public static final String TYPE_INT = "int";

    public static final String TYPE_STRING = "string";

    public static final String TYPE_DATE = "date";

    public static final String TYPE_AMOUNT = "amount";

    /**
     * Passed as format and constant by the four-argument declareField.
     */
    public static final String EMTPY_CONSTANT = "";

    public static final String EMTPY_FORMAT = "";

    public FieldDeclaration() {
        FieldDeclarationCpp();
    }

    // Java-only constructor
    FieldDeclaration(long store_ptr) {
        // Wraps an existing native pointer instead of creating a new native declaration.
        super(store_ptr);
    }

    public boolean declareField(int fieldId, String fieldName, String fieldType, boolean required) {
        // Null names and names containing blanks are rejected before any native call, so "Invoice
        // Date" throws while "InvoiceDate" passes. A null type becomes a null byte array.
        if (fieldName == null || fieldName.indexOf(' ') > -1) {
            throw new IllegalArgumentException("field name must not contain blanks");
        }

        return declareFieldCpp(fieldId, stringToBytes(fieldName), stringToBytes(fieldType), stringToBytes(EMTPY_FORMAT),
            stringToBytes(EMTPY_CONSTANT), required);
    }

    public boolean declareField(int fieldId, String fieldName, String fieldType, String format, String constant,
        boolean required) {
        if (fieldName == null || fieldName.indexOf(' ') > -1) {
            throw new IllegalArgumentException("field name must not contain blanks");
        }

        return declareFieldCpp(fieldId, stringToBytes(fieldName), stringToBytes(fieldType), stringToBytes(format),
            stringToBytes(constant), required);
    }

    private native boolean declareFieldCpp(int fieldId, byte[] fieldName, byte[] fieldType, byte[] format, byte[] constant, boolean required);

    private native void FieldDeclarationCpp();

    protected native void finalizeCpp();

    /**
     * @return identifier of the company field.
     */
    public native int getCompanyFieldId();

    public Map<Integer, FieldDecl> getDeclarations() {
        Map<Integer, FieldDecl> result = new HashMap<Integer, FieldDecl>();

        // Ids come from the native name map, and each id then costs four more native lookups, for
        // type, format, constant and required.
        Map<byte[], Integer> data = getInverseDeclarationsCpp();

        for (Map.Entry<byte[], Integer> entry : data.entrySet()) {
            Integer id = entry.getValue();

            FieldDecl fieldDecl = new FieldDecl();

            fieldDecl.fieldName = bytesToString(entry.getKey());
            fieldDecl.typeName = getFieldType(id);
            fieldDecl.fixedFormat = getFieldFormat(id);
            fieldDecl.constant = getFieldConstant(id);
            fieldDecl.required = isFieldRequired(id);

            // Keyed by id, so if two names share an id, the later entry in the iteration replaces
            // the earlier one.
            result.put(id, fieldDecl);
        }

        return result;
    }

    /**
     * @return field constant
     */
    public String getFieldConstant(int fieldId) {
        return bytesToString(getFieldConstantCpp(fieldId));
    }

    private native byte[] getFieldConstantCpp(int fieldId);

    /**
     * @return fixed format value for field
     */
    public String getFieldFormat(int fieldId) {
        return bytesToString(getFieldFormatCpp(fieldId));
    }

    private native byte[] getFieldFormatCpp(int fieldId);

    public int getFieldId(String fieldName) {
        return getFieldIdCpp(stringToBytes(fieldName));
    }

    private native int getFieldIdCpp(byte[] fieldName);

    public String getFieldName(int fieldId) {
        return bytesToString(getFieldNameCpp(fieldId));
    }

    private native byte[] getFieldNameCpp(int fieldId);

    public String getFieldType(int fieldId) {
        return bytesToString(getFieldTypeCpp(fieldId));
    }

    private native byte[] getFieldTypeCpp(int fieldId);

    public Map<String, Integer> getInverseDeclarations() {
        Map<String, Integer> result = new HashMap<String, Integer>();

        Map<byte[], Integer> data = getInverseDeclarationsCpp();
        // Keys arrive as byte arrays, which hash by identity, so they are converted to strings
        // before being returned.
        for (Map.Entry<byte[], Integer> entry : data.entrySet()) {
            result.put(bytesToString(entry.getKey()), entry.getValue());
        }

        return result;
    }

    private native Map<byte[], Integer> getInverseDeclarationsCpp();

    public native boolean isFieldRequired(int fieldId);

    /**
     * Plain holder filled by getDeclarations; its fields are public and are not linked to the
     * native declaration after creation.
     */
    public static class FieldDecl {
        public String fieldName;

        public String typeName;

        public String fixedFormat;

        public String constant;

        public boolean required;

        public String getConstant() {
            return constant;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFixedFormat() {
            return fixedFormat;
        }

        public String getTypeName() {
            return typeName;
        }

        public boolean isRequired() {
            return required;
        }
    }
}
