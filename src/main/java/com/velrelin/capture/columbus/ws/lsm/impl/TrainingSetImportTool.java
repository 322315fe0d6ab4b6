/*
 * Imports a ZIP archive of training documents into a project's learn set and returns one import
 * status per document group. Existing document classes are either kept (skipDuplicates) or deleted
 * with their data. The scan groups entries by base name into ZipEntrySet objects and rejects
 * archives holding .cbm, .ptb or .xtr entries. A first pass over the groups declares fields and
 * class names from .ival or .json data, and a second pass stores each document's fields, images
 * and position data, or queues OCR. Route entries from a .ucf file then add classes and per-class
 * field lists. uploadStatus and the volatile aborted flag let another thread watch progress and
 * stop the import.
 */
package com.velrelin.capture.columbus.ws.lsm.impl;

import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.impl.FieldDeclarationSet;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.DocumentImportStatus;
import com.velrelin.capture.columbus.ws.lsm.DocumentUploadStatus;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.repository.LearnSetRepository;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.lsm.util.ImageUtils;
import com.velrelin.capture.columbus.ws.lsm.util.PdfUtils;
import com.velrelin.capture.columbus.ws.lsm.util.accuread.Geometrics;
import com.velrelin.capture.columbus.ws.lsm.util.accuread.TPoint;
import com.velrelin.capture.columbus.ws.ocr.service.OCRService;
import com.velrelin.capture.columbus.ws.tool.IvalFileParser;
import com.velrelin.capture.columbus.ws.tool.lxk.ClassifyRouteEntry;
import com.velrelin.capture.columbus.ws.tool.lxk.FieldType;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkFieldInfo;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkFieldSet;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkFieldValueReader;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkUCFParser;
import com.velrelin.capturems.base.CommonErrorCodes;
import com.velrelin.capturems.base.data.DataRepositoryException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.ws.rs.NotSupportedException;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the state of one import; a second importFromZip call on the same instance replaces the
 * status list held in uploadStatus.
 */
public class TrainingSetImportTool {
	private static final Logger log = LogManager.getLogger(TrainingSetImportTool.class);

	private LearnSetRepository repository;
	private OCRService ocrService;
	private String projectId;
	/**
	 * Chooses how JSON fields are matched to declarations: by their numeric id when true,
	 * otherwise by normalized name.
	 */
	private boolean resolveJsonFieldsById = true;
	/**
	 * Working directory handed to the TIFF and PDF conversion utilities.
	 */
	private String tmpDir;

	/**
	 * Returned by getUploadStatus so a caller can poll totals, counts and per-document statuses
	 * while the import runs.
	 */
	private DocumentUploadStatus uploadStatus = new DocumentUploadStatus();
	/**
	 * Volatile so that abort(), called from another thread, is seen by the document loop.
	 */
	private volatile boolean aborted = false;

	public TrainingSetImportTool(LearnSetRepository repository, OCRService ocrService, String projectId, String tmpDir) {
		this.repository = repository;
		this.ocrService = ocrService;
		this.projectId = projectId;
		this.tmpDir = tmpDir;
	}

