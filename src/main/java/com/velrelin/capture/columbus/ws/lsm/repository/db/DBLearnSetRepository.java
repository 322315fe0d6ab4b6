/*
 * Stores learn-set data through MyBatis: projects, declared fields, document classes, training
 * documents with their page images, position XML and extracted fields, per-project client data
 * blobs, temporary ALM document and field records, and learn scheduler entries. Each public method
 * opens its own SqlSession, gets the LearnSetRepositoryDAO mapper from it, runs one or more
 * statements, commits if it writes, and closes the session in a finally block. The statements of
 * one method therefore share one transaction: if a DAO call throws, commit is skipped and nothing
 * from that call is committed. Most writes that change a project's contents also refresh the
 * project's modification time in the same transaction. The constructor must finish first, because
 * it creates or upgrades the schema and sets the repository id.
 */
package com.velrelin.capture.columbus.ws.lsm.repository.db;

import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.base.data.db.ClmbsDBDataRepository;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.FieldStatistics;
import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMDocument;
import com.velrelin.capture.columbus.ws.lsm.notouch.TmpALMField;
import com.velrelin.capture.columbus.ws.lsm.repository.LearnSetRepository;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.lsm.scheduling.LearnsetSchedulerProperties;
import com.velrelin.capture.columbus.ws.lsm.scheduling.ScheduleTaskUtility;
import com.velrelin.capturems.base.data.DataRepositoryException;
import com.velrelin.capturems.base.data.db.DBDataRepositoryRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The schema is created or upgraded in the constructor. After that, every method works on a fresh
 * session, so the instance holds no per-call state besides the shared random generator.
 */
public class DBLearnSetRepository extends ClmbsDBDataRepository implements LearnSetRepository {
	
	/**
	 * getTableVersion reports this schema version and registerInstance writes it.
	 */
	public static final int DB_TABLE_VERSION = 3;
	/**
	 * Seeded with the current time and used only for the two low decimal digits of training
	 * document ids. java.util.Random is thread-safe, so concurrent createTrainingDocument calls
	 * can share it.
	 */
	private Random rnd = new Random(System.currentTimeMillis());
	
	private static final Logger log = LogManager.getLogger(DBLearnSetRepository.class);
	
	/**
	 * init(null) runs before the checks below. If the database is unavailable, the constructor
	 * does nothing more. If the LEARNSET_PROJECT table is missing, all tables are created.
	 * Otherwise the repository takes its id from the first registration found for this class's
	 * simple name, then upgrades the tables when they are not current.
	 */
	public DBLearnSetRepository(DataSource dataSource) {
		super(dataSource);
		init(null);
		if (isDatabaseAvailable()) {
			if (!isInitialized()) {
				createTables();
			} else {
				// Only the first matching registration is used. With none, the id stays as init
				// left it.
				List<DBDataRepositoryRegistration> regs = getDataRepositoryRegistry().findByType(getSimpleClassname());
				if (regs.size() > 0) {
					setId(regs.get(0).getDataRepositoryId());
				}
				if (!isTablesUpToDate()){
					updateTables();
				}
			}
		} 
	}
	
