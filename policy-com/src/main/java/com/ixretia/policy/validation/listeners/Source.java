package com.ixretia.policy.validation.listeners;

import java.util.Date;

import org.ixretia.xml.DOMHelper;

/**
 * One entry of the resources list of the XML validation report: a validated source,
 * technical policy, assertion or business policy.
 */
public class Source {

    private String id;

    private String xlink;

    private String role;

    private String name;

    private String path;

    private String artifact;

    private String revision;

    private Date modificationTime;

    /**
     * Defaults to false until setReferenced is called.
     */
    private boolean referenced;

    /**
     * Constructor.
     *
     * @param id identifier of the entry within the report
     */
    public Source(String id) {
        // Only the id is set here. All other fields stay null until their setters are called.
        this.id = id;
    }

    /**
     * @return identifier of the entry within the report
     */
    public String getId() {
        return id;
    }

    /**
     * @param id identifier of the entry within the report
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return URI of the resource (the xlink:href of the entry)
     */
    public String getXlink() {
        return xlink;
    }

    /**
     * @param xlink URI of the resource (the xlink:href of the entry)
     */
    public void setXlink(String xlink) {
        this.xlink = xlink;
    }

    /**
     * @return role of the resource: "SOURCE", "TP", "ASSERTION" or "BP"
     */
    public String getRole() {
        return role;
    }

    /**
     * @param role role of the resource: "SOURCE", "TP", "ASSERTION" or "BP"
     */
    public void setRole(String role) {
        this.role = role;
    }

    /**
     * @return name of the resource
     */
    public String getName() {
        return name;
    }

    /**
     * @param name name of the resource
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return repository path of the resource
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path repository path of the resource
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return artifact type of the resource
     */
    public String getArtifact() {
        return artifact;
    }

    /**
     * @param artifact artifact type of the resource
     */
    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    /**
     * @return revision of the resource
     */
    public String getRevision() {
        return revision;
    }

    /**
     * @param revision revision of the resource
     */
    public void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * @return modification time as xs:dateTime, or null when unknown
     */
    public String getModificationTime() {
        // The value is formatted on each read. An unset time stays null instead of being
        // formatted.
        return modificationTime == null ? null : DOMHelper.date2xml(modificationTime);
    }

    /**
     * @param modificationTime modification time, may be null
     */
    public void setModificationTime(Date modificationTime) {
        // A copy is stored, so later changes to the caller's Date do not alter this entry.
        this.modificationTime = modificationTime == null ? null : new Date(modificationTime.getTime());
    }

    /**
     * @return true for a technical policy referenced by another technical policy
     */
    public boolean isReferenced() {
        return referenced;
    }

    /**
     * @param referenced true for a technical policy referenced by another technical policy
     */
    public void setReferenced(boolean referenced) {
        this.referenced = referenced;
    }
}
