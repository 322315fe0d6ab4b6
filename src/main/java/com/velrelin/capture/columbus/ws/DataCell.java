/*
 * Carries one value with its confidence, word index, page number and box as a mutable bean that
 * JSON binding fills through setters. Every field starts at zero or null, so a cell whose position
 * was never set has a null box.
 */
package com.velrelin.capture.columbus.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One extracted value of a field (or one class candidate) with its confidence and position.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class DataCell
{
	private String content;

	private float confidence;

	private int wordIndex;

	private int page;

	/**
	 * Held by reference, so changes made through the box returned by getBoundingBox show in this
	 * cell.
	 */
	private BoundingBox boundingBox;

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public float getConfidence() {
		return confidence;
	}

	public void setConfidence(final float confidence) {
		this.confidence = confidence;
	}

	public int getWordIndex() {
		return wordIndex;
	}

	public void setWordIndex(final int wordIndex) {
		this.wordIndex = wordIndex;
	}

	public int getPage() {
		return page;
	}

	public void setPage(final int page) {
		this.page = page;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(final BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}
}
