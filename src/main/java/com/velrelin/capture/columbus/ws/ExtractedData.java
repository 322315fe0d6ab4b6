/*
 * Holds one field's extraction result for marshaling: a confidence, a numeric field id, an
 * identifier string and a list of data cells, each exposed through plain getters and setters.
 */
package com.velrelin.capture.columbus.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An adapter class for extract/extract_pos to marshal/unmarshal a field data in JSON
 * 
 */
@XmlRootElement(name="ExtractedData")
public class ExtractedData
{
    private float confidence;
    
    private int fieldId;
    
    private String identifier;
    
    /**
     * May be null until set, so readers must check before indexing.
     */
    private List<DataCell> data;

    /**
     * Returns the extraction confidence
     * 
     * @return The extraction confidence
     */
    public float getConfidence() 
	{
		return confidence;
	}

	public void setConfidence(float confidence) 
	{
		this.confidence = confidence;
	}

	public int getFieldId() 
	{
		return fieldId;
	}

	public void setFieldId(int fieldId) 
	{
		this.fieldId = fieldId;
	}

	public String getIdentifier() 
	{
		return identifier;
	}

	public void setIdentifier(String identifier) 
	{
		this.identifier = identifier;
	}

	public List<DataCell> getData() {
		return data;
	}

	public void setData(List<DataCell> data) {
		this.data = data;
	}

	@Override
	public String toString() 
	{
	    // Shows only the first cell, for example "3 = content 0.9"; a null or empty list gives "3
	    // = " without an index error.
	    return fieldId+ " = " + (data != null && data.size() > 0 ? (data.get(0).getContent() + " " + data.get(0).getConfidence()) : "");
	}
}
