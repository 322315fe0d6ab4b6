/*
 * Scans a directory for test documents, grouping its files by base name and counting pages from a
 * TIFF, PDF, POS file or PNG/JPG images, and records metadata for each document that has pages and
 * either a POS file or a TIFF the OCR service can process. A TIFF without a POS file is submitted
 * for OCR under a key made of "TEST_", this source's id and the document id. The inner listener
 * matches results by that prefix and writes POS and normalized TIFF files into the temp directory,
 * which findAny searches first. The map is filled lazily whenever the dirty flag is set, and
 * delete() unregisters the listener, aborts pending OCR and removes the temp directory.
 */
package com.velrelin.capture.columbus.ws.lsm.testdoc;

import com.velrelin.capture.columbus.ws.DocumentAdapter;
import com.velrelin.capture.columbus.ws.lsm.TrainingDocumentMetaData;
import com.velrelin.capture.columbus.ws.lsm.util.PdfUtils;
import com.velrelin.capture.columbus.ws.ocr.engine.OCRResult;
import com.velrelin.capture.columbus.ws.ocr.service.OCRService;
import com.velrelin.capture.columbus.ws.ocr.service.OCRServiceListener;
import com.velrelin.capture.columbus.ws.tool.PosFileParser;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.ObjectUtils;

public class DirectoryTestDocumentSource implements TestDocumentSource
{
	private static final Logger log = LogManager.getLogger(DirectoryTestDocumentSource.class);
	public static final String PREFIX_OCR_TEST = "TEST_";

	private String id;
	private String path;
	private String ocrKeyPrefix;

	/**
	 * Starts true so the first access scans the directory.
	 */
	private boolean dirty = true;

	/**
	 * Keyed by file base name; a rescan adds new ids but never removes or replaces existing
	 * entries.
	 */
	private Map<String, TrainingDocumentMetaData> testDocuments;

	private OCRService ocrService;
	private OCRResultHandler ocrResultHandler = new OCRResultHandler();
	private String tempDir;

	/**
	 * Leaves path unset, so a caller must set it before any getter triggers initialize().
	 */
	protected DirectoryTestDocumentSource(OCRService ocrService, String id)
	{
		this.ocrService = ocrService;
		this.id = id;
		if (this.ocrService != null)
		{
			this.ocrService.registerListener(ocrResultHandler);
		}
		// For example, id "abc" gives the prefix "TEST_abc_"; the listener uses it to recognise
		// this source's OCR results.
		ocrKeyPrefix = PREFIX_OCR_TEST + id + "_";
	}

	public DirectoryTestDocumentSource(OCRService ocrService, String path, String tempDirHome)
	{
		// A random id keeps the temp directory and OCR keys separate for each instance.
		this(ocrService, UUID.randomUUID().toString());
		this.path = path;
		if (tempDirHome != null)
		{
			this.tempDir = tempDirHome + File.separatorChar + this.id;
			new File(tempDir).mkdirs();
		}
		// Scanning here means OCR for unprocessed TIFFs is queued at construction.
		initialize();
	}

	public void delete()
	{
		if (ocrService != null)
		{
			ocrService.unregisterListener(ocrResultHandler);
			ocrService.abort(ocrKeyPrefix);
		}
		if (tempDir != null)
		{
			try
			{
				FileUtils.deleteDirectory(new File(tempDir));
			}
			catch (Exception e)
			{
				log.warn("unable to clean up " + tempDir, e);
			}
		}
	}

	/**
	 * Tries each extension in order, checking the temp directory before path, so OCR output
	 * written there takes precedence: findAny("inv", "tif", "tiff") checks temp/inv.tif,
	 * path/inv.tif, temp/inv.tiff, then path/inv.tiff.
	 */
	private File findAny(String fileName, String... extensions)
	{
		for (String extension : extensions)
		{
			if (tempDir != null && (!StringUtils.equals(tempDir, this.path)))
			{
				File file1 = new File(tempDir + File.separatorChar + fileName + "." + extension);
				log.info("TempDir Path: " + tempDir + File.separatorChar + fileName + "." +extension);
				log.info("File Exists? " +file1.exists());
				if (file1.exists()) return file1;
			}
			File file = new File(this.path + File.separatorChar + fileName + "." + extension);
			if (file.exists()) return file;
		}

		return null;
	}

	/**
	 * Returns 0 if decoding fails, which makes initialize() drop the document.
	 */
	private int getNumPages(File file)
	{
		int numPages = 0;
		try
		{
			FileSeekableStream stream = new FileSeekableStream(file);

			try
			{
				ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", stream, null);

				numPages = decoder.getNumPages();
			}
			finally
			{
				stream.close();
			}
		}
		catch (Exception e)
		{
			log.error("Exception occurred during number of pages fetching for tiff image.", e);
		}

		return numPages;
	}

	public String getPath()
	{
		return path;
	}

	public String getTempDir()
	{
		return tempDir;
	}

