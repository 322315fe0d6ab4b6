/*
 * Contract for OCR back ends: report whether the engine can run, and turn one file into an
 * OCRResult.
 */
package com.velrelin.capture.columbus.ws.ocr.engine;

import java.io.File;
import java.io.IOException;

public interface OCREngine
{
	public boolean isAvailable();
	public OCRResult extract(File file) throws IOException;
}
