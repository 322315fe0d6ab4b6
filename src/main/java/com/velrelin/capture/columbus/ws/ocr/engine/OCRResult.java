/*
 * Holds what one OCR run produced, the positional text data and the normalized image bytes; each
 * stays null until it is set.
 */
package com.velrelin.capture.columbus.ws.ocr.engine;

public class OCRResult
{
	private String posData;
	private byte[] normalizedImage;

	public String getPosData()
	{
		return posData;
	}
	public void setPosData(String posData)
	{
		this.posData = posData;
	}
	public byte[] getNormalizedImage()
	{
		return normalizedImage;
	}
	public void setNormalizedImage(byte[] normalizedImage)
	{
		this.normalizedImage = normalizedImage;
	}
}