	@Override
	public String createProject(Project project) throws DataRepositoryException {
		// A new random UUID always replaces any id the caller set, and the caller's Project object
		// is changed in place, so it can be used afterwards with its new id.
		project.setId(UUID.randomUUID().toString());
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// The last-modified time comes from getLocalTime on this session, so it is taken while
			// the insert's transaction is open.
			project.setLastModifiedAt(getLocalTime(sess));
			dao.insertProject(project);
			sess.commit();
			return project.getId();
		} finally {
			sess.close();
		}
	}

	@Override
	public Project getProject(String projectId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getProject(projectId);
		} finally {
			sess.close();
		}
	}

	@Override
	public Project getProjectByName(String projectName) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getProjectByName(projectName);
		} finally {
			sess.close();
		}
	}

	@Override
	public void insertALMDocumentDetails(TmpALMDocument doc) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);			
			// The dateAdded value is written onto the caller's object before the insert, so the
			// caller sees the stored value.
			doc.setDateAdded(getLocalTime(sess));
			dao.insertALMDocumentDetails(doc);
			sess.commit();
		} finally {
			sess.close();
		}
		
	}

	@Override
	public TmpALMDocument getAlmDocumentDetails(String documentNumber, int clientId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// ALM records are keyed by the document number together with the client id, so the
			// same number can exist once for each client.
			return dao.getAlmDocumentDetails(documentNumber, clientId);
		} finally {
			sess.close();
		}
	}

	@Override
	public void insertALMFieldsDetails(TmpALMField field) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.insertALMFieldsDetails(field);
			sess.commit();
		} finally {
			sess.close();
		}
		
	}

	@Override
	public List<TmpALMField> getAlmFieldsDetails(String documentNumber, int clientId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getAlmFieldsDetails(documentNumber, clientId);
		} finally {
			sess.close();
		}
	}
	
	@Override
	public List<Project> getProjects() throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getProjects();
		} finally {
			sess.close();
		}
	}

	@Override
	public void deleteProject(String projectId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.deleteProject(projectId);
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public void deleteTempALMRecord(String documentNumber, int clientId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);			
			dao.deleteTempALMRecord(documentNumber, clientId);
			sess.commit();
		} finally {
			sess.close();
		}
	}
	
	@Override
	public void deleteHistoricalALMRecords(int days, int clientId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// The DAO receives the retention in days, the client id and the current time from this
			// session, so the age cutoff is measured against that time.
			dao.deleteHistoricalALMRecords(days, clientId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public void updateProject(Project project) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.updateProject(project);
			sess.commit();
		} finally {
			sess.close();
		}
	}
	
	@Override
	public void updateProjectLearnDate(String projectId, boolean clear) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// With clear set, the learn time is stored as null. Otherwise it is stamped with the
			// current time from getLocalTime.
			if (clear) {
				dao.updateProjectLearnTime(projectId, null);
			} else {
				dao.updateProjectLearnTime(projectId, getLocalTime(sess));
			}
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public List<FieldDeclaration> getDeclaredFields(String projectId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getFieldDeclarations(projectId);
		} finally {
			sess.close();
		}
	}
	
	@Override
	public FieldDeclaration getFieldDeclarationByNameAndType(String projectId, String fieldName, String fieldType) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getFieldDeclarationByNameAndType(projectId, fieldName, fieldType);
		} finally {
			sess.close();
		}
	}
	
	@Override
	public synchronized void updateDeclaredFields(String projectId, List<FieldDeclaration> fields) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			List<FieldDeclaration> currentFields = dao.getFieldDeclarations(projectId);
			// Both maps are keyed by field id. One holds the stored declaration, the other its
			// stored position, so a reorder is detected even when the declaration itself is
			// unchanged.
			Map<Integer, FieldDeclaration> currentMap = new HashMap<>();
			Map<Integer, Integer> currentIndex = new HashMap<>();
			int i = 0;
			for (FieldDeclaration fieldDecl : currentFields) {
				currentMap.put(fieldDecl.getFieldId(), fieldDecl);
				currentIndex.put(fieldDecl.getFieldId(), i++);
			}
			for (int k = 0; k < fields.size(); ++k) {
				FieldDeclaration fieldDecl = fields.get(k);
				FieldDeclaration oldField = currentMap.get(fieldDecl.getFieldId());
				
				if (oldField == null) {
					dao.insertFieldDeclaration(projectId, fieldDecl, k);
				} else {
					// currentIndex has this key here because oldField is non-null, so the unboxing
					// cannot meet null. Rows whose position and content both match are not
					// written.
					if ((k != currentIndex.get(fieldDecl.getFieldId())) || !fieldDecl.equals(oldField)) {
						dao.updateFieldDeclaration(projectId, fieldDecl, k);
					}
					// Removing the matched id leaves only the stored fields that the new list no
					// longer contains.
					currentMap.remove(fieldDecl.getFieldId());
				}				
			}
			for (FieldDeclaration fieldDecl : currentMap.values()) {
				// The field with id 1 is never deleted, even when the incoming list omits it.
				if (fieldDecl.getFieldId() == 1) {
					continue;
				}
				// Deleting a field also removes its values from training documents and its links
				// to classes, so no rows are left pointing at it.
				dao.deleteFieldDeclaration(projectId, fieldDecl.getFieldId());
				dao.deleteFieldFromTrainingDocuments(projectId, fieldDecl.getFieldId());
				dao.deleteFieldFromClasses(projectId, fieldDecl.getFieldId());
			}
			// The modification time is refreshed, and all inserts, updates and deletes above
			// commit together.
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public synchronized int createDocumentClass(String projectId, DocumentClass documentClass, boolean keepId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			if (!keepId || (documentClass.getId() < 0)) {
				Integer classId = dao.getMaxClassId(projectId);
				documentClass.setId(classId != null ? classId + 1 : 1);
			}
			dao.insertDocumentClass(projectId, documentClass);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
			return documentClass.getId();
		} finally {
			sess.close();
		}
	}

	@Override
	public List<DocumentClass> getDocumentClasses(String projectId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Document counts come from a separate statistics query run with a null class id. Each
			// class gets its count from this query's row for the same id.
			List<DocumentClass> classes = dao.getDocumentClasses(projectId);
			Map<Integer, DocumentClass> map = new HashMap<>();
			for (DocumentClass dc : classes) {
				map.put(dc.getId(), dc);
			}
			for (DocumentClass dc : dao.getDocumentClassStatistics(projectId, null)) {
				// A class with no statistics row keeps whatever count the class query loaded.
				DocumentClass dc2 = map.get(dc.getId());
				dc2.setNumTrainingDocuments(dc.getNumTrainingDocuments());
			}
			return classes;
		} finally {
			sess.close();
		}
	}

	@Override
	public void deleteDocumentClass(String projectId, int classId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Only the class row itself is deleted here, followed by the modification time refresh
			// in the same transaction.
			dao.deleteDocumentClass(projectId, classId);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public void updateDocumentClass(String projectId, DocumentClass documentClass) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.updateDocumentClass(projectId, documentClass);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public String createTrainingDocument(String projectId, int classId, String filename) throws DataRepositoryException {
		TrainingDocumentMetaData metaData = new TrainingDocumentMetaData();
		// Builds the id from getUTCTime() multiplied by 100, plus a random number from 0 to 99,
		// written in base 36. For example, a time of 1000 and a random value of 42 give 100042,
		// which is "256y".
		metaData.setId(Long.toString(getUTCTime() * 100 + rnd.nextInt(100), 36));
		// A new document starts with no fields, position status unavailable and zero pages.
		// storeTrainingDocumentImages, storeTrainingDocumentPos and storeTrainingDocumentFields
		// fill these in later.
		metaData.setFieldsAvailable(false);
		metaData.setPosStatus(TrainingDocumentMetaData.POS_STATUS_UNAVAILABLE);
		metaData.setFilename(filename);
		metaData.setNumPages(0);
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.insertTrainingDocument(projectId, classId, metaData, getLocalTime(sess));
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
			return metaData.getId();
		} finally {
			sess.close();
		}
	}
	
	@Override
	public void insertTrainingDocumentPage(String docId, int page, TrainingDocumentImage image) {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.insertTrainingDocumentPage(docId, page, image);
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public void storeTrainingDocumentImages(String projectId, int classId, String docId, List<TrainingDocumentImage> images) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// All existing pages are deleted first, then the new ones are inserted numbered from
			// 1. An empty list therefore leaves the document with no pages and a page count of 0.
			dao.deleteTrainingDocumentPages(docId);
			for (int k = 0; k < images.size(); k++) {
				dao.insertTrainingDocumentPage(docId, k + 1, images.get(k));
			}
			// Only the page-count argument is non-null here, and it is set to the number of images
			// just stored.
			dao.updateTrainingDocument(docId, null, null, images.size(), null);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}
	
	@Override
	public void updateTrainingDocumentImages(String docId, List<TrainingDocumentImage> images, int pageNo) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Every image in the list is written against the same pageNo.
			for (int k = 0; k < images.size(); k++) {
				dao.updateTrainingDocumentImages(docId, images.get(k), pageNo);
			}
			sess.commit();
		} finally {
			sess.close();
		}
	}


	@Override
	public TrainingDocumentImage getTrainingDocumentImage(String projectId, int classId, String docId, int imageNo) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// The page is looked up by document id and page number, and the project and class
			// arguments are not passed on.
			return dao.getTrainingDocumentPage(docId, imageNo);
		} finally {
			sess.close();
		}
	}

	@Override
	public void storeTrainingDocumentPos(String projectId, int classId, String docId, String posXml) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.storeTrainingDocumentPos(docId, posXml);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}
	
	@Override
	public void updatePageNumNonImagePos(String projectId, int classId, String docId, int pageNum) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Sets the document's page count directly to pageNum, without adding or removing any
			// page images.
			dao.updateTrainingDocument(docId, null, null, pageNum, null);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public void updateTrainingDocumentPosStatus(String projectId, int classId, String docId, int posStatus) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Stores the new position status, then refreshes the project's modification time in
			// the same transaction.
			dao.updateTrainingDocumentPosStatus(docId, posStatus);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public String getTrainingDocumentPos(String projectId, int classId, String docId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getTrainingDocumentPos(docId);
		} finally {
			sess.close();
		}
	}

	@Override
	public List<FieldInfo> getTrainingDocumentFields(String projectId, int classId, String docId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			List<FieldInfo> result = new ArrayList<>();
			// Each database row is converted with asFieldInfo. An empty query result gives an
			// empty list.
			for (DBFieldInfo fi : dao.getTrainingDocumentFields(docId)) {
				result.add(fi.asFieldInfo());
			}
			return result;
		} finally {
			sess.close();
		}
	}

	@Override
	public void storeTrainingDocumentFields(String projectId, int classId, String docId, List<FieldInfo> fields) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// The document's fields are fully replaced: first deleted, then every given field is
			// inserted with the project id.
			dao.deleteTrainingDocumentFields(docId);
			for (FieldInfo fi : fields) {
				dao.insertTrainingDocumentField(docId, projectId, fi);
			}
			// The fields-available flag becomes true only when at least one field was stored, so
			// an empty list clears both the fields and the flag.
			dao.updateTrainingDocument(docId, null, null, null, fields.size() > 0);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public void deleteTrainingDocument(String projectId, int classId, String docId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Deletes the document by id, then refreshes the project's modification time in the
			// same transaction.
			dao.deleteTrainingDocument(docId);
			dao.updateProjectModificationTime(projectId, getLocalTime(sess));
			sess.commit();
		} finally {
			sess.close();
		}
	}
		
	@Override
	public void deleteTrainingDocImg(String docId, String contentType) {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Deletes by document id and content type, without refreshing the project's
			// modification time.
			dao.deleteTrainingDocImg(docId, contentType);
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public void moveTrainingDocument(String projectId, int classId, String docId, int newClassId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Moving changes only the document's class id, and this write does not refresh the
			// project's modification time.
			dao.updateTrainingDocument(docId, newClassId, null, null, null);
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public List<TrainingDocumentMetaData> getTrainingDocuments(String projectId, int classId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getTrainingDocuments(projectId, classId);
		} finally {
			sess.close();
		}
	}

	@Override
	public TrainingDocumentMetaData getTrainingDocument(String projectId, int classId, String docId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getTrainingDocument(docId);
		} finally {
			sess.close();
		}
	}

	@Override
	protected boolean checkIfInitialized() {
		// The existence of the LEARNSET_PROJECT table alone decides whether the schema counts as
		// initialized.
		return existsTable("LEARNSET_PROJECT");
	}

	@Override
	public String getDatabaseTablePrefix() {
		return null;
	}

	@Override
	protected String getSqlConfigurationFile() {
		// Name of the MyBatis configuration file, resolved under the resource path below.
		return "learnsetrepository_config.xml";
	}

	@Override
	protected String getSqlResourcePath() {
		return "mybatis/learnset";
	}

	@Override
	protected int getTableVersion() {
		return DB_TABLE_VERSION;
	}
	
	@Override
	protected void registerInstance() {
		// Registers this instance with the current schema version.
		registerInstance(DB_TABLE_VERSION);
	}

	@Override
	public DocumentClass getDocumentClass(String projectId, int classId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			DocumentClass dc = dao.getDocumentClass(projectId, classId);
			// Statistics are requested for this one class. The count is copied only when exactly
			// one row comes back; otherwise the count loaded with the class is kept.
			List<DocumentClass> docCls = dao.getDocumentClassStatistics(projectId, classId);
			if (docCls.size() == 1) {
				dc.setNumTrainingDocuments(docCls.get(0).getNumTrainingDocuments());
			}
			return dc;
		} finally {
			sess.close();
		}
	}

	@Override
	public DocumentClass getDocumentClassByName(String projectId, String className) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getDocumentClassByName(projectId, className);
		} finally {
			sess.close();
		}
	}

	@Override
	public List<FieldStatistics> getFieldStatistics(String projectId, Integer classId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getFieldStatistics(projectId, classId);
		} finally {
			sess.close();
		}
	}

	@Override
	public void storeProjectClientData(String projectId, String tag, byte[] data) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Deleting before inserting replaces any earlier blob stored under the same project
			// and tag, within one transaction.
			dao.deleteProjectData(projectId, tag);
			dao.insertProjectData(projectId, tag, data);
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public byte[] getProjectClientData(String projectId, String tag) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Project data is read into a TrainingDocumentImage row. Null is returned when no row
			// exists for the tag.
			TrainingDocumentImage data = dao.getProjectData(projectId, tag);
			return data != null ? data.getData() : null; 
		} finally {
			sess.close();
		}
	}

	@Override
	public int countTrainingDocuments(String projectId, Integer posStatus) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.countTrainingDocuments(projectId, posStatus);
		} finally {
			sess.close();
		}
	}

	@Override
	public List<ClassFieldDeclaration> getDocumentClassFieldDeclarations(String projectId, int classId) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Any class id of 0 or more selects that class's field links. A negative id such as -1
			// returns the links of all classes in the project.
			return classId > -1 ? dao.getDocumentClassFields(projectId, classId) : dao.getAllDocumentClassFields(projectId);
		} finally {
			sess.close();
		}
	}

	@Override
	public void setDocumentClassFieldDeclarations(String projectId, int classId, List<ClassFieldDeclaration> fieldDecls) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.deleteDocumentClassFields(projectId, classId);
			StringBuilder fieldIds = new StringBuilder();
			for (int k = 0; k < fieldDecls.size(); k++) {
				dao.insertDocumentClassField(fieldDecls.get(k), k);
				if (fieldIds.length() > 0) {
					fieldIds.append(',');
				}
				if (fieldDecls.size() > 0) {
					fieldIds.append(fieldDecls.get(k).getFieldId());
				}
			}
			// With an empty list, the class loses all its field links but
			// shrinkTrainingDocumentFields is not called.
			if (fieldDecls.size() > 0) {
				dao.shrinkTrainingDocumentFields(projectId, classId, fieldIds.toString());
			}
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public String createScheduler(LearnsetSchedulerProperties schedulerProperties) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// The submit time comes from getDatabaseTime, which is the UTC clock, through
			// ScheduleTaskUtility.getCurrentDateTime. The returned id is whatever the properties
			// carry after the insert.
			schedulerProperties.setRequestSubmitAt(ScheduleTaskUtility.getCurrentDateTime(getDatabaseTime()));
			dao.createScheduler(schedulerProperties);
			sess.commit();
			return schedulerProperties.getId();
		} finally {
			sess.close();
		}
	}

	@Override
	public void updateScheduler(LearnsetSchedulerProperties schedulerProperties) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Each update overwrites the request submit time with the current time, just as
			// createScheduler does.
			schedulerProperties.setRequestSubmitAt(ScheduleTaskUtility.getCurrentDateTime(getDatabaseTime()));
			dao.updateScheduler(schedulerProperties);
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public LearnsetSchedulerProperties getLearnSchedulerProperties(String id) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getLearnSchedulerProperties(id);
		} finally {
			sess.close();
		}
	}

	@Override
	public LearnsetSchedulerProperties getLearnSchedulerPropertiesByName(String name) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getLearnSchedulerPropertiesByName(name);
		} finally {
			sess.close();
		}
	}

	@Override
	public void deleteLearnSchedulerById(String id) throws DataRepositoryException {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			dao.deleteLearnSchedulerById(id);
			sess.commit();
		} finally {
			sess.close();
		}
	}

	@Override
	public List<LearnsetSchedulerProperties> getAllSchedulers() {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			return dao.getAllSchedulers();
		} finally {
			sess.close();
		}
	}

	@Override
	public List<TrainingDocumentMetaData> getRequiredOldDoc(String projectId, Integer classId, int numberOfDocs) {
		SqlSession sess = openSession();
		try {
			LearnSetRepositoryDAO dao = sess.getMapper(LearnSetRepositoryDAO.class);
			// Passes the project, the optional class id and the document limit straight to the
			// mapper query.
			return dao.getRequiredOldDoc(projectId, classId, numberOfDocs);
		} finally {
			sess.close();
		}
	}

	@Override
	public long getDatabaseTime() {
		return getUTCTime();
	}
}
