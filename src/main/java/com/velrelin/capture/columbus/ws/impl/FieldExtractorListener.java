package com.velrelin.capture.columbus.ws.impl;

/**
 * Is told when a field extractor of a project was learned or deleted.
 */
public interface FieldExtractorListener {

	/**
	 * Called with the id of the project whose field extractor changed.
	 */
	void fieldExtractorDeleted(String projectId);

	void fieldExtractorLearned(String projectId);
}
