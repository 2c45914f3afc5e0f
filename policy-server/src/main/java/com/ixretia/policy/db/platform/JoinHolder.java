package com.ixretia.policy.db.platform;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.rdbms.runtime.impl.AclManager;
import com.ixretia.platform.security.Permission;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ixretia.policy.localization.L10n;

/**
 * Encapsulates joined tables. Allows changing root table and adding new joins.
 * It should be used in this way.<br>
 * <code>
 * joinHolder.setRootTable("table1");<br>
 * joinHolder.join(...);<br>
 * joinHolder.join(...);<br>
 * joinHolder.getFromStatement();<br>
 * joinHolder.getWhereStatement(...);<br>
 * joinHolder.getAccessFilter(...);<br>
 * </code>
 * It generates the query with structure.
 * <pre>
 *   RootTable
 *     \/       /
 *       InnerJoin
 *           \/
 *             LeftOuterJoin
 *                 \/
 * </pre>
 */
public class JoinHolder {

    /**
     * Table type of the root table.
     */
    public static final short ROOT_TABLE = 10;

    /**
     * Table type of the inner join. Results from this table must exist.
     */
    public static final short INNER_JOIN = 20;

    /**
     * Table type of the left outer join. Results from this table could be null.
     */
    public static final short LEFT_OUTER_JOIN = 30;

    /**
     * Table type of the left join.
     */
    public static final short LEFT_JOIN = 40;

    /**
     * Aliases are "t" plus a counter, giving t0, t1, t2 and so on. The fixed alias "lfr" added by
     * joinLfRecordHack does not follow this scheme.
     */
    private static final String TABLE_ALIAS_PREFIX = "t";
    private static final int INITIAL_STRING_BUFFER_SIZE = 512;
    private static final String SQL_AND = " AND ";

    private TableDescriptor rootTable;
    /**
     * Grows with every setRootTable call and every new join, and goes back to 0 only in reset(),
     * so aliases stay unique within one tree.
     */
    private int nextTableIndex;



    /**
     * Creates new JoinHolder.
     */
    public JoinHolder() {
        reset();
    }

    /**
     * Drops the whole join tree and restarts aliases at t0.
     */
    public void reset() {
        rootTable = null;
        nextTableIndex = 0;
    }

    /**
     * Sets the root table.
     *
     * @param baseTableName base table name
     */
    public JoinHolder(String baseTableName) {
        this();
        setRootTable(baseTableName);
    }

    /**
     * Sets a name of the root table. It must be called before any using of JoinHolder.
     * Sets root table and return his alias.
     * If you join any tables to older root, they would be broken.
     *
     * @param tableName table name
     * @return assigned alias to the specified table
     */
    public String setRootTable(String tableName) {
        // Uses up an alias even when it replaces an existing root. A second call without reset()
        // yields t1 or later, and the old tree is thrown away.
        String nextAlias = getNextAlias();
        rootTable = new TableDescriptor(tableName, nextAlias, ROOT_TABLE);
        return nextAlias;
    }

    private String getNextAlias() {
        return TABLE_ALIAS_PREFIX + (nextTableIndex++);
    }

    /**
     * Finds alias of specified table.
     *
     * @param tableName table name
     *
     * @return alias for table name or null if no alias has been found
     */
    public String getAlias(String tableName) {
        // When the same table was joined more than once, the first match in depth-first order
        // wins.
        TableDescriptor td = findTable(rootTable, tableName);
        return td != null ? td.alias : null;
    }

    /**
     * Finds join checking condition for specified table.
     *
     * @param tableName table name
     * @return join condition or null
     */
    public String getJoinCondition(String tableName) {
        TableDescriptor td = findTable(rootTable, tableName);
        return td != null ? td.joinCondition : null;
    }

