/*
 * Catalogue of log and response message templates, each paired with the number of distinct
 * arguments its template references. Callers pick a constant and pass arguments to getMessage,
 * which runs String.format over the template. The placeholders are positional (%1$s, %2$d and so
 * on), so arguments must follow those indices and each argument's type must suit its conversion.
 * When the argument count differs from the declared number, the formatted text is wrapped in a
 * mismatch notice rather than returned as is.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

/**
 * Message Configuration
 *
 */
public enum NoTouchModeMessage {


    /**
     * Count 0 marks plain text with no placeholders; passing any argument to such a constant still
     * formats the text but wraps it in the mismatch notice.
     */
    INVALID_REQUEST_BODY(0, "Provided Request body either null or empty."),

    SANITIZATION_SUCCESS(0, "The request payload has been validated and sanitized successfully."),

    START_ADD_TRAINING_DOC(0, "Start processing to add training document details from the Staging tables to the Learnset tables."),

    FETCH_PROJ_OR_CLS_ATTEMPT_BY_NAME(1, "Attempting to fetch the existing '%1$s' by its name."),

    /**
     * %3$d needs an integral argument for the client id, and a String there makes String.format
     * throw IllegalFormatConversionException; e.g. ("doc", "A1", 7) gives "Attempting to fetch
     * 'doc' with document number: A1 and client id: 7".
     */
    FETCH_DATA_ATTEMPT_BY_DOCNUM_CLIENTID(3, "Attempting to fetch '%1$s' with document number: %2$s and client id: %3$d"),

    CREATED_PROJ_OR_CLS_SUCCESS_WITH_ID_AND_NAME(3, "%1$s has been created successfully. Id: %2$s, Name: %3$s."),

    EXISTING_PROJ_OR_CLS_FOUND(3, "Existing %1$s is available. Id: %2$s, Name: %3$s."),

    DOCUMENT_HEADER_FIELD_PRINT_DEBUG(2, "Field Name: %1$s, Field Value: %2$s"),

    DUPLICATE_AND_EMPTY_HEADER_FIELDS_EXCLUDED(1, "Duplicate and empty header fields have been excluded. Field count: %1$d"),

    DB_OPERATION_FAILURE(1, "DB Operation Failed. Reason: %1$s"),

    ALM_UPDATE_SKIPPED_EMPTYFIELDS(0, "No valid fields to add. Skipped ALM Update."),

    EMPTY_DETERMINED_FIELDS(0, "No fields could be determined to add to ALM."),

    SKIP_CLEANUP_EMPTY_RECORDS(0, "Clean-up skipped as no record found"),

    /**
     * Document number first as text, then client id as an integer, the same order used by most
     * staging-table messages below.
     */
    RETAIN_ALM_DOCUMENT_RECORD(2, "The document records for the document number - %1$s and client id - %2$d will be retained."),

    SUCCESS_MIGRATION_STAGE_TO_LEARNSET(0, "Document added to the learnset successfully."),

    /**
     * The same index appears twice, so one argument fills both places: "project name" yields
     * "Empty project name is not permissable. Please enter a valid project name".
     */
    IS_NULL_OR_EMPTY(1, "Empty %1$s is not permissable. Please enter a valid %1$s"),

    PROJECT_NAME_NOT_EXISTS(1, "No project exists with the given project name - '%1$s'. Creating a new project."),

    DOC_CLASS_NOT_EXISTS(1, "No document class exists with the given name - %1$s. Creating a new class."),


    /**
     * Both placeholders are %s, so unlike its %d siblings this one takes the client id as any
     * type.
     */
    EMPTY_HEADER_RECORD_IN_STAGING_TABLE(2, "Document Number '%1$s' does not exist for Client '%2$s'"),

    INCOMPLETE_HEADER_RECORD_IN_STAGING_TABLE(2, "Header Record is incomplete for Document Number: %1$s and Client Id: %2$d. Skipped ALM Update."),

    EMPTY_FIELD_DATA_IN_STAGING_TABLE(1, "No valid field data is available for document number: '%1$s'. Skipped ALM Update."),

    EMPTY_FIELD_INFO_LIST(1, "Field information list is empty for the given project id: %1$s"),

    /**
     * Project id is formatted as text and class id as an integer, so a class id passed as a String
     * throws; the next two constants use the same layout.
     */
    CREATE_TRAINING_DOC_FAILED(3, "Unable to create training document for project id: %1$s, class id: %2$d and document number: %3$s"),

    INVALID_DOC_FILE_EXTN(3, "Invalid file extension of the document for project id: %1$s, class id: %2$d and document number: %3$s."),

    IMG_CONVERSION_TIFF_TO_PNG_FAILED(3, "Unable to convert from Tiff to PNG for project id: %1$s, class id: %2$d and document number: %3$s."),

    GET_FIELD_DECL_BY_NAME_AND_TYPE_FAILED(1, "Skipping field for being unable to fetch field declaration for fieldName: %1$s."),

    DUPLICATE_OR_EMPTY_FIELD_IGNORE_WARN(1, "Duplicate or Empty entry for field %1$s will be ignored."),

