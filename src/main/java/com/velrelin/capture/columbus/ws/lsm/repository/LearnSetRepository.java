/*
 * Defines the storage contract for learn-set projects and the data hanging off them. This covers
 * keyed byte blobs, field declarations, document classes, and training documents with page images,
 * position XML and field values. It also covers per-class field declarations, scheduler settings
 * and temporary records addressed by document number plus client id. Projects are addressed by a
 * String id, classes by an int id within a project, and training documents by a String id together
 * with project and class. Most methods declare DataRepositoryException. The two temporary-record
 * inserts, the page insert, deleteTrainingDocImg, getRequiredOldDoc and getDatabaseTime declare no
 * checked exception.
 */
package com.velrelin.capture.columbus.ws.lsm.repository;

import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.FieldStatistics;
import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMDocument;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMField;
import com.velrelin.capture.columbus.ws.lsm.scheduling.LearnsetSchedulerProperties;
import com.velrelin.capturems.base.data.DataRepository;
import com.velrelin.capturems.base.data.DataRepositoryException;

import java.util.List;

public interface LearnSetRepository extends DataRepository {

    /**
     * Returns a String, the same type every other project method takes as projectId.
     */
    String createProject(Project projectInfo) throws DataRepositoryException;
    /**
     * Pairs with getProjectClientData: a blob is stored and fetched by project id plus a free-form
     * key.
     */
    void storeProjectClientData(String projectId,String key, byte[] data) throws DataRepositoryException;
    Project getProject(String projectId) throws DataRepositoryException;
	Project getProjectByName(String name) throws DataRepositoryException;
	/**
	 * These two inserts declare no checked exception, unlike the lookups and deletes for the same
	 * records.
	 */
	void insertALMFieldsDetails(TmpALMField tmpALMField);
	void insertALMDocumentDetails(TmpALMDocument tmpALMDocument);
	/**
	 * The temporary records are looked up and deleted by the pair documentNumber and clientId, so
	 * both are needed to address one record.
	 */
	TmpALMDocument getAlmDocumentDetails(String documentNumber, int clientId) throws DataRepositoryException;
	List<TmpALMField> getAlmFieldsDetails(String documentNumber, int clientId) throws DataRepositoryException;
	void deleteTempALMRecord(String documentNumber, int clientId) throws DataRepositoryException;
	/**
	 * Takes only a day count and client id; the DAO counterpart also needs a current date, which
	 * an implementation has to supply itself.
	 */
	void deleteHistoricalALMRecords(int days, int clientId) throws DataRepositoryException;
    byte[] getProjectClientData(String projectId,String key) throws DataRepositoryException;
    List<Project> getProjects() throws DataRepositoryException;
    void deleteProject(String projectId) throws DataRepositoryException;
    void updateProject(Project projectInfo) throws DataRepositoryException;
    void updateProjectLearnDate(String projectId,boolean reset) throws DataRepositoryException;
    /**
     * posStatus is a plain int here, while countTrainingDocuments takes it boxed.
     */
    void updateTrainingDocumentPosStatus(String projectId, int documentClassId, String docId, int posStatus) throws DataRepositoryException;

    List<FieldDeclaration> getDeclaredFields(String projectId) throws DataRepositoryException;
	FieldDeclaration getFieldDeclarationByNameAndType(String projectId,String fieldName,String fieldType)throws DataRepositoryException;
    void updateDeclaredFields(String projectId, List<FieldDeclaration> declaredFields) throws DataRepositoryException;

    /**
     * Returns the class id as an int, the type that the other document-class methods take as
     * docClassId.
     */
    int createDocumentClass(String projectId,DocumentClass documentClassInfo,boolean keepId) throws DataRepositoryException;
    List<DocumentClass> getDocumentClasses(String projectId) throws DataRepositoryException;
    DocumentClass getDocumentClass(String projectId,int docClassId) throws DataRepositoryException;
    DocumentClass getDocumentClassByName(String projectId,String className)throws DataRepositoryException;
    void deleteDocumentClass(String projectId,int docClassId) throws DataRepositoryException;
    void updateDocumentClass(String projectId,DocumentClass documentClassInfo) throws DataRepositoryException;

