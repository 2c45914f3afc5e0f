/*
 * Turns each rest:searchResult into RestMetadata built from its xlink:href and its rest:resource,
 * then wraps the list with the counts read from the root's attributes. Every lookup passes true,
 * marking the element or attribute as required. A count that is not a number makes
 * Integer.parseInt throw NumberFormatException.
 */
package com.ixretia.policy.store;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchResult;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Reads the answer of a repository search:
 * <pre>
 * &lt;rest:searchResults totalItemCount="12" page="1" pageSize="10"&gt;
 *     &lt;rest:searchResult xlink:href="resource URI"&gt;&lt;rest:resource&gt;...&lt;/rest:resource&gt;&lt;/rest:searchResult&gt;
 * &lt;/rest:searchResults&gt;
 * </pre>
 * Pages count from 1 there, from 0 in the result.
 */
public final class SearchResultParser {

    /**
     * Only the static parse is used, so no instances are made.
     */
    private SearchResultParser() {
    }

    public static SearchResult<Metadata> parse(Element results) throws XMLException {
        List<Metadata> found = new ArrayList<Metadata>();
        for (Element result : DOMHelper.getElements(results, Constants.Element.SEARCH_RESULT)) {
            found.add(new RestMetadata(DOMHelper.getAttribute(result, XMLConstants.Attribute.XLINK_HREF, true),
                DOMHelper.getElement(result, Constants.Element.RESOURCE, true), null));
        }
        // The repository's page="1" becomes page 0 in the result; the total and page size are
        // taken unchanged.
        return new SearchResult<Metadata>(
            Integer.parseInt(DOMHelper.getAttribute(results, Constants.Attribute.TOTAL_ITEM_COUNT, true)),
            Integer.parseInt(DOMHelper.getAttribute(results, Constants.Attribute.PAGE, true)) - 1,
            Integer.parseInt(DOMHelper.getAttribute(results, Constants.Attribute.PAGE_SIZE, true)), found);
    }
}
