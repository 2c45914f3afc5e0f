/*
 * Static helpers for the policy database layer, in four groups. The first maps SDM artifact and
 * property descriptors to XML QNames and to the element path that leads to a property value. The
 * second gathers an artifact's own and included-group properties, cached per artifact QName. The
 * third appends quoted SQL equality and IN conditions, splitting long value sets into chunks. The
 * fourth parses bracketed, comma-separated request parameters and "{ns}local" strings, and
 * converts a REST Resource into a DOM Document.
 */
package com.ixretia.policy.db.platform;

import com.idoox.transport.util.URLDecoder;
import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.rdbms.runtime.impl.TypeHelper;
import com.ixretia.platform.sdm.SdmReflection;
import com.ixretia.platform.sdm.xsd.ArtifactDescriptor;
import com.ixretia.platform.sdm.xsd.Element;
import com.ixretia.platform.sdm.xsd.Properties;
import com.ixretia.platform.sdm.xsd.Property;
import com.ixretia.platform.sdm.xsd.PropertyDescriptor;
import com.ixretia.platform.sdm.xsd.PropertyGroup;
import com.ixretia.platform.sdm.xsd.Range;
import com.ixretia.platform.sdm.xsd.Uri;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.platform.ClientExceptionCodes;
import org.ixretia.platform.rest.RestHelper;
import org.ixretia.platform.rest.schema.model.xsd.Resource;
import org.ixretia.policy.localization.L10n;
import org.w3c.dom.Document;

public class Helper {

    private static final Log cat = LogFactory.getLog(Helper.class);

    private static final String PROPERTY_GROUP_POSTFIX = "Group";
    /**
     * Element name with no namespace, used as the last path step when the property's range names a
     * taxonomy.
     */
    private static final QName VALUE_QNAME = new QName("value");
    /**
     * Held as an int so it can be passed straight to String.indexOf(int).
     */
    private static final int CSV_SEPARATOR_CHAR = ',';

    /** Maximal length of SQL IN list items.
     */
    private static final int MAX_SQL_LIST_LENGTH = 800;

    /**
     * Falls back to the artifact namespace when the element declares none; the result also serves
     * as the propertyCache key.
     */
    static public QName getArtifactQName(ArtifactDescriptor descriptor) {
        Element el = descriptor.getElement();
        String ns = el.getNamespace();
        return new QName(
                ns == null ? "http://ixretia.com/2005/05/soa/model/artifact" : ns,
                el.getLocalName()
        );
    }

    /**
     * Returns the path of element QNames leading to the property value.
     */
    static public QName[] getPropertyQNamePath(
            Property property, PropertyDescriptor propertyDescriptor, QName propertyQName) {

        // determine QName of the value element, if applicable
        QName taxonomyQName = null;
        // A taxonomy range adds one more step, the "value" element, below the property element.
        Range range = propertyDescriptor.getRange();
        if (range != null) {
            String taxonomy = range.getTaxonomy();
            if (taxonomy != null) {
                taxonomyQName = VALUE_QNAME;
            }
        }

        QName[] retVal;
        // Multi-valued properties are wrapped in a group element named local part plus "Group";
        // for example, a multiple "foo" with a taxonomy gives [{propertyGroup ns}fooGroup, foo,
        // value].
        if ("multiple".equals(property.getCardinality())) {
            QName groupQName = new QName("http://ixretia.com/2005/05/soa/model/propertyGroup", propertyQName.getLocalPart() + PROPERTY_GROUP_POSTFIX);
            if (taxonomyQName != null) {
                retVal = new QName[] {groupQName, propertyQName, taxonomyQName};
            } else {
                retVal = new QName[] {groupQName, propertyQName};
            }
        } else {
            if (taxonomyQName != null) {
                retVal = new QName[] {propertyQName, taxonomyQName};
            } else {
                retVal = new QName[] {propertyQName};
            }
        }
        // The path string is only built when debug logging is on, so normal calls skip the
        // concatenation.
        if (cat.isDebugEnabled()) {
            String path = "property: ";
            for (int i = 0; i < retVal.length; i++) {
                path += "[" + retVal[i].getNamespaceURI() + "," + retVal[i].getLocalPart() + "]";
            }
            cat.debug(path);
        }
        return retVal;
    }