	@Override
	public InputStream getTestDocumentImage(String id, int page) throws IOException
	{
		if (dirty || testDocuments == null)
		{
			initialize();
		}

		TrainingDocumentMetaData metaData = testDocuments.get(id);
		if (metaData != null)
		{
			File file = findAny(id, "tif", "tiff");
			if (file != null)
			{
				try (FileSeekableStream stream = new FileSeekableStream(file))
				{
					ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", stream, null);

					int numPages = decoder.getNumPages();
					// page is 1-based, so page 2 decodes TIFF index 1; pages beyond the TIFF's
					// count fall through to the image lookups below.
					if (page - 1 < numPages)
					{
						RenderedImage image = decoder.decodeAsRenderedImage(page - 1);

						ByteArrayOutputStream out =  new ByteArrayOutputStream();

						// Re-encodes the page as PNG in memory, so TIFF and image files both reach
						// the caller as raster streams.
						ImageIO.write(image, "png", out);

						return new ByteArrayInputStream(out.toByteArray());
					}
				}
			}
			log.info("Doc Id: " + id);
			log.info("PageNum: " + page);
			// Per-page images are looked up as id-page and then id_page, for example inv-2.png
			// before inv_2.png.
			char[] delimiters = new char[] { '-', '_' };
			for (char d : delimiters)
			{
				log.info("Finding " + id + d + page + " PNG or JPG");
				File file2 = findAny(id + d + page, "png", "jpg");
				if (file2 != null)
				{
					log.info("Found: " + file2.getAbsolutePath());
					return new FileInputStream(file2);
				}
				else
				{
					log.info("Not Found");
				}
			}

			// An unnumbered image serves only as page 1.
			if (page == 1)
			{
				file = findAny(id, "png", "jpg");
				if (file != null)
				{
					return new FileInputStream(file);
				}
			}
		}
		else
		{
			log.info("Training Document Meta Data Not Found");
		}
		return null;
	}

	@Override
	public String getTestDocumentPos(String id) throws IOException
	{
		if (dirty || testDocuments == null)
		{
			initialize();
		}

		TrainingDocumentMetaData metaData = testDocuments.get(id);
		// Returns null unless OCR output is available, even if a POS file already exists for a
		// queued or failed document.
		if (metaData != null && metaData.getPosStatus() == TrainingDocumentMetaData.POS_STATUS_AVAILABLE)
		{
			File file = findAny(id, "pos");
			if (file != null)
			{
				return FileUtils.readFileToString(file);
			}
		}
		return null;
	}

	@Override
	public List<TrainingDocumentMetaData> getTestDocuments()
	{
		if (dirty || testDocuments == null)
		{
			log.info("GetTestDocuments Initializing");
			initialize();
		}

		ArrayList<TrainingDocumentMetaData> values = new ArrayList<>(testDocuments.values());

		// Sorting by id gives callers a stable order, since the map itself has none.
		Collections.sort(values, new Comparator<TrainingDocumentMetaData>()
		{
			@Override
			public int compare(TrainingDocumentMetaData o1, TrainingDocumentMetaData o2)
			{
				return o1.getId().compareTo(o2.getId());
			}
		});

		return values;
	}

