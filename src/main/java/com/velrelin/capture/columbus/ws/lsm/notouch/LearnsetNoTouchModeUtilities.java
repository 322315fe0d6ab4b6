/*
 * Static helpers for a learnset no-touch flow: they turn request header fields and staged fields
 * into FieldPos entries, escape and validate incoming requests, parse candidate JSON, and match
 * new field values against stored OCR candidates to produce positioned fields.
 * determineFieldsForALM is the core step: it pairs each new FieldPos with the stored FieldPos of
 * the same name, scores that field's TempCandidate list, and emits coordinates only when one
 * matching candidate clearly leads. That scoring changes the stored candidates in place
 * (confidence, width, text and list order), so callers see those changes afterwards. Apart from
 * the logger, the class holds no state.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.util.ImageUtils;
import com.velrelin.capture.columbus.ws.lsm.util.ValidatorPropertiesResult;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

/**
 * Every member is static, so the class is used without an instance.
 */
public class LearnsetNoTouchModeUtilities {

	private static final Logger log = LogManager.getLogger(LearnsetNoTouchModeUtilities.class);
		
	/**
	 * Builds one FieldPos per distinct, non-empty field name that has a value, keeping input
	 * order. Names are compared in upper case, so the first occurrence of a name wins. Each field
	 * name must be non-null, because toUpperCase is called on it before any check. Example:
	 * ["Total"="", "TOTAL"="12"] gives an empty list: the first entry is dropped for its empty
	 * value, but its name is still recorded, so the second entry is warned about as a duplicate.
	 */
	public static List<FieldPos> generateNonDuplicateAndNonEmptyFieldPosList(final List<DocumentHeaderField> documentHeaderFields){
		final List<FieldPos> fieldPosList = new ArrayList<FieldPos>();
		final Set<String> fieldNamesSet = new HashSet<String>();
		
		// The count is logged before filtering; a null list is logged as zero.
		log.info(NoTouchModeMessage.HEADER_FIELD_SIZE_BEFORE_REMOVAL.getMessage(documentHeaderFields == null ? 0 : documentHeaderFields.size()));
		
		// A null or empty input returns a new empty list rather than null.
		if(documentHeaderFields == null || documentHeaderFields.isEmpty()) {
			return fieldPosList;
		}else {
			for(final DocumentHeaderField documentHeaderField : documentHeaderFields){
				final String currentFieldName = documentHeaderField.getFieldName().toUpperCase();
				
				//if the field name is duplicate or empty, then ignore the corresponding field and proceed.
				if(documentHeaderField.getFieldName().equalsIgnoreCase("") || fieldNamesSet.contains(currentFieldName)) {
					// The name is HTML-escaped before it reaches the log message.
					final String warningMsg = NoTouchModeMessage.DUPLICATE_OR_EMPTY_FIELD_IGNORE_WARN.getMessage(HtmlUtils.htmlEscape(documentHeaderField.getFieldName()));
					log.warn(warningMsg);
				}else {
					// A field whose value is null or empty is dropped without a warning. Its name
					// is still added to the set below, so later fields with the same name are
					// skipped.
					if(!ObjectUtils.isEmpty(documentHeaderField.getFieldValue())) {
						final FieldPos fieldPos = new FieldPos();
						
						fieldPos.initializeValues();
						fieldPos.setXmlFieldName(documentHeaderField.getFieldName());
						fieldPos.setExportValue(documentHeaderField.getFieldValue());
						
						fieldPosList.add(fieldPos);
					}
				}
				//store the field name in uppercase to the field set, and process the next document header fields.
				fieldNamesSet.add(currentFieldName);
			}
			
			return fieldPosList;
		}
	}
	
	/**
	 * Joins source name and id with an underscore, for example "Src" and "42" give "Src_42".
	 * StringBuilder appends a null argument as the text "null".
	 */
	public static String generateClassName(final String sourceName, final String sourceId) throws WebApplicationException{
		final StringBuilder classNameBuilder = new StringBuilder();
		
		classNameBuilder.append(sourceName).append("_").append(sourceId);
		
		return classNameBuilder.toString();
	}

