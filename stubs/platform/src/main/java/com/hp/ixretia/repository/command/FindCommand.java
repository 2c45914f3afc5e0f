/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.command).
 */
package com.hp.ixretia.repository.command;

import com.hp.ixretia.persistence.dao.selection.Pagination;
import com.hp.ixretia.repository.criteria.filtering.ArtifactFilter;
import com.hp.ixretia.repository.criteria.ordering.ArtifactOrderer;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;

/**
 * A search for artifacts of a type: filter, order and page.
 */
public class FindCommand {

    private final String sdmName;

    private ArtifactFilter filter;

    private ArtifactPartSelector artifactPartSelector = ArtifactPartSelector.ALL_PROPERTIES;

    private Pagination paging;

    private ArtifactOrderer order;

    public FindCommand(String sdmName) {
        this.sdmName = sdmName;
    }

    public FindCommand(String sdmName, ArtifactFilter filter) {
        this.sdmName = sdmName;
        this.filter = filter;
    }

    public String getSdmName() {
        return sdmName;
    }

    public ArtifactFilter getFilter() {
        return filter;
    }

    public void setFilter(ArtifactFilter filter) {
        this.filter = filter;
    }

    public void setArtifactPartSelector(ArtifactPartSelector artifactPartSelector) {
        this.artifactPartSelector = artifactPartSelector;
    }

    public Pagination getPaging() {
        return paging;
    }

    public void setPaging(Pagination paging) {
        this.paging = paging;
    }

    public ArtifactOrderer getOrder() {
        return order;
    }

    public void setOrder(ArtifactOrderer order) {
        this.order = order;
    }
}