	/**
	 * Returns the per-document statuses; a rejected archive yields a "failed" upload status and an
	 * empty list, and I/O failures surface as DataRepositoryException.
	 */
	public List<DocumentImportStatus> importFromZip(File file, boolean skipDuplicates)
			throws DataRepositoryException, NotSupportedException, WebApplicationException {

		// Keeping the existing declarations makes new fields get ids after them and lets matching
		// names reuse them; otherwise numbering starts over in an empty set.
		FieldDeclarationSet allFields = new FieldDeclarationSet(
				skipDuplicates ? repository.getDeclaredFields(projectId) : new ArrayList<FieldDeclaration>());

		Set<Integer> usedClasses = new HashSet<>();

		// With skipDuplicates, existing class ids are recorded so they are never recreated;
		// otherwise every class is deleted before anything is read from the archive.
		for (DocumentClass dc : repository.getDocumentClasses(projectId)) {
			if (skipDuplicates) {
				usedClasses.add(dc.getId());
			} else {
				// remove all data linked to this class
				log.info("Delete existing document class " + dc.getId());
				repository.deleteDocumentClass(projectId, dc.getId());
			}
		}

		List<ClassifyRouteEntry> cr = null;

		Map<Integer, List<ClassFieldDeclaration>> cfd = new HashMap<>();

		log.info("Scanning zip file...");
		uploadStatus.setDocumentImportStatus(new ArrayList<DocumentImportStatus>());

		ZipFile zf = null;

		// Matches base names ending in '-', '|' or '_' plus one to four digits, so "invoice-01"
		// and "invoice_1234" both give group "invoice", while "invoice-12345" stays unchanged.
		Pattern pat = Pattern.compile("(.*)[-|_]\\d{1,4}", Pattern.DOTALL);

		try {
			zf = new ZipFile(file);

			Enumeration<? extends ZipEntry> zippedFiles = zf.entries();

			Map<String, ZipEntrySet> entries = new HashMap<>();

			StreamSetFiles streamSetFiles = new StreamSetFiles();
			ExtractorFiles extractorFiles = new ExtractorFiles();

			// Loop over all files (ZipEntries)
			while (zippedFiles.hasMoreElements()) {
				ZipEntry e = zippedFiles.nextElement();
				// Directory entries are skipped, whichever slash they end with.
				if (!e.getName().endsWith("/") && !e.getName().endsWith("\\")) {
					// Split into folder/filename
					String[] pathNames = StringUtils.split(e.getName(), "\\/");
					String fileName = pathNames[pathNames.length - 1];

					String baseName = FilenameUtils.getBaseName(fileName);
					String ext = FilenameUtils.getExtension(fileName).toLowerCase();

					// The raw .ucf bytes are stored as project client data and parsed into route
					// entries; if the archive holds several, the last one read is kept.
					if (ext.equals("ucf")) {
						log.info("Found .ucf file");
						byte[] data = IOUtils.toByteArray(zf.getInputStream(e));

						repository.storeProjectClientData(projectId, "ucf", data);

						cr = LxkUCFParser.parse(new String(data, "UTF-8"));

						continue;
					}

					// These entries are only recorded here; the archive is rejected after the
					// scan.
					if (ext.equals("cbm")) {
						log.info("fount .cbm file");
						streamSetFiles.setCbm(e);
						continue;
					}

					if (ext.equals("ptb")) {
						log.info("found .ptb file");
						streamSetFiles.setPtb(e);
						continue;
					}

					if (ext.equals("xtr")) {
						log.info("found .xtr file");
						extractorFiles.setXtr(e);
						continue;
					}

					// The page suffix is stripped only when no group already uses the full name,
					// so "a-01.png" joins group "a" unless an "a-01" group was seen first.
					if (!entries.containsKey(baseName.toLowerCase())
							&& (ext.equals("png") || ext.equals("jpg") || ext.equals("pdf"))) {
						// check if the name ends with -01, -02 etc.
						Matcher mat = pat.matcher(baseName);
						if (mat.matches())
							baseName = mat.group(1);
					}

					// Keys are lowercased so "A.ival" and "a.png" share a group, which keeps the
					// spelling of the first entry seen.
					ZipEntrySet set = entries.get(baseName.toLowerCase());
					if (set == null) {
						set = new ZipEntrySet(baseName);
						if (pathNames.length > 1) {
							set.parentFolder = pathNames[pathNames.length - 2];
						}
						entries.put(baseName.toLowerCase(), set);
					}
					// check for multiple images
					if (ext.equals("png") || ext.equals("jpg") || ext.equals("pdf")) {
						set.getImages().add(e);
					} else if (ext.equals("tif") || ext.equals("tiff")) {
						set.getImages().clear();
						set.getImages().add(e);
					} else if (ext.equals("pos")) {
						set.setPos(e);
					} else if (ext.equals("ocr")) {
						set.setPos(e);
					} else if (ext.equals("ival")) {
						set.setIval(e);
					} else if (ext.equals("json")) {
						set.setJson(e);
					}
				}

			}
			// if cbm or ptb file is found, return error
			if (streamSetFiles != null && streamSetFiles.zipContainsStreamSetFile())
				throw new NotSupportedException("ZIP files containing Stream Set files cannot be imported.");

			// if xtr file is found return error
			if (extractorFiles != null && extractorFiles.zipContainsExtractorFile())
				throw new NotSupportedException("ZIP files containing Extractor files cannot be imported.");

			// The total counts every group, including those whose status will carry an error code.
			uploadStatus.setNumDocsTotal(entries.values().size());

			// Loop over all files to create class information and define fields
			Map<Integer, String> classNames = new HashMap<>();

			// First pass: .ival data is preferred over .json, and groups whose computed status is
			// nonzero are skipped.
			for (ZipEntrySet set : entries.values()) {
				if (set.getStatus().getErrorCode() == 0 && set.getIvalContent(zf) != null) {
					int cid = registerIval(allFields, set.getIvalContent(zf));
					// .ival groups take the folder name as class name, and a later group with the
					// same class id overwrites it; .json groups keep the first name seen.
					if (cid > -1 && set.parentFolder != null)
						classNames.put(cid, set.parentFolder);
				} else if (set.getStatus().getErrorCode() == 0 && set.getJsonContent(zf) != null) {
					log.info("Second loop");
					LxkFieldSet fieldSet = set.getJsonContent(zf);
					registerFieldSet(allFields, fieldSet);

					if (!classNames.containsKey(fieldSet.getCid())) {
						classNames.put(fieldSet.getCid(), fieldSet.getCname());
					}
				}
			}

			// Classes already present, or created earlier in this run, are not created again.
			for (Map.Entry<Integer, String> c : classNames.entrySet()) {
				if (!usedClasses.contains(c.getKey())) {
					log.info("Create document class " + c.getKey() + " (" + c.getValue() + ")");
					repository.createDocumentClass(projectId, new DocumentClass(c.getKey(), c.getValue()),
							true);

					usedClasses.add(c.getKey());
				}
			}

			// Guarantees a class field, which the document pass reads as the first field value.
			if (allFields.getCompanyField() == null) {
				allFields.add(new FieldDeclaration(allFields.getNextFieldId(), "document_class_id", "int", "", "COMPANY", true));
			}

			log.info("Declaring " + allFields.getAll().size() + " fields");
			// Declarations are written before any document so that field ids used by the parsers
			// already exist.
			repository.updateDeclaredFields(projectId, allFields.getAll());

			TrainingDocumentImage emptyLearnImage = null;

			int numDocsImported = 0;
			// Counts groups, not pages or files, and is compared with the imported count at the
			// end.
			int itemsDone = null != entries ? entries.size() : 0;
			log.info("Importing ~" + itemsDone + " documents");

			// Second pass: builds and stores each document.
			for (ZipEntrySet set : entries.values()) {
				// Check if import has been canceled
				if (aborted)
					return uploadStatus.getDocumentImportStatus();

				numDocsImported++;

				// getStatus builds a fresh status object; it is added to the list before
				// processing, so error codes set below show up in the returned list.
				DocumentImportStatus status = set.getStatus();
				uploadStatus.getDocumentImportStatus().add(status);

				if (status.getErrorCode() == 0) {
					try {
						List<FieldInfo> fields = null;

						if (set.getIvalContent(zf) != null) {
							fields = IvalFileParser.parse(allFields, set.getIvalContent(zf));
						} else if (set.getJsonContent(zf) != null) {
							fields = readFields(allFields, set.getJsonContent(zf));
						}

						if (fields != null && fields.size() > 0) {
							// read the pos file
							String pos = set.getPosContent(zf);

							float angle = 0;
							int rtlx = 0;
							int rtly = 0;

							// Only .ocr data carries the skew header read below; .pos data is
							// stored as it is.
							if (set.pos != null && set.pos.getName().endsWith(".ocr")) {
								// Columbus ocr file, extract angle
								int p = pos.indexOf('\n');
								if (p > 0) {
									// Format: <PageIndex>,<PageWidth>,<PageHeight>,<SkewAngle>,<Top.Left.X>,<Top.Left.Y>,<ROI-Top.Left.Y>,...
									String frags[] = StringUtils.split(pos.substring(0, p).trim(), ",");
									try {
										// A skew of 512 gives alpha 0.5 rad and angle about -28.65
										// degrees; zero skew leaves angle and offsets at 0.
										int vertSkew = Integer.parseInt(frags[3]); // skew/1024 in Rad
										if (vertSkew != 0) {
											double alpha = (vertSkew / 1024.0);
											angle = (float) Math.toDegrees(alpha) * -1;
											
											int Iw = Integer.parseInt(frags[1]);
											int Ih = Integer.parseInt(frags[2]);
											int rtxs = Integer.parseInt(frags[4]);
											int rtys = Integer.parseInt(frags[5]);
											int rtly0 = Integer.parseInt(frags[6]);

											// estimate the rotation origin from the skew data
											TPoint rotOrg = new TPoint();
											// a is the skew magnitude; rtys << 3 multiplies the y
											// value by 8, and the sign of alpha chooses the
											// formula.
											double a = Math.abs(alpha);
											if (alpha >= 0) {
										
												rotOrg.x = (float) ((rtxs - (rtys << 3) - (0 - (rtxs * a * a))) / (1 + (a * a)));
											} else {
												
												rotOrg.x = (float) ((rtxs - (rtys << 3) - ((Ih - (rtly0 - (rtxs * a))) * a))
														/ (1 - (a * a)));
											}
											rotOrg.y = (float) (rtly0 + (((rotOrg.x - rtxs) * a)));

											// The estimated origin is rotated by -angle about the
											// image centre and rounded into the offsets passed
											// with the angle to TIFF conversion.
											TPoint rtl = Geometrics
													.tmat3_multiply_tpoint(Geometrics.tmat3_rotation(-1 * angle, Iw / 2.0F, Ih / 2.0F), rotOrg);
											
											rtlx = Math.round(rtl.x);
											rtly = Math.round(rtl.y);
										}
									} catch (Exception e1) {
									}
								}
							}

							byte[] tifdata = null;

							String mimetype = "";
							String pdfFileName = "";
							List<TrainingDocumentImage> images = new ArrayList<>();

							// Only the first entry's extension decides the path, so a group mixing
							// a PDF with PNGs uses just the PDF.
							if (set.getImages().size() > 0) {
								if (set.getImages().get(0).getName().toLowerCase().endsWith(".tif")
										|| set.getImages().get(0).getName().toLowerCase().endsWith(".tiff")) {
									// check if file is a tiff image
									try {
										// The TIFF bytes are kept because they are what gets sent
										// to OCR when no position data exists.
										tifdata = IOUtils.toByteArray(zf.getInputStream(set.getImages().get(0)));

										images.addAll(ImageUtils.tiffToPng(tifdata, tmpDir, angle, rtlx, rtly));

									} catch (Exception e) {
										log.error("Error while converting tiff to png for " + set.getImages().get(0).getName());
										if (!(e instanceof WebApplicationException)) {
											log.error(e);
										}
										// Code 8 marks a failed conversion; continue skips storing
										// and also skips incNumDocsImported, so such groups are
										// not counted.
										status.setErrorCode(8);
										continue;
									}
								} else if(set.getImages().get(0).getName().toLowerCase().endsWith(".pdf")){
									try {
										log.info("Ready for pdf to image conversion.");
										byte[] pdfData = IOUtils.toByteArray(zf.getInputStream(set.getImages().get(0)));
										String pdfName = set.getImages().get(0).getName();
										log.info("PDF File Name with Path : " + pdfName);
										pdfFileName = new File(pdfName).getName();
										log.info("PDF File Name : " + pdfFileName);
										images.addAll(PdfUtils.convertPdfToPng(pdfData, pdfFileName, tmpDir));
										log.info("PDF to Image conversion completed successfully.");
									}catch(Exception e) {
										log.error("Error while converting pdf to png for : " + pdfFileName);
										if (!(e instanceof WebApplicationException)) {
											log.error(e);
										}
										status.setErrorCode(8);
										continue;
									}
								}

								else {
									// sort files
									Collections.sort(set.getImages(), new Comparator<ZipEntry>() {
										@Override
										public int compare(ZipEntry o1, ZipEntry o2) {
											return o1.getName().compareTo(o2.getName());
										}
									});

									// assemble images
									for (ZipEntry image : set.getImages()) {
										TrainingDocumentImage i = new TrainingDocumentImage();
										// Any entry not ending in ".jpg" is labelled PNG,
										// including a second PDF in the group.
										i.setContentType(
												image.getName().toLowerCase().endsWith(".jpg") ? "image/jpeg"
														: "image/png");
										i.setData(IOUtils.toByteArray(zf.getInputStream(image)));
										images.add(i);
									}
								}
							} else {
								// empty image
								if (emptyLearnImage == null) {
									// generate a sample image
									try {
										InputStream istream = this.getClass().getClassLoader()
												.getResourceAsStream("empty.tif");
										emptyLearnImage = ImageUtils.tiffToPng(IOUtils.toByteArray(istream), tmpDir).get(0);
										istream.close();
									} catch (Exception e) {
										log.error("Unable to load sample image.");
									}
								}
								if (emptyLearnImage != null)
									images.add(emptyLearnImage);
							}

							// lookup the class id, which is always the first field
							int docClass = Integer.parseInt(fields.get(0).getValue());

							// Classes first seen here get a placeholder name "Class N".
							if (!usedClasses.contains(docClass)) {
								log.info("Create document class " + docClass + " for project " + projectId);
								// create the document class
								DocumentClass dc = new DocumentClass(docClass, "Class "
										+ Integer.toString(docClass));
								repository.createDocumentClass(projectId, dc, true);

								usedClasses.add(docClass);
							}

							// An interrupt during this pause is caught below and marks the
							// document with code 16.
							Thread.sleep(10);

							// create a new document in learn set
							String docId = repository
									.createTrainingDocument(projectId, docClass, set.getBaseName());

							try {
								// store the image
								repository.storeTrainingDocumentImages(projectId, docClass, docId, images);
								// store the field structure
								repository.storeTrainingDocumentFields(projectId, docClass, docId, fields);

								// Stored position data is used as it is; otherwise OCR is queued
								// under key TR_<project>_<class>_<doc>, and only TIFF bytes can be
								// submitted, so other image types get code 2.
								if (pos != null) {
									repository.storeTrainingDocumentPos(projectId, docClass, docId, pos);
								} else {
									String key = "TR_" + projectId + "_" + docClass + "_" + docId;
									if (tifdata != null) {
										try {
											ocrService.submit(key, tifdata);
											// update status in db
											repository.updateTrainingDocumentPosStatus(projectId, docClass, docId, TrainingDocumentMetaData.POS_STATUS_QUEUED);
										} catch (IOException e) {
											log.error("Unable to submit image to OCR service", e);
											status.setErrorCode(2);
										}
									} else {
										status.setErrorCode(2);
									}
								}

								// Any nonzero code removes the stored document, yet its id is
								// still recorded in the status.
								if (status.getErrorCode() != 0) {
									// remove the incomplete document
									repository.deleteTrainingDocument(projectId, docClass, docId);
								}
							} catch (DataRepositoryException drex) {
								log.error("Error while importing " + set.getBaseName(), drex);
								status.setErrorCode(16);
								repository.deleteTrainingDocument(projectId, docClass, docId);
							}
							status.setDocId(docId);
						}
					} catch (IOException wex) {
						log.error("Error while importing " + set.getBaseName(), wex);
						status.setErrorCode(16);
					} catch (InterruptedException e) {
						log.error("error while importing " + set.getBaseName(), e);
						status.setErrorCode(16);
					}
				}

				// Progress is logged every ten groups.
				if (numDocsImported % 10 == 0)
					log.info("Imported " + numDocsImported + " documents");
				uploadStatus.incNumDocsImported();

			} // end for each document

			// Route entries are applied after all documents; each class gets a new field list that
			// replaces any earlier one for the same id.
			if (cr != null) {
				for (ClassifyRouteEntry x : cr) {
					// for one class, field def is used by multiple fields
					List<ClassFieldDeclaration> classFieldDeclarations = new ArrayList<>();
					cfd.put(x.getDocumentClassId(), classFieldDeclarations);

					if (!usedClasses.contains(x.getDocumentClassId())) {
						log.info(
								"Create document class " + x.getDocumentClassId() + " (" + x.getName() + ")");
						repository.createDocumentClass(projectId,
								(new DocumentClass(x.getDocumentClassId(), x.getName())), true);

						usedClasses.add(x.getDocumentClassId());
					}

					for (ClassifyRouteEntry.ClassField xf : x.getFields()) {
						// create or update field
						if (allFields.get(xf.getId()) == null && xf.getType() > 0) {
							// create field
							String name = x.getDocumentClassId() + " " + xf.getName();
							allFields.add(new FieldDeclaration(xf.getId(), name,
									FieldType.values()[xf.getType()].name(), false));
						}

						// allocate the field to this document class
						if (allFields.get(xf.getId()) != null) {
							log.debug("Register " + xf.getId() + " / " + xf.getName() + " in class "
									+ x.getDocumentClassId());
							ClassFieldDeclaration f = new ClassFieldDeclaration(projectId,
									x.getDocumentClassId(), xf.getId(), xf.getName());
							classFieldDeclarations.add(f);
						}
					}
					log.info(classFieldDeclarations.size() + " fields for " + x.getDocumentClassId() + " / "
							+ x.getName());
				}
				// Declared again so that fields created from routes are stored.
				repository.updateDeclaredFields(projectId, allFields.getAll());
			}

			// The map is filled only from route entries, so without a .ucf no class field lists
			// are written.
			if (cfd != null && cfd.size() > 0) {
				for (Map.Entry<Integer, List<ClassFieldDeclaration>> ed : cfd.entrySet()) {
					log.trace("write " + ed.getKey() + " " + ed.getValue());
					repository.setDocumentClassFieldDeclarations(projectId, ed.getKey(), ed.getValue());
				}
			}

			// The imported count includes groups ending with a nonzero code, except those skipped
			// after a conversion failure.
			if (uploadStatus.getNumDocsImported() < itemsDone) 
				log.info(uploadStatus.getNumDocsImported() + " of " + itemsDone + " documents were imported successfully.");
			else
				log.info(uploadStatus.getNumDocsImported() + " documents were imported successfully.");
			
			log.info("Import completed.");
			return uploadStatus.getDocumentImportStatus();

		} catch (IOException e) {
			throw new DataRepositoryException(CommonErrorCodes.CATEGORY, CommonErrorCodes.FILE_IO_ERROR, e, new String[0]);
		} catch (NotSupportedException nse) {
			uploadStatus.setErrorMsg(nse.getLocalizedMessage());
			uploadStatus.setCurrentStatus("failed");
			return uploadStatus.getDocumentImportStatus();
		} finally {
			// Close the ZipFile
			if (zf != null) {
				try {
					zf.close();
				} catch (Exception x) {
				}
			}
		}
	}

