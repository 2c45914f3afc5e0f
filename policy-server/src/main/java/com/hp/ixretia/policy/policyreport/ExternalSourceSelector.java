package com.hp.ixretia.policy.policyreport;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.lang.StringUtil;

public final class ExternalSourceSelector {
    @NotNull private String uri;
    private boolean authenticationRequired;

    public ExternalSourceSelector() {
    }

    public ExternalSourceSelector(@NotNull String uri, boolean authenticationRequired) {
        this.uri = uri;
        this.authenticationRequired = authenticationRequired;
    }

    /**
     * URI of external artifact source.
     *
     * @return URI of external artifact source
     */
    public String getUri() {
        return uri;
    }

    /**
     * Flag whether the external source needs authentication.
     *
     * @return is authentication required for validation
     */
    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    /**
     * URI of external artifact source.
     *
     * @param uri external artifact source URI
     */
    public void setUri(@NotNull String uri) {
        this.uri = uri;
    }

    /**
     * Set the validation authentication flag.
     *
     * @param authenticationRequired new validation authentication flag
     */
    public void setAuthenticationRequired(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }

    /**
     * Get a String mentioning all properties of the object using reflection.
     *
     * @return a String mentioning all properties of the object
     */
    @Override
    public String toString() {
        // Reflection-based, so any field added later appears in the output without changes here.
        return StringUtil.createToString(this);
    }
}
