package com.ixretia.policy.validation.dbreport.persistence.mapping;

/** Abstract class for resources used in lifecycle or in task. Contains foreign
 * keys to resources.
 *
 */
public abstract class AbstractUsedResources extends AbstractBaseEntity {

    /**
     * Foreign key to the resources table. Together with revision and validationRole, it decides
     * equality and hash for entities without a matching id.
     */
    private Resources resource; // FK to resources table

    private int validationRole; // source or target
    
    private Integer revision;
    
    /**
     * Not used by equals or hashCode, so a change in modification time alone never makes two
     * entries unequal.
     */
    private Long lastModificationTime;

    /** Gets time last modification of Resource.
     * @return the time last modification
     */
    public Long getLastModificationTime() {
        return lastModificationTime;
    }


    /**
     * @param lastModificationTime the lastModificationTime to set
     */
    public void setLastModificationTime(Long lastModificationTime) {
        this.lastModificationTime = lastModificationTime;
    }


    /** Gets value of the resource
     * @return the resource
     */
    public Resources getResource() {
        return resource;
    }


    /**
     * @param resource the resource to set
     */
    public void setResource(Resources resource) {
        this.resource = resource;
    }


    /** Gets value of the revision
     * @return the revision
     */
    public Integer getRevision() {
        return revision;
    }


    /**
     * @param revision the revision to set
     */
    public void setRevision(Integer revision) {
        this.revision = revision;
    }


    /**
     * @return Role of used resource, source or target
     */
    public int getValidationRole() {
        return validationRole;
    }


    /**
     * @param validationRole
     */
    public void setValidationRole(int validationRole) {
        this.validationRole = validationRole;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        
        // entities with an id are hashed by id only
        if(this.isIdSet())
            return result;
        
        // Reached only when no id is set. The hash then mixes in resource, revision and role, the
        // same fields equals compares after the id check.
        result = prime * result + ((resource == null) ? 0 : resource.hashCode());
        result = prime * result + ((revision == null) ? 0 : revision.hashCode());
        result = prime * result + validationRole;
        return result;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The cast relies on super.equals having returned true for obj.
        AbstractUsedResources other = (AbstractUsedResources) obj;
        
        // equal ids are enough
        if(this.equalsById(other))
            return true;
        
        // Null-tolerant comparison: two null resources count as equal, and a null against a
        // non-null does not.
        if (resource == null) {
            if (other.resource != null)
                return false;
        } else if (!resource.equals(other.resource))
            return false;
        if (revision == null) {
            if (other.revision != null)
                return false;
        } else if (!revision.equals(other.revision))
            return false;
        if (validationRole != other.validationRole)
            return false;
        return true;
    }
}