	/**
	 * The comparison depends on the field type. The type string from
	 * FieldDeclaration.representStringAsTextOrWord(true, false) and "date" both compare text
	 * ignoring case, so dates are not normalised. "amount" compares parsed doubles, so "10" equals
	 * "10.00", and text that is not numeric throws NumberFormatException. Any other type, or an
	 * empty value on either side, gives false.
	 */
	public static boolean isSameValue(String nodeXMLValue, String firstCandText, final String almFieldType)  throws WebApplicationException{
		if(ObjectUtils.isEmpty(nodeXMLValue) || ObjectUtils.isEmpty(firstCandText)) {
			return false;
		}
		
		if(FieldDeclaration.representStringAsTextOrWord(true, false).equalsIgnoreCase(almFieldType)) {
			return nodeXMLValue.equalsIgnoreCase(firstCandText);
		} else if("amount".equalsIgnoreCase(almFieldType)) {			
			return (Double.parseDouble(nodeXMLValue) == Double.parseDouble(firstCandText));
		} else if("date".equalsIgnoreCase(almFieldType)) {
			return (nodeXMLValue.equalsIgnoreCase(firstCandText));
		} 
		return false;
	}


	
	/**
	 * For each new field, finds the stored field with the same name ignoring case, using the first
	 * such match. The field is skipped when no stored field exists, when its value equals the
	 * stored value, or when it is an amount of zero. Otherwise it scores the stored candidates
	 * against the new value. A positioned FieldPos is added only when the top candidate after
	 * sorting matches the new value and no other matching candidate comes within 0.1 confidence of
	 * it. Stored names must be non-null.
	 */
	public static List<FieldPos> determineFieldsForALM(final List<FieldPos> fieldPosList, final List<FieldPos> storedRecordFieldList){
		final List<FieldPos> annotatedFieldPosList = new ArrayList<FieldPos>();
		
		for(final FieldPos fldPos: fieldPosList){
			FieldPos storedRecordField =null;
			for(final FieldPos sRecField : storedRecordFieldList){
				if(sRecField.getXmlFieldName().equalsIgnoreCase(fldPos.getXmlFieldName())) {
					storedRecordField = sRecField;
					break;
				}
			}
			
			if(storedRecordField == null){
				log.warn(NoTouchModeMessage.EMPTY_STORED_RECORD_SKIP_WARN.getMessage(fldPos.getXmlFieldName()));
			}else if(isSameValue(fldPos.getExportValue(), storedRecordField.getExportValue(),  storedRecordField.getAlmFieldType())) {
				log.warn(NoTouchModeMessage.UNCHANGED_FIELD_VALUE_SKIP_WARN.getMessage(fldPos.getXmlFieldName()));
			}else if(storedRecordField.getAlmFieldType().equalsIgnoreCase("amount") && (Double.parseDouble(fldPos.getExportValue()) == 0)){
				log.warn(NoTouchModeMessage.ZERO_AMT_SKIP_WARN.getMessage(fldPos.getXmlFieldName()));
			} else{
				int matchingCandidateCount = 0;
				
				final List<TempCandidate> candidates = storedRecordField.getCandidates();
				final String fldType = storedRecordField.getAlmFieldType();
				final List<TempCandidate> potentialCandidates = new ArrayList<TempCandidate>();
				
				/*	** Iterating the candidate list
				 *	** a candidate matching the new value directly gets its confidence raised
				 *	** for text fields whose new value starts with the stored value, a candidate
				 *	   matching the stored value is joined with the next candidate; if the joined
				 *	   text matches the new value, the joined candidate is taken and the next one skipped
				 */
				
				boolean startsWithFlag = false;
				// The index is incremented before any continue, so it always equals the position
				// of tempCand in the list, skipped entries included.
				int currCandidateIndex = -1; //First candidate will be at index of 0
				// Set to 1 when the current candidate has absorbed the next one, so the loop
				// passes over that next entry once.
				int skipIndex = 0;
				// Joining is only tried when the new value begins with the old one. Example:
				// stored "INV" and new "INV123" set the flag; stored "ABC" and new "INV123" do
				// not.
				if (!ObjectUtils.isEmpty(storedRecordField.getExportValue()) && fldPos.getExportValue().startsWith(storedRecordField.getExportValue())) {
					startsWithFlag = true;
				}
					
				for(TempCandidate tempCand : candidates) {
					
					currCandidateIndex++;
					
					// This entry was merged into the previous candidate, so it is not scored on
					// its own.
					if(skipIndex != 0) {
						skipIndex=0;
						continue;
					}
					// Date candidates whose width equals 0.1 are passed over without being
					// compared.
					if(fldType.equalsIgnoreCase("date") && tempCand.getWidth()==0.1) {
						continue;
					}
					else if(isSameValue(fldPos.getExportValue(), tempCand.getCandidateText(), fldType)) {
						
						// A direct match raises confidence by 0.5, or by 0.3 when it is exactly
						// 0.1. Example: 0.1 becomes 0.4 and 0.6 becomes 1.1.
						double candidateConfidence = 0.5d;
						if (tempCand.getConfidence() == 0.1d) {
							candidateConfidence = 0.3d;	
						}
						tempCand.setConfidence(tempCand.getConfidence() + candidateConfidence);
						potentialCandidates.add(tempCand);
						matchingCandidateCount = matchingCandidateCount + 1;
					}
					else if (fldType.equalsIgnoreCase(FieldDeclaration.representStringAsTextOrWord(true, false)) && startsWithFlag && (currCandidateIndex < storedRecordField.getCandidates().size()-1) && isSameValue(storedRecordField.getExportValue(),tempCand.getCandidateText(),fldType)){
						final String joinedCandidateText = tempCand.getCandidateText()+ storedRecordField.getCandidates().get(currCandidateIndex+1).getCandidateText();
						
						// Example: stored "INV", candidates "INV" at x=100 and "123" at x=140 with
						// width 30, and new value "INV123". The joined text matches, confidence
						// rises by 0.5, and the width becomes 140+30-100=70, so the box spans both
						// words. The candidate's text becomes "INV123".
						if (isSameValue(fldPos.getExportValue(), joinedCandidateText, fldType)) {
							tempCand.setConfidence(tempCand.getConfidence() + 0.5d);
							tempCand.setWidth((storedRecordField.getCandidates().get(currCandidateIndex+1).getAbscissa_x() + storedRecordField.getCandidates().get(currCandidateIndex+1).getWidth() - tempCand.getAbscissa_x()));
							tempCand.setCandidateText(joinedCandidateText);
							potentialCandidates.add(tempCand);
							matchingCandidateCount = matchingCandidateCount + 1;
							skipIndex = 1;
						}
					}
				}
				
				if(matchingCandidateCount > 0) {
					// Sorts the whole stored candidate list, not only the matches, using
					// TempCandidate's own ordering. The reordering stays in the stored field's
					// list.
					Collections.sort(storedRecordField.getCandidates());
					
					// Coordinates are taken only if the first candidate after sorting is itself a
					// match for the new value. A raised non-leading candidate does not count.
					if (isSameValue(fldPos.getExportValue(), storedRecordField.getCandidates().get(0).getCandidateText(), storedRecordField.getAlmFieldType())) {
						
						// When two matching candidates are too close in confidence, the location
						// is ambiguous, so the field is left out of the result.
						if(secondaryCandidateFound(potentialCandidates)) {
							//if secondary Candidate found, skip coordinates of the highest confidence candidate
							continue;
						}
						TempCandidate firstCandidate = storedRecordField.getCandidates().get(0);
						// The result takes its position from the first candidate, its value from
						// the new field, and its type and original name from the stored field.
						FieldPos annotatedField = new FieldPos();

						annotatedField.setTop(firstCandidate.getOrdinate_y());
						annotatedField.setLeft(firstCandidate.getAbscissa_x());
						annotatedField.setWidth(firstCandidate.getWidth());
						annotatedField.setHeight(firstCandidate.getHeight());
						annotatedField.setPageIndex(firstCandidate.getPageIndex());
						annotatedField.setExportValue(fldPos.getExportValue());
						annotatedField.setAlmFieldType(storedRecordField.getAlmFieldType());
						annotatedField.setOriginalFieldName(storedRecordField.getOriginalFieldName());
						annotatedFieldPosList.add(annotatedField);
					}
					else {
						log.info(NoTouchModeMessage.IS_SAME_VALUE_FAILED.getMessage(fldPos.getXmlFieldName()));
					}
				}
				else
				{
					log.info(NoTouchModeMessage.MATCHING_CANDIDATES_NOT_FOUND.getMessage(fldPos.getXmlFieldName()));
				}
			}
		}
		return annotatedFieldPosList;
	}
	
	
    /**
     * Reports true only when there are at least two potential candidates and, after sorting them
     * by TempCandidate's ordering, the first is less than 0.1 above the second. Example: 1.0 and
     * 0.95 give true (1.0 < 1.05); 1.0 and 0.8 give false. Sorting reorders only this local list,
     * though its elements are the stored candidate objects.
     */
    private static boolean secondaryCandidateFound(List<TempCandidate> potentialCandidates) {
		boolean secondaryPotentialCandidateFound = false;
		
		if(potentialCandidates.size() > 1) {
			Collections.sort(potentialCandidates);
			//If primary and secondary candidate confidence difference is less than 0.1, then treat it as secondaryCandidateFound scenario
			if (potentialCandidates.get(0).getConfidence() < (potentialCandidates.get(1).getConfidence()+0.1)) {
				secondaryPotentialCandidateFound = true;
			}
		}
		return secondaryPotentialCandidateFound; 
	}

