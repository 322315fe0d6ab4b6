package com.velrelin.capture.columbus.ws;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A convenience adapter class for marshaling field information in JSON within the columbus services.
 *
 */
@JsonIgnoreProperties( ignoreUnknown = true ) 
public class FieldInfo
{
	private int fieldId;
	
	private String value;
	
	private int pageNumber;
	
	private BoundingBox location;
	
	/**
	 * Creates an empty field info.
	 */
	public FieldInfo()
	{
	}

	/**
	 * Creates a field info with no page information.
	 * 
	 * @param fieldId		The field identifier for the associated custom field.
	 * @param value			The extracted value for the field.
	 */
	public FieldInfo(final int fieldId,final String value)
	{
		this.fieldId = fieldId;
		this.value = value;
	}

	/**
	 * Creates a field info.
	 * 
	 * @param fieldId		The field identifier for the associated custom field.
	 * @param value			The extracted value for the field.
	 * @param pageNumber	The page number within the document that the field value was found on.
	 * @param location		The location within the page that the field value was found on.
	 */
	public FieldInfo(final int fieldId,final String value,final int pageNumber,final BoundingBox location)
	{
		this.fieldId = fieldId;
		this.value = value;
		this.pageNumber = pageNumber;
		this.location = location;
	}


	public int getFieldId() {
		return fieldId;
	}

	public BoundingBox getLocation() {
		return location;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getValue() {
		return value;
	}

	public void setFieldId(final int fieldId) {
		this.fieldId = fieldId;
	}

	public void setLocation(final BoundingBox location) {
		this.location = location;
	}

	public void setPageNumber(final int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public String toString() 
	{
    	// Page and location are left out, e.g. field 7 with value "Total" prints "7=Total".
    	return fieldId + "=" + value;
    }

	@Override
	public int hashCode() 
	{
		// Hashes only fieldId and value, a subset of what equals compares, so equal infos always
		// share a hash. Infos differing only in page or location collide but stay unequal. Any
		// field added here must also be compared in equals.
		return fieldId ^ (value == null ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(final Object o) 
	{
		if (o instanceof FieldInfo)
		{
			final FieldInfo info = (FieldInfo) o; 
			// Both utility calls treat two nulls as equal, so infos built without page data (page
			// 0, null location) match each other.
			return fieldId == info.fieldId && StringUtils.equals(value, info.value) && pageNumber == info.pageNumber && ObjectUtils.equals(location, info.location);
		}
		
		return false;
	}
	
	
}