    /**
     * Returns the new document's String id, which the image, position and field methods below take
     * as docId.
     */
    String createTrainingDocument(String projectId,int docClassId,String sourceFilename) throws DataRepositoryException;
	/**
	 * Takes only docId and page, with no project or class id, and declares no checked exception.
	 */
	void insertTrainingDocumentPage(String docId, int page, TrainingDocumentImage docImg);
	void storeTrainingDocumentImages(String projectId, int docClassId, String docId, List<TrainingDocumentImage> docImages) throws DataRepositoryException;
	/**
	 * Replaces stored images for one document starting from pageNum, unlike
	 * storeTrainingDocumentImages, which takes project and class ids as well.
	 */
	void updateTrainingDocumentImages(String docId, List<TrainingDocumentImage> docImages, int pageNum) throws DataRepositoryException;
    TrainingDocumentImage getTrainingDocumentImage(String projectId,int docClassId,String docId,int docPage) throws DataRepositoryException;
    void storeTrainingDocumentPos(String projectId,int docClassId,String docId,String posXml) throws DataRepositoryException;
    void updatePageNumNonImagePos(String projectId,int docClassId,String docId,int numPages) throws DataRepositoryException;
    String getTrainingDocumentPos(String projectId,int docClassId,String docId) throws DataRepositoryException;
    List<FieldInfo> getTrainingDocumentFields(String projectId,int docClassId,String docId) throws DataRepositoryException;
    void storeTrainingDocumentFields(String projectId,int docClassId,String docId,List<FieldInfo> fieldInfo) throws DataRepositoryException;
    void deleteTrainingDocument(String projectId,int docClassId,String docId) throws DataRepositoryException;
    void deleteTrainingDocImg(String docId, String contentType);
    void moveTrainingDocument(String projectId,int srcClassId,String docId,int destClassId) throws DataRepositoryException;
    List<TrainingDocumentMetaData> getTrainingDocuments(String projectId,int docClassId) throws DataRepositoryException;
    /**
     * posStatus is a boxed Integer, so callers may pass null.
     */
    int countTrainingDocuments(String projectId,Integer posStatus) throws DataRepositoryException;
    TrainingDocumentMetaData getTrainingDocument(String projectId,int documentClassId,String docId) throws DataRepositoryException;
    /**
     * classId is a boxed Integer, so callers may pass null rather than a class id.
     */
    List<FieldStatistics> getFieldStatistics(String projectId,Integer classId) throws DataRepositoryException;

    List<ClassFieldDeclaration> getDocumentClassFieldDeclarations(String projectId,int documentClassId) throws DataRepositoryException;
    void setDocumentClassFieldDeclarations(String projectId,int documentClassId,List<ClassFieldDeclaration> declarations) throws DataRepositoryException;
    String createScheduler(LearnsetSchedulerProperties schedulerProperties)throws DataRepositoryException;
    void updateScheduler(LearnsetSchedulerProperties scheduler) throws DataRepositoryException;
    LearnsetSchedulerProperties getLearnSchedulerProperties(String id)throws DataRepositoryException;
	LearnsetSchedulerProperties getLearnSchedulerPropertiesByName(String name)throws DataRepositoryException;
    void deleteLearnSchedulerById(String id)throws DataRepositoryException;
    List<LearnsetSchedulerProperties> getAllSchedulers()throws DataRepositoryException;
    /**
     * The DAO counterpart names this count noOfDocToBeDeleted.
     */
    List<TrainingDocumentMetaData> getRequiredOldDoc(String projectId, Integer documentClassId, int numberOfDocs);
	/**
	 * Returns the time as a long taken from the database side rather than from the local clock.
	 */
	long getDatabaseTime();
}