    /**
     * Update join condition for specified table.
     *
     * @param tableName table name
     * @param joinCondition join condition
     */
    public void setJoinCondition(String tableName, String joinCondition) {
        // Unknown table names are ignored. A condition set on the root table is never written to
        // FROM or WHERE.
        TableDescriptor td = findTable(rootTable, tableName);
        if (td != null) {
            td.joinCondition = joinCondition;
        }
    }



    /**
     * Joins new table to the base table directly.
     *
     * @param tableName new table name
     * @param fkColumnName foreign key column name
     * @param pkColumnName primary key column name
     * @param otherTableAlias other table alias
     * @param filterColumnName filter column name
     * @param filterColumnValue filter column value
     * @param type join type one of:
     *      <li><code>INNER_JOIN</code>
     *      <li><code>LEFT_OUTER_JOIN</code>
     *      <li><code>LEFT_JOIN</code>
     * @return alias of the just joined table
     */
    public String join(String tableName, String fkColumnName, String pkColumnName,
            String otherTableAlias, String filterColumnName, String filterColumnValue, short type)  {
        return join(tableName, fkColumnName, pkColumnName, otherTableAlias, filterColumnName, filterColumnValue, type, false);
    }

    /**
     * Joins new table to the base table directly.
     * If some table has been joined before do not join it again if addAsNewTable is false.
     *
     * @param tableName new table name
     * @param fkColumnName foreign key column name
     * @param pkColumnName primary key column name
     * @param otherTableAlias other table alias
     * @param filterColumnName filter column name
     * @param filterColumnValue filter column value
     * @param type join type one of:
     *      <li><code>INNER_JOIN</code>
     *      <li><code>LEFT_OUTER_JOIN</code>
     *      <li><code>LEFT_JOIN</code>
     * @param addAsNewTable true to join table again
     * @return alias of the just joined table
     */
    public String join(String tableName, String fkColumnName, String pkColumnName,
            String otherTableAlias, String filterColumnName, String filterColumnValue, short type, boolean addAsNewTable)  {
        // The table being joined to must already be in the tree, otherwise
        // IllegalArgumentException is thrown before any alias is used.
        TableDescriptor otherTD = findTableByAlias(rootTable, otherTableAlias);
        if (otherTD == null) {
            throw new IllegalArgumentException(new L10n("join-holder.table-alias-isnot-added-yet").arg(otherTableAlias).getString());
        }
        // Duplicates are detected by table name anywhere in the tree, not by join target. The
        // earlier alias is returned and no new alias is used up.
        if (!addAsNewTable) {
            TableDescriptor td = findTable(rootTable, tableName);
            if (td != null) {
                return td.alias;
            }
        }
        String alias = getNextAlias();
        String otherAlias = otherTD.alias;
        StringBuffer condition = new StringBuffer();
        // Example: alias t1, fk parentId, other t0, pk id and filter kind with value 3 give
        // "t1.parentId=t0.id AND t1.kind=3". For LEFT_OUTER_JOIN this is wrapped in parentheses.
        // The value is appended verbatim, so string values must carry their own quotes.
        if (filterColumnName != null && type == LEFT_OUTER_JOIN) {
            condition.append('(');
        }
        condition.append(alias);
        condition.append('.');
        condition.append(fkColumnName);
        condition.append('=');
        condition.append(otherAlias);
        condition.append('.');
        condition.append(pkColumnName);
        if (filterColumnName != null) {
            condition.append(SQL_AND);
            condition.append(alias);
            condition.append('.');
            condition.append(filterColumnName);
            condition.append("=");
            condition.append(filterColumnValue);
            if (type == LEFT_OUTER_JOIN) {
                condition.append(')');
            }
        }
        TableDescriptor td = new TableDescriptor(tableName, alias, type);
        td.joinCondition = condition.toString();
        otherTD.joinedTables.add(td);
        return alias;
    }

