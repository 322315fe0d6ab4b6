/*
 * Mutable bean for JSON and XML binding. The no-argument constructor and setters serve the
 * binders. The two-argument constructor sets id and name and leaves the training document count at
 * zero until it is set.
 */
package com.velrelin.capture.columbus.ws.lsm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A document class of a learn set project and the number of its training documents.
 */
@XmlRootElement( name = "DocumentClass" )
@JsonIgnoreProperties( ignoreUnknown = true )
public class DocumentClass
{
	private int id;

	private String name;

	private int numTrainingDocuments;

	public DocumentClass()
	{
	}

	public DocumentClass(final int id, final String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getNumTrainingDocuments() {
		return numTrainingDocuments;
	}

	public void setNumTrainingDocuments(final int numTrainingDocuments) {
		this.numTrainingDocuments = numTrainingDocuments;
	}
}