	/**
	 * The flag in the result is true when the value is blank (null, empty or whitespace only), so
	 * callers treat isValid() true as a failure and invert it. The property name is HTML-escaped
	 * into the message. A non-blank value gives false with an empty reason.
	 */
	public static ValidatorPropertiesResult isNullOrEmpty(final String stringValue, final String propertyName) throws WebApplicationException{
		if(ObjectUtils.isEmpty(stringValue) || ObjectUtils.isEmpty(stringValue.trim())) {
			final String sanitizedPropertyName = HtmlUtils.htmlEscape(propertyName);
			final String validatorMsg = NoTouchModeMessage.IS_NULL_OR_EMPTY.getMessage(sanitizedPropertyName);
			return new ValidatorPropertiesResult(true, validatorMsg);
		}
		return new ValidatorPropertiesResult(false,"");
	}

	/**
	 * Checks field name, original field name and field type in that order and returns the first
	 * failure. A valid result also needs the upper-cased type to be in
	 * NoTouchModeConstants.getFieldTypesSet(). The argument must be non-null.
	 */
	public static ValidatorPropertiesResult validateTmpALMField(TmpALMField tmpAlmField) {
		final Set<String> fieldTypesSet = NoTouchModeConstants.getFieldTypesSet();
		
		//fieldName Should Not Null
		ValidatorPropertiesResult validatorResult = isNullOrEmpty(tmpAlmField.getFieldName(), "Field Name");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		//originalFieldName Should Not Null
		validatorResult=isNullOrEmpty(tmpAlmField.getOriginalFieldName(), "Original Field Name");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		
		//fieldType Should Not Null
		validatorResult=isNullOrEmpty(tmpAlmField.getFieldType(), "Field Type");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		
		//fieldType Should be one of the permitted field types.
		final String fieldType = tmpAlmField.getFieldType();
		// Upper-casing means "amount" and "AMOUNT" are treated alike. Entries in the set must be
		// upper case to be matched.
		if(!fieldTypesSet.contains(fieldType.toUpperCase())) {
			final String message = NoTouchModeMessage.INVALID_FIELD_TYPE_WARN.getMessage(HtmlUtils.htmlEscape(fieldType));
			return new ValidatorPropertiesResult(false, message);
		}
		// The reason here is the empty text left by the last blank check.
		return new ValidatorPropertiesResult(true, validatorResult.getReason());
	}
	
