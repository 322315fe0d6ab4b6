package com.velrelin.capture.columbus.ws.lsm;

/**
 * The result of importing one entry of a training set: its name, the error bits (0 = imported) and the id of the
 * training document made from it.
 */
public class DocumentImportStatus
{
	private String name;

	/**
	 * Error bits. 0 means the entry was imported and may be tested with a bit mask.
	 */
	private int errorCode;

	private String docId;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(final String docId) {
		this.docId = docId;
	}
}
