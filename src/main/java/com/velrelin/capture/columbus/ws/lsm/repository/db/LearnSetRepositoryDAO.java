/*
 * Declares the SQL operations behind the learn-set repository as a MyBatis mapper interface, with
 * each method bound to a mapped statement. Each @Param name is the placeholder the statement uses
 * for that argument. Single-argument methods without @Param pass their object or value as the
 * whole parameter. The interface exposes finer steps than LearnSetRepository, such as separate
 * deletes for pages, fields, class fields and field references. That leaves removing a class or
 * field with all its data to a sequence of these calls.
 */
package com.velrelin.capture.columbus.ws.lsm.repository.db;

import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.FieldStatistics;
import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMDocument;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMField;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.lsm.scheduling.LearnsetSchedulerProperties;
import com.velrelin.capturems.base.data.DataRepositoryException;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LearnSetRepositoryDAO {

    void insertProject(Project proj);
    /**
     * Binds the blob under the names id, key and data; deleteProjectData and getProjectData use
     * the same id and key names.
     */
    void insertProjectData(@Param("id") String projectId,@Param("key") String dataKey,@Param("data") byte[] data);
	void updateProject(Project proj);
    /**
     * Modification and learn times are passed in as Date values rather than taken from the
     * database clock.
     */
    void updateProjectModificationTime(@Param("projectId") String projectId,@Param("lastModifiedAt") Date lastModifiedAt);
    void updateProjectLearnTime(@Param("projectId") String projectId,@Param("lastLearnedAt") Date lastLearnedAt);
    Project getProject(String projectId);
	Project getProjectByName(@Param("name") String name);
	/**
	 * delete project data by id
	 * @param projectId
	 * @param dataKey
	 */
	void deleteProjectData(@Param("id") String projectId, @Param("key") String dataKey);
	/**
	 * Returns a TrainingDocumentImage, whereas LearnSetRepository.getProjectClientData exposes the
	 * blob as byte[].
	 */
	TrainingDocumentImage getProjectData(@Param("id") String projectId,@Param("key") String dataKey);
    List<Project> getProjects();
    void deleteProject(String projectId);

    /**
     * The result is boxed, so a null can come back when the query yields no value; unboxing it
     * without a check would throw.
     */
    Integer getMaxClassId(String projectId);
    void insertDocumentClass(@Param("projectId") String projectId,@Param("docClass") DocumentClass docClass);
    void updateDocumentClass(@Param("projectId") String projectId,@Param("docClass") DocumentClass docClass);
    void deleteDocumentClass(@Param("projectId") String projectId,@Param("docClassId") int docClassId);
    DocumentClass getDocumentClass(@Param("projectId") String projectId,@Param("docClassId") int docClassId);
    DocumentClass getDocumentClassByName(@Param("projectId") String projectId,@Param("docClassName") String className);
    List<DocumentClass> getDocumentClasses(String projectId);
    /**
     * docClassId is boxed here, so null can be bound.
     */
    List<DocumentClass> getDocumentClassStatistics(@Param("projectId") String projectId,@Param("docClassId") Integer docClassId);
    List<FieldStatistics> getFieldStatistics(@Param("projectId") String projectId,@Param("docClassId") Integer docClassId);

    List<FieldDeclaration> getFieldDeclarations(String projectId);	
    FieldDeclaration getFieldDeclarationByNameAndType(@Param("projectId") String projectId,@Param("fieldName") String fieldName,@Param("fieldType") String fieldType);
    /**
     * position is passed explicitly with each declaration, so the order of declarations is set by
     * the caller.
     */
    void insertFieldDeclaration(@Param("projectId") String projectId,@Param("field") FieldDeclaration field,@Param("position") int position);
    void updateFieldDeclaration(@Param("projectId") String projectId,@Param("field") FieldDeclaration field,@Param("position") int position);
    void deleteFieldDeclaration(@Param("projectId") String projectId,@Param("fieldId") int fieldId);

    /**
     * The creation time is a separate Date argument, not read from the metadata object.
     */
    void insertTrainingDocument(@Param("projectId") String projectId,@Param("docClassId") int docClassId,@Param("doc") TrainingDocumentMetaData info, @Param("docCreationTime") Date docCreationTime);
    void storeTrainingDocumentPos(@Param("docId") String docId,@Param("pos") String posXml);
    void updateTrainingDocumentPosStatus(@Param("docId") String docId, @Param("posStatus") int posStatus);
    /**
     * Every optional argument is boxed, so any of them can be passed as null.
     */
    void updateTrainingDocument(@Param("docId") String docId,@Param("docClassId") Integer docClassId,@Param("filename") String filename,
                                @Param("numPages") Integer numPages,@Param("fieldsAvailable") Boolean fieldsAvailable);
    List<TrainingDocumentMetaData> getTrainingDocuments(@Param("projectId") String projectId,@Param("docClassId") int docClassId);
    int countTrainingDocuments(@Param("projectId") String projectId,@Param("posStatus") Integer posStatus);
    TrainingDocumentMetaData getTrainingDocument(String docId);
    String getTrainingDocumentPos(String docId);

    void deleteTrainingDocumentPages(String docId);
    /**
     * Images are bound as image along with either page or pageNum, matching
     * getTrainingDocumentPage's page argument.
     */
    void insertTrainingDocumentPage(@Param("docId") String docId,@Param("page") int page,@Param("image") TrainingDocumentImage docImg);
    void updateTrainingDocumentImages(@Param("docId") String docId,@Param("image") TrainingDocumentImage docImg,@Param("pageNum") int pageNum);
	TrainingDocumentImage getTrainingDocumentPage(@Param("docId") String docId,@Param("page") int page);
    /**
     * Inserts one field per call.
     */
    void insertTrainingDocumentField(@Param("docId") String docId,@Param("projectId") String projectId,@Param("field") FieldInfo fieldInfo);
    void deleteTrainingDocumentFields(String docId);
    /**
     * Both field removals are keyed by projectId and fieldId, once for training documents and once
     * for classes.
     */
    void deleteFieldFromTrainingDocuments(@Param("projectId") String projectId,@Param("fieldId") int fieldId);
    void deleteFieldFromClasses(@Param("projectId") String projectId,@Param("fieldId") int fieldId);
    /**
     * Rows come back as DBFieldInfo so the limit columns can fill the location box; asFieldInfo
     * converts each one into the FieldInfo that LearnSetRepository returns.
     */
    List<DBFieldInfo> getTrainingDocumentFields(String docId);
    void deleteTrainingDocument(String docId);

    List<ClassFieldDeclaration> getAllDocumentClassFields(@Param("projectId") String projectId);
    List<ClassFieldDeclaration> getDocumentClassFields(@Param("projectId") String projectId,@Param("docClassId") int docClassId);
    void deleteDocumentClassFields(@Param("projectId") String projectId,@Param("docClassId") int docClassId);
    /**
     * The declaration carries its own identifiers, since only decl and position are bound.
     */
    void insertDocumentClassField(@Param("decl") ClassFieldDeclaration decl,@Param("position") int position);

    /**
     * The field ids travel as one String, fieldIdList, rather than as a Java list.
     */
    void shrinkTrainingDocumentFields(@Param("projectId") String projectId,@Param("docClassId") int docClassId,@Param("fieldIdList") String fieldIdList);
    void deleteTrainingDocImg(@Param("docId") String docId, @Param("contentType") String contentType);
    /**
     * createScheduler binds its argument unnamed, while updateScheduler binds it as props, so
     * their statements reference the properties differently.
     */
    void createScheduler(LearnsetSchedulerProperties schedulerProperties)throws DataRepositoryException;
    void updateScheduler(@Param("props")LearnsetSchedulerProperties schedulerProperties) throws DataRepositoryException;
    LearnsetSchedulerProperties getLearnSchedulerProperties(@Param("id")String id) throws DataRepositoryException;
	LearnsetSchedulerProperties getLearnSchedulerPropertiesByName(@Param("name")String name) throws DataRepositoryException;
    void deleteLearnSchedulerById(@Param("id")String id)throws DataRepositoryException;
    List<LearnsetSchedulerProperties> getAllSchedulers()throws DataRepositoryException;
    /**
     * The count is bound as noOfDocToBeDeleted, and docClassId is boxed.
     */
    List<TrainingDocumentMetaData> getRequiredOldDoc(@Param("projectId") String projectId,@Param("docClassId") Integer docClassId,@Param("noOfDocToBeDeleted") int noOfDocToBeDeleted);
    
    /**
     * The single unannotated argument means the statement reads TmpALMField properties by name.
     */
    void insertALMFieldsDetails(TmpALMField tmpALMField);
	void insertALMDocumentDetails(TmpALMDocument tmpALMDocument);
	
	TmpALMDocument getAlmDocumentDetails(@Param("documentNumber")  String documentNumber, @Param("clientId")  int clientId);
	List<TmpALMField> getAlmFieldsDetails(@Param("documentNumber")  String documentNumber, @Param("clientId")  int clientId);
	/**
	 * Unlike the repository method, this one takes currentDate as well, so the age cutoff is
	 * computed from a date the caller passes in.
	 */
	void deleteHistoricalALMRecords(@Param("days")  int days,  @Param("clientId")  int clientId, @Param("currentDate")  Date currentDate);
	void deleteTempALMRecord(@Param("documentNumber")  String documentNumber, @Param("clientId")  int clientId);
}
