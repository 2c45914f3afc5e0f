package com.ixretia.policy.db.platform;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.rdbms.RdbFactory;
import com.ixretia.platform.rdbms.design.mapping.XmlToRdbModelResolver;
import com.ixretia.platform.rdbms.runtime.DbConstants;
import com.ixretia.platform.rdbms.runtime.impl.TypeHelper;
import com.ixretia.platform.rdbms.runtime.query.Fetcher;
import com.ixretia.platform.rdbms.runtime.query.SingleQuery;
import com.ixretia.platform.rdbms.runtime.serialization.TableNode;
import com.ixretia.platform.sdm.SdmReflection;
import com.ixretia.platform.sdm.xsd.ArtifactDescriptor;
import com.ixretia.platform.sdm.xsd.Property;
import com.ixretia.platform.sdm.xsd.PropertyDescriptor;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.platform.ClientExceptionCodes;
import org.ixretia.policy.localization.L10n;

public abstract class ResourceQueryBuilder implements DbConstants {

    private static final Log cat = LogFactory.getLog(ResourceQueryBuilder.class);

    /**
     * One instance is shared by all builders that have no fetcher of their own.
     */
    private static final ResourcePathFetcher defaultFetcher = new ResourcePathFetcher();
    
    protected static final String REV_POSTFIX = "_Rev";

    protected static final String SQL_AND = " AND ";
    protected static final String SQL_OR = " OR ";
    
    /**
     * The fetcher used to create {@link ResourceEntry} fetched
     * from the {@link ResultSet}
     */
    private Fetcher fetcher = null;

    /**
     *   The buffer holding sql select statement - must be modified form buildQuery() method
     */
    private StringBuffer sqlSelectBuffer;

    /**
     *  The buffer holding sql where statement - must be modified form buildQuery() method
     */
    private StringBuffer sqlWhereBuffer;

    /**
     *  The JoinHolder class holding informations about tables - must be modified form buildQuery() method
     */
    private JoinHolder sqlJoinHolder;

    /**
     *  The SQL query up to the access filter, built once on the first call of getQuery()
     */
    private String builtQueryString = null;

    /**
     * The name of table with resources
     */
    protected String resourceTableName;
    /**
     * The alias name of table with resources
     */
    protected String resourceTableAlias;
    /**
     * The SDM reflection interface.
     */
    protected SdmReflection sdm = SdmReflection.getInstance();

    /**
     * Default constructor.
     */
    public ResourceQueryBuilder() throws RepositoryException {
        sqlSelectBuffer = new StringBuffer();
        // Sized to half of the 4096 characters reserved for the full query in getQuery().
        sqlWhereBuffer = new StringBuffer(2048); // half of top query size
        sqlJoinHolder = new JoinHolder();
        
        resourceTableName = "ry_resource";

        // The root alias qualifies every resource column in the SELECT, WHERE and GROUP BY
        // clauses.
        resourceTableAlias = sqlJoinHolder.setRootTable(resourceTableName);

		// The three columns and their order match what ResourcePathFetcher reads: column 1 is the
		// path, 2 the revision number and 3 the revision timestamp. Columns a subclass adds come
		// after these, and the whole list is also reused as the GROUP BY list in getQuery().
		sqlSelectBuffer.append(resourceTableAlias).append('.').append("m_path").append(',');
        sqlSelectBuffer.append(resourceTableAlias).append('.').append("m_revision_number").append(',');
        sqlSelectBuffer.append(resourceTableAlias).append('.').append("m_revision_timestamp");
    }

    /**
     * Builds the query. Implementation of this method are reponsible for build query.
     * @param sqlSelect  the <code>StrinfBuffer</code> with preconfigured SQL SELECT statement (only feed by additional
     *                   statements, don't try to clear the buffer.
     * @param sqlWhere   the <code>StrinfBuffer</code> with preconfigured SQL WHERE statement (only feed by additional
     *                   statements, don't try to clear the buffer.
     * @param joinHolder  the <code>JoinHolder</code> with preconfigured informations about SQL FROM statement (only feed by additional
     *                   statements, don't try to clear the buffer.
     * @exception RdbmsCoreException is thrown if any technical error with RDBMS occure
     */
    protected abstract void buildQuery(StringBuffer sqlSelect, StringBuffer sqlWhere, JoinHolder joinHolder)
            throws RepositoryException, RdbmsCoreException;


