package com.velrelin.capture.columbus.ws.base.utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a value of the Windows registry with <code>reg query</code>; null where the value or the command is not
 * there (e.g. on Linux).
 */
public class RegistryReader {

	private static final Logger log = LogManager.getLogger(RegistryReader.class);

	private RegistryReader() {
	}

	/**
	 * Returns null on any failure, a non-zero exit or a run longer than 10 seconds. It never
	 * throws.
	 */
	public static String readRegistry(String location, String key) {
		try {
			// Error output is merged into standard output. That keeps one stream to read, and a
			// full error pipe cannot stall the command.
			Process process = new ProcessBuilder("reg", "query", location, "/v", key).redirectErrorStream(true).start();
			String value = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				// The output is read to its end before waiting. If several lines match the key,
				// the last one wins.
				while ((line = reader.readLine()) != null) {
					// e.g. "    InstallPath    REG_SZ    C:\Program Files\Tomcat"
					String[] parts = line.trim().split("\\s+REG_\\w+\\s+", 2);
					// The key is matched case-insensitively.
					if (parts.length == 2 && parts[0].equalsIgnoreCase(key)) {
						value = parts[1].trim();
					}
				}
			}
			return process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 ? value : null;
		} catch (Exception e) {
			log.debug("unable to read registry value " + key + " of " + location + ": " + e.getMessage());
			return null;
		}
	}
}
