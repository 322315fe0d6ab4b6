/*
 * Gives access to test documents: listing their metadata, fetching POS text or 1-based page images
 * by id, and delete to release resources.
 */
package com.velrelin.capture.columbus.ws.lsm.testdoc;

import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface TestDocumentSource
{
	List<TrainingDocumentMetaData> getTestDocuments();

	String getTestDocumentPos(String id) throws IOException;

	InputStream getTestDocumentImage(String id, int page) throws IOException;

	void delete();
}
