/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms.design.mapping).
 */
package com.ixretia.platform.rdbms.design.mapping;

import javax.xml.namespace.QName;

import com.ixretia.platform.rdbms.runtime.serialization.TableNode;

/**
 * Maps artifact properties to tables. This server keeps the text properties of every artifact in
 * <code>ry_property(id, name, val)</code>: <code>id</code> is the resource's, <code>name</code> the property's.
 */
public class XmlToRdbModelResolver {

    /**
     * Where a property is kept: the table and the column.
     */
    public static class ResolveResult {

        public TableNode leafTableNode;

        public String columnName;
    }

    /**
     * @param artifactQName the artifact type
     * @param propertyPath the elements leading to the property value; the last one names the property
     */
    public ResolveResult resolveArtifactPropertyLocation(QName artifactQName, QName[] propertyPath) {
        ResolveResult result = new ResolveResult();
        result.leafTableNode = new TableNode("ry_property", "id", "id", null, "name",
            propertyPath[propertyPath.length - 1].getLocalPart());
        result.columnName = "val";
        return result;
    }
}
