/*
 * Runs the external CairoExtractor.exe on one input file per call and returns the positional text
 * (.pos) and normalized TIFF (.out.tif) that it writes. initialize, called by every constructor,
 * resolves the install directory from the Windows registry once per class and loads the timeout
 * settings. extract copies the file into a per-thread work directory and builds the command line
 * with getCairoCmd, which writes the profile and derives a time-bound password. It then runs the
 * command through invokeCairo, which spaces out process starts across threads and polls until exit
 * or a size- or page-based timeout. Availability, path, timeouts, last start time and the thread
 * id counter are static and shared by all instances.
 */
package com.velrelin.capture.columbus.ws.ocr.engine.cairo;

import com.velrelin.capture.columbus.ws.base.utility.RegistryReader;
import com.velrelin.capture.columbus.ws.ocr.engine.OCREngine;
import com.velrelin.capture.columbus.ws.ocr.engine.OCRResult;
import com.velrelin.capturems.base.utility.crypt.Base64Coder;
import com.velrelin.capturems.base.utility.log.PrefixLogger;
import com.velrelin.capturems.base.utility.path.OperatingSystem;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class wraps the external CairoExtractor tool. It provides positional OCR information for a document.
 */
public class CairoExtractor implements OCREngine
{
	private static final Logger log = LogManager.getLogger(CairoExtractor.class);
	// key used to obfuscate the password passed to Cairo (placeholder values)
	private static final short CAIRO_CODE[] = {
		(short)0x00, //  1
		(short)0x00, //  2
		(short)0x00, //  3
		(short)0x00, //  4
		(short)0x00, //  5
		(short)0x00, //  6
		(short)0x00, //  7
		(short)0x00, //  8
	};
	/**
	 * Uninstall entries read by initialize for the InstallLocation value; the Wow6432Node key is
	 * the one used on WIN64.
	 */
	private static final String CAIRO_REGKEY32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{D7AD202D-C021-4061-9445-C86A6574E03C}";
	private static final String CAIRO_REGKEY64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{D7AD202D-C021-4061-9445-C86A6574E03C}";
	/**
	 * When the tool is found, initialize overwrites all three of these values from
	 * cairoextractor.properties, which gives them in minutes.
	 */
	private static long timeout_base = 900; 	// default timeout in seconds ie 15 min
	private static long timeout_per_mb = 60; 	// timeout per MB of data in seconds
	private static long timeout_per_page = 60; 	// timeout per page in seconds

	/**
	 * One ThreadContext per thread, created lazily in extract from the data directory of whichever
	 * instance that thread uses first; later setDataDirectory calls do not move an existing
	 * context.
	 */
	private static ThreadLocal<ThreadContext> threadCtx = new ThreadLocal<ThreadContext>();
	/**
	 * Lock guarding lastStart, so the start throttle in invokeCairo applies across all threads.
	 */
	private static Object invocationSync = new Object();
	/**
	 * null until initialize runs; after that it is true or false and is never recomputed.
	 */
	private static Boolean available = null;
	/**
	 * Install directory ending in Bin\\, or null when it could not be resolved.
	 */
	private static String cairoPath;
	private static long lastStart = 0;

	/**
	 * Profile bytes from setProfilePath, or the shipped default that dumpProfile loads when none
	 * were set.
	 */
	private byte[] profile = null;

	private String profilePath;
	private String dataDirectory = System.getProperty("java.io.tmpdir");

	/**
	 * Source of ThreadContext ids, incremented under the ThreadContext class lock.
	 */
	private static int nextThreadId = 1;

	public CairoExtractor()
	{
		// Sets up the shared static state on the first construction; later calls return at once.
		initialize();
	}

	/**
	 * Writes profile.ces into outDir only when no such file exists yet, so a profile set after the
	 * first dump into a directory never reaches that directory. Returns the base name "profile",
	 * which Cairo receives through -c.
	 */
	private String dumpProfile(String outDir) throws IOException
	{
		// dump the profile in a configured directory if not already there
		File prof = new File(outDir + File.separatorChar + "profile.ces");
		if (prof.exists() == false)
		{
			if (profile == null)
			{
				// load shipped profile
				java.io.InputStream p = CairoExtractor.class.getClassLoader().getResourceAsStream("cairo/default.ces");
				profile = IOUtils.toByteArray(p);
				p.close();
			}
			FileUtils.writeByteArrayToFile(prof, profile);
		}
		return FilenameUtils.getBaseName(prof.getName());
	}

