/*
 * Describes one stored training document: its id, its filename, page count, creation date and
 * document class id, whether field values exist for it, and the state of its position data as one
 * of the four POS_STATUS codes. toString shows the filename, or the id when the filename is null.
 */
package com.velrelin.capture.columbus.ws.lsm;

import java.util.Date;

public class TrainingDocumentMetaData {
	/**
	 * These are the values for posStatus; setPosStatus stores any int without checking it against
	 * them.
	 */
	public static final int POS_STATUS_UNAVAILABLE = 0;
	public static final int POS_STATUS_AVAILABLE = 1;
	public static final int POS_STATUS_QUEUED = 2;
	public static final int POS_STATUS_FAILED = 3;

	private String id;
	private int numPages;
	private int posStatus = POS_STATUS_UNAVAILABLE;
	private boolean fieldsAvailable;
	private String filename;
	private Date creationDate;
	private int docClassId;

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public int getNumPages() {
		return numPages;
	}
	
	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}

	/**
	 * Boolean view of posStatus: only AVAILABLE reads as true, and QUEUED or FAILED read as false.
	 */
	@Deprecated
	public boolean isPosAvailable() {
		return posStatus == POS_STATUS_AVAILABLE;
	}

	/**
	 * Only changes the status while it is UNAVAILABLE. For example, with the status QUEUED, a call
	 * with true leaves it QUEUED, and once AVAILABLE, a call with false cannot reset it.
	 */
	@Deprecated
	public void setPosAvailable(boolean posAvailable) {
		if(posStatus == POS_STATUS_UNAVAILABLE) {
			if(posAvailable)
				posStatus = POS_STATUS_AVAILABLE;
			else
				posStatus = POS_STATUS_UNAVAILABLE;
		}
	}

	public boolean isFieldsAvailable() {
		return fieldsAvailable;
	}

	public void setFieldsAvailable(boolean fieldsAvailable) {
		this.fieldsAvailable = fieldsAvailable;
	}

	public int getPosStatus() {
		return posStatus;
	}

	public void setPosStatus(int posStatus) {
		this.posStatus = posStatus;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public int getDocClassId() {
		return docClassId;
	}

	public void setDocClassId(int docClassId) {
		this.docClassId = docClassId;
	}

	@Override
	public String toString() {
		return filename != null ? filename : id;
	}
}