	/**
	 * Merges one .ival file into the declarations and returns its class id, or -1 when no class
	 * field value parses. Each line is tab-separated into name, type and value. A name seen again
	 * with another type becomes "phrase" if either side is phrase, else "string". With an empty
	 * set, "company\tint\t5" becomes the class field with id 1 and the call returns 5.
	 */
	private int registerIval(FieldDeclarationSet allFields, String ival) {
		int companyId = -1;

		// Each character of "\r\n" is a separator and empty tokens are dropped, so blank lines
		// vanish.
		String[] lines = StringUtils.split(ival, "\r\n");
		for (String l : lines) {
			// At most four pieces, the fourth holding the rest of the line.
			String[] frag = StringUtils.split(l, "\t", 4);
			if (frag.length < 3) // skip lines without name, type and value
				continue;

			String fieldName = frag[0];
			String fieldType = frag[1];
			String companyStr = frag[2];

			FieldDeclaration fd = allFields.get(fieldName);

			if (fd != null) {
				// check field type
				if (!fieldType.equals(fd.getType())) {
					if (fieldType.equals("phrase") || fd.getType().equals("phrase")) {
						// always accept phrase
						fd.setType("phrase");
					} else {
						fd.setType("string");
					}
				}
			} else {
				// The first field declared into a set whose next id is 1 becomes the class field.
				if (allFields.getNextFieldId() == 1) {
					// this is the company/class field
					fd = new FieldDeclaration(allFields.getNextFieldId(), fieldName, fieldType, "", "COMPANY", true);
				} else {
					fd = new FieldDeclaration(allFields.getNextFieldId(), fieldName, fieldType, false);
				}
				allFields.add(fd);
			}

			// check if we have found the class/company field
			if (allFields.getCompanyField() != null && allFields.getCompanyField().getName().equalsIgnoreCase(fieldName)) {
				try {
					companyId = Integer.parseInt(companyStr);
				} catch (Exception e) {
					// ignore error
				}
			}
		}

		return companyId;
	}