	protected synchronized void initialize()
	{
		if (testDocuments == null)
		{
			log.info("Test Documents - " +testDocuments);
			// A new map forces a full scan below.
			dirty = true;
			testDocuments = new HashMap<>();
		}

		if (dirty)
		{
			boolean ocrAvailable = ocrService != null && ocrService.isAvailable();

			log.info("OcrAvailable flag: " + ocrAvailable);
			// Cleared before scanning, so a markDirty() call during the scan causes another scan
			// on the next access.
			dirty = false;
			log.info("Path: " + path);
			File[] files = new File(path).listFiles();
			HashSet<String> baseNames = new HashSet<>();
			if (files != null)
			{
				for (File file : files)
				{
					// Page images such as inv_1.png add their own base name "inv_1"; that name is
					// dropped below unless a TIFF or POS file shares it.
					baseNames.add(FilenameUtils.getBaseName(file.getName()));
				}

				ArrayList<String> names = new ArrayList<>(baseNames);
				Collections.sort(names);

				for (String id : names)
				{
					if (!testDocuments.containsKey(id))
					{
						log.info("Doc Id: " + id);
						int numPages = 0;

						// Page counts come from the first format found, in this order: TIFF, PDF,
						// POS, then images.
						File tiffFile = findAny(id, "tif", "tiff");
						File pdfFile = findAny(id, "pdf");
						File posFile = findAny(id, "pos");
						if (tiffFile != null)
						{
							log.info("TIF Found: " + tiffFile.getAbsolutePath());
							numPages = getNumPages(tiffFile);

						}
						else
						{
							if (pdfFile != null)
							{
								log.info("PDF Found: " + pdfFile.getAbsolutePath());
								numPages = PdfUtils.getNumberOfPages(pdfFile);
							}
							else
							{
								if (posFile != null)
								{
									log.info("POS Found: " + posFile.getAbsolutePath());
									try
									{
										String posString = "";
										BufferedReader br = new BufferedReader(new FileReader(posFile));
										StringWriter stringWriter = new StringWriter();

										PrintWriter printWriter = new PrintWriter(stringWriter);

										String line;
										while ((line = br.readLine()) != null)
										{
											printWriter.println(line);
										}
										posString = stringWriter.toString();

										try{
											// Any parse failure or empty page list gives 0 pages,
											// so the document is skipped.
											DocumentAdapter adapter= PosFileParser.parse(posString);
											if(ObjectUtils.isEmpty(adapter.getPages())){
												numPages=0;
											}else
											{
												numPages=adapter.getPages().size();
											}
										} catch (Exception e){
											numPages=0;
										}
										br.close();
									}
									catch (IOException ex)
									{
										log.error("Unable to Convert Pos file to String");
									}
								}
								else
								{
									File file2 = findAny(id, "png", "jpg");
									if (file2 != null)
									{
										log.info("PNG Found: " + file2.getAbsolutePath());
										numPages = 1;
									}
									else
									{
										log.info("PNG Not Found");
										// Counts consecutive numbered images from 1: with
										// inv_1.png and inv_2.jpg present and inv_3 absent, count
										// ends at 3 and numPages is 2. Hyphenated names are tried
										// only if no underscore names were found.
										int count = 1;
										while (findAny(id + "_" + count, "png", "jpg") != null) count++;
										numPages = count - 1;
										if (numPages == 0)
										{
											while (findAny(id + "-" + count, "png", "jpg") != null) count++;
											numPages = count - 1;
										}
									}
								}
							}
						}
						log.info("Number of pages: " + numPages);
						if (numPages > 0)
						{
							int posStatus;
							// Because && binds tighter than ||, a document is kept only if it has
							// a POS file, or has a TIFF while OCR is available. A PDF or image set
							// without a POS file is skipped.
							if (tiffFile == null && posFile == null || !ocrAvailable && posFile == null)
							{
								continue;
							}
							else if (posFile != null)
							{
								posStatus = TrainingDocumentMetaData.POS_STATUS_AVAILABLE;
							}
							else
							{
								// For example, "TEST_abc_inv" for document "inv" in source "abc".
								String key = ocrKeyPrefix + id;
								try
								{
									log.info("schedule " + tiffFile.getName() + " for OCR processing");
									ocrService.submit(key, FileUtils.readFileToByteArray(tiffFile));
									// The listener later moves this entry to available or failed.
									posStatus = TrainingDocumentMetaData.POS_STATUS_QUEUED;
								}
								catch (IOException e)
								{
									log.error("Unable to schedule " + tiffFile.getName() + " for OCR", e);
									// No entry is stored, so a later rescan will try to submit the
									// document again.
									continue;
								}
							}

							TrainingDocumentMetaData metaData = new TrainingDocumentMetaData();
							metaData.setId(id);
							metaData.setFieldsAvailable(false);
							metaData.setPosStatus(posStatus);
							metaData.setNumPages(numPages);
							testDocuments.put(id, metaData);
						}
					}
				}

			}
		}
	}

	/**
	 * The next getter call rescans and adds ids that are not yet known.
	 */
	protected void markDirty()
	{
		dirty = true;
	}

	protected void setPath(String path)
	{
		this.path = path;
	}

	protected void setTempDir(String tempDir)
	{
		this.tempDir = tempDir;
	}

	/**
	 * Receives OCR callbacks and ignores keys without this source's prefix.
	 */
	private class OCRResultHandler implements OCRServiceListener
	{
		@Override
		public void ocrFailed(String key)
		{
			if (key.startsWith(ocrKeyPrefix))
			{
				// Removing the prefix recovers the document id, so "TEST_abc_inv" yields "inv".
				String id = key.substring(ocrKeyPrefix.length());
				TrainingDocumentMetaData metaData = testDocuments.get(id);
				if (metaData != null)
				{
					metaData.setPosStatus(TrainingDocumentMetaData.POS_STATUS_FAILED);
				}
			}
		}

		@Override
		public void ocrSucceeded(String key, OCRResult result)
		{
			if (key.startsWith(ocrKeyPrefix))
			{
				String id = key.substring(ocrKeyPrefix.length());
				TrainingDocumentMetaData metaData = testDocuments.get(id);
				if (metaData != null)
				{
					// save pos and tif to file system
					try
					{
						// Writes into the temp directory, where findAny looks first, so these
						// files replace the originals for later reads.
						FileUtils.writeStringToFile(new File(tempDir + File.separatorChar + id + ".pos"), result.getPosData(), "UTF-8");
						File file = new File(tempDir + File.separatorChar + id + ".tif");
						// The TIFF is replaced only when the OCR result includes a normalized
						// image.
						if (result.getNormalizedImage() != null)
						{
							FileUtils.writeByteArrayToFile(file, result.getNormalizedImage());
						}
						metaData.setPosStatus(TrainingDocumentMetaData.POS_STATUS_AVAILABLE);
					}
					catch (IOException e)
					{
						log.error("Unable to store OCR results for " + id, e);
						metaData.setPosStatus(TrainingDocumentMetaData.POS_STATUS_FAILED);
					}
				}
			}
		}
	}
}