    /**
     * Left joins the rylf_record table (alias lfr) to the root table on the artifact uuid.
     */
    public void joinLfRecordHack() {
        // Uses a fixed alias outside the counter and does no duplicate check, so calling this
        // twice adds the table twice. A root table must already be set.
        TableDescriptor lfRecord = new TableDescriptor("rylf_record", "lfr", LEFT_JOIN);
        lfRecord.joinCondition = rootTable.alias + ".uuid = lfr.artifactUuid";
        rootTable.joinedTables.add(lfRecord);
    }

    /**
     * Generates FROM statement of whole sql statement.
     * @return FROM statement
     */
    public StringBuffer getFromStatement() {
        StringBuffer sqlFrom = new StringBuffer(INITIAL_STRING_BUFFER_SIZE);
        appendFromStatement(sqlFrom, rootTable);
        return sqlFrom;
    }

    /**
     * A null root yields an empty FROM.
     */
    public void appendFromStatement(StringBuffer sql, TableDescriptor tableDescriptor) {
        if (tableDescriptor == null) return;
        switch (tableDescriptor.joinType) {
            case INNER_JOIN:
                // Inner joins are comma-separated items whose conditions go into WHERE. That is
                // why this case falls through and appends name and alias just like the root.
                sql.append(',');
            case ROOT_TABLE:
                // table_name table_alias
                sql.append(tableDescriptor.name);
                sql.append(' ');
                sql.append(tableDescriptor.alias);
                break;

            case LEFT_OUTER_JOIN:
                // table_name table_alias
                sql.append(" LEFT OUTER JOIN ");
                sql.append(tableDescriptor.name);
                sql.append(' ');
                sql.append(tableDescriptor.alias);
                // ON condition
                sql.append(" ON ");
                sql.append(tableDescriptor.joinCondition);
                break;

            case LEFT_JOIN:
                // table_name table_alias
                sql.append(" LEFT JOIN ");
                sql.append(tableDescriptor.name);
                sql.append(' ');
                sql.append(tableDescriptor.alias);
                // ON condition
                sql.append(" ON ");
                sql.append(tableDescriptor.joinCondition);
                break;
        }

        // Children are written in three passes: LEFT_JOIN, then LEFT_OUTER_JOIN, then INNER_JOIN.
        // Each ON clause therefore directly follows its parent table before any comma item begins.
        // Within one type, insertion order is kept. A child of any other type is skipped together
        // with its subtree.
        Iterator iter;
        iter = tableDescriptor.joinedTables.iterator();
        while (iter.hasNext()) {
            TableDescriptor td = (TableDescriptor) iter.next();
            if (td.joinType == LEFT_JOIN) {
                appendFromStatement(sql, td);
            }
        }
        iter = tableDescriptor.joinedTables.iterator();
        while (iter.hasNext()) {
            TableDescriptor td = (TableDescriptor) iter.next();
            if (td.joinType == LEFT_OUTER_JOIN) {
                appendFromStatement(sql, td);
            }
        }
        iter = tableDescriptor.joinedTables.iterator();
        while (iter.hasNext()) {
            TableDescriptor td = (TableDescriptor) iter.next();
            if (td.joinType == INNER_JOIN) {
                appendFromStatement(sql, td);
            }
        }
    }

    /**
     * Generate WHERE statement of whole sql statement.
     *
     * @param  startWithAnd true to start expression with AND
     * @return WHERE statement
     */
    public StringBuffer getWhereStatement(boolean startWithAnd) {
        StringBuffer sqlWhere = new StringBuffer(INITIAL_STRING_BUFFER_SIZE);
        appendWhereStatement(sqlWhere, rootTable);
        // The leading " AND " is stripped only when at least one condition exists. An empty result
        // is returned unchanged.
        if (!startWithAnd && sqlWhere.length() > SQL_AND.length()) {
            return new StringBuffer(sqlWhere.substring(SQL_AND.length()));
        }
        return sqlWhere;
    }

