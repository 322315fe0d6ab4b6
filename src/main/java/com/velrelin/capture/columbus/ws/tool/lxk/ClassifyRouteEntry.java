/*
 * Models one classify-route instance of a .ucf configuration and writes it back as sorted .ucf
 * lines. An entry holds its instance index, document class id, name, an ordered list of extraction
 * fields, and "bulk" lines for every other key. asUcfEntry prefixes each key with the instance
 * path, so the index must be set before output.
 */
package com.velrelin.capture.columbus.ws.tool.lxk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the Classify Routes entries of the lexmark configuration (.ucf) file.
 */
public class ClassifyRouteEntry {

	public static final String PREFIX_CLASS = "esf.classifyRoute.inst.";

	public static final String KEY_CLASS_ID = "settings.classification.id";

	public static final String KEY_CLASS_NAME = "settings.classification.name";

	public static final String PREFIX_FIELD = "settings.extraction.fields.";

	public static final String KEY_FIELD_ID = "id";

	public static final String KEY_FIELD_TYPE = "type";

	private int index;

	private int documentClassId;

	private String name;

	private List<ClassField> fields = new ArrayList<>();

	/**
	 * Each bulk line is "key \"value\"" without the instance prefix, which asUcfEntry adds when
	 * writing.
	 */
	private List<String> bulk = new ArrayList<>();

	public void addBulk(String line) {
		bulk.add(line);
	}

	public void addField(int id, String name, int type) {
		fields.add(new ClassField(id, name, type));
	}

	/**
	 * @return the bulk
	 */
	public List<String> getBulk() {
		return bulk;
	}

	/**
	 * @return the documentClassId
	 */
	public int getDocumentClassId() {
		return documentClassId;
	}

	/**
	 * @return the fields
	 */
	public List<ClassField> getFields() {
		return fields;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param documentClassId the documentClassId to set
	 */
	public void setDocumentClassId(int documentClassId) {
		this.documentClassId = documentClassId;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> asUcfEntry() {
		List<String> lines = new ArrayList<String>();
		// For index 3 this gives "esf.classifyRoute.inst.3.", the prefix shared by every output
		// line.
		String cls = PREFIX_CLASS + index + ".";
		for (String line : bulk) {
			lines.add(cls + line);
		}

		lines.add(toUcfLine(cls + KEY_CLASS_ID, documentClassId));
		lines.add(toUcfLine(cls + KEY_CLASS_NAME, name));

		String field;
		for (int i = 0; i < fields.size(); i++) {
			// Fields are numbered from 1 in list order, not by their stored id, so the second
			// field becomes "...settings.extraction.fields.2".
			field = cls + PREFIX_FIELD + (i + 1);
			lines.add(toUcfLine(field, fields.get(i).getName()));
			lines.add(toUcfLine(field + '.' + KEY_FIELD_ID, fields.get(i).getId()));
			lines.add(toUcfLine(field + '.' + KEY_FIELD_TYPE, fields.get(i).getType()));
		}

		// The sort is by plain string order, so bulk and generated lines mix by key, and
		// "fields.10" sorts before "fields.2".
		Collections.sort(lines);
		return lines;
	}

	static String toUcfLine(String key, int value) {
		return key + " \"" + value + "\"";
	}

	static String toUcfLine(String key, String value) {
		// A null name is written as an empty quoted value.
		return key + " \"" + StringUtils.trimToEmpty(value) + "\"";
	}

	@Override
	public String toString() {
		return name + " (" + documentClassId + ')';
	}

	/**
	 * A non-static inner class, so each instance belongs to an enclosing entry.
	 */
	public class ClassField {

		private int id;

		private String name;

		private int type;

		public ClassField(int id, String name, int type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}
	}

}