	/**
	 * Returns the first failing rule in this order: missing or default-valued body, negative
	 * client id, then blank project name, document number, source id and source name. A client id
	 * of zero passes the check.
	 */
	public static ValidatorPropertiesResult validateLearnsetDocAddReq(final LearnsetDocumentAddRequest learnsetDocumentAddRequest) {
		ValidatorPropertiesResult validatorResult = new ValidatorPropertiesResult(true, "");
		
		// RequestBody Should Not Null && Not Empty
		if(ObjectUtils.isEmpty(learnsetDocumentAddRequest) || checkIfAddLearnsetDocReqEmpty(learnsetDocumentAddRequest)) {
			final String validationMessage = NoTouchModeMessage.INVALID_REQUEST_BODY.getMessage();
			return new ValidatorPropertiesResult(false, validationMessage);
		}
		//ClientId value Should be positive integer
		if (learnsetDocumentAddRequest.getClientId() < 0) {
			return new ValidatorPropertiesResult(false, NoTouchModeMessage.CLIENTID_INVALID_SHOULD_BE_POSITIVE_INT.getMessage());
		}
		
		
		//projectName Should Not Null
		validatorResult = isNullOrEmpty(learnsetDocumentAddRequest.getProjectName(), "Project Name");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		//documentNumber Should Not Null
		validatorResult = isNullOrEmpty(learnsetDocumentAddRequest.getDocumentNumber(), "Document Number");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		//sourceId Should Not Null
		validatorResult = isNullOrEmpty(learnsetDocumentAddRequest.getSourceId(), "Source ID");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		//sourceName Should Not Null
		validatorResult = isNullOrEmpty(learnsetDocumentAddRequest.getSourceName(), "Source Name");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		
		return new ValidatorPropertiesResult(true, "");
	}

	// Check if AddLearnsetDocumentRequest request param are empty or not
	public static boolean checkIfAddLearnsetDocReqEmpty(final LearnsetDocumentAddRequest learnsetDocumentAddRequest) {
        ObjectMapper om = new ObjectMapper();
        String inputJsonString = "";
        String emptyJsonString = "";
        boolean isEmptyRequest = false;
        try {
        	LearnsetDocumentAddRequest emptyDocumentAddRequest = new LearnsetDocumentAddRequest();
            emptyJsonString = om.writeValueAsString(emptyDocumentAddRequest);
            
            // Line breaks are replaced so each debug entry stays on one log line.
            log.debug(NoTouchModeMessage.DISPLAY_EMPTY_REQUEST_BODY_JSON_DEBUG.getMessage(emptyJsonString.replaceAll("[\\r\\n]", " ")));
            
            inputJsonString = om.writeValueAsString(learnsetDocumentAddRequest);
            
            log.debug(NoTouchModeMessage.DISPLAY_REQUEST_BODY_JSON_DEBUG.getMessage(inputJsonString.replaceAll("[\\r\\n]", " ")));
            
            isEmptyRequest = emptyJsonString.equalsIgnoreCase(inputJsonString);
            
        } catch (JsonProcessingException e) {
            log.debug(e.getMessage());
        }
        return isEmptyRequest;
    }
	
