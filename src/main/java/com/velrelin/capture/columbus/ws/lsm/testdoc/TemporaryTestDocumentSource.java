/*
 * Test document source backed by a directory named after the id under tempDirHome, which serves as
 * both path and temp directory, so findAny checks it only once. Files are added one at a time or
 * unpacked from a zip, and each addition marks the source dirty so the next read rescans.
 */
package com.velrelin.capture.columbus.ws.lsm.testdoc;

import com.velrelin.capture.columbus.ws.ocr.service.OCRService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TemporaryTestDocumentSource extends DirectoryTestDocumentSource
{
	public TemporaryTestDocumentSource(OCRService ocrService, String tempDirHome, String id)
	{
		super(ocrService, id);
		setPath(tempDirHome + File.separatorChar + id + File.separatorChar);
		setTempDir(getPath());
		new File(getPath()).mkdir();
	}

	public void add(String name, byte[] bytes) throws IOException
	{
		FileUtils.writeByteArrayToFile(resolveFile(name), bytes);
		markDirty();
	}

	/**
	 * Canonicalizes the name and rejects any result that is the directory itself or lies outside
	 * it, such as "../x.tif".
	 */
	private File resolveFile(String name) throws IOException
	{
		File base = new File(getPath()).getCanonicalFile();
		File file = new File(getPath() + name).getCanonicalFile();
		if (file.equals(base) || !file.toPath().startsWith(base.toPath()))
		{
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	public void addZip(byte[] zipData) throws IOException
	{
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipData));
		try
		{
			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null)
			{
				String fileName = ze.getName();
				if (!ze.isDirectory())
				{
					// Keeps only the last path component, using either separator, so
					// "docs/inv.tif" becomes "inv.tif". Flattened entries with the same name
					// overwrite each other.
					int pos = fileName.lastIndexOf('/') > 0 ? fileName.lastIndexOf('/') : (fileName.lastIndexOf('\\') > 0 ? fileName.lastIndexOf('\\') : -1);
					if (pos > 0 && pos < fileName.length() - 1)
					{
						fileName = fileName.substring(pos + 1);
					}
					// Reads the current entry's bytes up to the end of that entry.
					FileUtils.writeByteArrayToFile(resolveFile(fileName), IOUtils.toByteArray(zis));
				}

				ze = zis.getNextEntry();
			}
		}
		finally
		{
			zis.close();
		}
		// Marks dirty only after every entry has been written.
		markDirty();
	}

}
