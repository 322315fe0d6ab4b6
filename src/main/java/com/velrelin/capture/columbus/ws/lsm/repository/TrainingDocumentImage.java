package com.velrelin.capture.columbus.ws.lsm.repository;

/**
 * The image of a training document page (or other stored data) and its content type.
 */
public class TrainingDocumentImage
{
	private String contentType;

	private byte[] data;

	public TrainingDocumentImage()
	{
	}

	/**
	 * The array is kept and returned as given, not copied, so later changes by the caller show
	 * through.
	 */
	public TrainingDocumentImage(final String contentType, final byte[] data)
	{
		this.contentType = contentType;
		this.data = data;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(final byte[] data) {
		this.data = data;
	}
}