	/**
	 * Builds the field values of one JSON document, with the class id first when a class field
	 * exists; fields that match no declaration are dropped.
	 */
	private List<FieldInfo> readFields(FieldDeclarationSet allFields, LxkFieldSet scanFieldSet) {
		List<FieldInfo> fields = new ArrayList<>();

		// special field = document class
		FieldDeclaration classField = allFields.getCompanyField();
		if (classField != null)
			fields.add(new FieldInfo(classField.getFieldId(), Integer.toString(scanFieldSet.getCid())));

		for (LxkFieldInfo ef : scanFieldSet.getEfs()) {
			FieldDeclaration fd = null;

			// The name lookup tries the normalized name first and then the alternate form.
			if (resolveJsonFieldsById) {
				fd = allFields.get(ef.getFid());
			} else {
				// look up by normalized name, then by the alternate normalized name
				fd = allFields.get(ef.getNormName(true));
				if (fd == null) {
					fd = allFields.get(ef.getNormName(false));
				}
			}

			if (fd != null) {
				fields.add(new FieldInfo(fd.getFieldId(), ef.getFval()));
			}
		}

		return fields;
	}

	/**
	 * Declares the fields of one JSON document. Matching by id declares unknown ids under that id,
	 * named "<class id> <field name>". Matching by name first ensures a class field, then declares
	 * new normalized names, and for a known name of another type adds a field named "<name>
	 * <type>" once.
	 */
	private void registerFieldSet(FieldDeclarationSet allFields, LxkFieldSet scanFieldSet) {
		for (LxkFieldInfo ef : scanFieldSet.getEfs()) {
			FieldDeclaration fd = null;

			if (resolveJsonFieldsById) {
				fd = allFields.get(ef.getFid());
				if (fd == null) {
					String name = scanFieldSet.getCid() + " " + ef.getFname();
					fd = new FieldDeclaration(ef.getFid(), name, LxkFieldValueReader.getFieldType(ef.getFtype()),
							false);
					allFields.add(fd);
				}
			} else {
				if (allFields.getCompanyField() == null) {
					allFields.add(new FieldDeclaration(allFields.getNextFieldId(), "document_class_id", "int", "", "COMPANY", true));
				}

				fd = allFields.get(ef.getNormName(true));
				if (fd == null) {
					// new field
					fd = new FieldDeclaration(allFields.getNextFieldId(), ef.getNormName(true),
							LxkFieldValueReader.getFieldType(ef.getFtype()), false);
					allFields.add(fd);
				} else if (!fd.getType().equals(LxkFieldValueReader.getFieldType(ef.getFtype()))) {
					// field exists but with different type

					if (allFields.get(ef.getFname() + " " + ef.getFtype()) == null) {
						fd = new FieldDeclaration(allFields.getNextFieldId(),
								ef.getFname() + " " + ef.getFtype(), LxkFieldValueReader.getFieldType(ef.getFtype()), false);
						allFields.add(fd);
					}
				}
			}
		}
	}