	/**
	 * HTML-escapes a string and returns an empty string for null or empty input. If the input
	 * already holds one of the entities in the pattern, it is unescaped first so that entity is
	 * not escaped twice. Example: "a &amp; b" stays "a &amp; b", while "<b>" becomes "&lt;b&gt;".
	 */
	public static String sanitizeXSSAttack(final String inputString) {
		final String entityStart = "&(lt|gt|amp|quot|";
		final String apostropheEntity = "#x27";
		final String slashEntity = "#x2F";
		final String entityEnd = ");";
		
		String sanitizedXSSString="";
		
		if(ObjectUtils.isEmpty(inputString)) {
			return sanitizedXSSString;
		}

		// already escaped input keeps its entities, only the rest is escaped
		final String regex = ".*" + entityStart + apostropheEntity + "|" + slashEntity + entityEnd + ".*";
		
		if(inputString.matches(regex)){
			return HtmlUtils.htmlEscape(HtmlUtils.htmlUnescape(inputString));
		}
			
		sanitizedXSSString = "";
		
		if(!ObjectUtils.isEmpty(inputString)) {
			sanitizedXSSString = HtmlUtils.htmlEscape(inputString);		 
		}
		
		return sanitizedXSSString;
	}
	

	/**
	 * Escapes the request in place and returns the same instance. A null request is replaced by a
	 * new default one, which is escaped the same way. The nested document and field list go
	 * through their own helpers, whose results are set back on the request.
	 */
	public static StagingDataAddRequest sanitizeStagingDataAddRequest(final StagingDataAddRequest stagingDataAddRequest) {
		StagingDataAddRequest sanitizedRequest = stagingDataAddRequest;
		if(stagingDataAddRequest == null) {
			sanitizedRequest = new StagingDataAddRequest();
		}
		
		sanitizedRequest.setDocumentNumber(sanitizeXSSAttack(sanitizedRequest.getDocumentNumber()));
		sanitizedRequest.setTmpALMDocument(sanitizeTmpALMDocument(sanitizedRequest.getTmpALMDocument()));
		sanitizedRequest.setTmpALMFields(sanitizeTmpALMFields(sanitizedRequest.getTmpALMFields()));
		
		return sanitizedRequest;
	}
	
	/**
	 * Escapes the image text, document number, extension and OCR text in place. A null document
	 * becomes a new default instance so the caller always gets an object.
	 */
	public static TmpALMDocument sanitizeTmpALMDocument(final TmpALMDocument tmpALMDocument) {
		TmpALMDocument sanitizedTmpALMDocument = tmpALMDocument;
		if(sanitizedTmpALMDocument == null) {
			sanitizedTmpALMDocument = new TmpALMDocument();
		}
		
		sanitizedTmpALMDocument.setDocumentImageAsBase64String(sanitizeXSSAttack(sanitizedTmpALMDocument.getDocumentImageAsBase64String()));
		sanitizedTmpALMDocument.setDocumentNumber(sanitizeXSSAttack(sanitizedTmpALMDocument.getDocumentNumber()));
		sanitizedTmpALMDocument.setFileExtension(sanitizeXSSAttack(sanitizedTmpALMDocument.getFileExtension()));
		sanitizedTmpALMDocument.setOcrText(sanitizeXSSAttack(sanitizedTmpALMDocument.getOcrText()));
		
		return sanitizedTmpALMDocument;
	}
	
	/**
	 * A null list becomes a new empty list. Fields in the list are escaped in place. Null entries
	 * stay in the returned list unchanged.
	 */
	public static List<TmpALMField> sanitizeTmpALMFields(final List<TmpALMField> tmpALMFieldList){
		List<TmpALMField> sanitizedTmpALMFieldList = tmpALMFieldList;
		if(tmpALMFieldList == null) {
			sanitizedTmpALMFieldList = new ArrayList<>();
		}
		
		TmpALMField updatedTmpALMField;
		for(final TmpALMField tmpALMField : sanitizedTmpALMFieldList) {
			if(tmpALMField == null) {
				updatedTmpALMField = new TmpALMField();
			}else {
				tmpALMField.setDocumentNumber(sanitizeXSSAttack(tmpALMField.getDocumentNumber()));
				tmpALMField.setExportValue(sanitizeXSSAttack(tmpALMField.getExportValue()));
				tmpALMField.setFieldName(sanitizeXSSAttack(tmpALMField.getFieldName()));
				tmpALMField.setFieldType(sanitizeXSSAttack(tmpALMField.getFieldType()));
				tmpALMField.setOriginalFieldName(sanitizeXSSAttack(tmpALMField.getOriginalFieldName()));
			}
		}
		return sanitizedTmpALMFieldList;
	}