    private void appendWhereStatement(StringBuffer sql, TableDescriptor tableDescriptor) {
        if (tableDescriptor == null) return;
        // Only inner-join conditions go into WHERE, because outer joins carry their conditions in
        // ON.
        if (tableDescriptor.joinType == INNER_JOIN) {
            // table_alias.table1Id=table2_alias.table1Id
            sql.append(SQL_AND).append(tableDescriptor.joinCondition);
        }
        // Recurses only through INNER_JOIN children, so tables below an outer join add nothing
        // here.
        Iterator iter = tableDescriptor.joinedTables.iterator();
        while (iter.hasNext()) {
            TableDescriptor td = (TableDescriptor) iter.next();
            if (td.joinType == INNER_JOIN) {
                appendWhereStatement(sql, td);
            }
        }
    }



    /**
     * Generates read access filters for all joined collection, resource and
     * resource revision tables, each prepended with AND.
     *
     * @param securityContext security context of the reader
     * @return access filter
     */
    public StringBuffer getAccessFilter(SecurityContext securityContext)
    		         throws RdbmsCoreException, RepositoryException {
        StringBuffer accessFilter = new StringBuffer(INITIAL_STRING_BUFFER_SIZE);
        appendAccessFilter(accessFilter, securityContext, rootTable);
        return accessFilter;
    }

    private void appendAccessFilter(
    		StringBuffer accessFilter,
    		SecurityContext securityContext,
    		TableDescriptor tableDescriptor) throws RdbmsCoreException, RepositoryException {

        // Table names are compared exactly and case-sensitively. Every table in the tree is
        // visited, including outer-joined ones. There is no null check, so a root table must be
        // set.
        String filter;
        if (tableDescriptor.name.equals("ry_collection")) {
            filter = AclManager.createCollectionAccessFilter(tableDescriptor.alias, securityContext, Permission.READ);
        } else if (tableDescriptor.name.equals("ry_resource_Rev")) {
            filter = AclManager.createResourceRevAccessFilter(tableDescriptor.alias, securityContext, Permission.READ);
        } else if (tableDescriptor.name.equals("ry_resource")) {
            filter = AclManager.createResourceAccessFilter(tableDescriptor.alias, securityContext, Permission.READ);
        } else {
        	filter = "";
        }

        accessFilter.append(AclManager.prependAndOperatorToCondition(filter));
        Iterator iter = tableDescriptor.joinedTables.iterator();
        while (iter.hasNext()) {
        	appendAccessFilter(accessFilter, securityContext, (TableDescriptor) iter.next());
        }
    }

    static class TableDescriptor {
        String name;
        String alias;
        short joinType;
        // not root table
        String joinCondition;
        List joinedTables = new LinkedList();

        public TableDescriptor(String name, String alias, short joinType) {
            this.name = name;
            this.alias = alias;
            this.joinType = joinType;
        }
    }

    /**
     * Pre-order depth-first search by name. It returns the first match and null when there is no
     * root.
     */
    private static TableDescriptor findTable(TableDescriptor tableDescriptor, String tableName) {
        if (tableDescriptor == null) return null;
        if (tableDescriptor.name.equals(tableName)) return tableDescriptor;
        Iterator iter = tableDescriptor.joinedTables.iterator();
        while (iter.hasNext()) {
            TableDescriptor td = findTable((TableDescriptor) iter.next(), tableName);
            if (td != null) {
                return td;
            }
        }
        return null;
    }

    /**
     * Same traversal as findTable, but matched by alias.
     */
    private static TableDescriptor findTableByAlias(TableDescriptor tableDescriptor, String tableAlias) {
        if (tableDescriptor == null) return null;
        if (tableDescriptor.alias.equals(tableAlias)) return tableDescriptor;
        Iterator iter = tableDescriptor.joinedTables.iterator();
        while (iter.hasNext()) {
            TableDescriptor td = findTableByAlias((TableDescriptor) iter.next(), tableAlias);
            if (td != null) {
                return td;
            }
        }
        return null;
    }
}