    EMPTY_STORED_RECORD_SKIP_WARN(1, "Skipping field - no stored record found for field '%1$s"),

    UNCHANGED_FIELD_VALUE_SKIP_WARN(1, "Skipping field - value for field '%1$s' was not updated in workflow."),

    ZERO_AMT_SKIP_WARN(1, "Skipping field - unable to learn zero amount for field '%1$s'."),

    MULTIPLE_MATCHING_CANDIDATE(1, "More than one matching candidate found for field: %1$s"),

    LOCATION_DETERMINATION_SUCCESS(1, "Location successfully determined for field: %1$s."),

    IS_SAME_VALUE_FAILED(1, "Candidate confidence below other candidate values for field: %1$s"),

    MATCHING_CANDIDATES_NOT_FOUND(1, "Unable to locate value for field: %1$s."),

    START_PROCESS_TRAINING_DOCS_TO_LEARNSET_TABLES(0, "Processing Training Documents to Learnset."),

    END_PROCESS_TRAINING_DOCS_TO_LEARNSET_TABLES(0, "Processing Training Documents to Learnset is completed."),

    START_PROCESS_TRAINING_DOCS_TO_LEARNSET_TABLES_DEBUG(0, "The Training Documents have been started for processing to Learnset."),

    ATTEMPT_TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_DEBUG(0, "Attempting to add a training document entry to the LEARNSET_DOC table."),

    TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_SUCCESS(1, "A training document entry has been added successfully with document id - %1$s."),

    ATTEMPT_TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_IMG(0, "Attempting to add the training document image entry to the LEARNSET_DOC_IMAGE table."),

    TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_IMG_SUCCESS(0, "A training document image entry has been added successfully."),

    ATTEMPT_TRAINING_DOC_POS_ENTRY_TO_LEARNSET_DOC(0, "Attempting to add the training document pos entry to the LEARNSET_DOC table."),

    TRAINING_DOC_POS_ENTRY_TO_LEARNSET_DOC_SUCCESS(0, "A training document pos entry has been added successfully."),

    ATTEMPT_TRAINING_DOC_FIELD_ENTRY_TO_LEARNSET_DOC_FIELD(0, "Attempting to add the training document field entries to the LEARNSET_DOC_FIELD table."),

    TRAINING_DOC_FIELD_ENTRY_TO_LEARNSET_DOC_FIELD_SUCCESS(0, "The training document field entries have been added successfully."),

    ALL_LEARNSET_TABLES_TRANSATIONS_COMMIT(0, "All the LEARNSET related transactions are about to commit."),

    ALL_LEARNSET_TABLES_TRANSATIONS_COMMIT_SUCCESS(0, "All the LEARNSET related transactions are committed successfully. So new entries related to documents, images and document fields are available now."),

    ALL_LEARNSET_TABLES_TRANSATIONS_WEBAPPEX_ROLLBACK(1, "Undoing the changes in all the LEARNSET tables due to a web application exception: %1$s."),

    ALL_LEARNSET_TABLES_TRANSATIONS_EXP_ROLLBACK(1, "Undoing the changes in all the LEARNSET tables due to an exception: %1$s"),

    INVALID_FIELD_TYPE_WARN(1, "Invalid fieldType - %1$s is not permissable."),

    EMPTY_FILE_EXTN(1, "No file extension is found for document number - %1$s"),

    EMPTY_OCR_DATA(1, "No OCR data is found for document number - %1$s"),

    /**
     * Line and position must be integral for the two %d conversions; the third value is printed as
     * text.
     */
    INVALID_OCR_DATA_UNMATCHED_REGEX_VALUE(3, "Invalid OCR Data. The POS file is not correct for line number %1$d and position %2$d with value %3$s"),

    INVALID_OCR_DATA_INSUFFICIENT_VALUES(1, "Invalid OCR Data. The POS file does not hold sufficient values for line number %1$d"),

    EMPTY_IMG_DATA(1, "No valid image data is found for document number - %1$s"),

    SKIP_FIELD_WITH_REASON(2, "Skipping field for fieldName - %1$s. Reason: %2$s"),

    HEADER_FIELD_SIZE_BEFORE_REMOVAL(1, "Size of the header fields before removing duplicate and empty entries: %1$d."),

    /**
     * %1$b prints "false" for null or Boolean false and "true" for any other non-null argument,
     * whatever its type.
     */
    VALIDATION_MESSAGE_DEBUG(2, "ValidationMessage Key '%1$b' and Value '%2$s'."),

    /**
     * Argument order is days first, then client id; since both are integers, swapping them prints
     * the wrong numbers without any error.
     */
    ALM_RECORDS_DELETED(2, "Deleted Historical Records older than %1$d days for the Client Id - %2$d"),

    /**
     * Only a client id is taken here, as an integer, unlike the days-and-client pair above.
     */
    ALM_RECORDS_ZERO_DELETE_WARN(1, "Historical Records will not be deleted for client Id - %1$d because the threshold for deletion is set to 0."),

    FETCH_DATA_FROM_TMPALMDOCUMENT_SUCCESS(0, "The Documents have been fetched successfully."),