	/**
	 * Takes effect at the start of the next document; one already being processed is completed.
	 */
	public void abort() {
		aborted = true;
	}

	public DocumentUploadStatus getUploadStatus() {
		return uploadStatus;
	}

	public boolean isAborted() {
		return aborted;
	}

	/**
	 * @class StreamSetFiles immediately abort if .cbm .ptb files found
	 */
	private class StreamSetFiles {
		private ZipEntry cbm;
		private ZipEntry ptb;

		public void setCbm(ZipEntry cbm) {
			this.cbm = cbm;
		}

		public void setPtb(ZipEntry ptb) {
			this.ptb = ptb;
		}

		public boolean zipContainsStreamSetFile() {
			return (cbm != null || ptb != null);
		}
	}
	
	/**
	 * Records an .xtr entry only so the archive can be rejected.
	 */
	private class ExtractorFiles {
		private ZipEntry xtr;

		public void setXtr(ZipEntry xtr) {
			this.xtr = xtr;
		}

		public boolean zipContainsExtractorFile() {
			return (xtr != null);
		}
	}

	/**
	 * Groups the entries sharing one base name. Contents are read lazily and cached, so the
	 * ZipFile must stay open across both passes, and each entry is read at most once.
	 */
	private class ZipEntrySet {
		private String parentFolder;
		private String baseName;
		private ZipEntry pos;
		private ZipEntry ival;
		private ZipEntry json;

