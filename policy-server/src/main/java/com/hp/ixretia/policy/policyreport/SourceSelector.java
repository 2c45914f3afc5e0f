/*
 * Holds exactly one of two report sources, a search DataSource or an ExternalSourceSelector; each
 * constructor rejects null and sets the other field to null, so callers tell the kind by which
 * getter returns non-null.
 */
package com.hp.ixretia.policy.policyreport;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.lang.StringUtil;
import com.hp.ixretia.sc.datasource.DataSource;

import org.apache.commons.lang.Validate;

public final class SourceSelector {
    public static final String SEARCHED_ARTIFACT_ALIAS = "a";
    private final DataSource searchSelector;
    private final ExternalSourceSelector externalSourceSelector;

    public SourceSelector(@NotNull DataSource searchSelector) {
        Validate.notNull(searchSelector);
        this.searchSelector = searchSelector;
        externalSourceSelector = null;
    }

    public SourceSelector(@NotNull ExternalSourceSelector externalSourceSelector) {
        Validate.notNull(externalSourceSelector);
        searchSelector = null;
        this.externalSourceSelector = externalSourceSelector;
    }

    /**
     * Null when built from an external source; SourceSelectorSerializerImpl checks this getter
     * first to pick a format.
     */
    public DataSource getSearchSelector() {
        return searchSelector;
    }

    /**
     * Null when built from a search DataSource.
     */
    public ExternalSourceSelector getExternalSourceSelector() {
        return externalSourceSelector;
    }

    /**
     * Get a String mentioning all properties of the object using reflection.
     *
     * @return a String mentioning all properties of the object
     */
    @Override
    public String toString() {
        return StringUtil.createToString(this);
    }


}