	public OCRResult extract(File file) throws IOException
	{
		// fetch current thread context
		ThreadContext threadCtx = CairoExtractor.threadCtx.get();
		if (threadCtx == null)
			CairoExtractor.threadCtx.set(threadCtx = new ThreadContext(this.dataDirectory + File.separatorChar + "ocr" + File.separatorChar));

		File localFile = new File (threadCtx.getTmpDir() + File.separatorChar + file.getName());
		// Cairo is started with -w set to the work directory and only the bare file name, so the
		// input has to sit in that directory.
		FileUtils.copyFile(file, localFile);
		
		List<String> cmd = getCairoCmd(localFile, threadCtx);

		OCRResult result = null;
		// invokeCairo throws for timeouts and non-zero exits, so on failure an IOException reaches
		// the caller instead of a null result.
		if (this.invokeCairo(cmd, localFile, threadCtx) == true) 
		{
			result = new OCRResult();
			// Cairo writes its outputs beside the input under the same base name, e.g. scan.tif
			// gives scan.pos and scan.out.tif; a missing output leaves the matching result field
			// null.
			String posPath =  localFile.getParent() +  File.separatorChar + FilenameUtils.getBaseName( localFile.getAbsolutePath() );
			File posFile = new File(posPath + ".pos");
			File outFile = new File(posPath + ".out.tif");
			if (posFile.exists())
				result.setPosData(FileUtils.readFileToString( posFile,"UTF-8"));
			if (outFile.exists())
				result.setNormalizedImage(FileUtils.readFileToByteArray(outFile));
			// Outputs are removed after reading so the reused per-thread directory does not carry
			// them into the next call.
			FileUtils.deleteQuietly(posFile);
			FileUtils.deleteQuietly(outFile);
		}
		FileUtils.deleteQuietly(localFile);
		return result;	
	}

	
	/**
	 * The executable name is prefixed with cairoPath, which already ends in Bin\\; with no path
	 * the bare name is used. The input file goes last, as a bare name relative to the -w
	 * directory.
	 */
	protected List<String> getCairoCmd(File inputFile, ThreadContext context) throws IOException
	{
		List<String> cmd = new ArrayList<String>();

		// preparing Cairo call
		String start = cairoPath != null ? cairoPath : "";
		cmd.add(start + "CairoExtractor.exe");
		String profileName = dumpProfile(context.getTmpDir());

		cmd.add("-c=" + profileName);
		cmd.add("-w=" + context.getTmpDir());
		cmd.add("-e=position");
		// The password depends on the minute in which this runs, so it is computed right before
		// the process starts.
		cmd.add("-p=" + getPassword(context.getLog(), inputFile));
		cmd.add(inputFile.getName());
		return cmd;
	}

	public String getDataDirectory()
	{
		return dataDirectory;
	}


	public String getProfilePath()
	{
		return profilePath;
	}