    FETCH_DATA_FROM_TMPALMFIELDS_FAILED(2, "Failed to fetch the Fields for Document Number: %1$s and Client Id: %2$d."),

    MAPPED_FIELD_POS_SIZE_DEBUG(1, "mappedFieldPos Size After mapTmpALMFieldsToFieldPos: %1$d."),

    FETCH_DATA_FROM_TMPALMFIELDS_SUCCESS(1, "This fields have been fetched successfully. Field Count: %1$d."),

    DETERMINING_FIELDS_FOR_ALM_DEBUG(0, "Attempting to Determine Fields for ALM."),

    IS_TRAINING_DOC_PROCESS_SUCCESS_DEBUG(1, "isTrainingDocumentProcessSuccessful: %1$s."),

    DEL_DATA_FROM_TMPALMDOCUMENT_SUCCESS(2, "Deleted Document Records for the Document Number %1$s and Client Id %2$d."),

    /**
     * Unindexed %s takes the first argument, which behaves like %1$s with a single argument.
     */
    DISPLAY_EMPTY_REQUEST_BODY_JSON_DEBUG(1, "The empty object for the request payload in json String: %s."),

    DISPLAY_REQUEST_BODY_JSON_DEBUG(1, "The request payload in json String: %s."),

    /**
     * Two integers, current class count then configured maximum: (12, 10) reads "existing number
     * of ALM classes (12) is greater or equal to configured maximum of classes (10)".
     */
    MAX_CLASS_ALLOWED_FAILED(2, "Learnset will not be updated as existing number of ALM classes (%1$d) is greater or equal to configured maximum of classes (%2$d)"),

    MAX_DOCUMENTS_ALLOWED_FAILED(3, "Learnset will not be updated as class %1$s document count %2$d is greater or equal to configured maximum of %3$d"),

    DOCUMENT_DETAILS_NOT_PROVIDED(2, "The Document Details are not provided for the document number - %1$s and client id - %2$d"),

    IMAGE_DETAILS_NOT_PROVIDED(2, "The image is null or empty for documentImage and documentImageInBase64String for document number - %1$s and client id - %2$d. Either any of these parameter should be present in the request."),

    IMAGE_DETAILS_PROVIDED_INVALID(2, "The image provided as base64 string is not valid for document number - %1$s and client id - %2$d."),

    WRONG_IMAGE_EXTN_PROVIDED(2, "The image extension should only be tiff or tif for document number - %1$s and client id - %2$d."),

    START_BASE64STRING_TO_IMAGE(2, "Start converting document image Base64 string to the byte array for document number - %1$s and client id - %2$d."),

    END_BASE64STRING_TO_IMAGE(2, "Converted document image Base64 string to the byte array for document number - %1$s and client id - %2$d."),

    START_CANDIDATE_LIST_TO_JSON(1, "Start converting list of candidate to json format for the field name - %1$s."),

    END_CANDIDATE_LIST_TO_JSON(1, "Converted list of candidate to json format for the field name - %1$s."),

    SUCCESS_DOC_FIELD_ADDED_STAGING(0, "Document has been added successfully to the ALM staging tables"),

    INVALID_JSON_STRING(0, "Invalid JSON String found in ALM Staging while converting Candidates to String. Skipped Candidate Insertion"),

    CLIENTID_INVALID_SHOULD_BE_POSITIVE_INT(0, "Client Id must be a positive integer. Please enter a valid Client Id."),

    /**
     * The deserializer in this package passes the JSON property name and its raw text here.
     */
    INVALID_PROPERTY(2, "Invalid value for the property %1$s. Value provided: %2$s");


    /**
     * Count of distinct argument positions the template uses, compared against the supplied
     * argument count in getMessage.
     */
    private int parametersRequired;
    /**
     * String.format template, assigned only in the constructor and shared by every caller of the
     * constant.
     */
    private String message;

    /**
     * The count is not checked against the template, so the two must be kept in step by hand when
     * a message is edited.
     */
    NoTouchModeMessage(int parametersRequired, String message) {
        this.parametersRequired = parametersRequired;
        this.message = message;

    }

    /**
     * Returns Formatted Message or alerts the user that the message format was incorrectly supplied.
     *
     * @param params values for the message placeholders
     * @return String Formatted Message
     */
    public String getMessage(Object... params) {
        String retVal = "";
        // Exact count: the template is formatted directly, e.g. EMPTY_FILE_EXTN.getMessage("D1")
        // returns "No file extension is found for document number - D1".
        if (params.length == this.parametersRequired) {
            retVal = String.format(this.message, params);
        } else {
            // Extra arguments are ignored by String.format, so
            // SKIP_CLEANUP_EMPTY_RECORDS.getMessage("x") returns the notice followed by the plain
            // text; too few arguments for the referenced indices make the inner String.format
            // throw MissingFormatArgumentException before any notice is built.
            retVal = String.format("Unable to format Dynamic Log Properly due to mismatch of parameters passed. Partially formatted Message: %s", String.format(this.message, params));
        }

        return retVal;
    }

}
