package com.velrelin.capture.columbus.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A document for marshaling in JSON within the columbus services: its words with their positions, its pages,
 * the values of its fields and the value of its class field.
 */
@XmlRootElement( name = "DocumentAdapter" )
@JsonIgnoreProperties( ignoreUnknown = true )
public class DocumentAdapter
{
	private int id;

	private String fileName;

	/**
	 * Words and pages start as empty lists, so callers may add to them without a null check.
	 */
	private List<WordInfo> words = new ArrayList<WordInfo>();

	private List<PageInfo> pages = new ArrayList<PageInfo>();

	/**
	 * Unlike words and pages, this stays null until set. A document added from a file gets its
	 * fields only when an IVAL part came with it.
	 */
	private List<FieldInfo> fields;

	private String companyFieldValue;

	/**
	 * Zero until set.
	 */
	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public List<WordInfo> getWords() {
		return words;
	}

	public void setWords(final List<WordInfo> words) {
		this.words = words;
	}

	public List<PageInfo> getPages() {
		return pages;
	}

	public void setPages(final List<PageInfo> pages) {
		this.pages = pages;
	}

	public List<FieldInfo> getFields() {
		return fields;
	}

	public void setFields(final List<FieldInfo> fields) {
		this.fields = fields;
	}

	/**
	 * @return The value of the class field (the field whose constant is COMPANY).
	 */
	public String getCompanyFieldValue() {
		return companyFieldValue;
	}

	public void setCompanyFieldValue(final String companyFieldValue) {
		this.companyFieldValue = companyFieldValue;
	}
}
