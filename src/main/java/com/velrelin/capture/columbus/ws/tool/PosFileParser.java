/*
 * Turns comma-separated POS text, one word per line, into a DocumentAdapter that holds a WordInfo
 * for each word and a PageInfo bounding box for each page. Each line gives the page number in its
 * second field, then x, y, width and height, and the word text in its seventh field. A first pass,
 * getMaxPageSizeFromPos, finds the highest page number so the page list can be sized. A second
 * pass builds the words and tracks how far each page extends. Lines that are too short or have a
 * non-numeric field are skipped with a warning.
 */
package com.velrelin.capture.columbus.ws.tool;

import com.velrelin.capture.columbus.ws.BoundingBox;
import com.velrelin.capture.columbus.ws.DocumentAdapter;
import com.velrelin.capture.columbus.ws.PageInfo;
import com.velrelin.capture.columbus.ws.WordInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses an individual .pos file
 * 
 */

public class PosFileParser {

	private static final Logger log = LogManager.getLogger(PosFileParser.class);

	/**
	 * Parses the given character POS file and returns a documentAdapter object.
	 * 
	 * @param tp
	 *            The POS file in text format.
	 * @return The DocumentAdapter object after reading from POS file.
	 */
	public static DocumentAdapter parse(String tp) {
		if (ObjectUtils.isEmpty(tp)) {
			log.error("The positional file is empty.");
			throw new WebApplicationException("The positional file is either empty.",
					Response.Status.INTERNAL_SERVER_ERROR);
		}
		// StringUtils.split splits on each of CR and LF and drops empty tokens, so CRLF endings
		// and blank lines produce no entries; the result is empty only when the text contains
		// nothing but CR and LF characters.
		String[] lines = StringUtils.split(tp, "\r\n");
		if (null != lines && lines.length == 0) {
			log.error("The positional file is empty");
			throw new WebApplicationException(
					"The positional file is either empty " + "or does not contain any information about words",
					Response.Status.INTERNAL_SERVER_ERROR);
		}
		int maxPageSizeFromPosFile = getMaxPageSizeFromPos(tp);
		// If no line is valid, the maximum stays Integer.MIN_VALUE, so the capacity is negative
		// and the padding loop below is skipped, leaving only the final page.
		int pageCapacity = maxPageSizeFromPosFile + 1;
		DocumentAdapter documentAdapter = new DocumentAdapter();
		int maxX = 0;
		int maxY = 0;
		int lastPageNumber = 0;
		List<PageInfo> pageInfoList = new ArrayList<PageInfo>();
		Map<Integer, PageInfo> pageInfoMap = new HashMap<Integer, PageInfo>();
		List<WordInfo> wordInfoList = new ArrayList<WordInfo>();
		int lineNumber = 0;
		for (String line : lines) {
			line = line.trim();
			// The limit of 7 keeps any commas in the word inside fields[6]; for example
			// "w,0,10,20,30,5,a,b" gives the word "a,b".
			String[] fields = line.split(",", 7);
			++lineNumber;
			if (fields.length < 7) {
				continue;
			} else {
				if (!validateNumeric(fields[1])) {
					log.warn("The POS file is not correct for line number - " + lineNumber
							+ " the second entry is not numeric. Please check.");
					continue;
				} else if (!validateNumeric(fields[2])) {
					log.warn("The POS file is not correct for line number - " + lineNumber
							+ " the third entry is not numeric. Please check.");
					continue;
				} else if (!validateNumeric(fields[3])) {
					log.warn("The POS file is not correct for line number - " + lineNumber
							+ " the fourth entry is not numeric. Please check.");
					continue;
				} else if (!validateNumeric(fields[4])) {
					log.warn("The POS file is not correct for line number - " + lineNumber
							+ " the fifth entry is not numeric. Please check.");
					continue;
				} else if (!validateNumeric(fields[5])) {
					log.warn("The POS file is not correct for line number - " + lineNumber
							+ " the sixth entry is not numeric. Please check.");
					continue;
				}
			}

			int pageNumber = Integer.parseInt(fields[1]);
			int x = Integer.parseInt(fields[2]);
			int y = Integer.parseInt(fields[3]);
			// Width and height become right and bottom edges: x=10 with width 30 gives xx=40.
			int xx = x + Integer.parseInt(fields[4]);
			int yy = y + Integer.parseInt(fields[5]);
			// A higher page number closes the box built so far under lastPageNumber and resets the
			// extents. A later line with a lower page number is added to the current box instead.
			if (pageNumber > lastPageNumber) {

				PageInfo pageInfo = new PageInfo();
				BoundingBox boundingBox = new BoundingBox(0, 0, maxX, maxY);
				pageInfo.setBoundingBox(boundingBox);

				pageInfoMap.put(lastPageNumber, pageInfo);
				maxX = 0;
				maxY = 0;
				lastPageNumber = pageNumber;

			}
			maxY = Math.max(maxY, yy);
			maxX = Math.max(maxX, xx);
			String word = fields[6];
			BoundingBox box = new BoundingBox(x, y, xx, yy);
			WordInfo wordInfo = new WordInfo();
			wordInfo.setBoundingBox(box);
			wordInfo.setWord(word);
			wordInfo.setPageNumber(pageNumber);
			wordInfoList.add(wordInfo);
		}

		documentAdapter.setWords(wordInfoList);

		if (pageCapacity > 0) {
			// Indices run up to the highest page minus one; the highest page is appended
			// afterwards from the running extents. With pages 0 and 2, index 0 takes its stored
			// box, index 1 gets a zero box, and page 2 comes last.
			for (int i = 0; i < pageCapacity - 1; i++) {
				if (null != pageInfoMap && pageInfoMap.get(i) == null) {
					PageInfo pageInfo = new PageInfo();
					BoundingBox boundingBox = new BoundingBox(0, 0, 0, 0);
					pageInfo.setBoundingBox(boundingBox);
					pageInfoList.add(pageInfo);
				} else {
					pageInfoList.add(pageInfoMap.get(i));
				}
			}
		}

		PageInfo lastPage = new PageInfo();
		BoundingBox boundingBox = new BoundingBox(0, 0, maxX, maxY);
		lastPage.setBoundingBox(boundingBox);
		pageInfoList.add(lastPage);
		documentAdapter.setPages(pageInfoList);
		return documentAdapter;
	}