	/**
	 * Starts the process and polls it until it exits or exceeds computeTimeout. Exit code 0
	 * returns true. A timeout kills the process and throws, and a non-zero exit logs stderr and
	 * stdout and throws, so false is never returned.
	 */
	protected boolean invokeCairo(List<String> cmd, File inputFile, ThreadContext context) throws IOException
	{
		boolean result = true;
		PrefixLogger log = context.getLog();

		StringBuilder logmsg = new StringBuilder();
		logmsg.append(cmd.toString() + "\n");
		context.getLog().debug(cmd.toString());

		//
		// before starting Cairo check if lastStart happened less than half a second ago
		//
		synchronized (invocationSync)
		{
			// The sleep happens while the lock is held, so other threads queue behind it and
			// starts are spaced out; the delay is a full 500 ms, not the remaining fraction.
			if (lastStart > 0 && (System.currentTimeMillis() - lastStart) < 500)
			{
				try
				{
					log.info("delay...");
					Thread.sleep(500);
				}
				catch (Exception e)
				{
				}
			}
			// Records the start time before the lock is released, so the next thread measures from
			// this launch.
			lastStart = System.currentTimeMillis();
		}

		// measure time
		long startTime = System.currentTimeMillis();
		Process p = new ProcessBuilder(cmd).start();
		long startTimeCairo = System.currentTimeMillis();
		// Polls every 50 ms for the first five checks and every 200 ms after that, so short runs
		// are noticed quickly without frequent polling on long ones.
		long spincheck = 50;
		boolean complete = false;
		boolean timedOut = false;
		int checks = 0;

		// Milliseconds, counted from just after the process started.
		long cairoTimeout = computeTimeout(context.getLog(), inputFile);
		log.info("timeout: " + cairoTimeout / 1000 + " sec");

		while (complete == false && timedOut == false)
		{
			try
			{
				// initially a few short checks, then longer intervals
				Thread.sleep(spincheck);
				checks++;
				if (checks > 5)
					spincheck = 200;
			}
			catch (InterruptedException e)
			{
			}
			try
			{
				// exitValue throws IllegalThreadStateException while the process is still running,
				// which serves as the liveness test.
				p.exitValue();
				complete = true;
			}
			catch (IllegalThreadStateException itse)
			{
				// checking for timeout
				if ((System.currentTimeMillis() - startTimeCairo) > cairoTimeout)
				{
					// kill and error
					log.warn("killing process after timeout has reached");
					logmsg.append("\nkill process after timeout");
					p.destroy();
					timedOut = true;
				}
			}
		}

		if (timedOut == true)
		{
			log.info(logmsg.toString());
			log.warn("Cairo content extraction failed because the process has timed out.");
			throw new IOException("Process timed out");
		}
		else if (p.exitValue() != 0)
		{
			log.info(logmsg.toString());
			log.warn("Unexpected return code " + p.exitValue() + " from Cairo");
			// Both streams are read only after the process has exited, for the log.
			String errors = IOUtils.toString(p.getErrorStream());
			String output = IOUtils.toString(p.getInputStream());
			if (errors.length() > 0)
				log.error(errors);
			if (output.length() > 0)
				log.info(output);
			throw new IOException("Unexpected return code: " + p.exitValue());
		}
		context.getLog().info("CairoExtractor took " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
		return result;
	}

	/**
	 * Unboxes the shared flag, which the constructor has already set through initialize.
	 */
	public boolean isAvailable()
	{
		return available;
	}

	public void setDataDirectory(String dataDirectory)
	{
		this.dataDirectory = dataDirectory;
	}

	/**
	 * Reads the file at once. If it is missing or cannot be read, a message is logged and any
	 * profile bytes loaded earlier stay in use.
	 */
	public void setProfilePath(String profilePath)
	{
		this.profilePath = profilePath;
		if (profilePath != null)
		{
			File f = new File(profilePath);
			if (f.exists())
			{
				try
				{
					profile = FileUtils.readFileToByteArray(f);
				}
				catch (Exception e)
				{
					log.error("unable to load Cairo profile", e);
				}
			}
			else
				log.warn("no Cairo profile under " + profilePath);
		}
	}

	/**
	 * Returns milliseconds. For .tif and .tiff names the page count decides: (base + pages ×
	 * per_page) × 1000, e.g. 10 pages with defaults give (900 + 600) × 1000 = 1,500,000.
	 * Otherwise, or when the TIFF cannot be decoded, whole megabytes count: a 5.7 MB file gives sz
	 * = 5 and (900 + 300) × 1000 = 1,200,000.
	 */
	protected static long computeTimeout(PrefixLogger log, File inputFile)
	{
		long timeout = timeout_base;

		if (inputFile.getName().toLowerCase().endsWith(".tif") || inputFile.getName().toLowerCase().endsWith(".tiff"))
		{
			// checking TIFFs for number of pages
			try
			{
				FileSeekableStream ss = new FileSeekableStream(inputFile);
				try
				{
					ImageDecoder dec = ImageCodec.createImageDecoder("tiff", ss, null);
					int cnt = dec.getNumPages();
					log.info("Image has " + cnt + " pages");
					return (timeout_base + cnt * timeout_per_page) * 1000;
				}
				finally
				{
					ss.close();
				}
			}
			catch (Exception e)
			{
				log.warn("unable to determine number of pages", e);
			}
		}
		// Integer division, so files under 1 MB add nothing to the base.
		long sz = inputFile.length() / (1024 * 1024);
		timeout += (sz * timeout_per_mb);
		return timeout * 1000;
	}

	private static String getPassword (PrefixLogger log, File file) throws IOException 
	{
		return getPassword(log, file.getName(), System.currentTimeMillis());
	}

	/**
	 * Derives Cairo's -p value from the trimmed file name and the whole minutes of time. It takes
	 * the SHA-256 of "name minutes" in UTF-8 and Base64-encodes it, XORs each character with
	 * CAIRO_CODE cyclically, then Base64-encodes the result again. Any exception is logged and
	 * null is returned.
	 */
	private static String getPassword (PrefixLogger log, String filename, long time)  throws IOException
	{
		String password = null;
		try
		{
			// Whole minutes since the epoch, e.g. 125,000 ms gives 2, so the password changes once
			// a minute.
			long minutes = time / (1000 * 60);
			String data = filename.trim() + " " + minutes;
			log.trace("time: " + new java.util.Date(time));
			log.trace("minutes: " + minutes);
			log.trace("input: " + data);

			MessageDigest hash = MessageDigest.getInstance ("SHA-256");
			byte hashBytesBeforeEncoding[] = data.getBytes("UTF-8");
			hash.update(hashBytesBeforeEncoding);

			if (log.isTraceEnabled())
			{
				// debug trace
				StringBuffer t2 = new StringBuffer();
				for (int i = 0; i < hashBytesBeforeEncoding.length; i++)
				{
					// Java bytes are signed; for negatives the mask and OR rebuild the unsigned
					// value, e.g. -1 becomes 0xFF and prints "ff" rather than "ffffffff".
					int v = hashBytesBeforeEncoding[i];
					if (v < 0)
						v = hashBytesBeforeEncoding[i] & 0x007F | 0x0080;
					t2.append(Integer.toHexString(v) + " ");
				}
				log.trace("input (bytes): " + t2);
			}

			byte enc[] = hash.digest();

			if (log.isTraceEnabled())
			{
				// debug trace
				StringBuffer trace = new StringBuffer();
				for (int i = 0; i < enc.length; i++)
				{
					int v = enc[i];
					if (v < 0)
						v = enc[i] & 0x007F | 0x0080;
					trace.append(Integer.toHexString(v) + " ");
				}
				log.trace("SHA-256: " + trace);
			}

			char hashOut[] = Base64Coder.encode (enc);
			log.trace("SHA-256 + Base64: " + new String(hashOut));

			byte c[] = new byte [hashOut.length];
			for (int i = 0; i < hashOut.length; i ++)
			{
				// i % CAIRO_CODE.length repeats the key across every character of the Base64 text.
				c[i] = (byte)(hashOut[i] ^ CAIRO_CODE [i % CAIRO_CODE.length]);
			}
			password = new String(Base64Coder.encode(c));
			log.trace("Encrypted + Base 64: " + password);
		}
		catch (Exception e)
		{
			log.error("error while encoding parameters for Cairo", e);
		}
		return password;
	}

	/**
	 * The body runs once per class: available is set to false before any lookup, so a failed
	 * lookup is not retried. The registry is read only on WIN32 or WIN64, and an InstallLocation X
	 * becomes X\\Bin\\. Property values are minutes converted to seconds, e.g. the default 15
	 * becomes 900, and a non-numeric value throws NumberFormatException out of initialize.
	 */
	public static synchronized void initialize ()
	{
		if (available == null)
		{
			available = false;

			OperatingSystem os = OperatingSystem.detect();
			if (os == OperatingSystem.WIN32 || os == OperatingSystem.WIN64)
			{
				try
				{
					cairoPath = RegistryReader.readRegistry(os == OperatingSystem.WIN32 ? CAIRO_REGKEY32 : CAIRO_REGKEY64, "InstallLocation");
					if (cairoPath != null)
					{
						if (!cairoPath.endsWith("\\"))
							cairoPath += "\\";
						cairoPath += "Bin\\";
						available = true;
					} 
				}
				catch (Throwable t)
				{
					LogManager.getLogger(CairoExtractor.class).info("path to CairoExtractor cannot be resolved - " + t.toString());
				}
			}
			else
				LogManager.getLogger(CairoExtractor.class).info("CairoExtractor is only available for Windows");

			if (available)
			{
				// init some additional parameters
				java.util.Properties props = new java.util.Properties();
				try
				{
					java.io.InputStream propStream = CairoExtractor.class.getClassLoader().getResourceAsStream("cairoextractor.properties");
					if (propStream != null)
					{
						props.load(propStream);
						propStream.close();
					}
				}
				catch (Exception e)
				{
					LogManager.getLogger(CairoExtractor.class).warn("unable to load cairoextractor.properties", e);
				}

				timeout_base = Integer.parseInt(props.getProperty("cairo.timeout.base", "15")) * 60;
				timeout_per_mb = Integer.parseInt(props.getProperty("cairo.timeout.mb", "1")) * 60;
				timeout_per_page = Integer.parseInt(props.getProperty("cairo.timeout.page", "1")) * 60;
			}
		}
	}


	/**
	 * Per-thread id, log prefix "OCR-<id>" and work directory <dataDir>/wrk/<id>, created on
	 * construction; distinct ids keep concurrent Cairo runs in separate directories.
	 */
	private static class ThreadContext
	{
		private int id;
		private String tmpDir;
		private PrefixLogger log;

		ThreadContext(String dataDir)
		{
			synchronized (ThreadContext.class) { this.id = nextThreadId++; }
			this.log = new PrefixLogger(CairoExtractor.log, "OCR-" + id);
			this.tmpDir = FilenameUtils.concat(FilenameUtils.concat(dataDir, "wrk"), Integer.toString(id));
			new File(tmpDir).mkdirs();
		}

		public PrefixLogger getLog()
		{
			return log;
		}

		public String getTmpDir()
		{
			return tmpDir;
		}
	}
}
