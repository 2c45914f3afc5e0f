package com.ixretia.policy.db.platform;

import com.ixretia.platform.RepositoryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.platform.ClientExceptionCodes;
import org.ixretia.policy.localization.L10n;

/**
 * Value holder for parameters of search assertions method (resolved templateNames and ifNewerThan
 * parameters)
 *
 */

public class SearchAssertionsParameters {
    private static final Log cat = LogFactory.getLog(SearchAssertionsParameters.class);
    private Map templateNamesMap;

    /**
     * Parse the templateNames and ifNewerThan parameters and return new instance of Search parameters holder class
     *
     * @param templateNamesParam CSV list of namespace and local name pairs
     * @param ifNewerThanParam CSV list of timestamps, one for each template name
     * @return Instance of search parameters object
     * @throws RepositoryException
     */

    public static SearchAssertionsParameters parseFromRequest(String templateNamesParam,
                                                        String ifNewerThanParam) throws RepositoryException {

        // Only malformed input gives null here. A missing or empty parameter gives an empty list,
        // so a request without templateNames is not rejected.
        List templateNames = parseTemplateNames(templateNamesParam);

        if (templateNames == null) {
            String err = new L10n("repository.parameter-invalid-fomat").arg("templateNames").getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }

        List ifNewerThan = parseTimestamps(ifNewerThanParam);

        if (ifNewerThan == null) {
            String err = new L10n("repository.parameter-invalid-fomat").arg("ifNewerThan").getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }

        // An absent or empty ifNewerThan leaves the list empty. Every template name is then mapped
        // to 0 in the else branch below.
        boolean timestampsDefined = !ifNewerThan.isEmpty();

        // note that templateNames must not be null in any case
        // according to the signature of this method parameters templateNames
        // and ifNewerThan should have same length in case both are present
        if (timestampsDefined && ifNewerThan.size() != templateNames.size()) {
            String err = new L10n("repository.parameter-isnot-consistent-parameter")
                            .arg("ifNewerThan")
                            .arg("templateNames")
                            .getString();
            cat.warn(err);
            throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
        }

        // Keyed by the "{namespace}localname" string. A template name given twice keeps the
        // timestamp of its last occurrence.
        Map templateNamesMap = new HashMap();

        if (timestampsDefined) {
            Iterator nameIter = templateNames.iterator();
            Iterator timestampIter = ifNewerThan.iterator();
            while (nameIter.hasNext()) {
                String qnameString = (String)nameIter.next();
                // This cannot run past the end of ifNewerThan, because both lists were checked
                // above to have the same size.
                String timestampString = (String)timestampIter.next();
                try {
                    // Any entry that is not a decimal long, including a blank one, raises
                    // NumberFormatException. It is reported as a client error naming the bad
                    // value.
                    Long timestamp = new Long(timestampString);
                    templateNamesMap.put(qnameString, timestamp);
                } catch (NumberFormatException e) {
                    String err = new L10n("repository.parameter-isnot-long-number")
                                    .arg("ifNewerThan")
                                    .arg(timestampString)
                                    .getString();
                    cat.warn(err);
                    throw new RepositoryException(ClientExceptionCodes.REST_API_ERROR, err);
                }
            }
        } else {
            // 0 is the timestamp used when no ifNewerThan values were given.
            Long zero = new Long(0);
            Iterator nameIter = templateNames.iterator();
            while (nameIter.hasNext()) {
                String qnameString = (String)nameIter.next();
                templateNamesMap.put(qnameString, zero);
            }
        }


        return new SearchAssertionsParameters(templateNamesMap);
    }

    private SearchAssertionsParameters(Map templateNames) {
        this.templateNamesMap = templateNames;
    }

    /**
     * Parse and resolve templateNames parameter passed as <code>parameter</code>
     *
     * @param parameter
     * @return List of templateName QNames represented as Strings
     */
    private static List parseTemplateNames(String parameter) {
        // NO Parameter defined - user needs search all the policy assertions throw the repository
        // so an empty list is returned as list of values
        if (parameter == null || parameter.length() == 0) return new ArrayList(0);

        // the number of values must be veven because of the every qname must have its namespace so:
        // {namespace_uri},localname
        int valueCount  = Helper.getCountOfCsvInBrackets(parameter);
        // A negative count marks malformed CSV. An odd count cannot be split into namespace and
        // local-name pairs.
        if (valueCount < 0 || valueCount % 2 == 1) return null;

        List list = new ArrayList();
        List valueList = Helper.parseCSV(parameter);

        // Values are taken in pairs, and the even count checked above keeps i+1 in range. The
        // parsed values ns and a give the key "{ns}a".
        for (int i = 0; i < valueList.size(); i+=2) {
            String qnameString = "{"+(String)valueList.get(i)+"}"+(String)valueList.get(i+1);
            list.add(qnameString);
        }

        return list;
    }

    /**
     * Returns the raw timestamp strings without checking them. They are converted to Long, and
     * rejected, in parseFromRequest.
     */
    private static List parseTimestamps(String parameter) {
        // NO Parameter defined - an empty list is returned as list of values
        if (parameter == null || parameter.length() == 0) return new ArrayList(0);

        // invalid CSV format
        if (Helper.getCountOfCsvInBrackets(parameter) < 0) return null;

        return Helper.parseCSV(parameter);
    }

    public Map getTemplateNamesMap() {
        return templateNamesMap;
    }
}
