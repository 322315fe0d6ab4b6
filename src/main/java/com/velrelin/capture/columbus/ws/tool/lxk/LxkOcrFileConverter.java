/*
 * Rewrites comma-separated OCR text into shorter comma-separated rows. The first line is skipped,
 * and only lines with exactly eight columns are converted. Lines with non-numeric columns are
 * logged and left out.
 */
package com.velrelin.capture.columbus.ws.tool.lxk;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

public class LxkOcrFileConverter {

	public void convertFile(String sourceFile, String targetFile) throws IOException {
		String content = FileUtils.readFileToString(new File(sourceFile));
		FileUtils.writeStringToFile(new File(targetFile), convert(content));
	}

	public String convert(String content) {
		// Each of CR and LF is a separator and runs of them merge, so blank lines vanish and i
		// counts only non-empty lines.
		String[] lines = StringUtils.split(content, "\r\n");

		String[] cols;
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			// The limit of 8 keeps any further commas inside the last column.
			cols = StringUtils.splitPreserveAllTokens(lines[i], ",", 8);
			if (cols.length == 8) {
				try {
					// difference of the third and fifth column
					int diff = Integer.parseInt(cols[2].trim()) - Integer.parseInt(cols[4].trim());

					// Output is i-1, column 0 minus 1, column 1, the difference, columns 3, 4 and
					// 7; columns 5 and 6 are dropped. With column 2 = 120 and column 4 = 20, the
					// difference is 100.
					sb.append(i - 1);
					sb.append(',');
					sb.append(Integer.parseInt(cols[0].trim()) - 1);
					sb.append(',');
					sb.append(cols[1]);
					sb.append(',');
					sb.append(diff);
					sb.append(',');
					sb.append(cols[3]);
					sb.append(',');
					sb.append(cols[4]);
					sb.append(',');
					sb.append(cols[7]);
					sb.append('\n');
				} catch (NumberFormatException e) {
					// CR and LF are replaced so the logged line stays on one log line.
					if (!ObjectUtils.isEmpty(lines[i])) {
						LogManager.getLogger(LxkOcrFileConverter.class).warn("error while parsing AccuRead .ocr file: " + lines[i].replaceAll("[\\r\\n]", " "));
					}
				}

			}
		}

		return sb.toString();
	}

}