    /**
     * Gets the sql query. It also enhance builded queries by required statement, like deleted flag, access
     * filter, join conditions etc.
     * @return a <code>SingleQuery</code> inteface to query
     * @exception RepositoryException is thrown if any error with repository occure
     * @exception RdbmsCoreException is thrown if any technical error with RDBMS occure
     */
    public final SingleQuery getQuery(SecurityContext securityContext) throws RepositoryException, RdbmsCoreException {
        // buildQuery() appends to the shared buffers and join holder, so it must run only once per
        // builder. A second run would add its clauses again. Only the caller-dependent access
        // filter is added on every call.
        if (builtQueryString == null) { // do not build query again
            // do build specific query
            buildQuery(sqlSelectBuffer, sqlWhereBuffer, sqlJoinHolder);

            StringBuffer sql = new StringBuffer(4096);
            sql.append("SELECT ").append(sqlSelectBuffer); // requested columns to select

            // From operation
            sql.append(" FROM ").append(sqlJoinHolder.getFromStatement());

            // do Where expression
            sql.append(" WHERE ").append('(').append(sqlWhereBuffer).append(')'); // built where clause from user

            // The subclass WHERE clause is wrapped in parentheses above, so an OR inside it cannot
            // absorb the join conditions and the deleted flag added after it.
            sql.append(sqlJoinHolder.getWhereStatement(true)); // do added join conditions

            // Resources flagged as deleted are always excluded, whatever the subclass condition
            // is.
            sql.append(SQL_AND);
            sql.append(resourceTableAlias).append('.').append("m_deleted");
            sql.append('=').append(TypeHelper.bool2Char(false));

            builtQueryString = sql.toString();
        }
        // This works on a copy so that builtQueryString never contains one caller's access filter.
        // It stays reusable for the next security context.
        StringBuffer sql = new StringBuffer(builtQueryString);

        // add where statetement for access filter of this caller
        sql.append(sqlJoinHolder.getAccessFilter(securityContext));

        // This groups by every selected column, which makes each row distinct. Joins to
        // multiple-valued property tables would otherwise return the same resource once per
        // matching value.
        sql.append(" GROUP BY ").append(sqlSelectBuffer);

        if (cat.isDebugEnabled()) {
            cat.debug("SQL: " + sql);
        }

        // A builder without its own fetcher shares defaultFetcher, which has no state of its own.
        return new SingleQuery(sql.toString(), null, fetcher!=null ? fetcher : defaultFetcher);
    }


    /****************************
     *  ADDITIONAL BUILD HELPERS  *
     ****************************/