	/**
	 * Builds a new request rather than changing the input. Text properties are escaped, numeric
	 * and boolean settings are copied as they are, and each header field is rebuilt with an
	 * escaped name and value. The returned request carries only the properties set here. The
	 * header field list must be non-null, since it is iterated directly.
	 */
	public static LearnsetDocumentAddRequest sanitizeLearnsetDocAddReq(LearnsetDocumentAddRequest learnsetDocumentAddRequest) {
		if(learnsetDocumentAddRequest == null) {
			learnsetDocumentAddRequest = new LearnsetDocumentAddRequest();
		}
		
		final String projectName = learnsetDocumentAddRequest.getProjectName();
		final String documentNumber = learnsetDocumentAddRequest.getDocumentNumber();
		final String sourceId =  learnsetDocumentAddRequest.getSourceId();
		final String sourceName = learnsetDocumentAddRequest.getSourceName();
		
		final boolean retainALMTempRecord = learnsetDocumentAddRequest.isRetainALMTempRecord();
		final int deleteAllIfDaysOlderThan = learnsetDocumentAddRequest.getDeleteAllIfDaysOlderThan();
		final int maxClassDocumentCount = learnsetDocumentAddRequest.getMaxClassDocumentCount();
		final int maxALMClasses = learnsetDocumentAddRequest.getMaxALMClasses();
		final int clientId = learnsetDocumentAddRequest.getClientId();
		
		final List<DocumentHeaderField> documentHeaderFieldList = new ArrayList<>();
		final List<DocumentHeaderField> inputDocumentHeaderFieldList = learnsetDocumentAddRequest.getDocumentHeaderFields();
		
		
		String fieldName, fieldValue;
		DocumentHeaderField documentHeaderField;
		for(final DocumentHeaderField inputDocumentHeaderField : inputDocumentHeaderFieldList) {
			fieldName = sanitizeXSSAttack(inputDocumentHeaderField.getFieldName());
			fieldValue = sanitizeXSSAttack(inputDocumentHeaderField.getFieldValue());
			
			documentHeaderField = new DocumentHeaderField();
			
			documentHeaderField.setFieldName(fieldName);
			documentHeaderField.setFieldValue(fieldValue);
			documentHeaderFieldList.add(documentHeaderField);
		}
		
		final LearnsetDocumentAddRequest sanitizedLearnsetDocAddReq = new LearnsetDocumentAddRequest();
		sanitizedLearnsetDocAddReq.setProjectName(sanitizeXSSAttack(projectName));
		sanitizedLearnsetDocAddReq.setDocumentNumber(sanitizeXSSAttack(documentNumber));
		sanitizedLearnsetDocAddReq.setSourceId(sanitizeXSSAttack(sourceId));
		sanitizedLearnsetDocAddReq.setSourceName(sanitizeXSSAttack(sourceName));
		
		sanitizedLearnsetDocAddReq.setRetainALMTempRecord(retainALMTempRecord);
		sanitizedLearnsetDocAddReq.setDeleteAllIfDaysOlderThan(deleteAllIfDaysOlderThan);
		sanitizedLearnsetDocAddReq.setMaxClassDocumentCount(maxClassDocumentCount);
		sanitizedLearnsetDocAddReq.setMaxALMClasses(maxALMClasses);
		sanitizedLearnsetDocAddReq.setClientId(clientId);
		
		sanitizedLearnsetDocAddReq.setDocumentHeaderFields(documentHeaderFieldList);
		
		return sanitizedLearnsetDocAddReq;
	}