		private String ivalContent;
		private LxkFieldSet jsonContent;
		private String posContent;

		private List<ZipEntry> images = new ArrayList<>();

		public ZipEntrySet(String baseName) {
			this.baseName = baseName;
		}

		public void setPos(ZipEntry pos) { // the actual pos file
			this.pos = pos;
		}

		/**
		 * Read as ISO-8859-1 and cached; returns null when the group has no .ival entry.
		 */
		public String getIvalContent(ZipFile zf) throws IOException {
			if (ival != null && ivalContent == null) {
				log.debug("Read ival of " + baseName);
				ivalContent = IOUtils.toString(zf.getInputStream(ival), "ISO-8859-1");
			}
			return ivalContent;
		}

		/**
		 * Read as UTF-8; both .pos and .ocr data arrive here.
		 */
		public String getPosContent(ZipFile zf) throws IOException {
			if (pos != null && posContent == null) {
				log.debug("Read pos of " + baseName);
				posContent = IOUtils.toString(zf.getInputStream(pos), "UTF-8");
			}
			return posContent;
		}

		public void setIval(ZipEntry ival) { // the form data
			this.ival = ival;
		}

		public List<ZipEntry> getImages() {
			return images;
		}

		/**
		 * Builds a new status on each call with bits ORed together: 2 when position data is
		 * missing and OCR is absent or unavailable, 4 when neither .ival nor .json exists, 1 when
		 * there are no images and no .json. A group with only a PNG and no OCR service gets 6.
		 */
		DocumentImportStatus getStatus() {
			DocumentImportStatus s = new DocumentImportStatus();
			s.setName(baseName);
			int statusCode = 0;
			if (this.pos == null && ((ocrService == null) || !ocrService.isAvailable())) {
				statusCode |= 2;
			}
			if (this.ival == null && this.json == null) {
				statusCode |= 4;
			}
			if (this.images.size() == 0 && this.json == null) {
				statusCode |= 1;
			}
			s.setErrorCode(statusCode);
			return s;
		}

		public String getBaseName() {
			return baseName;
		}

		public void setJson(ZipEntry json) {
			this.json = json;
		}

		/**
		 * The parsed field set is cached, so the first pass and the document pass share one parse.
		 */
		public LxkFieldSet getJsonContent(ZipFile zf) throws IOException {
			if (json != null && jsonContent == null) {
				jsonContent = new LxkFieldValueReader().parse(IOUtils.toByteArray(zf.getInputStream(json)));
			}
			return jsonContent;
		}
	}
}
