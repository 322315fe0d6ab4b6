package com.velrelin.capture.columbus.ws.model;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds a project's name, id, timestamps and learning options.
 */
public class ProjectData {
	private String id;
	private String name;
	private Date lastModifiedAt;
	private Date lastLearnedAt;
	/**
	 * Both flags default to false until a constructor or setter changes them.
	 */
	private boolean usePositionalInformationForClassification = false;
	/**
	 * When false, ISO-8859-1 is used instead of UTF-8.
	 */
	private boolean useUTF8 = false;
	private String useClassificationParam;
	/**
	 * Threshold and distance default to 0 and are never range-checked.
	 */
	private int threshold;
	private int distance;

	/**
	 * This constructor does no validation, so the name stays null until it is set.
	 */
	public ProjectData() {
	}

	/**
	 * Creates a new Project with the specified name.
	 *
	 * @param name name of the new Project.
	 */
	public ProjectData(final String name) 
	{
		// Null or "" is rejected, but a blank name such as " " is accepted.
		if (ObjectUtils.isEmpty(name)) {
			throw new IllegalArgumentException("A Project name is required");
		}
		
		this.name = name;
	}

	/**
	 * Creates a new Project with the specified name.
	 *
	 * @param id project id
	 * @param name   name of the project.
	 */
	public ProjectData(final String id, final String name) 
	{
		// The name check runs first, so an invalid name throws before the id is stored.
		this(name);
		this.id = id;
	}

	/**
	 * Creates a new Project with the specified parameters.
	 *
	 * @param id                      the project id.
	 * @param name                    the name of the project.
	 * @param usePositionalInformationForClassification boolean flag that indicates whether or not coordinates should be used as inputs when learning.
	 * @param useUTF8 feature flag to use UTF8 or ISO-8859-1 charset
	 */
	public ProjectData(final String id, final String name, final boolean usePositionalInformationForClassification, final boolean useUTF8)		
	{
		// Same order as above: the name is validated before the id and flags are assigned.
		this(name);
		this.id = id;
		this.usePositionalInformationForClassification = usePositionalInformationForClassification;
		this.useUTF8 = useUTF8;
	}

	/**
	 * Returns the id for this Project.
	 *
	 * @return id
	 */
	public String getId() 
	{
		return id;
	}

	/**
	 * Returns the date and time of the last learning for this Project.
	 *
	 * @return the date and time, as a {@code Date}, of the last learning operation.
	 */
	public Date getLastLearnedAt() {
		return lastLearnedAt;
	}

	/**
	 * Returns the date and time at which the last modification occurred to the characteristics of this Project (including the name).
	 *
	 * @return a {@code Date} that indicates when the project's characteristics were last modified.
	 */
	public Date getLastModifiedAt() {
		return lastModifiedAt;
	}

	/**
	 * Returns the name of this Project.
	 *
	 * @return name of the project.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Indicates whether this project uses positional information during learning and classification.
	 *
	 * @return true if positional information is used during learning and classification.
	 */
	public boolean isUsePositionalInformationForClassification() {
		return usePositionalInformationForClassification;
	}

	public boolean isUseUTF8() 
	{
		return useUTF8;
	}

	/**
	 * Sets the ID on this Project.
	 *
	 * @param id the new ID.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Sets the date and time at which this Project was last learned
	 *
	 * @param lastLearnedAt the new last-learned date and time
	 */
	public void setLastLearnedAt(Date lastLearnedAt) {
		this.lastLearnedAt = lastLearnedAt;
	}

	/**
	 * Sets the last-modified date and time.
	 *
	 * @param lastModifiedAt the new date and time
	 */
	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	/**
	 * Sets the name for this Project.
	 *
	 * @param name                    the new project name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Changes the setting that controls whether this project uses positional information during learning and classification.
	 *
	 * @param usePositionalInformationForClassification true to use positional information.
	 */

	public void setUsePositionalInformationForClassification(boolean usePositionalInformationForClassification) {
		this.usePositionalInformationForClassification = usePositionalInformationForClassification;
	}

	public void setUseUTF8(boolean useUTF8) {
		this.useUTF8 = useUTF8;
	}

    /**
     * The value is stored and returned exactly as given, without any check.
     */
    public String getUseClassificationParam() {
        return useClassificationParam;
    }

    public void setUseClassificationParam(String useClassificationParam) {
        this.useClassificationParam = useClassificationParam;
    }

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