	/**
	 * Returns the maximum page number found in the POS file. This is computed
	 * by looking at the second entry of every line.
	 * 
	 * @param tp
	 *            The POS file in text format.
	 * @return The maximum page number present in the POS file.
	 */
	private static int getMaxPageSizeFromPos(String tp) {
		// Starting at MIN_VALUE makes the result MIN_VALUE when no line has a numeric page field.
		int max = Integer.MIN_VALUE;
		// Only LF splits lines here and lines are not trimmed, so a trailing CR stays on the last
		// field; the page field is not affected.
		String[] lines = tp.split("\n");
		int lineNumber = 0;
		for (String line : lines) {
			String[] fields = line.split(",");
			++lineNumber;
			if (fields.length < 7) {
				log.warn("The POS file is not correct as line number - " + lineNumber
						+ " has less than seven entries. Please check.");
				continue;
			} else if (!validateNumeric(fields[1])) {
				log.warn("The POS file is not correct for line number - " + lineNumber
						+ " the second entry is not numeric. Please check.");
				continue;
			}

			int pageNumber = Integer.parseInt(fields[1]);
			if (pageNumber > max) {
				max = pageNumber;
			}
		}

		return max;
	}

	/** Checks whether the given value is a numeric value or not */
	private static boolean validateNumeric(String value) {
		// Accepts an optional leading minus followed only by digits, so surrounding spaces or a
		// plus sign make the value non-numeric.
		if (value.matches("^-?\\d+$")) {
			return true;
		} else {
			return false;
		}
	}
}
