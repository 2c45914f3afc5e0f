package com.ixretia.policy.db.platform;

import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.rdbms.RdbFactory;
import com.ixretia.platform.rdbms.design.mapping.XmlToRdbModelResolver;
import com.ixretia.platform.rdbms.runtime.serialization.TableNode;
import com.ixretia.platform.sdm.xsd.ArtifactDescriptor;
import com.ixretia.platform.sdm.xsd.Property;
import com.ixretia.platform.sdm.xsd.PropertyDescriptor;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.platform.ClientExceptionCodes;
import org.ixretia.policy.localization.L10n;

/**
 * Extends the resource query with a join to the assertion QName column and an equality condition
 * on the requested template names. Each row is fetched as a ResourceEntryWithQName.
 */
public class SearchAssertionsQueryBuilder extends ResourceQueryBuilder {

    private static final Log cat = LogFactory.getLog(SearchAssertionsQueryBuilder.class);

    private static final ResourcePathFetcher pathWithQNameFetcher = new ResourcePathWithQNameFetcher();

    private SearchAssertionsParameters parameters;

    /**
     * Default constructor.
     * @param parameters  the instance of SearchAssertionsParameters holder object
     *
     * @exception RepositoryException Thrown if any error occurs.
     */
    public SearchAssertionsQueryBuilder(SearchAssertionsParameters parameters)
                        throws RepositoryException {
        this.parameters = parameters;
        // The fetcher is shared by all instances. It reads the QName from result column 4, which
        // buildQuery appends.
        setFetcher(pathWithQNameFetcher);
    }


    /**
     * Builds the query.
     *
     * @param sqlSelect  the <code>StrinfBuffer</code> with preconfigured SQL SELECT statement (only feed by additional
     *                   statements, don't try to clear the buffer.
     * @param sqlWhere   the <code>StrinfBuffer</code> with preconfigured SQL WHERE statement (only feed by additional
     *                   statements, don't try to clear the buffer.
     * @param joinHolder  the <code>JoinHolder</code> with preconfigured informations about SQL FROM statement (only feed by additional
     *                   statements, don't try to clear the buffer.
     * @exception RdbmsCoreException is thrown if any technical error with RDBMS occure
     */
    protected void buildQuery(StringBuffer sqlSelect, StringBuffer sqlWhere, JoinHolder joinHolder)
            throws RepositoryException, RdbmsCoreException {

        Map templateNamesMap = parameters.getTemplateNamesMap();

        // With no map held, the query is left exactly as preconfigured.
        if (templateNamesMap == null) return; // no policies are searched

        ArtifactDescriptor artifactDescriptor = Helper.findArtifactDescriptorForLocalName(sdm, Constants.Element.ASSERTION_ARTIFACT.getLocalPart());

        if(artifactDescriptor == null) {
            String err = new L10n("assertion.couldnot-find-artifact-descriptor")
                                .arg(Constants.Element.ASSERTION_ARTIFACT.getLocalPart())
                                .getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }

        // A relation property is rejected. Only a plain property has the single column that the
        // condition and select below refer to.
        PropertyDescriptor propertyDescriptor = Helper.findPropertyDescriptorForQName(sdm, Constants.Element.ASSERTION_QNAME_PROPERTY);
        
        // Check if it is relation property
        if (propertyDescriptor.getRelationship() != null) {
            String err = new L10n("assertion.relation-type-property-is-not-supported")
                                .arg(Constants.Element.ASSERTION_QNAME_PROPERTY.getLocalPart())
                                .getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }

        Property property = Helper.getPropertyFromUri(sdm, artifactDescriptor, propertyDescriptor.getUri());
        // check if the property is defined on the artifact type
        if (property == null) {
            String err = new L10n("assertion.property-is-not-defined-for-artifact-type")
                                .arg(Constants.Element.ASSERTION_QNAME_PROPERTY.getLocalPart())
                                .arg(artifactDescriptor.getElement().getLocalName())
                                .getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }

        XmlToRdbModelResolver xml2rdbResolver = RdbFactory.getRdbRuntimeRepository().getXmlToRdbModelResolver();

        XmlToRdbModelResolver.ResolveResult propertyLocation = getPropertyLocation(artifactDescriptor, propertyDescriptor,
                                                                property, Constants.Element.ASSERTION_QNAME_PROPERTY, xml2rdbResolver);

        TableNode[] tables = getTableNodesAsArray(propertyLocation.leafTableNode);

        addTablesToJoin(tables, joinHolder, JoinHolder.INNER_JOIN, false);

        String columnName = propertyLocation.columnName;
        // The column is qualified with the alias of tables[0], so the WHERE condition and the
        // extra select column address the same joined table.
        String lastTableAlias = joinHolder.getAlias(tables[0].getTableName());

        // Only the map keys ("{namespace}localname" strings) are matched here. The ifNewerThan
        // timestamps held as map values are not used by this query.
        Helper.sqlAppendEqualsCondition(sqlWhere, lastTableAlias, columnName, templateNamesMap.keySet(),
                                        false, false, false);

        // Appended last, so it becomes result column 4. fetchRow depends on this position, so
        // nothing may be appended to the select before it.
        sqlSelect.append(',').append(lastTableAlias).append('.').append(columnName);
    }


    /**
     * The Fetcher binded to this builder and implements row data fetching to ResourceEntryWithQName object.
     */
    protected static class ResourcePathWithQNameFetcher extends ResourcePathFetcher {

        /**
         * Columns 2 and 3 hold revision and revision timestamp from the preconfigured select.
         * Column 4 is the QName column added in buildQuery.
         */
        public Object fetchRow(ResultSet rs) throws SQLException, IOException, RepositoryException {
            return new ResourceEntryWithQName(parsePath(rs), rs.getInt(2), rs.getLong(3), rs.getString(4));
        }
    }


    /**
     * The Resource entry containing informations about returned resource from search assertion method.
     */
    public static class ResourceEntryWithQName extends ResourceEntry {
        private String qname;

        ResourceEntryWithQName(String path, int revision, long revisionTimestamp, String qname) {
            super(path, revision, revisionTimestamp);
            this.qname = qname;
        }

        public String getQname() {
            return qname;
        }
    }
}
