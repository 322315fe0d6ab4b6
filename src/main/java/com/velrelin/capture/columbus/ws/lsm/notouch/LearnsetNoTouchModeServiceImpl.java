/*
 * Moves training documents through two stages. addTrainingDocumentsToStaging validates a request,
 * decodes its image and serializes each field's candidates to JSON, and populateStagingTables then
 * replaces the staging rows for that document number and client id.
 * addTrainingDocumentsFromStagingToLearnset later reads those staging rows back and checks header
 * and field integrity. It then finds or creates the project and document class, enforces class and
 * document count limits, and hands the chosen fields to processTrainingDocuments, which writes the
 * training document, its PNG pages, OCR position data and field boxes inside one transaction.
 * cleanStageTableSetup purges staging rows on the limit, empty-field and processing exits, and
 * both write paths share one static transaction helper and the injected repository.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.velrelin.capture.columbus.ws.BoundingBox;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.repository.LearnSetRepository;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.lsm.util.ImageUtils;
import com.velrelin.capture.columbus.ws.lsm.util.ValidatorPropertiesResult;
import com.velrelin.capturems.base.data.NoTransactionSupport;
import com.velrelin.capturems.base.data.TransactionSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * Service which implements all learnset related operations in No Touch Project Creation Mode.
 */
@Service("learnsetNoTouchModeService")
public class LearnsetNoTouchModeServiceImpl implements LearnsetNoTouchModeService {
   private static final Logger log = LogManager.getLogger(LearnsetNoTouchModeServiceImpl.class);

   /**
    * Every read and write of staging, project, class and training-document data in this service
    * goes through this repository.
    */
   @Autowired
   LearnSetRepository learnSetRepository;

   /**
    * Static, so one helper instance is shared by processTrainingDocuments and
    * populateStagingTables across all calls on this service; each path starts, commits or rolls
    * back through it.
    */
   private static final TransactionSupport learnSetNoTouchModeTransaction = new NoTransactionSupport();