    public void setFetcher(Fetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Gets the resource location, where to store the specified property, represents the <code>propertyQName</code>
     * @param artifactDescriptor         the <code>ArtifactDescriptor</code> defines the artifact, in which we need to resolve
     *                                   property placement
     * @param propertyDescriptor         the <code>PropertyDescriptor</code> defines the property, which tables to we need to
     *                                   resolve. This value is not required, must be <code>null</code> wiht <code>property</code>
     * @param property                   the <code>Property</code> defines the property, which tables to we need to
     *                                   resolve. This value is not required, must be <code>null</code> wiht <code>propertyDescriptor</code>
     * @param propertyQName              the qname of property to resolve
     * @param xml2rdbResolver            the <code>XmlToRdbModelResolver</code> used for resovles tables from XML model to RDB modelrepresents the <code>propertyQName</code>
     * @return the <code>ResolveResult</code> represents the result of resolving
     */
    protected XmlToRdbModelResolver.ResolveResult getPropertyLocation(ArtifactDescriptor artifactDescriptor,
                                       PropertyDescriptor propertyDescriptor, Property property, QName propertyQName, XmlToRdbModelResolver xml2rdbResolver) {

        QName[] propertyPath = Helper.getPropertyQNamePath(property, propertyDescriptor, propertyQName);

        QName artifactQName = Helper.getArtifactQName(artifactDescriptor);

        return xml2rdbResolver.resolveArtifactPropertyLocation(artifactQName, propertyPath);
    }

    /**
     * Get all tables represents as <code>TableNode</code> interface and them as unic array
     * @param leafTableNode                  the <code>TableNode</code> from witch the returned array is start - this
     *                                       parameter is not reverved.
     * @return an array of TableNodes represents the delimited table graph (all elements nested into the 'leafTableNode'
     *         node and still by up connected 'resource' table.
     */
    protected TableNode[] getTableNodesAsArray(TableNode leafTableNode) {
        List<TableNode> tableArray = new ArrayList<TableNode>();

        // All property nodes are on other tables
        for(TableNode table = leafTableNode; table != null; table = table.getParentNode()) {
            tableArray.add(table);
        }
        // The resource table is appended as the top of the chain. The array is ordered leaf first
        // and resource table last, and callers rely on tables[0] being the leaf.
        tableArray.add(new TableNode(resourceTableName, "id", "id", null));

        // Transform table array to prop of Node array
        return tableArray.toArray(new TableNode[tableArray.size()]);
    }
    
    /**
     * Adds tables to the join
     * @param tables                  the array of <code>TableNode</code>s defines the tables to join
     * @param joinHolder         the <code>JoinHolder</code> is the object which the joined table are add to. This holder must have set up root
     *                           table.
     * @param joinType                joinType required joining table
     * @param revTables          true if use XXX_Rev tables
     * @exception RdbmsCoreException is thrown if any technical error with RDBMS occure
     */
    protected void addTablesToJoin(TableNode[] tables, JoinHolder joinHolder, short joinType, boolean revTables) 
            throws RdbmsCoreException {
    	
        // The last element is the resource table, which is already the root of the join holder, so
        // the loop starts one element before it. It walks toward the leaf so that each parent is
        // joined before its child looks up the parent's alias. For example, with [leaf, mid,
        // ry_resource], i=1 joins mid to ry_resource and then i=0 joins leaf to mid.
        for (int i=tables.length-2; i>=0; i--) {

            String tableName = (revTables) ? tables[i].getTableName() + REV_POSTFIX : tables[i].getTableName();
            // For the table directly under the resource table, the foreign key column name is
            // taken from the appended resource node instead of the child node.
            String fkColumn = (i == tables.length-2) ? tables[i+1].getFkColumnName() : tables[i].getFkColumnName();
            String pkColumn = tables[i+1].getPkColumnName();
            String parentTableName = (revTables) ? tables[i+1].getTableName() + REV_POSTFIX : tables[i+1].getTableName();

            String filterColName = tables[i].getDiscriminatorColumnName();
            String filterColValue = TypeHelper.quote(tables[i].getDiscriminatorColumnValue(), true);

            joinHolder.join(tableName, fkColumn, pkColumn, joinHolder.getAlias(parentTableName), filterColName, filterColValue, joinType);
        }
    }
    
    /**
     * Adds property condition into the joining table beaues we need to search by its 
     * property values.
     *
     * @param artifactDescriptor         the <code>ArtifactDescriptor</code> defines the artifact, in which we need to resolve
     *                                   property placement
     * @param propertyQName              the QName of the property which is required search parameter
     * @param values                     the set of values of required property (condition is taking as OR condition
     *                                   so the propertyQName must be equals to any of this values)
     * @param joinHolder            the <code>JoinHolder</code> is the object which the joined table are add to. This
     *                              holder must have set up root table.
     * @param sqlWhere                   the buffer of SQL WHERE clause where to add this property value condition.
     * @param negated                    <code>true</code> in case condition must be logicaly negated
     * @param startWithAnd               if <code>true</code> than the and contator aka. " AND " is prepend to the filter condition.
     */
    protected void addPropertyCondition(ArtifactDescriptor artifactDescriptor, QName propertyQName, Set<String> values,
                                        JoinHolder joinHolder, StringBuffer sqlWhere,
                                        boolean negated, boolean startWithAnd) throws RepositoryException, RdbmsCoreException {

        XmlToRdbModelResolver xml2rdbResolver = RdbFactory.getRdbRuntimeRepository().getXmlToRdbModelResolver();

        PropertyDescriptor propertyDescriptor = Helper.findPropertyDescriptorForQName(sdm, propertyQName);
        
        // Check if it is relation property
        if (propertyDescriptor.getRelationship() != null) {
            String err = new L10n("resource-query.relation-type-isnot-supported")
                                .arg(propertyQName.getLocalPart())
                                .getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }

        Property property = Helper.getPropertyFromUri(sdm, artifactDescriptor, propertyDescriptor.getUri());
        // This also fails before anything is added to the join holder or to sqlWhere.
        if (property == null) {
            String err = new L10n("resource-query.property-isnot-defined")
                                .arg(propertyQName.getLocalPart())
                                .arg(artifactDescriptor.getElement().getLocalName())
                                .getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }
        
        XmlToRdbModelResolver.ResolveResult propertyLocation = getPropertyLocation(artifactDescriptor, propertyDescriptor, property, propertyQName, xml2rdbResolver);
        TableNode[] tables = getTableNodesAsArray(propertyLocation.leafTableNode);

        // Multiple-valued properties are outer joined, so resources with no value still produce a
        // row with NULL columns. The negated case below depends on those NULL rows.
        boolean isMultiple = "multiple".equals(property.getCardinality());

        short joinType = (isMultiple) ? JoinHolder.LEFT_OUTER_JOIN : JoinHolder.INNER_JOIN;
        addTablesToJoin(tables, joinHolder, joinType, false);

        String columnName = propertyLocation.columnName;
        // The value column sits in the leaf table, which is tables[0].
        String lastTableName = tables[0].getTableName();
        String lastTableAlias = joinHolder.getAlias(lastTableName);

        // For a negated multiple-valued property, the values go into the ON condition of the outer
        // join and the WHERE clause keeps only rows where the joined column IS NULL. The result is
        // resources for which no row matches any of the values, including resources without the
        // property. A NOT in the WHERE clause would instead keep a resource as soon as one of its
        // other values differed.
        if (isMultiple && negated) {
            // Add it to the left join condition in case of multiproperty.
            // Can be used also to support multiproperty ORs where we need to explicitly tell all values in query.
            // But The multiproperty works as AND by default, so if we define more values here, like e.g.
            // GET PREFIX $some_prefix:someRoles FOR /ry:ArtifactsType/res0 WHERE res0/someRoles HAS
            // LIKE "%someRole%" AND LIKE "%otherRole%"
            // it will work reall as OR until some role where not equals to someRole, condition will be broken
            // and we get some otherRole values which is not matching.
            //
            // This query will returns NULL value in someRoles property of ArtifactTypes, which is LIKE "%otherRole%"

            StringBuffer newJoinCondition = new StringBuffer(joinHolder.getJoinCondition(lastTableName));
            
            // To get ArtifactTypes which not have someRole AND otherRole values or not having they property, add the condition
            // to the left join
            Helper.sqlAppendEqualsCondition(newJoinCondition, lastTableAlias, columnName, values, false, true, false);
            // This replaces the join condition already registered by addTablesToJoin(), so it must
            // run after that call. The condition is added with a leading AND to the existing join
            // columns.
            joinHolder.setJoinCondition(lastTableName, newJoinCondition.toString());

            // Add standard IS NULL condition to filter only entities without this property
            // where joined
            if (startWithAnd) {
                sqlWhere.append(SQL_AND);
            }
            sqlWhere.append(lastTableAlias).append('.').append(columnName);
            sqlWhere.append(' ').append("IS NULL");

        } else {
            // its single property or not negated multiproperty

            // Add where statement for desired condition (don't forgive about there is non negated in case of
            // multiproperty, so all elements must be returned (like in single propetry) so each of element will be
            // searched separately
            // e.g. GET PREFIX $some_prefix:someRoles FOR /ry:ArtifactsType/res0 WHERE res0/someRoles HAS
            // LIKE "%someRole%" AND LIKE "%otherRole%"
            // This query will returns ArtifactTypes where is multiproperty someRoles populated by someRole
            // AND almost by otherRole, but maybe with some other Values.
            //
            // The query GET ... FOR ... WHERE NOT LIKE "%someRole%" AND NOT LIKE "%otherRole%"
            // will returns all ArtifactTypes where is the someRoles multiproperty without all of these values.
            // The same functionality will returns
            // GET ... FOR ... WHERE NOT ( LIKE "%someRole%" AND LIKE "%otherRole%" )
            // query ..
            Helper.sqlAppendEqualsCondition(sqlWhere, lastTableAlias, columnName, values,
                    negated, startWithAnd, joinType == JoinHolder.LEFT_OUTER_JOIN);
        }
    }

    /**
     * Adds property condition into the joining table beaues we need to search by its 
     * property values.
     *
     * @param artifactDescriptor         the <code>ArtifactDescriptor</code> defines the artifact, in which we need to resolve
     *                                   property placement
     * @param propertyQName              the QName of the property which is required search parameter
     * @param value                      the value of required property. Groups ogf values as single item
     *                                   of part of LHS condition.
     * @param joinHolder            the <code>JoinHolder</code> is the object which the joined table are add to. This
     *                              holder must have set up root table.
     * @param sqlWhere                   the buffer of SQL WHERE clause where to add this property value condition.
     * @param negated                    <code>true</code> in case condition must be logicaly negated
     * @param startWithAnd               if <code>true</code> than the and contator aka. " AND " is prepend to the filter condition.
     */
    protected void addPropertyCondition(ArtifactDescriptor artifactDescriptor, QName propertyQName, String value,
                                        JoinHolder joinHolder, StringBuffer sqlWhere,
                                        boolean negated, boolean startWithAnd) throws RepositoryException, RdbmsCoreException {
        // A single value is a one-element set, so both overloads produce the same SQL for one
        // value.
        Set<String> values = new HashSet<String>(1);
        values.add(value);
        
        // call multiple values method
        addPropertyCondition(artifactDescriptor, propertyQName, values,
                             joinHolder, sqlWhere, negated, startWithAnd);
    }


    /**
     * No connector is written here. The caller must add " AND " itself if sqlWhere already holds a
     * condition.
     */
    protected void addArtifactTypeCondition(ArtifactDescriptor artifactDescriptor, StringBuffer sqlWhere) 
    		throws RdbmsCoreException {
        // Add where statetements for specified criteria
        String bpLocalName = Helper.getArtifactQName(artifactDescriptor).getLocalPart();
        sqlWhere.append(resourceTableAlias).append('.').append("fk_artifactType").append('=');
        sqlWhere.append(TypeHelper.quote(bpLocalName, true));
    }

    protected void processArtifacts(Set<String> artifacts, StringBuffer sqlWhere, boolean negated, boolean startWithAnd)
    		throws RdbmsCoreException {

        // An empty set appends nothing, not even the AND connector, so sqlWhere is left exactly as
        // it was. Without this check the result would be an empty IN () list, which is not valid
        // SQL.
        if (artifacts.size() > 0) {
            Set<String> artifactsWithSlash = new HashSet<String>(artifacts.size());

            for(String artifact : artifacts) {
                // Stored paths begin with a slash, which parsePath() removes on read. Names given
                // here without the slash get it back, for example "a/b" becomes "/a/b".
                artifactsWithSlash.add("/"+artifact);
            }

            if (startWithAnd) {
                sqlWhere.append(SQL_AND);
            }

            sqlWhere.append(resourceTableAlias).append('.').append("m_path");

            // With negated set, the condition becomes m_path NOT IN (...).
            if (negated) {
                sqlWhere.append(" NOT");
            }

            sqlWhere.append(" IN (");

            Helper.sqlAppendListOfStrings(sqlWhere, artifactsWithSlash);

            sqlWhere.append(')');

        }
    }
    
    /*************************
     *    INNER CLASSES      *
     ************************/

    /**
     * The Fetcher binded to this builder and implements row data fetching to ResourceEntry object.
     */
    protected static class ResourcePathFetcher implements Fetcher {

        public Object fetchRow(java.sql.ResultSet rs) throws SQLException, IOException, RepositoryException {
            return new ResourceEntry(parsePath(rs), rs.getInt(2), rs.getLong(3));
        }

        protected String parsePath(ResultSet rs) throws SQLException {
            String path = rs.getString(1);
            // The first character is always dropped, so stored paths must begin with a slash. A
            // null or empty path is returned unchanged.
            if(path != null && path.length() > 0) {
                // Removes leading slash at the begining of recource path
                path = path.substring(1);
            }
            return path;
        }
    }

    /**
     * The Resource entry containing informations about returned resource from search assertion method.
     */
    public static class ResourceEntry {
        private String path;
        private int revision;
        private long revisionTime;

        public ResourceEntry(String path, int revision, long revisionTime) {
            this.path = path;
            this.revision = revision;
            this.revisionTime = revisionTime;
        }

        public String getPath() {
            return path;
        }

        public int getRevision() {
            return revision;
        }

        public long getRevisionTime() {
            return revisionTime;
        }

    }

}
