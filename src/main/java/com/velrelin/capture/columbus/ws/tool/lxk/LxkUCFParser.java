/*
 * Parses .ucf text into ClassifyRouteEntry objects, in the form that asUcfEntry writes back. Lines
 * matching the classify-route pattern are grouped by instance index, and other lines are ignored.
 * A group closes when the index changes, so an index that appears in two separate runs gives two
 * entries.
 */
package com.velrelin.capture.columbus.ws.tool.lxk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LxkUCFParser {

	private static final Logger log = LogManager.getLogger(LxkUCFParser.class);

	public static List<ClassifyRouteEntry> parse(String content) {
		List<ClassifyRouteEntry> entries = new ArrayList<>();

		// The whole line must match, e.g. "esf.classifyRoute.inst.2.settings.classification.name
		// \"Invoice\"" yields 2, the key, and Invoice.
		Pattern patCls = Pattern.compile("esf\\.classifyRoute\\.inst\\.(\\d+)\\.(.*?) \"(.*?)\"", Pattern.DOTALL);
		Matcher m;
		int cls, lastIndex = -1;
		Map<String, String> classLines = new HashMap<>();

		String[] lines = StringUtils.split(content, "\r\n");
		for (String line : lines) {
			m = patCls.matcher(line);
			if (m.matches()) {
				cls = Integer.parseInt(m.group(1).trim());
				if (cls != lastIndex) {
					if (lastIndex > -1) {
						// create new entry
						entries.add(createEntry(lastIndex, classLines));
					}
					classLines = new HashMap<>();
					lastIndex = cls;
				}
				// If a key repeats within a group, the later value wins.
				classLines.put(m.group(2), m.group(3));
			}
		}

		if (lastIndex > -1) {
			entries.add(createEntry(lastIndex, classLines));
		}

		return entries;
	}

	static ClassifyRouteEntry createEntry(int index, Map<String, String> classLines) {
		ClassifyRouteEntry entry = new ClassifyRouteEntry();
		entry.setIndex(index);

		if (classLines.containsKey(ClassifyRouteEntry.KEY_CLASS_ID)) {
			// With no id key, the class id stays 0.
			entry.setDocumentClassId(Integer.parseInt(classLines.remove(ClassifyRouteEntry.KEY_CLASS_ID).trim()));
		}
		entry.setName(classLines.remove(ClassifyRouteEntry.KEY_CLASS_NAME));

		// Fields are read while numbers run on without a gap; after a gap at 3, fields 4 and up
		// stay in the map and end up as bulk.
		for (int i = 1; classLines.containsKey(ClassifyRouteEntry.PREFIX_FIELD + i); i++) {
			try {
				String field = classLines.remove(ClassifyRouteEntry.PREFIX_FIELD + i);
				entry.addField(
						Integer.parseInt(classLines.remove(ClassifyRouteEntry.PREFIX_FIELD + i + '.' + ClassifyRouteEntry.KEY_FIELD_ID)),
						field,
						Integer.parseInt(classLines.remove(ClassifyRouteEntry.PREFIX_FIELD + i + '.' + ClassifyRouteEntry.KEY_FIELD_TYPE)));
			} catch (Exception e) {
				log.error("error while parsging fields for class " + entry.getName(), e);
			}
		}

		// insert all other lines as BULK
		for (Map.Entry<String, String> entryLine : classLines.entrySet()) {
			// The rebuilt bulk lines follow HashMap order, which asUcfEntry evens out by sorting.
			entry.addBulk(entryLine.getKey() + " \"" + entryLine.getValue() + "\"");
		}

		return entry;
	}

}