    /**
     * Never returns null: a foreign namespace and an unknown local name both throw
     * RepositoryException with REST_API_ERROR, and lookup uses the local part only.
     */
    static public PropertyDescriptor findPropertyDescriptorForQName(SdmReflection sdm, QName propertyQName) throws RepositoryException {
        if (!"http://ixretia.com/2005/05/soa/model/property".equals(propertyQName.getNamespaceURI())) {
            String err = "Only properties of namespace http://ixretia.com/2005/05/soa/model/property are supported";
            cat.debug(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }
        PropertyDescriptor pd = sdm.getPropertyByLocalName(propertyQName.getLocalPart());
        if (pd == null) {
            String err = "Could not find property in SDM with local name: " + propertyQName.getLocalPart();
            cat.debug(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }
        return pd;
    }

    /**
     * Returns null for an unknown URI; otherwise the namespace defaults to the property namespace
     * as in getArtifactQName.
     */
    static public QName getPropertyQName(SdmReflection sdm, String propertyUri) {
        PropertyDescriptor pd = sdm.getProperty(propertyUri);
        if (pd == null) {
            return null;
        }
        Element el = pd.getXmlSchema().getElement();
        String ns = el.getNamespace();
        return new QName(
                ns == null ? "http://ixretia.com/2005/05/soa/model/property" : ns,
                el.getLocalName()
        );
    }

    /**
     * Null or empty URIs return null without consulting the SDM.
     */
    static public ArtifactDescriptor findArtifactDescriptorForUri(SdmReflection sdm, String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        return sdm.getArtifact(uri);
    }

    /**
     * Static map from artifact QName to its resolved Property array, shared by every SdmReflection
     * passed in; nothing in this class removes entries.
     */
    private static final Map propertyCache = new HashMap();

    /**
     * The cache is checked under the lock but the list is built outside it, so two threads may
     * both build it; the put only stores when the key is still absent, so the first stored array
     * is kept.
     */
    private static Property[] resolveAllProperties(SdmReflection sdm, ArtifactDescriptor artifactDescriptor) {
        QName key = getArtifactQName(artifactDescriptor);
        synchronized (propertyCache) {
            if (propertyCache.containsKey(key)) {
                return (Property[]) propertyCache.get(key);
            }
        }
        List allProps = new LinkedList();
        Properties properties = artifactDescriptor.getProperties();
        // The artifact's own properties come first, then each included group's in URI order, which
        // decides which one getPropertyFromUri finds first.
        Property[] property = properties.getProperty();
        allProps.addAll(Arrays.asList(property));
        Uri includePgs = properties.getIncludePropertyGroups();
        if (includePgs != null) {
            String[] pgUris = includePgs.getUri();
            for (int i = 0; i < pgUris.length; i++) {
                PropertyGroup pg = sdm.findPropertyGroup(pgUris[i]);
                // A group that cannot be found is logged and skipped, and the list without it is
                // still cached.
                if (pg == null) {
                    cat.warn(new L10n("helper.couldnot-find-property-group-uri").arg(pgUris[i]).getString());
                } else {
                    property = pg.getProperty();
                    allProps.addAll(Arrays.asList(property));
                }
            }
        }
        Property[] result = (Property[]) allProps.toArray(new Property[allProps.size()]);
        synchronized (propertyCache) {
            if (!propertyCache.containsKey(key)) {
                propertyCache.put(key, result);
            }
        }
        return result;
    }

    /**
     * Linear scan returning the first property whose URI equals propertyUri, or null; propertyUri
     * must not be null since equals is called on it.
     */
    static public Property getPropertyFromUri(SdmReflection sdm, ArtifactDescriptor artifactDescriptor, String propertyUri) {
        Property property = null;
        Property[] props = resolveAllProperties(sdm, artifactDescriptor);
        for (int i = 0; i < props.length; i++) {
            if (propertyUri.equals(props[i].getUri())) {
                property = props[i];
                break;
            }
        }
        return property;
    }

    /**
     * Matches on the element local name alone, ignoring namespace, and returns the first artifact
     * in SDM order.
     */
    static public ArtifactDescriptor findArtifactDescriptorForLocalName(SdmReflection sdm, String localName) {
        if (localName == null || localName.length() == 0) {
            return null;
        }
        ArtifactDescriptor ads[] = sdm.getArtifacts();
        for(int i = 0; i < ads.length; i++) {
            Element el = ads[i].getElement();
            if (localName.equals(el.getLocalName())) {
                return ads[i];
            }
        }
        return null;
    }

    /**
     * Writes each value quoted by TypeHelper, separated by commas, in the set's iteration order;
     * an empty set appends nothing.
     */
    static public void sqlAppendListOfStrings(StringBuffer sqlWhere, Set strings) throws RdbmsCoreException {
        boolean isFirst = true;
        Iterator iter = strings.iterator();
        while (iter.hasNext()) {
            String stringValue = (String) iter.next();
            if (isFirst) {
                isFirst = false;
            } else {
                sqlWhere.append(',');
            }
            sqlWhere.append(TypeHelper.quote(stringValue, true));
        }
    }

    /**
     * Shapes produced: one value gives "t.c='v'", a negated one "NOT t.c='v'"; several give "t.c
     * IN (...)" or, negated, "t.c NOT IN (...)"; with addIsNotNull the whole test becomes "(t.c IS
     * NOT NULL AND ...)", and a negated form of that is "NOT (t.c IS NOT NULL AND t.c IN (...))".
     */
    static public void sqlAppendEqualsCondition(StringBuffer sqlWhere, String tableAlias, String columnName, Set<String> stringValues, boolean isNegated, boolean startWithAnd, boolean addIsNotNull) throws RdbmsCoreException {
        if (startWithAnd) {
            sqlWhere.append(" AND ");
        }
        int valueCount = stringValues.size();
        // A leading NOT is used for single values and for the IS NOT NULL group, and NOT IN only
        // when no such group wraps the list.
        boolean startWithNot = isNegated && (valueCount == 1 || addIsNotNull);
        boolean useNotIn = isNegated && !addIsNotNull;
        if (startWithNot) {
            sqlWhere.append("NOT ");
        }

        // if NULL values should be excluded then add NOT NULL condition
        if (addIsNotNull) {
            sqlWhere.append('(');
            // <table_alias>.is_something IS NOT NULL
            sqlWhere.append(tableAlias).append('.').append(columnName);
            sqlWhere.append(" IS NOT NULL AND ");
        }

        if (valueCount == 1) {
            String stringValue = stringValues.iterator().next();
            // <table_alias>.<columnName>=<value>
            sqlWhere.append(tableAlias).append('.').append(columnName);
            sqlWhere.append('=').append(TypeHelper.quote(stringValue, true));
        } else {
            // Lists longer than MAX_SQL_LIST_LENGTH are split; for example, 1700 values give "(t.c
            // IN (800) OR t.c IN (800) OR t.c IN (100))", or the chunks are joined by AND when NOT
            // IN is used.
            Set[] sets = splitValues(stringValues, MAX_SQL_LIST_LENGTH);
            boolean useParentheses = (sets.length) > 1;
            if (useParentheses) {
                sqlWhere.append('(');
            }
            for (int i = 0; i < sets.length; i++) {
                // <table_alias>.<columnName> [NOT] IN
                sqlWhere.append(tableAlias).append('.').append(columnName);
                if (useNotIn) {
                    sqlWhere.append(" NOT");
                }
                sqlWhere.append(" IN (");
                // ('value1','value2',...)
                sqlAppendListOfStrings(sqlWhere, sets[i]);
                sqlWhere.append(')');
                if (i < sets.length - 1) {
                    sqlWhere.append(useNotIn ? " AND " : " OR ");
                }
            }
            if (useParentheses) {
                sqlWhere.append(')');
            }
        }
        // Closes the parenthesis opened before IS NOT NULL.
        if (addIsNotNull) {
            // ')'
            sqlWhere.append(')');
        }
    }

    /**
     * Splits values to maximal count sets.
     */
    static private Set[] splitValues(Set values, int maxItemsInSet) {
        // A set within the limit is returned as the only element, not copied.
        if (values.size() <= maxItemsInSet) {
            return new Set[] {values};
        }
        int count = values.size();
        // Ceiling division: 1700 values with a limit of 800 give (1699)/800+1 = 3 sets.
        Set[] sets = new Set[(count - 1) / maxItemsInSet + 1];
        int group = -1;
        // Starting the counter at the limit makes the first value open group 0; each chunk is a
        // new HashSet.
        int i = maxItemsInSet;
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            String value = (String) iterator.next();
            if (i == maxItemsInSet) {
                group++;
                i = 0;
                sets[group] = new HashSet();
            }
            sets[group].add(value);
            i++;
        }
        return sets;
    }

    /**
     * Returns QName if qNameString is valid. Otherwise null.
     */
    static public QName parseQNameString(String qNameString) {
        // Accepts only strings starting with '{' and containing '}': "{ns}x" gives QName("ns","x")
        // and "{}x" gives an empty namespace, while "x" returns null.
        if (qNameString == null) return null;
        int i = qNameString.indexOf('{');
        if (i != 0) return null;
        i = qNameString.indexOf('}');
        if (i < 0) return null;
        return new QName(qNameString.substring(1, i), qNameString.substring(i + 1));
    }

    /**
     * Empty input gives an empty set and malformed input gives null, so callers can tell "none"
     * from "invalid"; duplicate values collapse.
     */
    static public Set parseArtifacts(String parameter) {
        if (parameter == null || parameter.length() == 0) {
            return new HashSet(0);
        }
        if (getCountOfCsvInBrackets(parameter) < 0) {
            return null;
        }
        return new HashSet(parseCSV(parameter));
    }

    /**
     * Parse comma separated strings separated by brackets.
     * @return List of decoded string values.
     */
    static public List<String> parseCSV(String csvString) {
        // Skips the first and last characters as brackets without checking them, so input should
        // first pass getCountOfCsvInBrackets.
        List<String> valueList = new ArrayList<String>();
        int listEnd = csvString.length() - 1;
        int begin = 1;
        int end;
        do {
            // Splitting happens before URL decoding, so an encoded comma inside a value survives
            // as part of that value.
            end = csvString.indexOf(CSV_SEPARATOR_CHAR, begin);
            if (end == -1) {
                end = listEnd;
            }
            // For "(a,b)": "a" spans 1..2, then no comma is found, so end becomes 4 and "b" is
            // added; for "()" nothing is added.
            if (end > begin) { // this is to gracially handle empty values
                valueList.add(URLDecoder.decode(csvString.substring(begin, end)));
            }
            begin = end + 1;
        } while (end < listEnd);
        return valueList;
    }

    /**
     * Returns -1 if text is not valid comma separated list in brackets.
     */
    static public int getCountOfCsvInBrackets(String text) {
        // "(a,b)" gives 2 and "()" gives 0; a missing or extra bracket, or ",,", gives -1.
        if (text == null || text.length() < 2) {
            return -1;
        }
        // must start with one opening bracket and must end with one closing bracket
        if (text.indexOf('(') != 0) {
            return -1;
        }
        // Any second '(' is rejected, so values cannot contain an unencoded opening bracket.
        if (text.indexOf('(', 1) > 0) {
            return -1;
        }
        // The first ')' must be the final character, which also rules out a ')' inside values.
        if (text.indexOf(')') != text.length() - 1) {
            return -1;
        }
        if (text.indexOf(",,") > 0) {
            return -1;
        }

        if (text.length() == 2) {
            return 0;
        }

        int count = 1;
        int i = 0;
        // Counts commas after the opening bracket, plus one.
        while ((i = text.indexOf(',', i+1)) > 0) {
            count++;
        }
        return count;
    }

    /**
     * The qualified name joins the QName's prefix and local part with a colon.
     */
    public static org.w3c.dom.Element createElementFromQName (Document doc, QName element) {
        return doc.createElementNS(element.getNamespaceURI(), element.getPrefix() + ":" + element.getLocalPart());
    }

    public static void addAttributeFromQName (org.w3c.dom.Element element, QName attr, String value) {
        element.setAttributeNS(attr.getNamespaceURI(), attr.getPrefix() + ":" + attr.getLocalPart(), value);
    }

    /**
     * Serialises the resource to memory and parses it back; any failure becomes a
     * RepositoryException with REST_API_ERROR, keeping the cause.
     */
    public static Document resourceToDOM(Resource resource) throws RepositoryException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            RestHelper.resource2Stream(resource, baos);
            return RestHelper.newDocument(new ByteArrayInputStream(baos.toByteArray()));
        } catch (Exception e) {
            String err = new L10n("helper.failed-get-resource-as-dom").getString();
            cat.error(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err, e);
        }
    }

}
