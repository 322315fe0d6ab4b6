package com.velrelin.capture.columbus.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A word of a document with its page and position, for marshaling in JSON within the columbus services.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class WordInfo
{
	/**
	 * Unknown JSON properties are ignored when reading.
	 */
	private String word;

	private int pageNumber;

	/**
	 * Null until set.
	 */
	private BoundingBox boundingBox;

	public String getWord() {
		return word;
	}

	public void setWord(final String word) {
		this.word = word;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(final int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(final BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}
}
