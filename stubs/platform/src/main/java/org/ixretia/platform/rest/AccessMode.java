/*
 * Stand-in for the platform's REST interface (org.ixretia.platform.rest).
 */
package org.ixretia.platform.rest;

/**
 * The parts of a resource that a REST request reads: 1 meta, 2 desc, 4 data, 8 acl, 16 history, 256 rss;
 * none is the raw content.
 */
public final class AccessMode {

    private static final String[] PARAMETERS = {"meta", "desc", "data", "acl", "history", "rss"};

    private static final int[] MASKS = {1, 2, 4, 8, 16, 256};

    public static final AccessMode RAW = new AccessMode(0);

    private final int mode;

    private AccessMode(int mode) {
        this.mode = mode;
    }

    public static AccessMode getAccessMode(int mode) {
        return new AccessMode(mode);
    }

    /**
     * @param queryParameters the query of a REST URI
     */
    public static AccessMode getAccessMode(String queryParameters) {
        int mode = 0;
        for (String parameter : queryParameters.split("&")) {
            for (int i = 0; i < PARAMETERS.length; i++) {
                if (PARAMETERS[i].equals(parameter)) {
                    mode |= MASKS[i];
                }
            }
        }
        return new AccessMode(mode);
    }

    public int getMode() {
        return mode;
    }

    public boolean hasMask(int mask) {
        return (mode & mask) != 0;
    }

    public boolean equals(Object o) {
        return o instanceof AccessMode && ((AccessMode) o).mode == mode;
    }

    public int hashCode() {
        return mode;
    }

    public String toString() {
        return Integer.toString(mode);
    }
}
