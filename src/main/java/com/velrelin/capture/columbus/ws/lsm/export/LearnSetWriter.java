/*
 * Base class for exporters that pack a project's training documents into one zip file. A caller
 * opens the writer with the project, the field declarations and the target file, then feeds class
 * declarations, documents and client data through the hooks that subclasses override, and finally
 * closes it. write is the only way entries reach the zip, and it keeps entry names unique
 * regardless of letter case. By default the writer includes images, skips class field declarations
 * and offers no client data types.
 */
package com.velrelin.capture.columbus.ws.lsm.export;

import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.impl.FieldDeclarationSet;
import com.velrelin.capture.columbus.ws.lsm.ClassFieldDeclaration;
import com.velrelin.capture.columbus.ws.lsm.DocumentClass;
import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.repository.TrainingDocumentImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public abstract class LearnSetWriter {
	protected Project project;
	
	private FileOutputStream zipFileOutputStream;
	protected ZipOutputStream zipOutputStream;

	protected FieldDeclarationSet fieldDeclarationSet;

	/**
	 * Lower-cased paths of every entry written so far, used to detect names that clash regardless
	 * of case.
	 */
	private Set<String> usedFilenames = new HashSet<String>();
	
	public void open(Project project, FieldDeclarationSet fieldDeclarationSet, File zipFile) throws IOException {
		this.project = project;
		this.fieldDeclarationSet = fieldDeclarationSet;

		// open must run before write or close, because until then the streams and declaration set
		// are null.
		zipFileOutputStream = new FileOutputStream(zipFile);
		zipOutputStream = new ZipOutputStream(zipFileOutputStream);
	}
	
	/**
	 * Closing the zip stream writes the archive's central directory; the finally block closes the
	 * file stream even if that step fails.
	 */
	public void close() throws IOException {
		try {
			zipOutputStream.close();
		} finally {
			IOUtils.closeQuietly(zipFileOutputStream);
		}
	}
	
	/**
	 * On a clash, numbers are tried from 1 until a free name appears. For example, if "A/x.pos"
	 * and "A/x (1).pos" are taken, the entry is written as "A/x (2).pos".
	 */
	protected void write(String filePath, byte data[]) throws IOException {
		if(usedFilenames.contains(filePath.toLowerCase())) {
			String filePathWithoutExt = FilenameUtils.removeExtension(filePath);
			String filePathExt = FilenameUtils.getExtension(filePath);
			for(int i = 1; usedFilenames.contains(filePath.toLowerCase()); i++) {
				filePath = filePathWithoutExt + " (" + i + ")." + filePathExt;
			}
		}

		usedFilenames.add(filePath.toLowerCase());
		// ZipOutputStream closes the previous entry when the next one is put, so each call writes
		// one complete entry.
		zipOutputStream.putNextEntry(new ZipEntry(filePath));
		zipOutputStream.write(data);
	}

	public boolean isImageIncluded() {
		return true;
	}

	public boolean isClassFieldDeclarationsIncluded() {
		return false;
	}

	public void addClassFieldDeclarations(FieldDeclarationSet fieldDeclarationSet, DocumentClass documentClass,
			List<ClassFieldDeclaration> classFieldNames) {
		// nothing to do
	}

	public String[] getClientDataTypes() { return new String[0]; }

	public void addClientData(String type, byte[] data) throws IOException {}

	public abstract void addDocument(DocumentClass dc, TrainingDocumentMetaData doc, String pos, List<FieldInfo> fieldInfos,
							List<TrainingDocumentImage> images) throws IOException;

	public abstract String getOutputFormat();
}
