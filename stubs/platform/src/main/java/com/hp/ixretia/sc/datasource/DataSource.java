/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource): a search over the repository's artifacts.
 */
package com.hp.ixretia.sc.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.hp.ixretia.repository.RepositoryService;
import com.hp.ixretia.repository.command.FindCommand;
import com.hp.ixretia.repository.criteria.filtering.PropertyFilter;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.exceptions.InvalidPropertyException;
import com.hp.ixretia.sc.datasource.filter.CustomFilterDescriptor;
import com.hp.ixretia.sc.datasource.filter.ValueCondition;

/**
 * A saved search: the artifacts (not deleted) that pass every filter, one row per artifact with the
 * columns asked for. The filter <code>artifactType</code> compares the type name, any other filter the
 * text of the property it names. A column expression <code>a.X</code> gives the property X;
 * <code>a._uuid</code> the UUID.
 */
public class DataSource {

    public static final String ARTIFACT_TYPE = "artifactType";

    private final RepositoryService repositoryService;

    private final List<Filter<String>> filters = new ArrayList<Filter<String>>();

    private Column[] columns = new Column[0];

    public DataSource(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    /**
     * @param kind the kind of filter, <code>custom</code>
     * @return a new descriptor of that kind
     */
    public Object createFilterDescriptor(String kind) {
        if (!"custom".equals(kind)) {
            throw new IllegalArgumentException(kind);
        }
        return new CustomFilterDescriptor();
    }

    /**
     * @return the filter of that name, null when there is none
     */
    public Filter<String> findFilter(CustomFilterDescriptor descriptor) {
        for (Filter<String> filter : filters) {
            if (filter.getDescriptor().getName().equals(descriptor.getName())) {
                return filter;
            }
        }
        return null;
    }

    public Filter<String> createFilter(CustomFilterDescriptor descriptor) {
        return new Filter<String>(descriptor);
    }

    public void addFilter(Filter<String> filter) {
        filters.add(filter);
    }

    public List<Filter<String>> getFilters() {
        return filters;
    }

    public ResultSet getResult(Paginator paginator) {
        FindCommand find = new FindCommand("artifactBase", new PropertyFilter("_deleted", false));
        List<ResultRow> rows = new ArrayList<ResultRow>();
        for (ArtifactBase artifact : repositoryService.findArtifacts(find)) {
            if (accept(artifact)) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (Column column : columns) {
                    String property = column.getExpression().substring(column.getExpression().indexOf('.') + 1);
                    row.put(column.getId(), "_uuid".equals(property) ? artifact.get_uuid() : text(artifact, property));
                }
                rows.add(new ResultRow(row));
            }
        }
        int from = Math.min(rows.size(), paginator.getFirst());
        return new ResultSet(rows.subList(from, (int) Math.min(rows.size(), (long) from + paginator.getMax())));
    }

    private boolean accept(ArtifactBase artifact) {
        for (Filter<String> filter : filters) {
            String name = filter.getDescriptor().getName();
            String value = ARTIFACT_TYPE.equals(name) ? artifact.get_artifactSdmName() : text(artifact, name);
            boolean any = false;
            for (ValueCondition<String> condition : filter.getValues()) {
                any |= condition.getValue().equals(value);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static String text(ArtifactBase artifact, String property) {
        try {
            return artifact.getStringProperty(property);
        } catch (InvalidPropertyException e) {
            return null;
        }
    }
}
