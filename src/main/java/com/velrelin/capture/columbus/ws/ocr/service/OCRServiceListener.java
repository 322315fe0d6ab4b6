/*
 * Receives the outcome of each queued recognition job, identified by its submit key.
 */
package com.velrelin.capture.columbus.ws.ocr.service;

import com.velrelin.capture.columbus.ws.ocr.engine.OCRResult;

public interface OCRServiceListener
{
  public void ocrSucceeded( String key, OCRResult result );
  public void ocrFailed( String key );
}
