/*
 * Converts QNames to and from one comma-separated string, writing each with QName.toString and
 * reading each back with QName.valueOf, so ArtifactApplicableQNameConfig can store a whole set in
 * one property value.
 */
package com.hp.ixretia.policy.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

class QNameSerializer {

    private static final String SEPARATOR = ",";

    private QNameSerializer() {
        // hide default constructor
    }

    /**
     * Example: the QNames {urn:x}a and b give "{urn:x}a,b", and an empty iterable gives an empty
     * string.
     */
    public static String serializeQNames(Iterable<QName> qnames) {

        StringBuilder stringBuilder = new StringBuilder();

        for (Iterator<QName> iterator = qnames.iterator(); iterator.hasNext();) {
            QName qname = iterator.next();
            stringBuilder.append(qname.toString());

            //if is not last one, append a comma
            if (iterator.hasNext()) {
                stringBuilder.append(SEPARATOR);
            }
        }

        return stringBuilder.toString();
    }

    public static List<QName> deserializeQNames(String serializedString) {

        List<QName> qnames = new ArrayList<QName>();

        // String.split drops trailing empty pieces and the length check skips the rest, so "a,,b"
        // yields two QNames and "" yields none.
        String[] splitString = serializedString.split(SEPARATOR);

        for (String stringPart : splitString) {
            //make sure it is not empty
            if (stringPart.length() > 0) {
                qnames.add(QName.valueOf(stringPart));
            }
        }

        return qnames;
    }
}
