/*
 * Reads OCR position lines of the form index,page,left,top,width,height,text, joins neighbouring
 * word boxes that seem to form one word, and writes the boxes back in the same seven-column form,
 * renumbered from 0. merge parses the lines into Word objects and walks them in input order,
 * comparing each with the last kept word, which may already be enlarged. Word supplies the
 * geometry and the boundary-character tests the rules use.
 */
package com.velrelin.capture.columbus.ws.ocr.engine.cairo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class will merge the words in the OCR position data. The OCR data sometimes declares words 
 * separately that actually belong to one word. This class merges these words in a heuristic way.
 *
 */


public class WordMerger
{
	private static final Logger log = LogManager.getLogger(WordMerger.class);

	public static String merge (String text)
	{
		// Any run of CR and LF characters separates lines, so empty lines vanish.
		String lines[] = StringUtils.split(text, "\r\n");

		List<Word> words = new ArrayList<Word> ();
		List<Word> result = new ArrayList<Word> ();
		for (String line : lines)
		{
			// The limit of 7 keeps commas inside the text column. Lines with fewer columns are
			// skipped, and column 0 is ignored because the output is renumbered.
			String cols[] = StringUtils.splitPreserveAllTokens(line, ",", 7);
			if (cols.length == 7)
			{
				try
				{
					words.add(new Word (
							Integer.parseInt(cols [1].trim()), 
							Integer.parseInt(cols [2].trim()), 
							Integer.parseInt(cols [3].trim()), 
							Integer.parseInt(cols [4].trim()), 
							Integer.parseInt(cols [5].trim()), 
							cols [6].trim()));
				} 
				catch (NumberFormatException | ArithmeticException e)
				{
					log.error("Exception occurred during number conversion." , e);
				}
			}
		}

		if (words.size() > 0)
		{
			result.add(words.get(0));
			Word currentWord = words.get(0);
			for (int i = 1; i < words.size(); i ++)
			{
				Word nextWord = words.get(i);
				boolean merge = false;

				// words must be on the same page and on the same line
				int maxHeight = Math.max(currentWord.height, nextWord.height);
				if (currentWord.page == nextWord.page && currentWord.left < nextWord.left 
						&& Math.abs(currentWord.getBottom() - nextWord.getBottom()) < maxHeight - 1)
				{
					// Negative when the boxes overlap, which passes both distance tests.
					int wordDistance = nextWord.left - currentWord.getRight();

					// check for obvious combination indicators
					// 1. distance is small
					// 2. previous word ends and next word starts with a letter or digit
					if (wordDistance/ (float)maxHeight < 0.2f && currentWord.letterOrDigitAtEnd() && nextWord.letterOrDigitAtBeginning())
						merge = true;
					int maxCharWidth = Math.max(currentWord.cWdith, nextWord.cWdith);
					// With character widths up to 10, a gap of up to 15 is accepted when . , - _
					// or @ sits at the boundary on either side, e.g. "foo-" followed by "bar".
					if (merge == false && wordDistance <= maxCharWidth * 1.5
							&& (currentWord.splitterAtEnd() || nextWord.splitterAtBeginning()))
						merge = true;
				}
				if (merge == true)
				{
					// The merged word stays current, so a whole chain of fragments collapses into
					// one entry.
					currentWord.merge(nextWord);
				}
				else
				{
					result.add(nextWord);
					currentWord = nextWord;
				}
			}
		}
		// now write the merged word file
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < result.size(); i ++)
		{
			Word w = result.get(i);
			sb.append(Integer.toString(i));
			sb.append(',');
			sb.append(Integer.toString(w.page));
			sb.append(',');
			sb.append(Integer.toString(w.left));
			sb.append(',');
			sb.append(Integer.toString(w.top));
			sb.append(',');
			sb.append(Integer.toString(w.width));
			sb.append(',');
			sb.append(Integer.toString(w.height));
			sb.append(',');
			sb.append(w.text);
			sb.append('\n');
		}		
		return sb.toString();
	}

	static class Word
	{
		int page;
		int left;
		int top;
		int width;
		int height;
		String text;
		/**
		 * Average character width, computed as width divided by the untrimmed text length in
		 * integer arithmetic, e.g. 47 / 5 = 9. merge does not update it, so a merged word keeps
		 * the value of its first fragment.
		 */
		int cWdith;

		public Word(int page, int left, int top, int width, int height, String text)
		{
			super();
			this.page = page;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			this.cWdith = width / text.length();
			this.text = text.trim();
		}

		int getRight()
		{
			return this.left + this.width;
		}

		int getBottom()
		{
			return this.top + this.height;
		}

		/**
		 * Appends the text and grows the box to cover both words: top takes the smaller top,
		 * height reaches the larger bottom, and width runs to the other word's right edge.
		 */
		void merge (Word word)
		{
			this.text += word.text;
			int bottom = Math.max(getBottom(), word.getBottom());
			this.top = Math.min(this.top, word.top);
			this.height = bottom - this.top;
			this.width = word.getRight() - this.left;
		}

		boolean splitterAtEnd()
		{
			if (text.length() == 0)
				return false;
			char lastChar = text.charAt(text.length() -1);
			return lastChar == '.' || lastChar == ',' 
					|| lastChar == '-' || lastChar == '-'
					|| lastChar == '_' || lastChar == '@';
		}

		boolean letterOrDigitAtBeginning()
		{
			if (text.length() == 0)
				return false;
			return Character.isLetterOrDigit(text.charAt(0));
		}

		boolean letterOrDigitAtEnd()
		{
			if (text.length() == 0)
				return false;
			return Character.isLetterOrDigit(text.charAt(text.length() -1));
		}

		boolean splitterAtBeginning()
		{
			if (text.length() == 0)
				return false;
			char firstChar = text.charAt(0);
			return firstChar == '.' || firstChar == ',' 
					|| firstChar == '-' || firstChar == '-'
					|| firstChar == '_' || firstChar == '@';
		}

		@Override
		public String toString()
		{
			return text;
		}
	}
}
