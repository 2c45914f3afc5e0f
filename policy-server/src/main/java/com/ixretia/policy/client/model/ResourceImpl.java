package com.ixretia.policy.client.model;

import java.util.Date;

import org.ixretia.policy.client.model.Resource;

/**
 * A resource of a validation, read from the database.
 */
public class ResourceImpl implements Resource {

    /**
     * All fields are final and set once in the constructor.
     */
    private final String url;

    private final String name;

    private final Role role;

    /**
     * @param id the database id
     * @param url the URL
     * @param uuid the repository UUID, null for a resource outside the repository
     * @param name the name
     * @param revision the revision validated, null when unknown
     * @param role the part it played
     * @param lastModified when it was last changed, null when unknown
     */
    public ResourceImpl(String id, String url, String uuid, String name, Long revision, Role role, Date lastModified) {
        this.url = url;
        this.name = name;
        this.role = role;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public Role getRole() {
        return role;
    }
}