	/**
	 * Checks extension, OCR text and image in that order. Only the first missing part is logged,
	 * and it returns true for it. The document itself must be non-null.
	 */
	public static boolean isHeaderRecordIncomplete(TmpALMDocument tmpALMDocument) {
		if(ObjectUtils.isEmpty(tmpALMDocument.getFileExtension())) {
			final String warnMsg = NoTouchModeMessage.EMPTY_FILE_EXTN.getMessage(tmpALMDocument.getFileExtension());
			log.warn(warnMsg);
			return true;
		}else if(ObjectUtils.isEmpty(tmpALMDocument.getOcrText())) {
			final String warnMsg = NoTouchModeMessage.EMPTY_OCR_DATA.getMessage(tmpALMDocument.getOcrText());
			log.warn(warnMsg);
			return true;
		}else if(ObjectUtils.isEmpty(tmpALMDocument.getDocumentImage())) {
			final String warnMsg = NoTouchModeMessage.EMPTY_IMG_DATA.getMessage(new Object[]{tmpALMDocument.getDocumentImage()});
			log.warn(warnMsg);
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Keeps, in input order, the fields that pass validateTmpALMField. Each rejected field is
	 * logged with its escaped name and the reason it failed.
	 */
	public static List<TmpALMField> filterFieldsOnIntegrityCheck(List<TmpALMField> tmpALMFields) {
		ValidatorPropertiesResult validValidatorResult;
		List<TmpALMField> tmpALMFieldsWithoutRedundantRecords = new ArrayList<>();
		
		
		for(final TmpALMField tempALMField : tmpALMFields) {
			//validate TMPALMField object values. If not satisfying any rule, 
			//then log that validation rule information and continue with the next field.
			//If valid then add it to tmpALMFieldsWithoutRedundantRecords List.
			validValidatorResult = validateTmpALMField(tempALMField);
			
			log.debug(NoTouchModeMessage.VALIDATION_MESSAGE_DEBUG.getMessage(validValidatorResult.isValid(), validValidatorResult.getReason()));
			
			if(validValidatorResult.isValid()) {
				tmpALMFieldsWithoutRedundantRecords.add(tempALMField);
			}else {
				final String warnMsg = NoTouchModeMessage.SKIP_FIELD_WITH_REASON.getMessage(HtmlUtils.htmlEscape(tempALMField.getFieldName()), validValidatorResult.getReason());
				log.warn(warnMsg);
			}
		}
		
		return tmpALMFieldsWithoutRedundantRecords;
	}
	
	/**
	 * Converts the fields one to one and keeps their order.
	 */
	public static List<FieldPos> mapTmpALMFieldsToFieldPos(List<TmpALMField> tmpALMFields){
		List<FieldPos> fieldPosList = new ArrayList<>();
		
		for(final TmpALMField tmpALMField: tmpALMFields) {
			fieldPosList.add(convertToFieldPos(tmpALMField));
		}
		
		return fieldPosList;
	}

	/**
	 * initializeValues runs first, before the name, type, value and candidates are set from the
	 * field. The candidates come from the field's JSON string.
	 */
	public static FieldPos convertToFieldPos(final TmpALMField tmpALMField) {
		final FieldPos fieldPos = new FieldPos();
		
		fieldPos.initializeValues();

		fieldPos.setXmlFieldName(tmpALMField.getFieldName());
		fieldPos.setOriginalFieldName(tmpALMField.getOriginalFieldName());
		fieldPos.setAlmFieldType(tmpALMField.getFieldType());
		
		fieldPos.setExportValue(tmpALMField.getExportValue());
		
		fieldPos.setCandidates(convertTempCandidateFromJSON(tmpALMField.getCandidates()));
		
		return fieldPos;
	}

	/**
	 * Expects a JSON array of objects with keys X, Y, W, H, P, T and C, for example
	 * [{"X":10,"Y":20,"W":30,"H":12,"P":0,"T":"INV","C":0.9}]. A missing key leaves that property
	 * at its default. X, Y, W, H and P are read with asInt, so fractional numbers are truncated.
	 */
	public static List<TempCandidate> convertTempCandidateFromJSON(final String jsonCandidates) {
		List<TempCandidate> tempCandidateList  = new ArrayList<>();

		ArrayNode fromObject;
		try {
			// A top level that is not an array raises ClassCastException. That exception, like the
			// parse errors listed in the catch, yields an empty list.
			fromObject = (ArrayNode) new ObjectMapper().readTree(jsonCandidates);

			Iterator<JsonNode> iterator = fromObject.elements();
			if (iterator == null) {
				log.warn(NoTouchModeMessage.INVALID_JSON_STRING.getMessage());

				return tempCandidateList;
			}
			else if (null != iterator)
			{
				while (iterator.hasNext()) {
					TempCandidate tempCandidate = null;
					JsonNode element = iterator.next();

					if (element == null) {
						log.warn(NoTouchModeMessage.INVALID_JSON_STRING.getMessage());

						continue;
					}
					else {
						tempCandidate = new TempCandidate();
						JsonNode temp = element.get("X");
						if (temp != null) 
							tempCandidate.setAbscissa_x(temp.asInt());

						temp = element.get("Y");
						if (temp != null)
							tempCandidate.setOrdinate_y(temp.asInt());

						temp = element.get("W");
						if (temp != null)
							tempCandidate.setWidth(temp.asInt());

						temp = element.get("H");
						if (temp != null)
							tempCandidate.setHeight(temp.asInt());

						temp = element.get("P");
						if (temp != null)
							tempCandidate.setPageIndex(temp.asInt());

						temp = element.get("T");		
						if (temp != null)
							tempCandidate.setCandidateText(temp.asText());

						temp = element.get("C");
						if (temp != null)
							tempCandidate.setConfidence(temp.asDouble());

						// Each non-null element becomes a candidate, even one with none of the
						// expected keys.
						tempCandidateList.add(tempCandidate);
					}
				}
			}
		} catch (JsonProcessingException | IllegalArgumentException | ClassCastException jsonProcExcp) {
			String exceptionmsg = jsonProcExcp.getMessage();
			log.warn(exceptionmsg);
			
			// On a caught exception the result is a fresh empty list, so no partial result is
			// returned.
			tempCandidateList  = new ArrayList<>();
		} 
		return tempCandidateList;
	}
	
	/**
	 * Applies the checks in order and returns the first failure. The order is: body present,
	 * non-negative client id, document number, document present, image data, OCR text present, OCR
	 * line format, then a tif or tiff extension.
	 */
	public static ValidatorPropertiesResult validateStagingDataAddReq(final StagingDataAddRequest stagingDataAddRequest) {
		// Accepts an optional minus sign, digits, and an optional fraction: "12", "-3.5" and ".5"
		// pass, and so do "" and "-", while "1e3" and " 20" fail.
		final String regex = "^-?\\d*(\\.\\d+)?$";
		
		//RequestBody Should Not Null && Not Empty
		if(ObjectUtils.isEmpty(stagingDataAddRequest)) {
			final String validationMessage = NoTouchModeMessage.INVALID_REQUEST_BODY.getMessage();
			return new ValidatorPropertiesResult(false, validationMessage);
		}
		//ClientId value Should be positive integer
		if (stagingDataAddRequest.getClientId() < 0) {
			return new ValidatorPropertiesResult(false, NoTouchModeMessage.CLIENTID_INVALID_SHOULD_BE_POSITIVE_INT.getMessage());
		}
		
		//documentNumber Should Not Null
		final ValidatorPropertiesResult validatorResult = isNullOrEmpty(stagingDataAddRequest.getDocumentNumber(), "Document Number");
		if(validatorResult.isValid()) {
			return new ValidatorPropertiesResult(false, validatorResult.getReason());
		}
		
		//tmpALMDocument Should Not Null
		if(ObjectUtils.isEmpty(stagingDataAddRequest.getTmpALMDocument())){
			final String validationMessage = NoTouchModeMessage.DOCUMENT_DETAILS_NOT_PROVIDED.getMessage(stagingDataAddRequest.getDocumentNumber(),stagingDataAddRequest.getClientId());
			return new ValidatorPropertiesResult(false, validationMessage);
		}
		
		final TmpALMDocument tmpAlmDocument = stagingDataAddRequest.getTmpALMDocument();
		
		// Base64 text is validated only when no raw image is supplied. If a raw image is present,
		// the Base64 string is not checked.
		if(ObjectUtils.isEmpty(tmpAlmDocument.getDocumentImage()) 
				&& StringUtils.isEmpty(tmpAlmDocument.getDocumentImageAsBase64String())) {
			final String validationMessage = NoTouchModeMessage.IMAGE_DETAILS_NOT_PROVIDED.getMessage(stagingDataAddRequest.getDocumentNumber(),stagingDataAddRequest.getClientId());
			return new ValidatorPropertiesResult(false, validationMessage);
		}
		else if(ObjectUtils.isEmpty(tmpAlmDocument.getDocumentImage()) 
				&& !StringUtils.isEmpty(tmpAlmDocument.getDocumentImageAsBase64String())) {
		//Validate Base64 String of documentImageAsBase64String (Check by converting it to .png)
			try {
				byte[] decodedBytes = Base64.getDecoder().decode(tmpAlmDocument.getDocumentImageAsBase64String());
				// The decoded bytes must survive a conversion by ImageUtils.tiffToPng. Its result
				// is ignored; only whether it throws matters here.
				ImageUtils.tiffToPng(decodedBytes,"C:/ALM/data/tmp/", 0f,0,0);
			}catch (Exception e) {
				return new ValidatorPropertiesResult(false, NoTouchModeMessage.IMAGE_DETAILS_PROVIDED_INVALID.getMessage(stagingDataAddRequest.getDocumentNumber(),stagingDataAddRequest.getClientId()));
			}
		}
		
		//OCRText Should Not Null
		if(ObjectUtils.isEmpty(tmpAlmDocument.getOcrText())) {
			return new ValidatorPropertiesResult(false, NoTouchModeMessage.EMPTY_OCR_DATA.getMessage(HtmlUtils.htmlEscape(stagingDataAddRequest.getDocumentNumber())));
		}
		
		//Each OCR line must have at least 7 comma separated values, the first 6 of them numeric
		final String[] lines = StringUtils.split(tmpAlmDocument.getOcrText(),"\r\n");
		int index = 0;
		for(final String line : lines){
			//remove all '/' and '\' characters from the line
			final String[] field = line.trim().replace("/", "").replace("\\", "").split(",",7);
			index = index+1;
			if(field.length<7) {
				return new ValidatorPropertiesResult(false, NoTouchModeMessage.INVALID_OCR_DATA_INSUFFICIENT_VALUES.getMessage(index));
			}
			boolean validNumber=true;
			int i = 0;
			for (i = 0; i < 6; ++i){
				if (!field[i].matches(regex)) {
					validNumber = false;
					break;
				}
			}
			
			if(!validNumber)
			{
				// The reported column i is counted from zero and is the first non-numeric value
				// among the first six.
				return new ValidatorPropertiesResult(false, NoTouchModeMessage.INVALID_OCR_DATA_UNMATCHED_REGEX_VALUE.getMessage(index, i, field[i]));	
			}
		}
		
		//image extensions validation
		if(!"tif".equalsIgnoreCase(tmpAlmDocument.getFileExtension()) && !"tiff".equalsIgnoreCase(tmpAlmDocument.getFileExtension())) {
			return new ValidatorPropertiesResult(false, NoTouchModeMessage.WRONG_IMAGE_EXTN_PROVIDED.getMessage(stagingDataAddRequest.getDocumentNumber(),stagingDataAddRequest.getClientId()));
		}
		
		return new ValidatorPropertiesResult(true,"");
	}

	/**
	 * A new mapper is built on each call. Its introspector returns no explicit serialization name,
	 * so names given in annotations are not used and properties are written under their default
	 * names. The rest of Jackson's annotation handling is inherited unchanged.
	 */
	public static String convertCandidateToJSONString(final Candidate candidate) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
			@Override
			public PropertyName findNameForSerialization(Annotated annotated) {
				return null;
			}
		});
		return mapper.writeValueAsString(candidate);
	}
}
