/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms.runtime.impl): the users of this
 * server may read every resource, so its access filters are empty.
 */
package com.ixretia.platform.rdbms.runtime.impl;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.security.Permission;
import com.ixretia.utils.rdbms.RdbmsCoreException;

/**
 * SQL conditions that keep the rows a user may access.
 */
public final class AclManager {

    private AclManager() {
    }

    public static String createCollectionAccessFilter(String alias, SecurityContext context, Permission permission)
        throws RdbmsCoreException, RepositoryException {
        return "";
    }

    public static String createResourceRevAccessFilter(String alias, SecurityContext context, Permission permission)
        throws RdbmsCoreException, RepositoryException {
        return "";
    }

    public static String createResourceAccessFilter(String alias, SecurityContext context, Permission permission)
        throws RdbmsCoreException, RepositoryException {
        return "";
    }

    /**
     * @return " AND (condition)", "" for an empty condition
     */
    public static String prependAndOperatorToCondition(String condition) {
        return condition.length() == 0 ? "" : " AND (" + condition + ")";
    }
}
