package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.db.mapping.Entity;

/** Base class of the entities with a generated numeric id. Entities are
 * compared by the id when both have one.
 *
 */
public abstract class AbstractBaseEntity implements Entity {

    /**
     * Null until the entity is saved. hashCode moves from 0 to the id's hash once it is set: for
     * example, 0 before saving and 42 after id 42 is assigned.
     */
    private Long id; // generated primary key

    /** Gets value of the primary key
     * @return the id or <code>null</code> if the entity was not saved yet
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /** Whether the primary key is known.
     * @return <code>true</code> if the id is set
     */
    public boolean isIdSet() {
        return getId() != null;
    }

    /** Whether both entities have an id and the ids are equal.
     * @param other the entity to compare with
     * @return <code>true</code> if both ids are set and equal
     */
    public boolean equalsById(AbstractBaseEntity other) {
        if (other == null) {
            return false;
        }
        Long thisId = getId();
        Long otherId = other.getId();
        // A null or unsaved side always gives false, even when comparing an instance with itself.
        return thisId != null && otherId != null && thisId.equals(otherId);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // entities without an id get a constant, subclasses add their fields
        return isIdSet() ? getId().hashCode() : 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AbstractBaseEntity))
            return false;
        AbstractBaseEntity other = (AbstractBaseEntity) obj;

        // getEntityClass() is answered by the entity itself, also through a Hibernate proxy
        if (getEntityClass() != other.getEntityClass())
            return false;

        // different ids mean different entities
        if (this.isIdSet() && other.isIdSet())
            return getId().equals(other.getId());
        // When either id is missing, any two entities of the same entity class are equal at this
        // level. Subclasses add their own field checks.
        return true;
    }

    /* (non-Javadoc)
     * @see com.ixretia.policy.db.mapping.Entity#getPrimaryKeyAsString()
     */
    public String getPrimaryKeyAsString() {
        Long primaryKey = getId();
        // Unsaved entities give null, not an empty string.
        return (primaryKey == null) ? null : primaryKey.toString();
    }
}