   /**
    * This method is used to migrate the documents from ALM tmp tables to Capture tables
    * for No Touch Project Creation Mode.
    * 
    * @param request
    *           - document, project and cleanup settings of the migration
    * @return response with the outcome message
    */
   @Override
   public Response addTrainingDocumentsFromStagingToLearnset(LearnsetDocumentAddRequest request) {
      /**
       * Step 1. Request validation and sanitization
       */
      boolean isHeaderRecordIncomplete = false;
      // Passed to cleanStageTableSetup as its isEmptyField flag and never reassigned here, so
      // every cleanup from this method takes the age-based deletion branch.
      boolean deleteAllTempALMRecords = false;
      int numberOfDocumentsInClass = 0;
      // Validation runs on the raw request before sanitizing; an invalid request ends with 400 and
      // its reason as the body, before any repository access.
      ValidatorPropertiesResult validatorRet = LearnsetNoTouchModeUtilities.validateLearnsetDocAddReq(request);
      if (!validatorRet.isValid()) {
         log.error(validatorRet.getReason());
         throw new WebApplicationException(
                  Response.status(Response.Status.BAD_REQUEST).entity(validatorRet.getReason()).build());
      }

      // From here on only the sanitized copy is used, including for all repository lookups and
      // cleanup.
      LearnsetDocumentAddRequest sanitizeRequest = LearnsetNoTouchModeUtilities.sanitizeLearnsetDocAddReq(request);
      log.info(NoTouchModeMessage.SANITIZATION_SUCCESS.getMessage());

      /**
       * Step 2: Fetch Header and Field Record from ALM Staging Table
       */
      log.info(NoTouchModeMessage.START_ADD_TRAINING_DOC.getMessage());
      // Starts empty so that when the staging table has no field rows, Step 9 still receives a
      // non-null, empty list.
      List<FieldPos> mappedFieldPos = new ArrayList<FieldPos>();
      // isHeaderRecordIncomplete starts false, so the header fetch below runs on every call, and
      // past it tmpALMDocument is non-null for processTrainingDocuments.
      TmpALMDocument tmpALMDocument = null;
      // tmpALMDocument
      if (!isHeaderRecordIncomplete) {
         log.info(NoTouchModeMessage.FETCH_DATA_ATTEMPT_BY_DOCNUM_CLIENTID.getMessage("ALM Document Details",
                  sanitizeRequest.getDocumentNumber(), sanitizeRequest.getClientId()));
         tmpALMDocument = learnSetRepository.getAlmDocumentDetails(sanitizeRequest.getDocumentNumber(),
                  sanitizeRequest.getClientId());
         // A missing header row ends with 400 without calling cleanup, so any field rows for this
         // document are left in staging.
         if (ObjectUtils.isEmpty(tmpALMDocument) || null == tmpALMDocument) {
            String message = NoTouchModeMessage.EMPTY_HEADER_RECORD_IN_STAGING_TABLE
                     .getMessage(sanitizeRequest.getDocumentNumber(), sanitizeRequest.getClientId());
            log.error(message);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
         }
         log.info(NoTouchModeMessage.FETCH_DATA_FROM_TMPALMDOCUMENT_SUCCESS.getMessage());

         /**
          * Step 3: Header Record Integrity Check
          */
         isHeaderRecordIncomplete = LearnsetNoTouchModeUtilities.isHeaderRecordIncomplete(tmpALMDocument);
         if (isHeaderRecordIncomplete) {
            String message = NoTouchModeMessage.INCOMPLETE_HEADER_RECORD_IN_STAGING_TABLE
                     .getMessage(sanitizeRequest.getDocumentNumber(), sanitizeRequest.getClientId());
            log.error(message);
            cleanStageTableSetup(deleteAllTempALMRecords, sanitizeRequest);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
         }
      }

      /**
       * Step 4: Fetch Field Record from ALM Staging Table
       */
      if (!isHeaderRecordIncomplete) {
         log.info(NoTouchModeMessage.FETCH_DATA_ATTEMPT_BY_DOCNUM_CLIENTID.getMessage("ALM Fields",
                  sanitizeRequest.getDocumentNumber(), sanitizeRequest.getClientId()));
         List<TmpALMField> tmpALMFields = learnSetRepository.getAlmFieldsDetails(sanitizeRequest.getDocumentNumber(),
                  sanitizeRequest.getClientId());
         // No field rows is only logged; processing continues with an empty mappedFieldPos.
         if (ObjectUtils.isEmpty(tmpALMFields)) {
            log.info(NoTouchModeMessage.FETCH_DATA_FROM_TMPALMFIELDS_FAILED.getMessage(sanitizeRequest.getDocumentNumber(),
                     sanitizeRequest.getClientId()));
         } else {

            /**
             * Step 5: Field Record Integrity Check
             */
            List<TmpALMField> tmpALMFieldsAfterFilter = LearnsetNoTouchModeUtilities
                     .filterFieldsOnIntegrityCheck(tmpALMFields);

            // Field rows that fail the integrity check are dropped before mapping; if none
            // survive, the request fails with 400 and no cleanup runs.
            mappedFieldPos = LearnsetNoTouchModeUtilities.mapTmpALMFieldsToFieldPos(tmpALMFieldsAfterFilter);
            log.debug(NoTouchModeMessage.MAPPED_FIELD_POS_SIZE_DEBUG.getMessage(mappedFieldPos.size()));
            if (null == mappedFieldPos || mappedFieldPos.isEmpty()) {
               String message = NoTouchModeMessage.EMPTY_FIELD_DATA_IN_STAGING_TABLE
                        .getMessage(HtmlUtils.htmlEscape(sanitizeRequest.getDocumentNumber()));
               log.error(message);
               isHeaderRecordIncomplete = true;
               throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
            }
            log.info(NoTouchModeMessage.FETCH_DATA_FROM_TMPALMFIELDS_SUCCESS.getMessage(tmpALMFieldsAfterFilter.size()));

         }
      }

      /**
       * Step 6: If Project/Class Not Present, Create New One.
       */
      log.debug(NoTouchModeMessage.FETCH_PROJ_OR_CLS_ATTEMPT_BY_NAME.getMessage("Project"));
      // The project is looked up by the sanitized name; a missing one is created below and then
      // treated as a new project in Step 7.
      Project project = learnSetRepository.getProjectByName(sanitizeRequest.getProjectName());
      boolean isProjectNameNotPresent = ObjectUtils.isEmpty(project);
      if (isProjectNameNotPresent) {
         // If Project Name is Not Present, Create New Project with Update Field Declaration which includes Company
         // Field.
         String message = NoTouchModeMessage.PROJECT_NAME_NOT_EXISTS.getMessage(sanitizeRequest.getProjectName());
         log.info(message);
         project = new Project(null, sanitizeRequest.getProjectName(), false, true);
         project.setUseClassificationParameter("N");
         // The repository returns the new id, and the project is reloaded by it so that later
         // steps read the stored project rather than the local object.
         String pid = learnSetRepository.createProject(project);
         project = learnSetRepository.getProject(pid);
         FieldDeclaration fieldDeclaration = new FieldDeclaration(1, "document_class_id",
                  "int", "", "COMPANY", true);
         // The new project gets a single declared field with id 1; generateFieldInfoList later
         // appends further declarations after the last one.
         learnSetRepository.updateDeclaredFields(pid, Arrays.asList(fieldDeclaration));
         log.info(NoTouchModeMessage.CREATED_PROJ_OR_CLS_SUCCESS_WITH_ID_AND_NAME.getMessage("Project", pid,
                  sanitizeRequest.getProjectName()));

      } else {
         // Existing Project Found
         log.info(NoTouchModeMessage.EXISTING_PROJ_OR_CLS_FOUND.getMessage("Project", project.getId(), project.getName()));
         List<DocumentClass> documentClasses = learnSetRepository.getDocumentClasses(project.getId());
         int noOfClasses = documentClasses.size();
         // The class limit applies only when the limit is positive and the target class does not
         // already exist. For example, with a limit of 5 and 5 existing classes, a new class name
         // stops here, while an existing class name continues.
         if (sanitizeRequest.getMaxALMClasses() > 0 && noOfClasses >= sanitizeRequest.getMaxALMClasses()
                  && ObjectUtils.isEmpty(learnSetRepository.getDocumentClassByName(project.getId(), LearnsetNoTouchModeUtilities
                           .generateClassName(sanitizeRequest.getSourceName(), sanitizeRequest.getSourceId())))) {
            String message = NoTouchModeMessage.MAX_CLASS_ALLOWED_FAILED.getMessage(noOfClasses,
                     sanitizeRequest.getMaxALMClasses());
            log.info(message);
            cleanStageTableSetup(deleteAllTempALMRecords, sanitizeRequest);
            // Reaching the class limit is reported as 200 with an explanatory message, not as an
            // error, after staging cleanup.
            return Response.status(Response.Status.OK).entity(message).build();
         }
      }
      // Generate Document Class Name
      String documentClassName = LearnsetNoTouchModeUtilities.generateClassName(sanitizeRequest.getSourceName(),
               sanitizeRequest.getSourceId());

      // Fetch Document Class Record by using ClassName
      log.debug(NoTouchModeMessage.FETCH_PROJ_OR_CLS_ATTEMPT_BY_NAME.getMessage("Document Class"));
      DocumentClass documentClass = learnSetRepository.getDocumentClassByName(project.getId(), documentClassName);
      boolean isDocClassNotPresent = ObjectUtils.isEmpty(documentClass);

      if (isDocClassNotPresent) {
         String message = NoTouchModeMessage.DOC_CLASS_NOT_EXISTS.getMessage(documentClassName);
         log.info(message);
         DocumentClass dcObj = new DocumentClass();
         dcObj.setName(documentClassName);
         // The class is created with only its name set, then reloaded by the returned id so that
         // documentClass.getId() is available below.
         int classid = learnSetRepository.createDocumentClass(project.getId(), dcObj, false);
         documentClass = learnSetRepository.getDocumentClass(project.getId(), classid);

         log.info(NoTouchModeMessage.CREATED_PROJ_OR_CLS_SUCCESS_WITH_ID_AND_NAME.getMessage("Document Class",
                  documentClass.getId(), documentClassName));
      } else {
         log.info(NoTouchModeMessage.EXISTING_PROJ_OR_CLS_FOUND.getMessage("Document Class", documentClass.getId(),
                  documentClassName));
      }

      /**
       * Step 7: Exit Processing If Document Count of the Class Crossed Threshold
       */
      if (!isProjectNameNotPresent || !isDocClassNotPresent) {
         List<?> totalTrainingDocuments = learnSetRepository.getTrainingDocuments(project.getId(),
                  documentClass.getId());

         if (!ObjectUtils.isEmpty(totalTrainingDocuments)) {
            numberOfDocumentsInClass = totalTrainingDocuments.size();
            // A limit of zero or less disables the check. For example, a limit of 3 with 3
            // documents already in the class stops here with 200; with 2 documents it proceeds.
            if (sanitizeRequest.getMaxClassDocumentCount() > 0
                     && numberOfDocumentsInClass >= sanitizeRequest.getMaxClassDocumentCount()) {
               String message = NoTouchModeMessage.MAX_DOCUMENTS_ALLOWED_FAILED.getMessage(documentClass.getName(),
                        numberOfDocumentsInClass, sanitizeRequest.getMaxClassDocumentCount());
               log.info(message);
               cleanStageTableSetup(deleteAllTempALMRecords, sanitizeRequest);
               return Response.status(Response.Status.OK).entity(message).build();
            }
         }
      }

      /**
       * Step 8: Generate Non Duplicate Field Positions
       */
      for (DocumentHeaderField documentHeaderField : sanitizeRequest.getDocumentHeaderFields()) {
         log.debug(NoTouchModeMessage.DOCUMENT_HEADER_FIELD_PRINT_DEBUG.getMessage(documentHeaderField.getFieldName(),
                  documentHeaderField.getFieldValue()));
      }

      // Works from the header fields sent in the request, not from staging; duplicate and empty
      // ones are removed.
      List<FieldPos> nonDuplicateFieldPos = LearnsetNoTouchModeUtilities
               .generateNonDuplicateAndNonEmptyFieldPosList(sanitizeRequest.getDocumentHeaderFields());
      log.info(NoTouchModeMessage.DUPLICATE_AND_EMPTY_HEADER_FIELDS_EXCLUDED.getMessage(nonDuplicateFieldPos.size()));

      // If no usable header fields remain, the call returns 200 with a skip message after cleanup,
      // and nothing is written to the learnset.
      if (nonDuplicateFieldPos == null || nonDuplicateFieldPos.isEmpty()) {
         isHeaderRecordIncomplete = true;
         String message = NoTouchModeMessage.ALM_UPDATE_SKIPPED_EMPTYFIELDS.getMessage();
         log.info(message);
         cleanStageTableSetup(deleteAllTempALMRecords, sanitizeRequest);
         return Response.status(Response.Status.OK).entity(message).build();
      }
      /**
       * Step 9: Determine Fields For ALM
       */
      if (!isHeaderRecordIncomplete) {
         log.debug(NoTouchModeMessage.DETERMINING_FIELDS_FOR_ALM_DEBUG.getMessage());
         // Combines the request's header fields with the field positions mapped from staging; an
         // empty result ends with 200 after cleanup.
         List<FieldPos> fieldsForALM = LearnsetNoTouchModeUtilities.determineFieldsForALM(nonDuplicateFieldPos,
                  mappedFieldPos);
         if (fieldsForALM == null || fieldsForALM.isEmpty()) {

            String message = NoTouchModeMessage.EMPTY_DETERMINED_FIELDS.getMessage();
            log.info(message);
            cleanStageTableSetup(deleteAllTempALMRecords, sanitizeRequest);
            return Response.status(Response.Status.OK).entity(message).build();

         }

         ValidatorPropertiesResult validatorPropertiesResult = null;
         try {
            log.info(NoTouchModeMessage.START_PROCESS_TRAINING_DOCS_TO_LEARNSET_TABLES.getMessage());
            validatorPropertiesResult = processTrainingDocuments(project.getId(), fieldsForALM, documentClass.getId(),
                     tmpALMDocument);
            log.debug(NoTouchModeMessage.IS_TRAINING_DOC_PROCESS_SUCCESS_DEBUG.getMessage(validatorPropertiesResult));
            log.info(NoTouchModeMessage.END_PROCESS_TRAINING_DOCS_TO_LEARNSET_TABLES.getMessage());
            // Cleanup runs as soon as processing returns, whether or not the returned result is
            // valid.
            cleanStageTableSetup(deleteAllTempALMRecords, sanitizeRequest);
         } catch (Exception ex) {
            // processTrainingDocuments catches most failures itself and returns an invalid result;
            // this catch turns anything it still throws, such as a failure in
            // generateFieldInfoList, into the same invalid form.
            validatorPropertiesResult = new ValidatorPropertiesResult(false, ex.getMessage());

         }

         // An invalid result becomes 500, with the reason wrapped in a database-failure message.
         if (!validatorPropertiesResult.isValid()) {
            String message = NoTouchModeMessage.DB_OPERATION_FAILURE.getMessage(validatorPropertiesResult.getReason());
            log.error(message);
            cleanStageTableSetup(deleteAllTempALMRecords, sanitizeRequest);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build());
         }

      }
      log.info(NoTouchModeMessage.SUCCESS_MIGRATION_STAGE_TO_LEARNSET.getMessage());
      return Response.status(Response.Status.OK).entity(NoTouchModeMessage.SUCCESS_MIGRATION_STAGE_TO_LEARNSET.getMessage())
               .build();

   }

   /**
    * Returns true on every path. When deleteAllIfDaysOlderThan is positive, staging records for
    * the client older than that many days are deleted, for example 30 deletes those older than 30
    * days; zero or less only logs a warning. Then, unless retainALMTempRecord is set, this
    * document's own staging record is deleted.
    */
   private boolean cleanStageTableSetup(boolean isEmptyField, LearnsetDocumentAddRequest request) {
      // clean up old temp ALM records from ALM tables
      if (isEmptyField) {
         String errormessage = NoTouchModeMessage.SKIP_CLEANUP_EMPTY_RECORDS.getMessage();

         log.warn(errormessage);
      } else {
         if (request.getDeleteAllIfDaysOlderThan() > 0) {
            learnSetRepository.deleteHistoricalALMRecords(request.getDeleteAllIfDaysOlderThan(), request.getClientId());
            log.info(NoTouchModeMessage.ALM_RECORDS_DELETED.getMessage(request.getDeleteAllIfDaysOlderThan(), request.getClientId()));
         } else {
            log.warn(NoTouchModeMessage.ALM_RECORDS_ZERO_DELETE_WARN.getMessage(request.getClientId()));
         }

      }

      if (request.isRetainALMTempRecord()) {
         String msg = NoTouchModeMessage.RETAIN_ALM_DOCUMENT_RECORD.getMessage(request.getDocumentNumber(),
                  request.getClientId());
         log.info(msg);
      } else {
         learnSetRepository.deleteTempALMRecord(request.getDocumentNumber(), request.getClientId());
         log.info(NoTouchModeMessage.DEL_DATA_FROM_TMPALMDOCUMENT_SUCCESS.getMessage(request.getDocumentNumber(),
                  request.getClientId()));
      }

      return true;
   }

   /**
    * Declares the field positions first, then creates the training document, checks the extension,
    * converts and stores the images, stores OCR position data and field boxes, and commits. Any
    * failure after the transaction starts rolls it back and returns an invalid result instead of
    * throwing.
    */
   public ValidatorPropertiesResult processTrainingDocuments(String projectId, List<FieldPos> fieldAlmPositionList,
            int documentClassid, TmpALMDocument tmpALMDocument) throws Exception {
      // Default is invalid, so any path that neither commits nor reaches a catch reports failure;
      // it is replaced on commit or in each catch.
      ValidatorPropertiesResult validatorPropertiesResult = new ValidatorPropertiesResult(false, "Some Exception Occured.");
      String documentId = null;
      // Runs before the transaction starts, so missing field declarations it adds to the project
      // are written outside this transaction.
      List<FieldInfo> fieldInfos = generateFieldInfoList(projectId, fieldAlmPositionList);
      // An empty list is only logged; the document is still created with no fields.
      if (fieldInfos.isEmpty()) {
         String errormessage = NoTouchModeMessage.EMPTY_FIELD_INFO_LIST.getMessage(projectId);
         log.warn(errormessage);
      }
      try {
         log.debug(NoTouchModeMessage.START_PROCESS_TRAINING_DOCS_TO_LEARNSET_TABLES_DEBUG.getMessage());
         learnSetNoTouchModeTransaction.startTransaction();
         log.debug(NoTouchModeMessage.ATTEMPT_TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_DEBUG.getMessage());
         documentId = learnSetRepository.createTrainingDocument(projectId, documentClassid, tmpALMDocument.getDocumentNumber());
         if (ObjectUtils.isEmpty(documentId)) {
            String message = NoTouchModeMessage.CREATE_TRAINING_DOC_FAILED.getMessage(HtmlUtils.htmlEscape(projectId),
                     documentClassid, HtmlUtils.htmlEscape(tmpALMDocument.getDocumentNumber()));
            log.error(message);
            // Thrown inside the try, so it is caught by the WebApplicationException handler below,
            // which rolls back and returns an invalid result rather than propagating.
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
         }
         log.info(NoTouchModeMessage.TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_SUCCESS.getMessage(HtmlUtils.htmlEscape(documentId)));

         // The document row already exists at this point, so a wrong extension rolls it back
         // through the catch. The comparison ignores case: "TIF" passes, but "tiff" is rejected.
         if (!"tif".equalsIgnoreCase(tmpALMDocument.getFileExtension())) {
            String message = NoTouchModeMessage.INVALID_DOC_FILE_EXTN.getMessage(HtmlUtils.htmlEscape(projectId),
                     documentClassid, HtmlUtils.htmlEscape(tmpALMDocument.getDocumentNumber()));
            log.error(message);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
         }
         log.info("TIF to PNG Conversion Started.");
         // Converts the stored TIFF bytes into PNG page images, using the given directory; an
         // empty or null result aborts with a rollback.
         List<TrainingDocumentImage> pngImages =
                  ImageUtils.tiffToPng(tmpALMDocument.getDocumentImage(), "C:/ALM/data/tmp/");
         log.info("TIF to PNG Conversion is completed successfully.");
         if (null == pngImages || pngImages.isEmpty()) {
            String message = NoTouchModeMessage.IMG_CONVERSION_TIFF_TO_PNG_FAILED.getMessage(HtmlUtils.htmlEscape(projectId),
                     documentClassid, HtmlUtils.htmlEscape(tmpALMDocument.getDocumentNumber()));
            log.error(message);
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
         }
         log.info(NoTouchModeMessage.ATTEMPT_TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_IMG.getMessage());
         learnSetRepository.storeTrainingDocumentImages(projectId, documentClassid, documentId, pngImages);
         log.info(NoTouchModeMessage.TRAINING_DOC_ENTRY_TO_LEARNSET_DOC_IMG_SUCCESS.getMessage());
         Thread.sleep(200);

         // store the pos file
         log.info(NoTouchModeMessage.ATTEMPT_TRAINING_DOC_POS_ENTRY_TO_LEARNSET_DOC.getMessage());
         // The OCR text from the staging header is stored as the document's position data.
         learnSetRepository.storeTrainingDocumentPos(projectId, documentClassid, documentId,
                  tmpALMDocument.getOcrText());
         log.info(NoTouchModeMessage.TRAINING_DOC_POS_ENTRY_TO_LEARNSET_DOC_SUCCESS.getMessage());

         Thread.sleep(200);

         // store field info
         log.info(NoTouchModeMessage.ATTEMPT_TRAINING_DOC_FIELD_ENTRY_TO_LEARNSET_DOC_FIELD.getMessage());
         // Stores the FieldInfo list built before the transaction, one entry per field with its
         // id, value, page and bounding box.
         learnSetRepository.storeTrainingDocumentFields(projectId, documentClassid, documentId, fieldInfos);

         log.info(NoTouchModeMessage.TRAINING_DOC_FIELD_ENTRY_TO_LEARNSET_DOC_FIELD_SUCCESS.getMessage());
         Thread.sleep(200);
         log.info(NoTouchModeMessage.ALL_LEARNSET_TABLES_TRANSATIONS_COMMIT.getMessage());
         // Commit happens only after the images, position data and fields have all been stored, so
         // a failure at any earlier step leaves nothing committed.
         learnSetNoTouchModeTransaction.commitTransaction();
         log.info(NoTouchModeMessage.ALL_LEARNSET_TABLES_TRANSATIONS_COMMIT_SUCCESS.getMessage());
         validatorPropertiesResult = new ValidatorPropertiesResult(true, "");
      } catch (WebApplicationException ex) {
         String errorMessage =
                  NoTouchModeMessage.ALL_LEARNSET_TABLES_TRANSATIONS_WEBAPPEX_ROLLBACK.getMessage(ex.getMessage());
         log.error(errorMessage);
         learnSetNoTouchModeTransaction.rollbackTransaction();
         validatorPropertiesResult = new ValidatorPropertiesResult(false, errorMessage);

      } catch (Exception ex) {
         String errorMessage = NoTouchModeMessage.ALL_LEARNSET_TABLES_TRANSATIONS_EXP_ROLLBACK.getMessage(ex.getMessage());
         log.error(errorMessage);
         learnSetNoTouchModeTransaction.rollbackTransaction();
         validatorPropertiesResult = new ValidatorPropertiesResult(false, errorMessage);
      } finally {
         // roll back any transaction left open
         if (learnSetNoTouchModeTransaction.isTransactionOpen()) {
            learnSetNoTouchModeTransaction.rollbackTransaction();
         }
      }
      return validatorPropertiesResult;
   }

   /**
    * Generate list of FieldInfo objects where FieldPos objects are available
    * 
    * @param projectId
    * @param fieldPos
    *           - pos data from fields to be marked in training document
    * @return list of FieldInfo objects
    */
   private List<FieldInfo> generateFieldInfoList(String projectId, List<FieldPos> fieldPos) {
      // Each FieldPos yields one FieldInfo, using an existing declaration with matching name and
      // type or a newly declared one.
      List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();

      for (FieldPos pos : fieldPos) {
         // The position's ALM field type is translated to a declaration type before lookup, so the
         // same name with a different type counts as a different field.
         FieldDeclaration fieldDecl = learnSetRepository.getFieldDeclarationByNameAndType(projectId, pos.getOriginalFieldName(),
                  NoTouchModeConstants.transformFieldPosTypeToFieldDeclType(pos.getAlmFieldType()));
         if (ObjectUtils.isEmpty(fieldDecl)) {
            // declare the missing field with the next free field id
            List<FieldDeclaration> declaredFieldsList = learnSetRepository.getDeclaredFields(projectId);
            // The new id is the last declared field's id plus one; for example, if the last
            // declaration has id 7, the new field gets 8.
            int fieldId = declaredFieldsList.get(declaredFieldsList.size() - 1).getFieldId() + 1;
            fieldDecl = new FieldDeclaration(fieldId, pos.getOriginalFieldName(), NoTouchModeConstants.transformFieldPosTypeToFieldDeclType(pos.getAlmFieldType()), false);
            // The full list with the new entry is written back, so the next position in this loop
            // finds the declaration by lookup instead of adding it again.
            declaredFieldsList.add(fieldDecl);
            learnSetRepository.updateDeclaredFields(projectId, declaredFieldsList);
         }

         if (!ObjectUtils.isEmpty(fieldDecl)) {
            int fieldId = fieldDecl.getFieldId();
            // Converts the position's size to edges: right is left plus width and bottom is top
            // plus height. For example, left 10, top 20, width 40 and height 5 give a box of 10,
            // 20, 50, 25.
            BoundingBox box = new BoundingBox(pos.getLeft(), pos.getTop(), pos.getLeft() + pos.getWidth(),
                     pos.getTop() + pos.getHeight());
            FieldInfo info = new FieldInfo(fieldId, pos.getExportValue(), pos.getPageIndex(), box);
            fieldInfos.add(info);
         } else {
            String message = NoTouchModeMessage.GET_FIELD_DECL_BY_NAME_AND_TYPE_FAILED
                     .getMessage(HtmlUtils.htmlEscape(pos.getOriginalFieldName()));
            log.warn(message);
         }
      }
      // Logs each field id, value, page and box edges for tracing what will be stored.
      for (FieldInfo f : fieldInfos) {
         String value = String.format("Field Id: %s, Value: %s, PageNumber: %d. "
                  + "Location:(%d left, %d right, %d top, %d bottom)", f.getFieldId(), f.getValue(), f.getPageNumber(),
                  f.getLocation().getLeft(), f.getLocation().getRight(), f.getLocation().getTop(),
                  f.getLocation().getBottom());
         log.info(value);
      }

      return fieldInfos;
   }

   /**
    * This method is used to migrate the documents from Source to Project ALM tmp tables for No Touch Project Creation
    * Mode (LSM Schema)
    *
    * @param request
    *           - document and field data to be staged
    * @return response with the outcome message
    */
   @Override
   public Response addTrainingDocumentsToStaging(StagingDataAddRequest request) {
      Response response = null;
      // An invalid request ends with 400 and its reason as the body before any data is copied.
      ValidatorPropertiesResult validatorRet = LearnsetNoTouchModeUtilities.validateStagingDataAddReq(request);
      if (!validatorRet.isValid()) {
         log.error(validatorRet.getReason());
         throw new WebApplicationException(
                  Response.status(Response.Status.BAD_REQUEST).entity(validatorRet.getReason()).build());
      }

      StagingDataAddRequest sanitizeRequest = LearnsetNoTouchModeUtilities.sanitizeStagingDataAddRequest(request);

      TmpALMDocument tmpALMDocument = new TmpALMDocument();
      // Copies matching bean properties from the request's document onto a fresh object, so the
      // request's own document is not modified by the setters below.
      BeanUtils.copyProperties(sanitizeRequest.getTmpALMDocument(), tmpALMDocument); // copy props to new object
      // Document number and client id come from the top-level request fields, overriding whatever
      // the nested document carried, so staging rows are keyed consistently.
      tmpALMDocument.setClientId(sanitizeRequest.getClientId()); // explicitly copy critical document num and client id
      tmpALMDocument.setDocumentNumber(sanitizeRequest.getDocumentNumber());

      // The Base64 string is decoded only when it is present and no raw image bytes were supplied;
      // raw bytes take precedence.
      if (!ObjectUtils.isEmpty(tmpALMDocument.getDocumentImageAsBase64String())
               && null == tmpALMDocument.getDocumentImage()) {
         log.info(NoTouchModeMessage.START_BASE64STRING_TO_IMAGE
                  .getMessage(sanitizeRequest.getDocumentNumber(), sanitizeRequest.getClientId()).replaceAll("[\\r\\n]", " "));
         tmpALMDocument.setDocumentImage(Base64.getDecoder().decode(tmpALMDocument.getDocumentImageAsBase64String()));
         log.info(NoTouchModeMessage.END_BASE64STRING_TO_IMAGE.getMessage(sanitizeRequest.getDocumentNumber(),
                  sanitizeRequest.getClientId()));
      }

      // Convert candidates to JSON and store it in candidates field
      for (TmpALMField field : sanitizeRequest.getTmpALMFields()) {
         // Each field is stamped with the request's document number and client id so it is keyed
         // to the same staging document.
         field.setDocumentNumber(sanitizeRequest.getDocumentNumber());
         field.setClientId(sanitizeRequest.getClientId());
         if (!StringUtils.isEmpty(field.getFieldName())) {
            field.setFieldName(field.getFieldName().toUpperCase());
         }
         StringBuilder strcandidateVals = new StringBuilder();
         strcandidateVals.append("[");
         log.info(NoTouchModeMessage.START_CANDIDATE_LIST_TO_JSON.getMessage(field.getFieldName()));

         // A null or empty candidate list leaves the string as "[]". For three candidates the
         // result is "[a,b,c]", with a comma after every item except the last.
         for (int i = 0; null != field.getRequestCandidates() && i < field.getRequestCandidates().size(); i++) {
            Candidate ca = field.getRequestCandidates().get(i);
            try {
               String content = LearnsetNoTouchModeUtilities.convertCandidateToJSONString(ca);
               strcandidateVals.append(content);

               if (i < field.getRequestCandidates().size() - 1) {
                  strcandidateVals.append(",");
               }

            } catch (JsonProcessingException e) {
               String message = e.getMessage();
               log.error(message);
               // A candidate that cannot be serialized fails the whole request with 400, before
               // anything is written to staging.
               throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());

            }

         }
         strcandidateVals.append("]");
         log.info(NoTouchModeMessage.END_CANDIDATE_LIST_TO_JSON.getMessage(field.getFieldName()));
         // The entire JSON text is upper-cased, keys as well as values, before it is stored in the
         // candidates field.
         field.setCandidates(strcandidateVals.toString().toUpperCase());
      }

      // Perform Field Integrity Check
      List<TmpALMField> fieldsListAfterFilter = LearnsetNoTouchModeUtilities
               .filterFieldsOnIntegrityCheck(sanitizeRequest.getTmpALMFields()).stream().map(f -> {
                  f.setFieldName(f.getFieldName().toUpperCase());
                  return f;
               }).collect(Collectors.toList());
      // If no field survives the check, the request fails with 400 and the staging tables are not
      // touched.
      if (!ObjectUtils.isEmpty(fieldsListAfterFilter) && !fieldsListAfterFilter.isEmpty()) {
         ValidatorPropertiesResult stagingData = populateStagingTables(sanitizeRequest.getDocumentNumber(),
                  sanitizeRequest.getClientId(), tmpALMDocument, fieldsListAfterFilter);
         // A valid result returns 200 with the success message; an invalid one returns 500 with
         // the failure's message.
         if (stagingData.isValid()) {
            response = Response.status(Response.Status.OK).entity(stagingData.getReason()).build();
         } else {
            throw new WebApplicationException(
                     Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(stagingData.getReason()).build());

         }
      } else {
         // Empty Field
         String message = NoTouchModeMessage.ALM_UPDATE_SKIPPED_EMPTYFIELDS.getMessage();
         log.error(message);
         throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(message).build());
      }
      return response;
   }

   /**
    * Deletes any existing staging record for this document number and client id, then inserts the
    * document row and each field row, all in one transaction. Any exception rolls back and returns
    * an invalid result carrying the exception message instead of throwing.
    */
   public ValidatorPropertiesResult populateStagingTables(String docnum, int clientid, TmpALMDocument tmpALMDocument,
            List<TmpALMField> fieldList) {
      String stagingSuccessMessage = NoTouchModeMessage.SUCCESS_DOC_FIELD_ADDED_STAGING.getMessage();
      ValidatorPropertiesResult stagingData = new ValidatorPropertiesResult(true, stagingSuccessMessage);

      try {
         learnSetNoTouchModeTransaction.startTransaction();
         // Deleting first means that staging the same document number and client id again replaces
         // the earlier rows instead of adding to them.
         learnSetRepository.deleteTempALMRecord(docnum, clientid);
         Thread.sleep(200);
         learnSetRepository.insertALMDocumentDetails(tmpALMDocument);
         Thread.sleep(200);
         for (TmpALMField field : fieldList) {
            learnSetRepository.insertALMFieldsDetails(field);
         }
         learnSetNoTouchModeTransaction.commitTransaction();

      } catch (Exception ex) {
         learnSetNoTouchModeTransaction.rollbackTransaction();
         String message = ex.getMessage();
         log.error(message);
         stagingData = new ValidatorPropertiesResult(false, message);

      } finally {
         // roll back any transaction left open
         if (learnSetNoTouchModeTransaction.isTransactionOpen()) {
            learnSetNoTouchModeTransaction.rollbackTransaction();
         }
      }

      return stagingData;
   }


   /**
    * Exposes the injected repository.
    */
   public LearnSetRepository getLearnSetRepository() {
      return learnSetRepository;
   }


   /**
    * Replaces the repository used by every method of this service.
    */
   public void setLearnSetRepository(LearnSetRepository learnSetRepository) {
      this.learnSetRepository = learnSetRepository;
   }


}
