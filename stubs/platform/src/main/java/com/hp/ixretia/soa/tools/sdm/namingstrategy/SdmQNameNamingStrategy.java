/*
 * Stand-in for the platform's artifact model tools (com.hp.ixretia.soa.tools.sdm.namingstrategy).
 */
package com.hp.ixretia.soa.tools.sdm.namingstrategy;

import javax.xml.namespace.QName;

/**
 * Names artifact types as XML elements.
 */
public class SdmQNameNamingStrategy {

    public static final String ARTIFACT_NS = "http://ixretia.com/2005/05/soa/model/artifact";

    public QName getQNameForArtifact(String sdmName) {
        return new QName(ARTIFACT_NS, sdmName, "a");
    }
}
