/*
 * XML-bound pairing of a field's FieldInfo with the places its value was found, each place given
 * as a list of WordInfo entries.
 */
package com.velrelin.capture.columbus.ws.lsm;

import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.WordInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FieldLocations")
public class FieldLocations {
	private FieldInfo          field;
    private List<List<WordInfo>> locations;

	/**
	 * JAXB needs a no-argument constructor to create an instance before filling it.
	 */
	public FieldLocations() {
	}

	public FieldLocations(FieldInfo field, List<List<WordInfo>> locations) {
		this.field = field;
		this.locations = locations;
	}

	public FieldInfo getField() {
		return field;
	}

	public void setField(FieldInfo field) {
		this.field = field;
	}

	public List<List<WordInfo>> getLocations() {
		return locations;
	}

	public void setLocations(List<List<WordInfo>> locations) {
		this.locations = locations;
	}
}
