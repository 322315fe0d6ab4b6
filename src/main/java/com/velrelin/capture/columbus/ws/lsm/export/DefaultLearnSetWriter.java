/*
 * Writes each document in the "default" export layout: a folder named after the class, the page
 * images numbered from 1, the optional position text as .pos, and a tab-separated .ival file with
 * one line per field value. The field declarations and the zip stream come from
 * LearnSetWriter.open, which must run first.
 */
package com.velrelin.capture.columbus.ws.lsm.export;

import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;
import com.velrelin.capture.columbus.ws.tool.FieldValueNormalizer;

import java.io.IOException;
import java.util.List;

public class DefaultLearnSetWriter extends LearnSetWriter {
	public static final String FORMAT = "default";

	@Override
	public void addDocument(DocumentClass dc, TrainingDocumentMetaData doc, String pos, List<FieldInfo> fieldInfos,
							List<TrainingDocumentImage> images)
			throws IOException {
		// Replaces backslash, slash and colon with spaces so the class name forms a single folder
		// segment. For example, class "A/B" and document "inv" give "A B/inv".
		StringBuilder baseFileName = new StringBuilder();
		for(int i = 0; i < dc.getName().length(); i++) {
			char c = dc.getName().charAt(i);
			if(c == '\\' || c == '/' || c == ':')
				baseFileName.append(' ');
			else
				baseFileName.append(c);
		}
		baseFileName.append("/").append(doc.getFilename() != null ? doc.getFilename() : doc.getId());
		for(int i = 0; i < images.size(); i++) {
			TrainingDocumentImage image = images.get(i);
			// Image numbers start at 1, and a content type containing "png" gives .png while any
			// other gives .jpg. The second PNG image of "A B/inv" becomes "A B/inv_2.png".
			write(baseFileName + "_" + (i + 1) + (image.getContentType().contains("png") ? ".png" : ".jpg"),
					image.getData());
		}
		if(pos != null)
			write(baseFileName + ".pos", pos.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer();
		// The company line comes first, with the class id as its value; the loop below skips the
		// same field so it is not written twice.
		FieldDeclaration companyField = fieldDeclarationSet.getCompanyField();
		if(companyField != null) {
			sb.append(companyField.getName() + "\t" + companyField.getType() + "\t" + dc.getId() + "\n");
		}
		if(fieldInfos != null) {
			for(FieldInfo it : fieldInfos) {
				FieldDeclaration fd = fieldDeclarationSet.get(it.getFieldId());
				// Values whose field id has no declaration are dropped.
				if(fd != null && (companyField == null || fd.getFieldId() != companyField.getFieldId())) {

					sb.append(fd.getName() + "\t" + fd.getType() + "\t" + FieldValueNormalizer.tryNormalize(fd.getType(), it.getValue()));
					// A location adds a fifth column: page,left,top,right,bottom.
					if(it.getLocation() != null) {
						sb.append('\t');
						sb.append(it.getPageNumber());
						sb.append(',');
						sb.append(it.getLocation().getLeft());
						sb.append(',');
						sb.append(it.getLocation().getTop());
						sb.append(',');
						sb.append(it.getLocation().getRight());
						sb.append(',');
						sb.append(it.getLocation().getBottom());
					}
					sb.append('\n');
				}

			}
		}
		// The .ival text is encoded as ISO-8859-1, unlike the UTF-8 .pos file, so characters
		// outside that set become '?'.
		write(baseFileName + ".ival", sb.toString().getBytes("ISO-8859-1"));
	}

	@Override
	public String getOutputFormat() {
		return FORMAT;
	}
}
