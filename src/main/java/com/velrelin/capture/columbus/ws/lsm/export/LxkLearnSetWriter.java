/*
 * Exports documents in the "lxk" layout under deploySave: each document's position text as .ocr
 * and its field values as JSON under learningData/<class id>/, plus one classifyRoute.ucf built
 * from route entries. addClassFieldDeclarations registers a route entry per class. addDocument
 * uses that entry to rename fields, and addClientData merges "ucf" bulk lines into the entries and
 * writes them out. Classes must therefore be declared before their documents and client data, or
 * fields keep their global names and the class is left out of the route file. Images are not
 * exported.
 */
package com.velrelin.capture.columbus.ws.lsm.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.impl.FieldDeclarationSet;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.tool.lxk.ClassifyRouteEntry;
import com.velrelin.capture.columbus.ws.tool.lxk.FieldType;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkFieldInfo;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkFieldSet;
import com.velrelin.capture.columbus.ws.tool.lxk.LxkUCFParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LxkLearnSetWriter extends LearnSetWriter {
	public static final String FORMAT = "lxk";

	/**
	 * Folder inside the zip that holds the files for each document.
	 */
	private String baseFolder = "deploySave/learningData/";
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Route entries keyed by document class id, filled only by addClassFieldDeclarations and
	 * shared by the other methods.
	 */
	private Map<Integer, ClassifyRouteEntry> classifyRouteEntries = new HashMap<>();

	@Override
	public void addDocument(DocumentClass dc, TrainingDocumentMetaData doc, String pos, List<FieldInfo> fieldInfos,
							List<TrainingDocumentImage> images) throws IOException {
		// The folder uses the numeric class id, so the class name needs no character replacement
		// here.
		String baseFileName = baseFolder + dc.getId() + "/";
		String fileName = doc.getFilename() != null ? doc.getFilename() : doc.getId();

		if(pos != null)
			write(baseFileName + fileName + ".ocr", pos.getBytes("UTF-8"));

		LxkFieldSet fieldSet = new LxkFieldSet();
		fieldSet.setCid(dc.getId());
		fieldSet.setCname(dc.getName());

		// Null when the class was never declared; fields then keep their declaration names.
		ClassifyRouteEntry cre = classifyRouteEntries.get(dc.getId());

		List<LxkFieldInfo> lxkFieldInfos = new ArrayList<>();
		if(fieldInfos != null) {
			for(FieldInfo it : fieldInfos) {
				// Every field id must have a declaration here, because fd is used without a null
				// check.
				FieldDeclaration fd = fieldDeclarationSet.get(it.getFieldId());
				// The company field, marked by the constant "COMPANY", is left out of the JSON.
				if(StringUtils.equals(fd.getConstant(), "COMPANY"))
					continue;
				String fieldName = fd.getName();

				if(cre != null) {
					// A class-specific name overrides the global one, and the first field with a
					// matching id wins.
					for (ClassifyRouteEntry.ClassField field : cre.getFields()) {
						if (field.getId() == it.getFieldId()) {
							fieldName = field.getName();
							break;
						}
					}
				}

				LxkFieldInfo lxkFieldInfo = new LxkFieldInfo();
				lxkFieldInfo.setFid(fd.getFieldId());
				lxkFieldInfo.setFname(fieldName);
				lxkFieldInfo.setFval(it.getValue());
				// The declaration type is upper-cased and mapped to its FieldType ordinal; a type
				// with no matching constant makes valueOf throw IllegalArgumentException.
				lxkFieldInfo.setFtype(FieldType.valueOf(fd.getType().toUpperCase()).ordinal());

				lxkFieldInfos.add(lxkFieldInfo);
			}

			// efs is set only when field values were given; otherwise it keeps LxkFieldSet's
			// default.
			fieldSet.setEfs(lxkFieldInfos.toArray(new LxkFieldInfo[lxkFieldInfos.size()]));
		}

		// Jackson serializes the whole field set, including the class id and name, into the .json
		// file.
		write(baseFileName + fileName + ".json", mapper.writeValueAsBytes(fieldSet));
	}

	@Override
	public String getOutputFormat() {
		return FORMAT;
	}

	@Override
	public boolean isImageIncluded() {
		return false;
	}

	@Override
	public String[] getClientDataTypes() {
		return new String[] { "ucf" };
	}

	@Override
	public void addClientData(String type, byte[] data) throws IOException {
		// Any other client data type is ignored.
		if(type.equals("ucf")) {
			// Parse data and merge bulk entries only into classes known to this writer
			List<ClassifyRouteEntry> entries = LxkUCFParser.parse(new String(data, "UTF-8"));
			for(ClassifyRouteEntry it : entries) {
				// Entries for classes that were not declared to this writer are dropped.
				ClassifyRouteEntry related = classifyRouteEntries.get(it.getDocumentClassId());
				if(related != null) {
					for(String bulk : it.getBulk()) {
						related.addBulk(bulk);
					}
				}
			}

			// Ids are sorted so that route indexes follow ascending class id: classes 7 and 3 get
			// indexes 2 and 1.
			List<Integer> classIds = new ArrayList<>(classifyRouteEntries.keySet());
			Collections.sort(classIds);

			StringBuilder sb = new StringBuilder();
			int index = 1;
			for(int it : classIds) {
				ClassifyRouteEntry entry = classifyRouteEntries.get(it);
				entry.setIndex(index++);

				for(String it2 : entry.asUcfEntry()) {
					sb.append(it2);
					sb.append('\n');
				}
			}

			write("deploySave/classifyRoute.ucf", sb.toString().getBytes("UTF-8"));
		}
	}

	@Override
	public boolean isClassFieldDeclarationsIncluded() {
		return true;
	}

	@Override
	public void addClassFieldDeclarations(FieldDeclarationSet fieldDeclarationSet, DocumentClass documentClass,
			List<ClassFieldDeclaration> classFieldNames) {
		ClassifyRouteEntry entry = new ClassifyRouteEntry();

		entry.setDocumentClassId(documentClass.getId());
		entry.setName(documentClass.getName());

		// Counts the declared fields so that the padding loop knows how many placeholders to add.
		int i = 0;
		for(ClassFieldDeclaration it : classFieldNames) {
			FieldDeclaration fd = fieldDeclarationSet.get(it.getFieldId());

			// A field with no declaration gets type 0.
			entry.addField(it.getFieldId(), it.getName(), fd != null ? FieldType.valueOf(fd.getType().toUpperCase()).ordinal() : 0);
			i++;
		}

		// Pad the entry up to four class fields with placeholder declarations
		for(int j = i; j < 4; j++) {
			// Each placeholder takes a fresh id and is added to the shared declaration set, so
			// later lookups find it. For example, class 12 with one declared field gains "12 1",
			// "12 2" and "12 3". A class with four or more fields gets none.
			FieldDeclaration fd = new FieldDeclaration(fieldDeclarationSet.getNextFieldId(),
					documentClass.getId() + " " + j, "string", false);
			fieldDeclarationSet.add(fd);

			entry.addField(fd.getFieldId(), "", 0);
		}

		// A second declaration for the same class replaces the earlier entry.
		classifyRouteEntries.put(documentClass.getId(), entry);
	}
}
