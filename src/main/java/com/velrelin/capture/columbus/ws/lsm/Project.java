/*
 * Carries one project's identity, timestamps and classification settings as a JAXB root element
 * named "Project". Constructors that take a name reject a null or empty one, while the no-argument
 * constructor, used for unmarshalling, leaves every field at its default. Threshold and distance
 * stay null until their setters run.
 */
package com.velrelin.capture.columbus.ws.lsm;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Columbus project representation.
 */
@XmlRootElement(name = "Project")
public class Project {
    /**
     * Left null by the name-only constructor and by the no-argument constructor.
     */
    private String id;
    private String name;
    private Date lastModifiedAt;
    private Date lastLearnedAt;
    private boolean usePositionalInformationForClassification = false;
    private boolean useUTF8 = false;
    /**
     * Null by default, unlike the "Y" default that the service applies to the same query
     * parameter.
     */
    private String useClassificationParameter;
    /**
     * Boxed, so a new Project reports null here; the int setters can later fill it but cannot set
     * it back to null.
     */
    private Integer threshold;
    private Integer distance;

    /**
     * Skips the name check, so name starts null; JAXB needs a no-argument constructor to
     * unmarshal.
     */
    public Project() {}

    public Project(String name) {
        // ObjectUtils.isEmpty is true for null or "", so those throw, but a name of "  " passes.
        if (ObjectUtils.isEmpty(name)) throw new IllegalArgumentException("A Project name is required");
        this.name = name;
    }

    public Project(String id, String name) {
        // The name is checked before id is assigned, so a bad name throws before any field is set.
        this(name);
        this.id = id;
    }

    public Project(String id, String name, boolean usePositionalInformationForClassification, boolean useUTF8) {
        this(name);
        this.id = id;
        this.usePositionalInformationForClassification = usePositionalInformationForClassification;
        this.useUTF8 = useUTF8;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseClassificationParameter() {
        return useClassificationParameter;
    }

    public void setUseClassificationParameter(String useClassificationParameter) {
        this.useClassificationParameter = useClassificationParameter;
    }

    public Integer getThreshold() {
        return threshold;
    }

    /**
     * The int argument is autoboxed into the Integer field.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public Date getLastLearnedAt() {
        return lastLearnedAt;
    }

    public void setLastLearnedAt(Date lastLearnedAt) {
        this.lastLearnedAt = lastLearnedAt;
    }

    public Date getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(Date lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public boolean isUsePositionalInformationForClassification() {
        return usePositionalInformationForClassification;
    }

    public void setUsePositionalInformationForClassification(
            boolean usePositionalInformationForClassification) {
        this.usePositionalInformationForClassification = usePositionalInformationForClassification;
    }

    public boolean isUseUTF8() {
        return useUTF8;
    }

    public void setUseUTF8(boolean useUTF8) {
        this.useUTF8 = useUTF8;
    }

    /**
     * Includes every field; unset ones print as "null".
     */
    @Override
    public String toString() {
        return "Project [id=" + id + ", name=" + name + ", lastModifiedAt=" + lastModifiedAt + ", lastLearnedAt="
                + lastLearnedAt + ", usePositionalInformationForClassification="
                + usePositionalInformationForClassification + ", useUTF8=" + useUTF8 + ", useClassificationParameter="
                + useClassificationParameter + ", threshold=" + threshold + ", distance=" + distance + "]";
    }
}
